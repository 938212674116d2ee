package cz.melvenor.math.quine.designer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import cz.melvenor.math.quine.designer.numbercompositor.NumberCompositor;

/**
 * Test glyphs drawn through the model as the drawing panel drives it, and saved as .glyph files.
 */
public final class Glyphs {
    private Glyphs() {
    }

    public static MousePos at(double x, double y) {
        return new MousePos(x, y, 0.01, false, false);
    }

    /** New, then press, drag and release: a straight curve from (x1, y1) to (x2, y2). */
    public static Curve line(GlyphDesignerModel model, Grid grid, double x1, double y1, double x2, double y2) {
        model.newCurve();
        model.handlePress(grid, at(x1, y1));
        model.handleDrag(grid, at((x1 + x2) / 2, (y1 + y2) / 2));
        model.handleDrag(grid, at(x2, y2));
        model.handleRelease(grid, at(x2, y2));
        return model.glyph.curves.get(model.glyph.curves.size() - 1);
    }

    /** A closed counter-clockwise rectangle of four lines. */
    public static void rectangle(GlyphDesignerModel model, Grid grid, double x1, double y1, double x2, double y2) {
        line(model, grid, x1, y1, x2, y1);
        line(model, grid, x2, y1, x2, y2);
        line(model, grid, x2, y2, x1, y2);
        line(model, grid, x1, y2, x1, y1);
    }

    public static void saveRectangle(File dir, String name, double x1, double y1, double x2, double y2) {
        GlyphDesignerModel model = new GlyphDesignerModel();
        Grid grid = new Grid();
        StateManager stateManager = new StateManager(model, grid);
        rectangle(model, grid, x1, y1, x2, y2);
        stateManager.setDirectory(dir.toString());
        stateManager.setGlyphName(name);
        stateManager.saveAction();
    }

    /**
     * Saves the glyphs NumberCompositor packs, glyph i of its list a rectangle 0.2 to 0.8 wide and
     * 0.2 to 0.25 + 0.05 i high, and returns the number its main prints for them.
     */
    public static String composedNumber(File dir) {
        String[] names = {"0-1", "1-1", "2-1", "3-1", "4-1", "5-1", "6-1", "7-1", "8-1", "9-1", "__n1", "_equal1"};
        for (int i = 0; i < names.length; i++) {
            saveRectangle(dir, names[i], 0.2, 0.2, 0.8, 0.25 + 0.05 * i);
        }
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            NumberCompositor.main(new String[]{dir.toString()});
        } finally {
            System.setOut(out);
        }
        String[] lines = printed.toString().split("\\R");
        return lines[lines.length - 1];
    }
}
