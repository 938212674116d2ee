/*
 * Holds the visible window x1..x2 by y1..y2, starting as the unit square, and posts on its update
 * queue when it changes.
 */
package cz.melvenor.math.quine.designer;

public class ViewZoom {
    private double x1 = 0;
    private double x2 = 1;
    private double y1 = 0;
    private double y2 = 1;
    private EventQueue updateEventQueue = new EventQueue();

    public EventQueue getUpdateEventQueue() {
        return updateEventQueue;
    }

    public ViewZoom() {
    }

    public double getX1() {
        return x1;
    }

    public void setX1(double x1) {
        // Each single-bound setter keeps the lower bound below the upper by checking the new value
        // against the other bound, and ignores a value equal to the current one or one that would
        // break the order.
        if (x2 > x1 && this.x1 != x1) {
            this.x1 = x1;
            updateEventQueue.postEvent();
        }
    }

    public double getX2() {
        return x2;
    }

    public void setX2(double x2) {
        if (x2 > x1 && this.x2 != x2) {
            this.x2 = x2;
            updateEventQueue.postEvent();
        }
    }

    public double getY1() {
        return y1;
    }

    public void setY1(double y1) {
        if (y2 > y1 && this.y1 != y1) {
            this.y1 = y1;
            updateEventQueue.postEvent();
        }
    }

    public double getY2() {
        return y2;
    }

    public void setY2(double y2) {
        if (y2 > y1 && this.y2 != y2) {
            this.y2 = y2;
            updateEventQueue.postEvent();
        }
    }

    public void setAll(double x1, double x2, double y1, double y2) {
        // Rejects the whole call if either range would be empty or reversed, then posts one event
        // if any bound changed.
        if (y2 <= y1 || x2 <= x1)
            return;
        boolean update = false;
        if (this.x1 != x1) {
            this.x1 = x1;
            update = true;
        }
        if (this.x2 != x2) {
            this.x2 = x2;
            update = true;
        }
        if (this.y1 != y1) {
            this.y1 = y1;
            update = true;
        }
        if (this.y2 != y2) {
            this.y2 = y2;
            update = true;
        }
        if (update)
            updateEventQueue.postEvent();
    }

    /**
     * Scales width and height by 1/factor around the centre and always posts: factor 2 turns 0..1
     * into 0.25..0.75, and factor 0.5 turns it into -0.5..1.5.
     */
    public void magnify(double factor) {
        double centerx = (x1 + x2) / 2;
        double centery = (y1 + y2) / 2;
        double w = x2 - x1;
        double h = y2 - y1;
        this.x1 = centerx - w / 2 / factor;
        this.y1 = centery - h / 2 / factor;
        this.x2 = centerx + w / 2 / factor;
        this.y2 = centery + h / 2 / factor;
        updateEventQueue.postEvent();
    }
}
