/*
 * Tests whether a point lies inside glyph outlines, all packed as decimal digits of one big
 * integer N given as the first init line. Low digits form a table of 5-digit positions, and glyph
 * d's outline is the digit run between table entries d and d+1, read as 24-digit cubic Bezier
 * curves. evalAt draws the glyphs listed in 13-digit chunks from formulaOffset, plus N's own
 * decimal digits, summing the angle each curve sweeps around the point. State is static, so init
 * must run before fun and every instance shares the last N.
 */
package cz.melvenor.math.quine.renderer;

import java.math.BigInteger;
import java.util.List;

public class SelfFormula implements RenderJob.Boolean2dFun {

    private static final BigInteger BI_1000 = BigInteger.valueOf(1000);
    private static final BigInteger BI_1000_POW_8 = BI_1000.pow(8);
    private static int formulaOffset;
    private static BigInteger bigNumber;
    private static int floorLog10N;
    private static final double EPS = 0.00001;

    @Override
    public void init(List<String> args) {
        String number = args.get(0);
        bigNumber = new BigInteger(number);
        // N has floorLog10N + 1 digits; e.g. 12345 gives 4.
        floorLog10N = bigNumber.toString(10).length() - 1;

        // The lowest two digits pick a table entry, and that entry gives the digit position where
        // the formula chunks begin.
        formulaOffset = digits(bigNumber, digits(bigNumber, 0, 2).intValue() * 5 + 2, 5).intValue();
    }

    private static double evalAt(double x, double y) {
        return printFormula(x, y) + printN(x, y, floorLog10N, 0, 2, 0);
    }

    private static double printN(double x, double y, int last, int index, double x0, double y0) {
        // Digits are drawn most significant first, 100 per line, each 0.4 right of the last; lines
        // are 0.8 apart going down, so index 205 lands at (4.0, -1.6).
        return index > last ? 0 : printN(x, y, last, index + 1, x0, y0) + glyph(x, y, x0 + (index % 100) * 0.4, y0 - 0.8 * (index / 100), 1, digits(bigNumber, last - index, 1).intValue());
    }

    private static double printFormula(double x, double y) {
        return printFrom(x, y, digits(bigNumber, formulaOffset, 13), formulaOffset + 13);
    }

    private static double printFrom(double x, double y, BigInteger chunk, int pos) {
        // The chain ends at the first all-zero chunk, which includes any chunk past N's top digit.
        return chunk.equals(BigInteger.ZERO) ? 0 : printGlyph(x, y, chunk) + printFrom(x, y, digits(bigNumber, pos, 13), pos + 13);
    }

    // 13-digit chunk: glyph index (2 digits), x0 (5 digits), y0 (5 digits), scale exponent (1 digit)
    private static double printGlyph(double x, double y, BigInteger chunk) {
        // e = 5 gives scale 1, e = 0 about 0.33 and e = 9 about 2.44.
        return glyph(x, y, digits(chunk, 2, 5).doubleValue() / 1000, digits(chunk, 7, 5).doubleValue() / 1000, Math.pow(1.25, digits(chunk, 12, 1).intValue() - 5), digits(chunk, 0, 2).intValue());
    }

    private static double glyph(double x, double y, double x0, double y0, double s, int digit) {
        return evalSpan((x - x0) / s, (y - y0) / s, digits(bigNumber, digit * 5 + 2, 5).intValue(), digits(bigNumber, digit * 5 + 7, 5).intValue());
    }

    private static double evalSpan(double x, double y, int start, int end) {
        // Each curve takes 24 digits, so a 48-digit span has depth 2.
        return evalAbsolute(x, y, digits(bigNumber, start, end - start), (end - start) / 24);
    }

    private static double evalAbsolute(double x, double y, BigInteger k, int depth) {
        return Math.abs(evalRecursive(x, y, k, depth, EPS));
    }

    private static double evalRecursive(double x, double y, BigInteger k, int depth, double eps) {
        // Reads a curve from the lowest 24 digits, then divides by 1000^8 = 10^24 to expose the
        // next one.
        return depth == 0 ? 0 : windingAngle(x, y, coord(k, 0), coord(k, 1), coord(k, 2), coord(k, 3), coord(k, 4), coord(k, 5), coord(k, 6), coord(k, 7), eps) + evalRecursive(x, y, k.divide(BI_1000_POW_8), depth - 1, eps);
    }

    // angle swept around (x, y) by the cubic Bezier curve from x1,y1 to x4,y4
    // with control points x2,y2 and x3,y3
    private static double windingAngle(double x, double y, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, double eps) {
        return windingAtBox(Double.min(Double.min(x1, x2), Double.min(x3, x4)), Double.max(Double.max(x1, x2), Double.max(x3, x4)), Double.min(Double.min(y1, y2), Double.min(y3, y4)), Double.max(Double.max(y1, y2), Double.max(y3, y4)), x, y, x1, y1, x2, y2, x3, y3, x4, y4, eps);
    }

    private static double windingAtBox(double minx, double maxx, double miny, double maxy, double x, double y, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, double eps) {
        // Outside the bounding box, which is convex and contains the curve, the swept angle equals
        // the signed angle between the endpoint directions, taken from atan2 of their cross and
        // dot products.
        return x < minx || x > maxx || y < miny || y > maxy ? Math.atan2((y4 - y) * (x1 - x) - (y1 - y) * (x4 - x), (x1 - x) * (x4 - x) + (y1 - y) * (y4 - y)) : windingSubdivide(Math.sqrt(Math.pow(maxx - minx, 2) + Math.pow(maxy - miny, 2)), x, y, x1, y1, x2, y2, x3, y3, x4, y4, eps);
    }

    private static double windingSubdivide(double dist, double x, double y, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, double eps) {

        // Inside the box the curve is split at t = 1/2 and both halves are summed; once the box
        // diagonal is at most eps, the point counts as on the curve and pi is returned.
        return dist > eps ? windingAngle(x, y, x1, y1, (x1 + x2) / 2, (y1 + y2) / 2, (x2 + x3 + x1 + x2) / 4, (y2 + y3 + y1 + y2) / 4, (x1 + 3 * x2 + 3 * x3 + x4) / 8, (y4 + 3 * y3 + 3 * y2 + y1) / 8, eps) + windingAngle(x, y, (x4 + 3 * x3 + 3 * x2 + x1) / 8, (y4 + 3 * y3 + 3 * y2 + y1) / 8, (x4 + 2 * x3 + x2) / 4, (y4 + 2 * y3 + y2) / 4, (x3 + x4) / 2, (y3 + y4) / 2, x4, y4, eps) : Math.PI;
    }

    private static double coord(BigInteger k, int c) {
        // Coordinate c is the three digits at position 3c divided by 1000, so it lies in [0,
        // 0.999].
        return digits(k, c * 3, 3).doubleValue() / 1000;
    }

    private static BigInteger digits(BigInteger number, int shift, int width) {
        // Gives the digits from shift to shift + width - 1, counted from the least significant;
        // e.g. digits(123456, 2, 3) is 234.
        return number.divide(BigInteger.TEN.pow(shift)).mod(BigInteger.TEN.pow(width));
    }

    @Override
    public boolean fun(double x, double y) {
        // A closed outline around the point sums to 2pi in magnitude and a point outside it to
        // about 0, so pi separates the two.
        return evalAt(x, y) > Math.PI;
    }
}
