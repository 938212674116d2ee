/*
 * Runs the full designer window and checks what a user sees. That covers the titled panels of the
 * right column, curves drawn by dragging on the drawing panel and filled inside their outline, and
 * copy and paste through the system clipboard. It also covers the viewport buttons, the undo
 * history window and sibling glyph rows. Components are found by type and order, by button text or
 * by tooltip through the Ui helpers, and painted pixels are sampled at fractions of the panel.
 */
package cz.melvenor.math.quine.designer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigInteger;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The designer window built as its main builds it, driven through its buttons, fields and mouse
 * events on the drawing panel. Needs a display (the README runs the tests under xvfb-run).
 */
@Timeout(120)
class GlyphDesignerWindowTest {
    /**
     * start rebuilds both fields before each test, and close disposes every window afterwards.
     */
    private GlyphDesigner designer;
    private JComponent panel;

    @BeforeEach
    void start() throws Exception {
        designer = Ui.designer();
        panel = Ui.drawPanel(designer);
    }

    @AfterEach
    void close() throws Exception {
        Ui.disposeAll();
    }

    private void newCurve(double x1, double y1, double x2, double y2) throws Exception {
        Ui.click(designer, "New (N)");
        Ui.drag(panel, x1, y1, x2, y2);
    }

    private int curveCount() throws Exception {
        return Ui.edt(() -> Ui.all(designer, JList.class).get(0).getModel().getSize());
    }

    private List<JTextField> fields() throws Exception {
        return Ui.edt(() -> Ui.all(designer, JTextField.class));
    }

    @Test
    void startOpensTheDrawingPanelAndTheRightColumn() throws Exception {
        // Gathers, in component order, the title of each panel whose compound border has a titled
        // outer border.
        List<String> titles = Ui.edt(() -> Ui.all(designer, JComponent.class).stream()
                .filter(c -> c.getBorder() instanceof CompoundBorder)
                .map(c -> ((CompoundBorder) c.getBorder()).getOutsideBorder())
                .filter(b -> b instanceof TitledBorder)
                .map(b -> ((TitledBorder) b).getTitle())
                .collect(Collectors.toList()));
        assertEquals(List.of("File", "Grid/Guides setup", "Viewport", "Point detail", "Selected points actions",
                "Selected curve actions", "Curve list"), titles);
        assertTrue(designer.isShowing());
        // At start the "off" button and the "X, Y Guides" button are both selected.
        assertTrue(Ui.edt(() -> Ui.button(designer, "off", 0).isSelected() && Ui.button(designer, "X, Y Guides", 0).isSelected()));
        assertTrue(panel.getWidth() > 300 && panel.getHeight() > 300);
    }

    @Test
    void newCurvesAreDrawnByDraggingListedAndFilledByWindingNumber() throws Exception {
        // The fifth corner repeats the first, so four drags close the square.
        double[][] corners = {{0.2, 0.2}, {0.8, 0.2}, {0.8, 0.8}, {0.2, 0.8}, {0.2, 0.2}};
        for (int i = 0; i < 4; i++) {
            newCurve(corners[i][0], corners[i][1], corners[i + 1][0], corners[i + 1][1]);
        }
        assertEquals(4, curveCount());
        assertEquals("Curve 1", Ui.edt(() -> Ui.all(designer, JList.class).get(0).getModel().getElementAt(0)));
        BufferedImage image = Ui.paint(panel);
        // Inside the square is painted the fill colour; the far corner stays white.
        assertEquals(0x0a0a0a, Ui.pixel(image, 0.5, 0.5));
        assertEquals(0xffffff, Ui.pixel(image, 0.05, 0.95));
    }

    @Test
    void copyAndPasteGoThroughTheSystemClipboardAndCopyAsNumberGivesKpg() throws Exception {
        newCurve(0.25, 0.5, 0.75, 0.5);
        Ui.click(designer, "Copy (Ctrl-C)");
        String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        // The clipboard holds curveList XML, not a number.
        assertTrue(copied.contains("<curveList>"), copied);
        Ui.click(designer, "Paste (Ctrl-V)");
        assertEquals(2, curveCount());
        // The pasted copy is added as the second curve and becomes the selected row.
        assertArrayEquals(new int[]{1}, Ui.edt(() -> Ui.all(designer, JList.class).get(0).getSelectedIndices()));

        Ui.click(designer, "Copy as number");
        String[] number = ((String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)).split("\\R");
        assertEquals("p=1", number[1]);
        assertEquals("g=1000", number[2]);
        // The lowest three digits are p1.x. A drag started at 0.25 may land on 249 after the pixel
        // is mapped back to a coordinate and cut to three digits.
        int p1x = new BigInteger(number[0].substring(2)).mod(BigInteger.valueOf(1000)).intValue();
        assertTrue(p1x == 249 || p1x == 250, "p1.x digits " + p1x);
    }

    @Test
    void viewportZoomsAroundTheSelectionMovesAndMagnifies() throws Exception {
        newCurve(0.2, 0.2, 0.6, 0.2);
        // The first four fields with this tooltip are read as x from, x to, y from and y to.
        List<JTextField> view = fields().stream().filter(f -> "press enter to confirm".equals(f.getToolTipText()))
                .limit(4).collect(Collectors.toList());
        Ui.click(designer, "4x");
        // The curve spans x 0.2 to 0.6 at y 0.2, centre (0.4, 0.2). At 4x the span is 0.25, giving
        // x 0.275 to 0.525 and y 0.075 to 0.325.
        assertView(view, 0.275, 0.525, 0.075, 0.325);
        Ui.run(() -> Ui.button(designer, "→", 0).doClick());
        // The arrow moves the view right by a quarter of its width, 0.0625.
        assertView(view, 0.3375, 0.5875, 0.075, 0.325);
        Ui.click(designer, "+");
        // Plus halves the span about the centre (0.4625, 0.2), giving 0.125 wide.
        assertView(view, 0.4, 0.525, 0.1375, 0.2625);
        Ui.click(designer, "1x");
        assertView(view, 0, 1, 0, 1);
        Ui.type(view.get(0), "0.5");
        Ui.click(designer, "-");
        // After typing 0.5 as x from, minus doubles the span about the centre (0.75, 0.5). The
        // width 0.5 becomes 1 and the height 1 becomes 2.
        assertView(view, 0.25, 1.25, -0.5, 1.5);
    }

