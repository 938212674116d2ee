/*
 * Checks the digit layout NumberCompositor builds from saved glyph files and typeset entries,
 * reading fields by their offset from the right end. Also checks the range checks that refuse
 * values the fixed widths cannot hold.
 */
package cz.melvenor.math.quine.designer.numbercompositor;

import static cz.melvenor.math.quine.designer.numbercompositor.NumberCompositor.ts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cz.melvenor.math.quine.designer.Glyphs;

class NumberCompositorTest {
    /** width digits ending shift digits from the right, as the formulas read them. */
    private static String digits(String number, int shift, int width) {
        // Example: for a 10-digit number, shift 2 and width 3 take substring(5, 8).
        return number.substring(number.length() - shift - width, number.length() - shift);
    }

    @Test
    void mainPacksTheGlyphsAnIndexTableAndTwoTypesetEntries(@TempDir File dir) {
        String number = Glyphs.composedNumber(dir);
        assertEquals(2 + 13 * 5 + 12 * 4 * 24 + 2 * 13, number.length());
        assertEquals("12", digits(number, 0, 2));
        for (int i = 0; i <= 12; i++) {
            // Entry i points at 67 + 96i from the right. 67 = 2 + 13·5 is where glyph data starts,
            // each glyph takes 96 digits, and entry 12 (1219) marks the end of the twelfth glyph.
            assertEquals(String.format("%05d", 67 + 96 * i), digits(number, 2 + 5 * i, 5), "index entry " + i);
        }
        // glyph 0 ends with the p1 of its last curve, (0.2, 0.25)
        assertEquals("250200", digits(number, 67, 6));
        assertTrue(number.startsWith("5000000127011" + "5000000080010"), number);
    }

    @Test
    void rangeChecksRefuseWhatTheFixedLayoutCannotHold(@TempDir File dir) {
        assertThrows(RuntimeException.class, () -> ts(100, 0, 0, 5));
        assertThrows(RuntimeException.class, () -> ts(-1, 0, 0, 5));
        assertThrows(RuntimeException.class, () -> ts(0, 0, 0, 10));
        // The first three checks fail already in ts; these two fail only when toStringBuilder
        // runs.
        assertThrows(RuntimeException.class, () -> ts(0, -0.1, 0, 5).toStringBuilder());
        assertThrows(RuntimeException.class, () -> ts(0, 0, 100, 5).toStringBuilder());
        // The digits hold the arguments in reverse order, 7 | 01234 | 99999 | 09, with two integer
        // and three decimal digits for each decimal value; 99.9996 gives 99999, not 100000.
        assertEquals("7012349999909", ts(9, 99.9996, 1.234, 7).toStringBuilder().toString());

        Glyphs.saveRectangle(dir, "edge", 0.2, 0.2, 0.9996, 0.8);
        String number = NumberCompositor.composeNumber(dir.toString(), new String[]{"edge"}, new NumberCompositor.TypesetGlyph[0]);
        // One glyph: the 2-digit field, two index entries and 96 digits of curve data.
        assertEquals(2 + 10 + 96, number.length());
        assertTrue(number.contains("999"));
        Glyphs.saveRectangle(dir, "outside", 0.2, 0.2, 1.0, 0.8);
        assertThrows(RuntimeException.class, () -> NumberCompositor.composeNumber(dir.toString(), new String[]{"outside"}, new NumberCompositor.TypesetGlyph[0]));
    }
}
