/*
 * Decides whether a plane point is inked in a picture encoded wholly in the decimal digits of a
 * big number N, given to init with a subdivision tolerance. Offsets near N's right end locate
 * glyphs made of cubic Bezier curves and 13-digit records placing glyphs. value sums, for each
 * glyph covering the point, the angle its curves sweep around it, and fun tests that sum against
 * π. All fields are static, so init must precede fun and the last init wins for every instance.
 */
package cz.melvenor.math.quine.renderer;

import static java.lang.Double.parseDouble;
import static java.lang.Integer.parseInt;
import static java.lang.Math.*;

import java.math.BigInteger;
import java.util.List;

public class SelfFormulaFastEpsSmoother implements RenderJob.Boolean2dFun {
    private static int formulaStart;
    private static String Nstr;
    private static int floorLog10N;
    private static double EPS;

    @Override
    public void init(List<String> args) {
        Nstr = args.get(0);
        BigInteger N = new BigInteger(Nstr);
        EPS = Double.parseDouble(args.get(1));
        floorLog10N = N.toString(10).length() - 1;
        // The last two digits give a count c. The 5-digit offset entry c, found c*5+2 digits from
        // the right, marks where placement records start; for example, a count of 12 reads the
        // entry 62 digits from the right.
        formulaStart = parseInt(digits(Nstr, parseInt(digits(Nstr, 0, 2)) * (1 + 4) + 2, 5));
    }

    private static double value(double x, double y) {
        // Placement records are skipped below y 0 and N's digits above y 1.5; points between test
        // both.
        if (y > 1.5) {
            return printFormula(x, y);
        }
        if (y < 0) {
            return printN(x, y, floorLog10N, 0, 2, 0);
        }
        return printFormula(x, y) + printN(x, y, floorLog10N, 0, 2, 0);
    }

    private static double printN(double x, double y, int last, int k, double x0, double y0) {
        // Digit k from the left sits at x0 + (k % 100) * 0.4 and drops 0.8 per hundred digits. For
        // example, digit 205 is at x 4.0, y -1.6.
        return k > last ? 0 : printN(x, y, last, k + 1, x0, y0) + glyph(x, y, x0 + (k) % 100 * 0.4, y0 - 0.8 * ((k) / 100), 1, parseInt(digits(Nstr, last - k, 1)));
    }

    private static double printFormula(double x, double y) {
        return printFrom(x, y, digits(Nstr, formulaStart, 1 + 12), formulaStart + 1 + 12);
    }

    private static double printFrom(double x, double y, String k, int p) {
        // Reading past the left end of N yields "0", which ends the list of records.
        if (k.equals("0")) return 0;
        return printGlyph(x, y, k) + printFrom(x, y, digits(Nstr, p, 1 + 12), p + 1 + 12);
    }

    private static double printGlyph(double x, double y, String k) {
        // From the right, a record holds a 2-digit glyph index, then x0 and y0 as 5 digits each in
        // thousandths, then a size digit e giving 1.25^(e-5). For example, e 3 gives 0.64.
        return glyph(x, y, parseDouble(digits(k, 2, 5)) / 1000, parseDouble(digits(k, 2 + 5, 5)) / 1000, pow(1.25, parseInt(digits(k, 2 + 5 + 5, 1)) - 5), parseInt(digits(k, 0, 1 + 1)));
    }

    private static double glyph(double x, double y, double x0, double y0, double s, int d) {
        // Points outside the glyph's square of side s contribute 0. Points inside are mapped to
        // the unit square, and glyph d's curves run from offset entry d to entry d+1.
        if (x - x0 > s || y - y0 > s || x < x0 || y < y0) return 0;
        return evalSegment((x - x0) / s, (y - y0) / s, parseInt(digits(Nstr, d * (1 + 4) + 2, 5)), parseInt(digits(Nstr, d * (1 + 4) + 2 + 5, 5)));
    }

    private static double evalSegment(double x, double y, int s, int e) {
        // 24 digits per curve; integer division ignores any partial curve at the left.
        return evalKernel(x, y, digits(Nstr, s, e - s), (e - s) / (8 * 3));
    }

