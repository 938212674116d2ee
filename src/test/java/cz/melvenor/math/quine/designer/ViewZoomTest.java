/*
 * Checks that ViewZoom keeps its bounds ordered, posts an update event only when a call changes
 * them, and zooms about the centre.
 */
package cz.melvenor.math.quine.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ViewZoomTest {
    @Test
    void boundsStayOrderedAndOnlyChangesPostEvents() {
        ViewZoom viewZoom = new ViewZoom();
        List<Object> events = new ArrayList<>();
        viewZoom.getUpdateEventQueue().addEventConsumer(events::add);
        viewZoom.setX1(1.5);
        viewZoom.setAll(0, 1, 0.5, 0.5);
        viewZoom.setAll(0, 1, 0, 1);
        viewZoom.setY2(1);
        assertEquals(0, events.size());
        viewZoom.setAll(2, 3, 0, 1);
        assertEquals(2, viewZoom.getX1());
        // Magnifying by 2 halves each span about its centre: x 2..3 becomes 2.25..2.75 and y 0..1
        // becomes 0.25..0.75.
        viewZoom.magnify(2);
        assertEquals(2.25, viewZoom.getX1());
        assertEquals(2.75, viewZoom.getX2());
        assertEquals(0.25, viewZoom.getY1());
        assertEquals(2, events.size());
    }
}
