/*
 * Functional interface for a yes-or-no test on two points.
 */
package cz.melvenor.math.quine.designer;

@FunctionalInterface
public interface PointRelation {
    boolean apply(Point a, Point b);
}