    private static double evalKernel(double x, double y, String k, int p) {
        // The absolute value removes dependence on the curves' direction.
        return abs(evalRecursive(x, y, k, p, EPS));
    }

    // Each curve takes 8 coordinates of 3 digits, read from the right end of k.
    private static double evalRecursive(double x, double y, String k, int depth, double eps) {
        if (depth == 0) return 0;
        // The clamp at 0 lets the last curve be read even when fewer than 24 digits remain.
        int endIndex = k.length() - (8 * 3);
        return winding(x, y, parseCoord(k, 0), parseCoord(k, 1), parseCoord(k, 2), parseCoord(k, 3), parseCoord(k, 4), parseCoord(k, 5), parseCoord(k, 6), parseCoord(k, 7), eps)
                + evalRecursive(x, y, k.substring(0, endIndex > 0 ? endIndex : 0), depth - 1, eps);
    }

    // Angle swept around (x, y) by a cubic Bezier curve, subdivided while the point lies in its bounding box.
    private static double winding(double x, double y, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, double eps) {
        return windingBox(min(min(x1, x2), min(x3, x4)), max(max(x1, x2), max(x3, x4)), min(min(y1, y2), min(y3, y4)), max(max(y1, y2), max(y3, y4)), x, y, x1, y1, x2, y2, x3, y3, x4, y4, eps);
    }

    private static double windingBox(double minx, double maxx, double miny, double maxy, double x, double y, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, double eps) {
        if (x < minx || x > maxx || y < miny || y > maxy) {
            // The point lies outside a box containing the curve, so the angle the curve sweeps
            // stays under π and equals the chord's signed angle, taken as atan2 of the cross and
            // dot products.
            return atan2((y4 - y) * (x1 - x) - (y1 - y) * (x4 - x), (x1 - x) * (x4 - x) + (y1 - y) * (y4 - y));
        }
        return windingSubdivide(sqrt(pow(maxx - minx, 2) + pow(maxy - miny, 2)), x, y, x1, y1, x2, y2, x3, y3, x4, y4, eps);
    }

    private static double windingSubdivide(double diagonal, double x, double y, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, double eps) {
        // Splits the curve in half by de Casteljau, the halves meeting at (P1+3P2+3P3+P4)/8, until
        // the box holding the point has a diagonal of eps or less. At that size, a zero cross
        // product, meaning a point on the chord's line, yields -π.
        if (diagonal > eps) {
            return winding(x, y, x1, y1, (x1 + x2) / 2, (y1 + y2) / 2, (x2 + x3 + x1 + x2) / 4, (y2 + y3 + y1 + y2) / 4, (x1 + 3 * x2 + 3 * x3 + x4) / 8, (y4 + 3 * y3 + 3 * y2 + y1) / 8, eps)
                + winding(x, y, (x4 + 3 * x3 + 3 * x2 + x1) / 8, (y4 + 3 * y3 + 3 * y2 + y1) / 8, (x4 + 2 * x3 + x2) / 4, (y4 + 2 * y3 + y2) / 4, (x3 + x4) / 2, (y3 + y4) / 2, x4, y4, eps);
        }
        // Sign depends on which side of the chord the point lies.
        return (x4 - x1) * (y - y1) - (y4 - y1) * (x - x1) > 0 ? PI : -PI;
    }

    private static double parseCoord(String s, int c) {
        // Coordinates are 3 digits in thousandths, for example 250 reads as 0.25.
        return parseDouble(digits(s, c * 3, 3)) / 1000;
    }

    // Up to d digits of k ending p digits from the right; "0" when nothing is left.
    private static String digits(String k, int p, int d) {
        int length = k.length();
        int endIndex = length - p;
        int beginIndex = length - d - p;
        // Example: for "98765", p 1 and d 2 give "76", p 4 and d 3 give "9" after clamping, and p
        // 5 gives "0".
        if (endIndex < 1) return "0";
        return k.substring(beginIndex > 0 ? beginIndex : 0, endIndex);
    }

    @Override
    public boolean fun(double x, double y) {
        // Loops around the point sum to 2π and curves not around it to 0, so the threshold π lies
        // halfway.
        return SelfFormulaFastEpsSmoother.value(x, y) > PI;
    }
}
