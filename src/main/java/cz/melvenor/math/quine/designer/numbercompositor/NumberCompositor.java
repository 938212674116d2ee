/*
 * Packs the curve control points of several glyph files, plus typesetting directives, into one
 * long decimal digit string. composeNumber loads each glyph through loadGlyph, formats every
 * coordinate with glyphPointFormat and every glyph start offset with glyphIndexFormat, and
 * TypesetGlyph formats its own directive. All sections are built in reverse and the whole builder
 * is reversed once at the end, so offsets count digits from the right end of the result: the glyph
 * count, then the offset table, then the glyph data, then the directives.
 */
package cz.melvenor.math.quine.designer.numbercompositor;

import cz.melvenor.math.quine.designer.Curve;
import cz.melvenor.math.quine.designer.GlyphDesignerModel;
import cz.melvenor.math.quine.designer.Persistence;
import cz.melvenor.math.quine.designer.StateManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class NumberCompositor {

    /**
     * Usage: provide path to *.glyph files.
    */
    public static void main(String[] args) {

        // Only the first argument is read; the glyph names below are fixed.
        String glyphDirectory = args[0];
        // A glyph's position in this array is its slot in the offset table, and the directive
        // numbers 10 and 11 below match the positions of the last two names.
        String[] includeGlyphs = {"0-1", "1-1", "2-1", "3-1", "4-1", "5-1", "6-1", "7-1", "8-1", "9-1", "__n1", "_equal1"};
                                // short names of glyph .glyph files

        TypesetGlyph[] typesetGlyphs = new TypesetGlyph[] {
                ts(10, 0.8, 0.0, 5),
                ts(11, 1.27, 0.0, 5)
        };

        String s = composeNumber(glyphDirectory, includeGlyphs, typesetGlyphs);
        System.out.println("number:");
        System.out.println(s);
    }

    public static String composeNumber(String glyphDirectory, String[] includeGlyphs, TypesetGlyph[] typesetGlyphs) {

        // 1.: store number of glyphs
        int numGlyphs = includeGlyphs.length;
        System.out.println("numGlyphs = " + numGlyphs);

        // 2.: store where the curve points start
        int minimalCurvePointStart = (numGlyphs+1) * 5 + 2; // minimal - at least after the number string definition
        System.out.println("curvePointStart = " + minimalCurvePointStart);

        // 3.: for each character, load its points and store its ending position
        StringBuilder numberIndexRev = new StringBuilder();
        StringBuilder numberGlyphsRev = new StringBuilder();
        // Offsets start after the header when read from the right, which holds 2 digits of glyph
        // count plus numGlyphs+1 five-digit offsets; with the 12 default glyphs that is 13*5+2 =
        // 67.
        int index = minimalCurvePointStart;
        for (String includeGlyph : includeGlyphs) {
            // load glyph data and store them
            String glyphDigits = loadGlyph(glyphDirectory, includeGlyph);
            // Appended reversed so that the single whole-string reverse at the end restores this
            // glyph's digits in loaded order, with glyphs placed right to left so the first glyph
            // ends up rightmost.
            StringBuilder glyphDigitsRev = new StringBuilder(glyphDigits).reverse();
            numberGlyphsRev.append(glyphDigitsRev);

            // store glyph index
            numberIndexRev.append(new StringBuilder(glyphIndexFormat(index)).reverse());

            // update index
            index += glyphDigits.length();
        }
        // One extra offset after the last glyph marks where its data ends and the directives
        // begin, which gives numGlyphs+1 table entries.
        numberIndexRev.append(new StringBuilder(glyphIndexFormat(index)).reverse());
        System.out.println("typesetDataStart = " + index);

        // 4.: store typeset directives for each character
        StringBuilder outputRev = new StringBuilder();
        // The two-digit count ends up at the far right of the result.
        outputRev.append(new StringBuilder(String.format("%02d", numGlyphs)).reverse());
        outputRev.append(numberIndexRev);
        outputRev.append(numberGlyphsRev);
        for (TypesetGlyph typesetGlyph : typesetGlyphs) {
            outputRev.append(typesetGlyph.toStringBuilder().reverse());
        }
        // Reversing once turns the right-to-left layout into normal reading order, so reading from
        // the last digit gives count, offsets, glyph data, then the directives in array order.
        return outputRev.reverse().toString();
    }

    // load glyph data, then store them:
    private static String loadGlyph(String glyphDirectory, String glyphName) {
        // Reads the file as UTF-8 text and deserializes it as a GlyphDesignerDTO; any read failure
        // is rethrown unchecked.
        File file = new File(glyphDirectory, glyphName + StateManager.FILE_EXT_GLYPH);
        StringBuilder sb = new StringBuilder();
        try {
            String data = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            StateManager.GlyphDesignerDTO glyphDesignerDTO = (StateManager.GlyphDesignerDTO) Persistence.deserializeObject(data);
            GlyphDesignerModel.CurveList curveList = glyphDesignerDTO.getCurveList();
            for (Curve curve : curveList.curves) {
                // Each curve gives 24 digits, written from p4.y down to p1.x, so after placement
                // p1.x lands in the curve's rightmost three digits.
                sb.append(glyphPointFormat(curve.p4.y));
                sb.append(glyphPointFormat(curve.p4.x));
                sb.append(glyphPointFormat(curve.p3.y));
                sb.append(glyphPointFormat(curve.p3.x));
                sb.append(glyphPointFormat(curve.p2.y));
                sb.append(glyphPointFormat(curve.p2.x));
                sb.append(glyphPointFormat(curve.p1.y));
                sb.append(glyphPointFormat(curve.p1.x));
            }
            return sb.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void padZerosRight(int n, StringBuilder sb) {
        if(sb.length() > n) {
            throw new RuntimeException("input too large to pad to smaller size");
        }
        for (int i = sb.length(); i < n; i++) {
            sb.append('0');
        }
    }

    private static String glyphIndexFormat(int i) {
        return String.format("%05d", i);
    }

    /**
     * Format float values with 0.001 resolution (rounded) and return as a three-digit string.
     */
    private static String glyphPointFormat(double d) {
        if(d < 0) {
            throw new RuntimeException("Negative numbers not allowed: " + d);
        }
        if(d >= 1) {
            throw new RuntimeException("Negative numbers equal and above 1 not allowed: " + d);
        }
        final double eps = 0.0005d;
        // Adds half a step so the truncation below rounds to nearest, but only if that keeps d
        // under 1: 0.1236 becomes 124, while 0.9997 skips the addition and gives 999 rather than
        // 1000.
        if(d + eps < 1) d += eps; // rounding
        int i = (int) (d * 1000); // truncate to integer number
        return String.format("%03d", i);
    }

    /**
     * Format float values with 0.001 resolution and return as a five-digit string.
     */
    private static String glyphPositionFormat(double d) {
        if(d < 0) {
            throw new RuntimeException("Negative numbers not allowed in glyph target position: " + d);
        }
        if(d >= 100) {
            throw new RuntimeException("Positive numbers equal and above 100 not allowed in glyph target position: " + d);
        }
        final double eps = 0.0005d;
        // Same rounding at 0.001 resolution over [0,100): 0.8 gives 800 and prints as 00800, and
        // 1.27 prints as 01270.
        if(d + eps < 100) d += eps; // rounding
        int i = (int) (d * 1000); // truncate to integer number
        return String.format("%05d", i);
    }

    public static TypesetGlyph ts(int glyphNr, double positionX, double positionY, int scaling) {
        return new TypesetGlyph(glyphNr, positionX, positionY, scaling);
    }

    public static class TypesetGlyph {
        int glyphNr;
        double positionX;
        double positionY;
        int scaling;

        public TypesetGlyph(int glyphNr, double positionX, double positionY, int scaling) {
            // These bounds keep glyphNr to two digits and scaling to one, so each directive stays
            // 13 digits wide.
            if(glyphNr < 0 || glyphNr > 99) throw new RuntimeException("glyphNr out of range: " + glyphNr);
            this.glyphNr = glyphNr;
            this.positionX = positionX;
            this.positionY = positionY;
            if(scaling < 0 || scaling > 9) throw new RuntimeException("scaling out of range: " + scaling);
            this.scaling = scaling;
        }

        public StringBuilder toStringBuilder() {
            StringBuilder sb = new StringBuilder(13);
            // Written as scaling, Y, X, glyph number; read from the right after placement, this
            // becomes glyph number, X, Y, scaling.
            sb.append(scaling);
            sb.append(glyphPositionFormat(positionY));
            sb.append(glyphPositionFormat(positionX));
            sb.append(String.format("%02d", glyphNr));
            return sb;
        }

        @Override
        public String toString() {
            return "TypesetGlyph{" +
                    "glyphNr=" + glyphNr +
                    ", positionX=" + positionX +
                    ", positionY=" + positionY +
                    ", scaling=" + scaling +
                    '}';
        }
    }
}
