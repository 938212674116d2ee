/*
 * Drives a Compositor end to end. Each test saves square glyph files into a temporary directory,
 * opens the designer on it, presses Compose, then works the Compositor's text area, buttons and
 * Operations popup through the Ui helpers. Results are checked on painted pixels, on exported and
 * saved files, and on the text the operations write back. The text area and the name field are
 * taken as the first of their type in the window, so the Compositor's component order decides
 * which one a test uses.
 */
package cz.melvenor.math.quine.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Compositor opened by the designer's Compose button on the designer's directory. Needs a
 * display (the README runs the tests under xvfb-run).
 */
@Timeout(300)
class CompositorTest {
    /**
     * Binds each digit and the letter s to the same square glyph sq. The expected locations give s
     * glyphNr=10, which is its position among these eleven names when counting from 0.
     */
    private static final String DIGITS = "0-=sq 1-=sq 2-=sq 3-=sq 4-=sq 5-=sq 6-=sq 7-=sq 8-=sq 9-=sq s=sq\n";

    /**
     * JUnit gives each test method a new directory, so cache files, exports and saved compositions
     * never carry over between tests.
     */
    @TempDir
    File dir;
    private Compositor compositor;
    private JTextArea text;

    /**
     * Types the directory into the designer's first text field before Compose, so the Compositor
     * reads the glyphs saved there. Glyph files must therefore be written before this runs.
     */
    private void open() throws Exception {
        GlyphDesigner designer = Ui.designer();
        Ui.type(Ui.edt(() -> Ui.all(designer, JTextField.class).get(0)), dir.toString());
        Ui.click(designer, "Compose");
        compositor = (Compositor) Ui.frame("Compositor");
        text = Ui.edt(() -> Ui.all(compositor, JTextArea.class).get(0));
    }

    @AfterEach
    void close() throws Exception {
        Ui.disposeAll();
    }

    private void setText(String composition) throws Exception {
        Ui.run(() -> text.setText(composition));
    }

    /**
     * Saves the sq square, opens the Compositor, enters the composition and the output name comp,
     * and presses Save. Returns the comp.glyphlocations text; callers read the .composition and
     * .number files written beside it.
     */
    private String save(String composition) throws Exception {
        Glyphs.saveRectangle(dir, "sq", 0.2, 0.2, 0.8, 0.8);
        open();
        setText(composition);
        Ui.run(() -> Ui.all(compositor, JTextField.class).get(0).setText("comp"));
        Ui.click(compositor, "Save");
        return Files.readString(new File(dir, "comp.glyphlocations").toPath());
    }

    @Test
    void textIsRenderedLiveFromCachedGlyphBitmapsAndTheViewExported() throws Exception {
        Glyphs.saveRectangle(dir, "sq", 0.2, 0.2, 0.8, 0.8);
        open();
        // Setting the text alone must render s at scale 0.2 and leave sq's bitmap cached in the
        // glyph directory.
        setText("s=sq\nscale:0.2\ns");
        assertTrue(new File(dir, "sq.compositor-cache.png").exists());
        JComponent render = Ui.edt(() -> (JComponent) Ui.all(compositor, JSplitPane.class).get(0).getTopComponent());
        BufferedImage image = Ui.paint(render);
        int h = image.getHeight();
        // Sixty pixels in from the left and forty above the bottom falls inside the square; 150
        // falls beyond it. Column 0 must not be white because the cursor marker is drawn there.
        assertEquals(0, image.getRGB(60, h - 40) & 0xffffff);
        assertEquals(0xffffff, image.getRGB(150, h - 40) & 0xffffff);
        assertNotEquals(0xffffff, image.getRGB(0, h - 40) & 0xffffff, "cursor marker");

        // After High quality and Reload the glyph must still cover the same pixel.
        Ui.click(compositor, "High quality");
        Ui.click(compositor, "Reload");
        image = Ui.paint(render);
        assertEquals(0, image.getRGB(60, h - 40) & 0xffffff);

        Ui.click(compositor, "Export view");
        File[] exported = dir.listFiles((d, name) -> name.startsWith("exportView_") && name.endsWith(".png"));
        assertEquals(1, exported.length);
        BufferedImage big = ImageIO.read(exported[0]);
        // The exported image is bigger than the view, so it is sampled at larger offsets. Band 0
        // is 0 inside the glyph and 255 outside.
        assertEquals(0, big.getRaster().getSample(300, big.getHeight() - 200, 0));
        assertEquals(255, big.getRaster().getSample(750, big.getHeight() - 200, 0));
    }

