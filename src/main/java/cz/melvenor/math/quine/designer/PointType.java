/*
 * Two point kinds: end and curve.
 */
package cz.melvenor.math.quine.designer;

public enum PointType {
    end, curve;
}
