/*
 * Builds each drawing class by reflection and checks fun at points just inside and just outside
 * the glyphs its input describes. The inputs are a rectangle serialized from the designer and the
 * number composed from saved glyphs, and Sel is checked digit by digit.
 */
package cz.melvenor.math.quine.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cz.melvenor.math.quine.designer.GlyphDesignerModel;
import cz.melvenor.math.quine.designer.Glyphs;
import cz.melvenor.math.quine.designer.Grid;

/** The drawing classes RenderJob loads, given their job lines through init and asked through fun. */
class FormulasTest {
    private static RenderJob.Boolean2dFun formula(String className, String... lines) throws Exception {
        // Needs a no-argument constructor on the class found in RenderJob's package.
        RenderJob.Boolean2dFun formula = (RenderJob.Boolean2dFun) Class.forName(RenderJob.class.getPackageName() + "." + className)
                .getDeclaredConstructor().newInstance();
        formula.init(List.of(lines));
        return formula;
    }

    @Test
    void drawingClassesFillInsideTheGlyphsTheirInputDescribes(@TempDir File dir) throws Exception {
        RenderJob.Boolean2dFun test = formula("TestFormula", "");
        assertTrue(test.fun(0.5, 0));
        assertFalse(test.fun(1.5, 0));

        GlyphDesignerModel model = new GlyphDesignerModel();
        Glyphs.rectangle(model, new Grid(), 0.2, 0.2, 0.8, 0.6);
        model.selectCurveAll();
        // The selection serializes as k=, p= and g= lines; the regex drops those prefixes and \R
        // splits on any line break, giving the three lines AnythingFormula takes before its
        // epsilon.
        String[] kpg = model.serializeSelectionAsNumber().replaceAll("[kpg]=", "").split("\\R");
        RenderJob.Boolean2dFun anything = formula("AnythingFormula", kpg[0], kpg[1], kpg[2], "0.00001");
        // The rectangle spans y 0.2 to 0.6, so (0.5, 0.5) is inside it and (0.5, 0.7) above it.
        assertTrue(anything.fun(0.5, 0.5));
        assertFalse(anything.fun(0.5, 0.7));

        // The number draws __n1 at (0.8, 0) and _equal1 at (1.27, 0), then its own digits from
        // (2, 0) on, 0.4 apart: 5, 0, ... Digit glyph d reaches up to y = 0.25 + 0.05 d.
        String number = Glyphs.composedNumber(dir);
        for (String className : new String[]{"SelfFormula", "SelfFormulaFast", "SelfFormulaFastEps", "SelfFormulaFastEpsSmoother"}) {
            RenderJob.Boolean2dFun self = className.contains("Eps") ? formula(className, number, "0.00001") : formula(className, number);
            assertTrue(self.fun(1.3, 0.7), className);
            assertFalse(self.fun(1.3, 0.78), className);
            // The first digit is 5, whose glyph reaches up to 0.25 + 0.05·5 = 0.5, hence 0.45 is
            // inside and 0.55 outside; at x 2.9 the next digit, 0, reaches 0.25.
            assertTrue(self.fun(2.5, 0.45), className);
            assertFalse(self.fun(2.5, 0.55), className);
            assertTrue(self.fun(2.9, 0.22), className);
            assertFalse(self.fun(2.9, 0.3), className);
        }
    }

    @Test
    void selReadsTheCthBaseGDigitAsAFraction() {
        BigInteger data = new BigInteger("250999001");
        // Sel takes the c-th base-g digit from the right and divides it by g. 250999001 in base
        // 1000 is 250, 999, 001, so c = 0, 1, 2 give 0.001, 0.999 and 0.25, and c = 3, past the
        // top digit, gives 0.
        assertEquals(0.001, AnythingFormula.Sel(data, 1000, 0));
        assertEquals(0.999, AnythingFormula.Sel(data, 1000, 1));
        assertEquals(0.25, AnythingFormula.Sel(data, 1000, 2));
        assertEquals(0.0, AnythingFormula.Sel(data, 1000, 3));
        assertEquals(0.3, AnythingFormula.Sel(BigInteger.valueOf(1234), 10, 1));
    }
}