    @Test
    void saveWritesCompositionGlyphLocationsAndNumberAndLoadReadsItBack() throws Exception {
        String composition = DIGITS + "1.0 1.0y s 0.5 s";
        // The two placements differ only in x, 0.8 against 1.3, so the 0.5 between the two s
        // tokens moves the second one 0.5 to the right.
        List<String> locations = save(composition).lines().toList();
        assertEquals(List.of("TypesetGlyph{glyphNr=10, positionX=0.8, positionY=0.7, scaling=5}",
                "TypesetGlyph{glyphNr=10, positionX=1.3, positionY=0.7, scaling=5}"), locations);
        assertEquals(composition, Files.readString(new File(dir, "comp.composition").toPath()));
        String number = Files.readString(new File(dir, "comp.number").toPath());
        // Only the start and end of the packed number are checked, not its full length.
        assertTrue(number.startsWith("5007000130010" + "5007000080010"), number);
        assertTrue(number.endsWith("00062" + "11"), "first glyph data after 11 glyphs' index");

        // Clearing the area before Load proves the text comes back from comp.composition.
        setText("");
        Ui.click(compositor, "Load");
        assertEquals(composition, Ui.edt(text::getText));
    }

    @Test
    void positionsScaleDigitsAndAnchorsPlaceTheGlyphs() throws Exception {
        // The bracketed (0.5) must move like the bare 0.5 of the previous test. 7s and 5s set the
        // scaling of the next s, 7 and 5 below. The 0.4 and the ax, ay and an tokens shift where
        // those glyphs land.
        String locations = save(DIGITS + "1.0 1.0y s (0.5) s 7s 0.4 s 2.0ax 0.5ay 0.1,0.1an 5s s");
        assertEquals("TypesetGlyph{glyphNr=10, positionX=0.8, positionY=0.7, scaling=5}\n"
                + "TypesetGlyph{glyphNr=10, positionX=1.3, positionY=0.7, scaling=5}\n"
                + "TypesetGlyph{glyphNr=10, positionX=1.8125, positionY=0.53125, scaling=7}\n"
                + "TypesetGlyph{glyphNr=10, positionX=1.9, positionY=0.4, scaling=5}\n", locations);
    }

    /**
     * The open popup is the first element of the selected menu path, and every child is cast to
     * JMenuItem. Clearing the path afterwards closes the popup before the next step. An item name
     * that matches nothing clicks nothing.
     */
    private void operation(String item) throws Exception {
        Ui.click(compositor, "Operations...");
        Ui.run(() -> {
            MenuElement popup = MenuSelectionManager.defaultManager().getSelectedPath()[0];
            for (MenuElement element : popup.getSubElements()) {
                if (item.equals(((JMenuItem) element).getText())) ((JMenuItem) element).doClick();
            }
            MenuSelectionManager.defaultManager().clearSelectedPath();
        });
    }

    private void select(int start, int end) throws Exception {
        Ui.run(() -> text.select(start, end));
    }

    @Test
    void operationsSetUpLatestGlyphsDemoSplitAndKernTokens() throws Exception {
        Glyphs.saveRectangle(dir, "o1", 0.3, 0.3, 0.6, 0.6);
        Glyphs.saveRectangle(dir, "o2", 0.2, 0.2, 0.8, 0.8);
        Glyphs.saveRectangle(dir, "__n1", 0.2, 0.2, 0.8, 0.8);
        open();
        // Of the saved files, o2 is used for o and __n1 for N, followed by a space:l line.
        operation("Setup latest glyphs");
        assertEquals("N=__n1 o=o2 \nspace:l\n\n", Ui.edt(text::getText));
        setText("");
        operation("Demo");
        assertEquals("N=__n1 o=o2 \nspace:l\n\nN 0.4 o 0.4 \n\nscale:0.2\nview:0.0,0.0\n", Ui.edt(text::getText));

        setText("N=__n1 o=o2\nNo");
        // The definitions line is 12 characters long, so 12 to 14 selects "No". Split puts a space
        // between them, and 12 to 15 then covers "N o" for kerning.
        select(12, 14);
        operation("Split text to tokens");
        assertEquals("N=__n1 o=o2\nN o", Ui.edt(text::getText));
        select(12, 15);
        operation("Kern tokens");
        String result = Ui.edt(text::getText);
        Matcher kerned = Pattern.compile("N=__n1 o=o2\nN (\\d\\.\\d{3}) o").matcher(result);
        assertTrue(kerned.matches(), result);
        double kern = Double.parseDouble(kerned.group(1));
        // Kerning writes a three-decimal number between the tokens; only its range is checked.
        assertTrue(kern > 0.6 && kern < 0.8, "kern " + kern);
    }
}
