/*
 * Checks how Grid snaps the points that GlyphDesignerModel places or drags, how it parses guide
 * strings into sorted values, and which active-grid indices it refuses. Curves are drawn through
 * the Glyphs helpers, with this grid passed in.
 */
package cz.melvenor.math.quine.designer;

import static cz.melvenor.math.quine.designer.Glyphs.at;
import static cz.melvenor.math.quine.designer.Glyphs.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class GridTest {
    private final Grid grid = new Grid();

    @Test
    void activeGridSnapsNewAndDraggedPointsAndGuidesAreSet() {
        GlyphDesignerModel model = new GlyphDesignerModel();
        grid.setActiveGrid(0);
        // With grid 0 active, both axes snap to steps of 0.05: 0.137 goes to 0.15, 0.21 to 0.2,
        // 0.61 to 0.6 and 0.33 to 0.35.
        Curve c = line(model, grid, 0.137, 0.21, 0.61, 0.33);
        assertEquals(0.15, c.p1.x, 1e-12);
        assertEquals(0.2, c.p1.y, 1e-12);
        assertEquals(0.6, c.p4.x, 1e-12);
        assertEquals(0.35, c.p4.y, 1e-12);

        // Four x divisions give x steps of 0.25, so the release at 0.9 snaps to 1.0, while y still
        // snaps 0.48 to 0.5.
        grid.setxGridDivisions(0, 4);
        model.handleClick(grid, at(0.6, 0.35));
        model.handlePress(grid, at(0.6, 0.35));
        model.handleDrag(grid, at(0.601, 0.35));
        model.handleRelease(grid, at(0.9, 0.48));
        assertEquals(1.0, c.p4.x, 1e-12);
        assertEquals(0.5, c.p4.y, 1e-12);

        // Index -1 turns snapping off, so clipX returns its input unchanged.
        grid.setActiveGrid(-1);
        assertEquals(0.137, grid.clipX(0.137));

        grid.setxGuidesString("0.25 1/3");
        assertEquals(List.of(0.25, 1.0 / 3), grid.getxGuides());
        grid.setGuidesActive(false);
        assertFalse(grid.isGuidesActive());
    }

    @Test
    void guidesAreSortedDecimalsOrFractionsAndPlainNumbersAreRefused() {
        grid.setyGuidesString(" 3/4  0.25 1/3");
        assertEquals(List.of(0.25, 1.0 / 3, 0.75), grid.getyGuides());
        for (String bad : new String[]{"5", ".5", "-0.5", "0.5 x"}) {
            assertThrows(RuntimeException.class, () -> grid.setyGuidesString(bad), bad);
        }
        assertEquals(List.of(0.25, 1.0 / 3, 0.75), grid.getyGuides());
        assertThrows(RuntimeException.class, () -> grid.setActiveGrid(4));
        assertThrows(RuntimeException.class, () -> grid.setActiveGrid(-2));
    }
}
