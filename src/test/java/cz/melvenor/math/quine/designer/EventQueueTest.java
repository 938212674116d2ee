/*
 * Checks how EventQueue batches events. Inside mergeEventsDuring, posts are held back and runs of
 * equal events collapse to one; nested calls flush only when the outermost call ends. postEvent
 * with no argument delivers null.
 */
package cz.melvenor.math.quine.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventQueueTest {
    @Test
    void mergeEventsDuringCollapsesRunsOfEqualEventsAndFlushesAtTheOutermostCall() {
        EventQueue queue = new EventQueue();
        List<Object> received = new ArrayList<>();
        queue.addEventConsumer(received::add);
        queue.mergeEventsDuring(() -> {
            queue.postEvent("a");
            queue.postEvent("a");
            queue.mergeEventsDuring(() -> queue.postEvent("b"));
            assertEquals(List.of(), received);
            queue.postEvent("a");
            // Two empty posts collapse into one null.
            queue.postEvent();
            queue.postEvent();
        });
        assertEquals(Arrays.asList("a", "b", "a", null), received);
        queue.postEvent("c");
        assertEquals("c", received.get(4));

        // The exception leaves mergeEventsDuring, yet later posts must be delivered at once.
        assertThrows(IllegalStateException.class, () -> queue.mergeEventsDuring(() -> {
            throw new IllegalStateException();
        }));
        queue.postEvent("d");
        assertEquals("d", received.get(5), "a failed merge holds back no later event");
    }

    @Test
    void multiMergeFlushesTheLastQueueFirst() {
        EventQueue outer = new EventQueue(), inner = new EventQueue();
        List<String> received = new ArrayList<>();
        outer.addEventConsumer(o -> received.add("outer " + o));
        inner.addEventConsumer(o -> received.add("inner " + o));
        // The queues are flushed in reverse order of the arguments, so inner's collapsed 2 arrives
        // before outer's 1.
        EventQueue.multiMergeEventsDuring(() -> {
            outer.postEvent(1);
            inner.postEvent(2);
            inner.postEvent(2);
        }, outer, inner);
        assertEquals(List.of("inner 2", "outer 1"), received);
    }
}
