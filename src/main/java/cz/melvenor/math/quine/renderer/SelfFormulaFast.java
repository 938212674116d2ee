/*
 * Computes the same glyph image of N as SelfFormula, but keeps N as its decimal string and takes
 * substrings instead of dividing big integers. It also skips work: evalAt drops the N digits above
 * y = 1.5 and the formula glyphs below y = 0, and glyph returns 0 for points outside its box.
 * State is static and set by init, which must run before fun.
 */
package cz.melvenor.math.quine.renderer;

import java.math.BigInteger;
import java.util.List;

public class SelfFormulaFast implements RenderJob.Boolean2dFun {

    private static int formulaOffset;
    private static String Nstr;
    private static int floorLog10N;
    private static final double EPS = 0.00001;

    @Override
    public void init(List<String> args) {
        Nstr = args.get(0);
        BigInteger N = new BigInteger(Nstr);
        floorLog10N = N.toString(10).length() - 1;

        // This is the same table lookup as in SelfFormula's init; parseInt accepts the leading
        // zeros a slice may have.
        formulaOffset = Integer.parseInt(digits(Nstr, Integer.parseInt(digits(Nstr, 0, 2)) * 5 + 2, 5));
    }

    private static double evalAt(double x, double y) {
        // N's digit glyphs sit in boxes of height 1 that start at y0 = 0 and go downward, so above
        // 1.5 printN would return 0 anyway.
        if (y > 1.5) {
            return printFormula(x, y);
        } else if (y < 0) {
            return printN(x, y, floorLog10N, 0, 2, 0);
        } else {
            return printFormula(x, y) + printN(x, y, floorLog10N, 0, 2, 0);
        }
    }

    private static double printN(double x, double y, int last, int index, double x0, double y0) {
        // Index i is placed at (x0 + 0.4 * (i % 100), y0 - 0.8 * (i / 100)).
        return index > last ? 0 : printN(x, y, last, index + 1, x0, y0) + glyph(x, y, x0 + (index % 100) * 0.4, y0 - 0.8 * (index / 100), 1, Integer.parseInt(digits(Nstr, last - index, 1)));
    }

    private static double printFormula(double x, double y) {
        return printFrom(x, y, digits(Nstr, formulaOffset, 13), formulaOffset + 13);
    }

    private static double printFrom(double x, double y, String chunk, int pos) {
        // The chain ends when the slice is exactly "0", which digits returns once pos passes N's
        // leftmost digit; a slice of several zeros does not end it.
        return chunk.equals("0") ? 0 : printGlyph(x, y, chunk) + printFrom(x, y, digits(Nstr, pos, 13), pos + 13);
    }

    private static double printGlyph(double x, double y, String chunk) {
        return glyph(x, y, Double.parseDouble(digits(chunk, 2, 5)) / 1000, Double.parseDouble(digits(chunk, 7, 5)) / 1000, Math.pow(1.25, Integer.parseInt(digits(chunk, 12, 1)) - 5), Integer.parseInt(digits(chunk, 0, 2)));
    }

    private static double glyph(double x, double y, double x0, double y0, double s, int digit) {
        // Points outside the box [x0, x0 + s] by [y0, y0 + s] return 0 before the costly winding
        // sum; inside it, local coordinates fall in [0, 1].
        return x - x0 > s || y - y0 > s || x < x0 || y < y0 ? 0 : evalSpan((x - x0) / s, (y - y0) / s, Integer.parseInt(digits(Nstr, digit * 5 + 2, 5)), Integer.parseInt(digits(Nstr, digit * 5 + 7, 5)));
    }

    private static double evalSpan(double x, double y, int start, int end) {
        return evalAbsolute(x, y, digits(Nstr, start, end - start), (end - start) / 24);
    }

    private static double evalAbsolute(double x, double y, String k, int depth) {
        return Math.abs(evalRecursive(x, y, k, depth, EPS));
    }

    private static double evalRecursive(double x, double y, String k, int depth, double eps) {
        if (depth == 0) {
            return 0;
        }
        // The last 24 characters hold the current curve; cutting them off, with the cut clamped at
        // 0, exposes the next curve, and coord reads 0 from an empty string.
        int endIndex = k.length() - 24;
        return windingAngle(x, y, coord(k, 0), coord(k, 1), coord(k, 2), coord(k, 3), coord(k, 4), coord(k, 5), coord(k, 6), coord(k, 7), eps) + evalRecursive(x, y, k.substring(0, endIndex > 0 ? endIndex : 0), depth - 1, eps);
    }

    private static double windingAngle(double x, double y, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, double eps) {
        return windingAtBox(Double.min(Double.min(x1, x2), Double.min(x3, x4)), Double.max(Double.max(x1, x2), Double.max(x3, x4)), Double.min(Double.min(y1, y2), Double.min(y3, y4)), Double.max(Double.max(y1, y2), Double.max(y3, y4)), x, y, x1, y1, x2, y2, x3, y3, x4, y4, eps);
    }

    private static double windingAtBox(double minx, double maxx, double miny, double maxy, double x, double y, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, double eps) {
        // This uses the same bounding-box test and atan2 angle as SelfFormula.
        return x < minx || x > maxx || y < miny || y > maxy ? Math.atan2((y4 - y) * (x1 - x) - (y1 - y) * (x4 - x), (x1 - x) * (x4 - x) + (y1 - y) * (y4 - y)) : windingSubdivide(Math.sqrt(Math.pow(maxx - minx, 2) + Math.pow(maxy - miny, 2)), x, y, x1, y1, x2, y2, x3, y3, x4, y4, eps);
    }

    private static double windingSubdivide(double dist, double x, double y, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, double eps) {
        // The curve is split at t = 1/2, and pi is returned once the box diagonal is at most eps.
        return dist > eps ? windingAngle(x, y, x1, y1, (x1 + x2) / 2, (y1 + y2) / 2, (x2 + x3 + x1 + x2) / 4, (y2 + y3 + y1 + y2) / 4, (x1 + 3 * x2 + 3 * x3 + x4) / 8, (y4 + 3 * y3 + 3 * y2 + y1) / 8, eps) + windingAngle(x, y, (x4 + 3 * x3 + 3 * x2 + x1) / 8, (y4 + 3 * y3 + 3 * y2 + y1) / 8, (x4 + 2 * x3 + x2) / 4, (y4 + 2 * y3 + y2) / 4, (x3 + x4) / 2, (y3 + y4) / 2, x4, y4, eps) : Math.PI;
    }

    private static double coord(String k, int c) {
        // Takes the three characters at position 3c from the right and divides by 1000; a missing
        // slice reads as 0.
        return Double.parseDouble(digits(k, c * 3, 3)) / 1000;
    }

    /**
     * digits("123456", 2, 3) gives "234". A slice that reaches past the left end is shortened,
     * e.g. shift 4 and width 3 give "12", and one lying wholly past it gives "0".
     */
    private static String digits(String number, int shift, int width) {
        int length = number.length();
        int endIndex = length - shift;
        int beginIndex = length - width - shift;
        if (endIndex < 1) {
            return "0";
        }
        return number.substring(beginIndex > 0 ? beginIndex : 0, endIndex);
    }

    @Override
    public boolean fun(double x, double y) {
        // A total above pi marks the point as inside.
        return evalAt(x, y) > Math.PI;
    }
}
