/*
 * Functional interface reducing an x, y pair to one double.
 */
package cz.melvenor.math.quine.designer;

@FunctionalInterface
public interface TransformXY {
    double transformXY(double x, double y);
}
