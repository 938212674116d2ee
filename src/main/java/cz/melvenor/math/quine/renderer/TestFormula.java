/*
 * Paints concentric rings around the origin, with optional busy work whose length depends on y.
 */
package cz.melvenor.math.quine.renderer;

import static java.lang.Math.*;

import java.util.List;

public class TestFormula implements RenderJob.Boolean2dFun {
    private long slowness;

    @Override
    public void init(List<String> args) {
        // A missing or blank argument means no extra work; other text must parse as a long.
        if (args.isEmpty() || args.get(0).trim().isEmpty()) {
            slowness = 0L;
        } else {
            slowness = Long.parseLong(args.get(0));
        }
    }

    @Override
    public boolean fun(double x, double y) {
        if (slowness != 0) {
            // Busy work to simulate an expensive formula.
            double a = 1;
            // The count scales with sin(y), so where sin(y) is 0 or negative no iterations run.
            long lim = (long)(slowness * sin(y));
            for (long k = 0; k < lim; k++)
                a = 1 - sin(a);
        }
        // True on rings where the distance r from the origin lies in (0,1), (2,3) and so on; r 0.5
        // gives sin(π/2) = 1, r 1.5 gives -1.
        return sin(sqrt(x * x + y * y) * PI) > 0;
    }
}
