/*
 * Carries a pointer position with a click size and two modifier flags; the fields are
 * package-visible, and Grid reads the flags directly.
 */
package cz.melvenor.math.quine.designer;

public class MousePos {
    double x;
    double y;
    double clickSize;
    boolean mod1;
    boolean mod2;

    /**
     * Click size stays 0 and both flags stay false.
     */
    public MousePos(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public MousePos(double x, double y, double clickSize, boolean mod1, boolean mod2) {
        this.x = x;
        this.y = y;
        this.clickSize = clickSize;
        this.mod1 = mod1;
        this.mod2 = mod2;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getClickSize() {
        return clickSize;
    }

    @Override
    public String toString() {
        return "MousePos{" +
                "x=" + x +
                ", y=" + y +
                '}';
    }
}
