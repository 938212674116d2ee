/*
 * Drives GlyphDesignerModel without a window. It makes the same press, drag, release, click,
 * position and cancel calls the drawing panel makes, on a default Grid with MousePos values from
 * Glyphs.at or ctrl. Curves are built with Glyphs.line, and each test checks point coordinates
 * within EPS, selected curves, curve counts or the Copy as number text. JUnit creates a new
 * instance per test method, so every test starts with an empty model and grid.
 */
package cz.melvenor.math.quine.designer;

import static cz.melvenor.math.quine.designer.Glyphs.at;
import static cz.melvenor.math.quine.designer.Glyphs.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class GlyphDesignerModelTest {
    /**
     * Allows for floating error from rotations, flips and splits.
     */
    private static final double EPS = 1e-9;
    private final GlyphDesignerModel model = new GlyphDesignerModel();
    private final Grid grid = new Grid();

    private List<Curve> selected() {
        return model.getSelectedCurveStream().collect(Collectors.toList());
    }

    private static void assertAt(double x, double y, Point p) {
        assertEquals(x, p.x, EPS, "x");
        assertEquals(y, p.y, EPS, "y");
    }

    /**
     * Like Glyphs.at, but with the last flag set. The click test shows its effect: a click with it
     * toggles the hit points instead of cycling between them.
     */
    private static MousePos ctrl(double x, double y) {
        return new MousePos(x, y, 0.01, false, true);
    }

    /** Presses, drags through the first drag position to the last and releases there. */
    private void gesture(MousePos press, MousePos firstDrag, MousePos release) {
        // The two drags let a test put a small first step right next to the press before the long
        // move to the release point.
        model.handlePress(grid, press);
        model.handleDrag(grid, firstDrag);
        model.handleDrag(grid, release);
        model.handleRelease(grid, release);
    }

    @Test
    void selectCurvesByListRectangleAndRemove() {
        Curve a = line(model, grid, 0.1, 0.1, 0.2, 0.1);
        Curve b = line(model, grid, 0.5, 0.5, 0.6, 0.5);
        Curve c = line(model, grid, 0.8, 0.8, 0.9, 0.8);
        // Selects indices 0 and 2 only, not the range between them, so b stays unselected.
        model.selectCurveMulti(0, 2);
        assertEquals(List.of(a, c), selected());
        model.selectCurveNone();
        // The rubber band from 0.4 to 0.7 encloses b's ends at 0.5 to 0.6 and neither of the other
        // curves.
        gesture(at(0.4, 0.4), at(0.45, 0.45), at(0.7, 0.7));
        assertEquals(List.of(b), selected());
        model.removeCurves();
        assertEquals(List.of(a, c), model.glyph.curves);
    }

    @Test
    void focusLossAndReleaseOutsideTheSquareCancelTheGestureAndAPressOutsideStartsTheCurveInside() {
        Curve a = line(model, grid, 0.1, 0.1, 0.2, 0.1);
        int[] repaints = {0};
        model.getChangesToCurves().addEventConsumer(e -> repaints[0]++);
        model.newCurve();
        // After a cancel straight after New, the next press and drag draw a selection rectangle
        // instead of a curve.
        model.handleCancel();
        model.handlePress(grid, at(0.4, 0.4));
        model.handleDrag(grid, at(0.5, 0.5));
        assertEquals(1, model.glyph.curves.size(), "a cancelled New leaves a rubber band, not a curve");
        assertNotNull(model.getRectangleSelection());
        int before = repaints[0];
        model.handleCancel();
        assertNull(model.getRectangleSelection());
        assertTrue(repaints[0] > before, "the rubber band is repainted away");
        // A release outside the square after a cancel selects nothing.
        model.handleRelease(grid, at(0.05, 0.05));
        assertEquals(List.of(), selected());

        model.newCurve();
        model.handlePress(grid, at(0.3, 0.6));
        model.handleDrag(grid, at(0.35, 0.6));
        model.handleDrag(grid, at(0.4, 0.6));
        // A null release still ends the curve at its last drag point, (0.4, 0.6). The position
        // call afterwards must not move p4.
        model.handleRelease(grid, null);
        Curve b = model.glyph.curves.get(1);
        model.handlePosition(grid, at(0.9, 0.9));
        assertAt(0.4, 0.6, b.p4);
        model.handlePress(grid, at(0.7, 0.2));
        model.handleDrag(grid, at(0.8, 0.3));
        model.handleRelease(grid, null);
        assertNull(model.getRectangleSelection());

        model.newCurve();
        // The press is null, so the curve starts at the first drag point inside the square, (0.6,
        // 0.7).
        model.handlePress(grid, null);
        model.handleDrag(grid, at(0.6, 0.7));
        model.handleDrag(grid, at(0.8, 0.7));
        model.handleRelease(grid, at(0.8, 0.7));
        assertEquals(3, model.glyph.curves.size());
        assertAt(0.6, 0.7, model.glyph.curves.get(2).p1);
        assertAt(0.8, 0.7, model.glyph.curves.get(2).p4);
        // Earlier curves must keep their ends while the third is drawn.
        assertAt(0.4, 0.6, b.p4);
        assertAt(0.2, 0.1, a.p4);
    }

    @Test
    void clickCyclesAndTogglesPointsAndDragMovesJoinedControlPoint() {
        Curve c = line(model, grid, 0.2, 0.2, 0.8, 0.2);
        // On a fresh line p1 and p2 share a position. The first click picks p1, the second moves
        // to p2, and the two flagged clicks add and then remove both. True means a point was hit.
        assertTrue(model.handleClick(grid, at(0.201, 0.2)));
        assertTrue(c.p1.selected && !c.p2.selected);
        model.handleClick(grid, at(0.201, 0.2));
        assertTrue(!c.p1.selected && c.p2.selected);
        model.handleClick(grid, ctrl(0.201, 0.2));
        assertTrue(c.p1.selected && c.p2.selected);
        model.handleClick(grid, ctrl(0.201, 0.2));
        assertFalse(c.p1.selected || c.p2.selected);

        model.handleClick(grid, at(0.8, 0.2));
        // p3 lies on p4, so dragging p4 to (0.8, 0.5) takes p3 with it while p1 stays put.
        gesture(at(0.8, 0.2), at(0.8, 0.202), at(0.8, 0.5));
        assertAt(0.8, 0.5, c.p4);
        assertAt(0.8, 0.5, c.p3);
        assertAt(0.2, 0.2, c.p1);
        assertFalse(model.handleClick(grid, at(0.5, 0.9)), "a click far from points is left to the curve hints");

        Curve d = line(model, grid, 0.2, 0.8, 0.8, 0.8);
        // Here p3 is pulled off p4 by 0.005 in x. Dragging p4 up by 0.1 moves p3 by the same step
        // and keeps its x.
        d.p3.x = 0.795;
        gesture(at(0.8, 0.8), at(0.8, 0.805), at(0.8, 0.9));
        assertAt(0.8, 0.9, d.p4);
        assertAt(0.795, 0.9, d.p3);
    }

    @Test
    void selectedPointsMoveByStepAndAlign() {
        Curve c = line(model, grid, 0.2, 0.2, 0.8, 0.6);
        model.handleClick(grid, at(0.2, 0.2));
        // Only the selected p1 moves by the parsed 1/10, even though unselected p2 sat on the same
        // spot.
        model.movePoints(GlyphDesigner.parseDoubleOrFraction("1/10", null), 0);
        assertAt(0.3, 0.2, c.p1);
        assertAt(0.2, 0.2, c.p2);
        model.handleClick(grid, ctrl(0.8, 0.6));
        // Bottom takes the lowest y among the selected points, 0.2 from p1. Left then takes the
        // smallest x, 0.3, so p4 ends at (0.3, 0.2).
        model.alignPointsBottom();
        assertAt(0.8, 0.2, c.p4);
        assertAt(0.8, 0.2, c.p3);
        model.alignPointsLeft();
        assertAt(0.3, 0.2, c.p4);
        assertAt(0.2, 0.2, c.p2);
    }

    @Test
    void selectedCurveActions() {
        Curve c = line(model, grid, 0.2, 0.2, 0.6, 0.2);
        assertAt(0.2, 0.2, c.p1);
        // Shifts the whole curve, both ends, by (0.1, 0.1).
        model.moveRel(0.1, 0.1);
        assertAt(0.3, 0.3, c.p1);
        assertAt(0.7, 0.3, c.p4);
        model.handleClick(grid, at(0.3, 0.3));
        // The pivot is the clicked p1 at (0.3, 0.3). p4 at offset (0.4, 0) turns to (0, 0.4),
        // giving (0.3, 0.7). Two clockwise turns then give (0.3, -0.1).
        model.rotateCCW();
        assertAt(0.3, 0.7, c.p4);
        model.rotateCW();
        model.rotateCW();
        assertAt(0.3, -0.1, c.p4);
        // Flipping about y 0.3 maps -0.1 to 0.7. The left-right flip about x 0.3 leaves x 0.3
        // unchanged.
        model.flipTopBottom();
        assertAt(0.3, 0.7, c.p4);
        model.flipLeftRight();
        assertAt(0.3, 0.7, c.p4);
        model.flipDirection();
        assertAt(0.3, 0.7, c.p1);
        assertAt(0.3, 0.3, c.p4);
        // The split at the middle of the vertical curve from (0.3, 0.7) to (0.3, 0.3) joins the
        // halves at (0.3, 0.5).
        model.split2div4();
        assertEquals(2, model.glyph.curves.size());
        assertAt(0.3, 0.5, model.glyph.curves.get(0).p4);
        assertAt(0.3, 0.5, model.glyph.curves.get(1).p1);
        model.glyph.curves.get(0).p2.x = 0.9;
        // makeLine moves the bent p2 of the first half back onto its p1 at (0.3, 0.7).
        model.makeLine();
        assertAt(0.3, 0.7, model.glyph.curves.get(0).p2);
    }

    @Test
    void splitAtQuarterFollowsDeCasteljau() {
        model.glyph.curves.add(new Curve(new Point(0, 0), new Point(0, 1), new Point(1, 1), new Point(1, 0), true));
        model.glyph.curves.add(new Curve(new Point(0, 0), new Point(0, 0), new Point(0, 0), new Point(0.5, 0), false));
        // At t = 0.25 the control points interpolate to (0, 0.25), (0.25, 1) and (1, 0.75). Those
        // give (0.0625, 0.4375) and (0.4375, 0.9375), and the joint is (0.15625, 0.5625). Only the
        // curve built with true is split; the one built with false stays whole at the end of the
        // list.
        model.split1div4();
        List<Curve> curves = model.glyph.curves;
        assertEquals(3, curves.size());
        Curve first = curves.get(0), second = curves.get(1);
        assertAt(0, 0.25, first.p2);
        assertAt(0.0625, 0.4375, first.p3);
        assertAt(0.15625, 0.5625, first.p4);
        assertAt(0.15625, 0.5625, second.p1);
        assertAt(0.4375, 0.9375, second.p2);
        assertAt(1, 0.75, second.p3);
        assertTrue(first.p4 != second.p1, "the halves share no point");
        assertAt(0.5, 0, curves.get(2).p4);
    }

    @Test
    void copyAsNumberPacksSelectedCurvesAndRefusesCoordinatesOutsideUnitRange() {
        model.glyph.curves.add(new Curve(new Point(0.1234, 0.5678), new Point(0.0011, 0.9995), new Point(0.25, 0.75), new Point(0, 0.3333), true));
        model.glyph.curves.add(new Curve(new Point(0.5, 0.5), new Point(0.5, 0.5), new Point(0.5, 0.5), new Point(0.5, 0.5), false));
        String ls = System.lineSeparator();
        // Only the curve built with true is packed. Each coordinate becomes three digits, cut
        // rather than rounded: 0.5678 gives 567 and 0.9995 gives 999. p1.x takes the lowest three
        // digits and p4.y the highest, so 0.3333 leads with 333.
        assertEquals("k=333000750250999001567123" + ls + "p=1" + ls + "g=1000", model.serializeSelectionAsNumber());

        model.glyph.curves.get(1).selected = true;
        // Once the second curve is selected, a coordinate of 1.0 or below 0 makes serialization
        // throw.
        model.glyph.curves.get(1).p3.x = 1.0;
        assertThrows(RuntimeException.class, model::serializeSelectionAsNumber);
        model.glyph.curves.get(1).p3.x = -0.001;
        assertThrows(RuntimeException.class, model::serializeSelectionAsNumber);
    }

    @Test
    void parseDoubleOrFractionTakesDecimalsAndUnitFractionsOnly() {
        // Only fractions with numerator 1 are accepted, with a sign and surrounding spaces
        // allowed. Other fractions, or ones that fail to parse, give the fallback argument.
        assertEquals(0.125, GlyphDesigner.parseDoubleOrFraction("1/8", null));
        assertEquals(-0.25, GlyphDesigner.parseDoubleOrFraction(" -1/4 ", null));
        assertEquals(0.3, GlyphDesigner.parseDoubleOrFraction("0.3", null));
        assertNull(GlyphDesigner.parseDoubleOrFraction("2/3", null));
        assertEquals(0.0, GlyphDesigner.parseDoubleOrFraction("1/x", 0.0));
    }
}
