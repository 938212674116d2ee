package cz.melvenor.math.quine.renderer;

import java.math.BigInteger;
import java.util.List;

/**
 * Boolean two-dimensional function constructed from any number.
 */
public class AnythingFormula implements RenderJob.Boolean2dFun {

    /**
     * Set by init and shared by every instance, since the fields are static.
     */
    private static BigInteger k; // input

    private static int p; // input

    private static long g; // input

    private static double eps; // input

    private static BigInteger gPower8;

    @Override
    public void init(List<String> args) {
        k = new BigInteger(args.get(0)); // input
        p = Integer.parseInt(args.get(1));
        g = Long.parseLong(args.get(2));
        eps = Double.parseDouble(args.get(3));
        // Each curve uses 8 base-g digits, so dividing k by g^8 drops the curve just evaluated.
        gPower8 = BigInteger.valueOf(g).pow(8);
    }

    // absolute value of the summed winding angles of all curves
    private static double evaluate(double x, double y, BigInteger k, int p, long g) {
        return Math.abs(evaluateSeries(x, y, k, p, g, eps));
    }

    // sums the winding angles of p curves, each encoded by 8 base-g digits of k
    private static double evaluateSeries(double x, double y, BigInteger k, int p, long g, double eps) {
        // p counts the remaining curves; a negative p never reaches this base case.
        if(p == 0) { return 0d; }
        // Digits 0 to 7 are x1, y1, x2, y2, x3, y3, x4, y4 of the current curve.
        return windingWhole(x, y, Sel(k, g, 0), Sel(k, g, 1),
                        Sel(k, g, 2), Sel(k, g, 3),
                        Sel(k, g, 4), Sel(k, g, 5),
                        Sel(k, g, 6), Sel(k, g, 7), eps)
                + evaluateSeries(x, y, k.divide(gPower8), p-1, g, eps);
    }

    /**
     * Returns the c-th base-g digit of data, divided by g.
     */
    public static double Sel(BigInteger data, long g, int c) {
        BigInteger bb = BigInteger.valueOf(g);
        // g to the power of c
        BigInteger bpowc = bb.pow(c);
        // Example: data 1234, g 10, c 1 gives f = 123, f1 = 120, digit 3, result 0.3. For
        // non-negative data the result lies in [0, 1).
        BigInteger f = data.divide(bpowc);
        BigInteger f1 = f.divide(bb).multiply(bb);
        BigInteger value1 = f.subtract(f1);
        int value = value1.intValue();
        return value / (double) g;
    }

    /**
     * Computes the bounding box of the curve's control points and evaluates the winding angle of the curve.
     */
    private static double windingWhole(double xz, double yz, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, double eps) {
        double lx = Double.min(Double.min(x1, x2), Double.min(x3, x4));
        double rx = Double.max(Double.max(x1, x2), Double.max(x3, x4));
        double ty = Double.min(Double.min(y1, y2), Double.min(y3, y4));
        double by = Double.max(Double.max(y1, y2), Double.max(y3, y4));
        return windingLeaf(lx, rx, ty, by, xz, yz, x1, y1, x2, y2, x3, y3, x4, y4, eps);
    }

    /**
     * If the query point is inside the bounding box, subdivides again
     */
    private static double windingLeaf(double lx, double rx, double ty, double by, double xz, double yz, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, double eps) {
        // The curve stays inside the box of its control points. So from a point outside the box it
        // cannot wind around, and the angle between its end points equals the angle swept along
        // it.
        if (xz < lx || xz > rx || yz < ty || yz > by) {
            // signed angle between the curve's end points as seen from the query point
            double cross = (x1 - xz) * (y4 - yz) - (x4 - xz) * (y1 - yz);
            double dot = (x1 - xz) * (x4 - xz) + (y1 - yz) * (y4 - yz);
            return Math.atan2(cross, dot);
        } else {
            // figure out the size of the bounding box, compare that to a threshold to determine if the curve is flat
            double dx = rx - lx;
            double dy = by - ty;
            // Diagonal of the bounding box, compared with eps to stop subdividing.
            double size = Math.sqrt(Math.pow(dx, 2d) + Math.pow(dy, 2d));
            return windingSubdivide(size, xz, yz, x1, y1, x2, y2, x3, y3, x4, y4, eps);
        }
    }

    /**
     * Subdivide the curve into half recursively
     */
    private static double windingSubdivide(double size, double xz, double yz, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, double eps) {
        // Splits the cubic at t = 1/2. geo4/leo4 and geo5/leo5 are both the shared midpoint.
        if (size > eps) {
            double geo1 = x1;
            double geo2 = (x1 + x2) / 2d;
            double geo3 = (x2 + x3 + x1 + x2) / 4d;
            double geo4 = (x1 + 3d * x2 + 3d * x3 + x4) / 8d;
            double geo5 = (x4 + 3d * x3 + 3d * x2 + x1) / 8d;
            double geo6 = (x4 + 2d * x3 + x2) / 4d;
            double geo7 = (x3 + x4) / 2d;
            double geo8 = x4;
            double leo1 = y1;
            double leo2 = (y1 + y2) / 2d;
            double leo3 = (y2 + y3 + y1 + y2) / 4d;
            double leo4 = (y4 + 3d * y3 + 3d * y2 + y1) / 8d;
            double leo5 = (y4 + 3d * y3 + 3d * y2 + y1) / 8d;
            double leo6 = (y4 + 2d * y3 + y2) / 4d;
            double leo7 = (y3 + y4) / 2d;
            double leo8 = y4;
            return (windingWhole(xz, yz, geo1, leo1, geo2, leo2, geo3, leo3, geo4, leo4, eps) +
                    windingWhole(xz, yz, geo5, leo5, geo6, leo6, geo7, leo7, geo8, leo8, eps));
        } else {
            // The query point lies on a piece smaller than eps, which is counted as π.
            return Math.PI;
        }
    }

    @Override
    public boolean fun(double i, double j) {
        // Inside a closed outline the angles sum to about ±2π and outside to about 0, so π
        // separates them.
        return evaluate(i, j, k, p, g) > Math.PI;
    }
}