    private static void assertView(List<JTextField> view, double... expected) throws Exception {
        for (int i = 0; i < 4; i++) {
            JTextField field = view.get(i);
            assertEquals(expected[i], Double.parseDouble(Ui.edt(field::getText)), 0.002, "field " + i);
        }
    }

    @Test
    void undoHistoryListsChangesPreviewsThemAndUndoes() throws Exception {
        newCurve(0.2, 0.5, 0.8, 0.5);
        // Waits past StateManager.TIME_GROUP between the two curves; the test then expects two
        // history entries.
        Thread.sleep(StateManager.TIME_GROUP + 200);
        newCurve(0.2, 0.3, 0.8, 0.3);
        Ui.click(designer, "Undo history");
        JFrame lister = (JFrame) Ui.frame("Undo history");
        JList<?> entries = Ui.edt(() -> Ui.all(lister, JList.class).get(0));
        assertEquals(2, Ui.edt(() -> entries.getModel().getSize()));

        Ui.run(() -> entries.setSelectedIndex(0));
        assertTrue(Ui.edt(() -> Ui.all(lister, JLabel.class).get(0).getText()).contains("New curve"));
        JComponent preview = (JComponent) ((BorderLayout) lister.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
        BufferedImage image = Ui.paint(preview);
        // Entry 0's preview shows the line at y 0.5 but not the one at 0.3, so it holds the state
        // after the first curve.
        assertNotEquals(0xffffff, Ui.pixel(image, 0.5, 0.5));
        assertEquals(0xffffff, Ui.pixel(image, 0.5, 0.3));

        Ui.click(lister, "Undo to this item");
        assertEquals(1, curveCount());
        // The undo adds entries of its own, so the list grows beyond two.
        assertTrue(Ui.edt(() -> entries.getModel().getSize()) > 2);
    }

    @Test
    void siblingRowsOpenInTheDirectoryDrawBehindAndSwapOnEdit(@TempDir File dir) throws Exception {
        Glyphs.saveRectangle(dir, "wide", 0.2, 0.2, 0.8, 0.8);
        Glyphs.saveRectangle(dir, "small", 0.1, 0.1, 0.3, 0.3);
        File other = new File(dir, "other");
        assertTrue(other.mkdir());
        // The chooser answer fills the directory field with the picked folder.
        Ui.modal(() -> Ui.button(designer, "Choose", 0).doClick(), Ui.choose(other));
        // 0 directory, 1 glyph name, then the name and X shift of each sibling row
        List<JTextField> fields = fields();
        assertEquals(other.toString(), fields.get(0).getText());
        Ui.type(fields.get(0), dir.toString());
        Ui.type(fields.get(1), "wide");
        Ui.type(fields.get(3), "0.5");
        // The second Open button uses a chooser fixed to the directory, where getParentDirectory
        // gives null. Picking small.glyph fills the first sibling row, not the main glyph.
        Ui.modal(() -> Ui.button(designer, "Open", 1).doClick(), d -> {
            JFileChooser chooser = Ui.all(d, JFileChooser.class).get(0);
            assertEquals(dir.getAbsoluteFile(), chooser.getCurrentDirectory());
            assertNull(chooser.getFileSystemView().getParentDirectory(dir));
            Ui.choose(new File(dir, "small.glyph")).accept(d);
        });
        assertEquals("small", fields.get(2).getText());
        BufferedImage image = Ui.paint(panel);
        // The sibling is drawn shifted by 0.5, so small's square from 0.1 to 0.3 covers (0.7,
        // 0.2). Typing the name wide loads no curves, which leaves (0.2, 0.2) white.
        assertEquals(0x0a0a0a, Ui.pixel(image, 0.7, 0.2));
        assertEquals(0xffffff, Ui.pixel(image, 0.2, 0.2));

        // Closing the dialog leaves both names as they were; answering No goes ahead with the
        // swap.
        Ui.modal(() -> Ui.button(designer, "Edit", 0).doClick(), Ui.answer(JOptionPane.CLOSED_OPTION));
        assertEquals("wide", fields.get(1).getText(), "closing the dialog cancels the swap");
        Ui.modal(() -> Ui.button(designer, "Edit", 0).doClick(), Ui.answer(JOptionPane.NO_OPTION));
        assertEquals("small", fields.get(1).getText());
        assertEquals("wide", fields.get(2).getText());
        // The swap negates the shift in both shift fields.
        assertEquals(-0.5, Double.parseDouble(fields.get(3).getText()));
        assertEquals(-0.5, Double.parseDouble(fields.get(5).getText()));
        // The four curves of small are now being edited.
        assertEquals(4, curveCount());
        image = Ui.paint(panel);
        // wide, shifted by -0.5, covers x -0.3 to 0.3, filling (0.2, 0.2) and (0.05, 0.6) while
        // (0.5, 0.5) stays white.
        assertEquals(0x0a0a0a, Ui.pixel(image, 0.2, 0.2));
        assertEquals(0x0a0a0a, Ui.pixel(image, 0.05, 0.6));
        assertEquals(0xffffff, Ui.pixel(image, 0.5, 0.5));
    }
}
