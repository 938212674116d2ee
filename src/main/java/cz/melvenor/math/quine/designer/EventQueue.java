/*
 * Delivers posted objects to registered consumers in registration order, and can hold events back
 * while a block runs so that consecutive equal events go out once.
 */
package cz.melvenor.math.quine.designer;

import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Objects;

public class EventQueue {

	@FunctionalInterface
	public interface EventConsumer {
		void consumeEvent(Object o);
	}

	private LinkedHashSet<EventConsumer> eventConsumers = new LinkedHashSet<>();

	private Deque<Object> mergeList;

	public void postEvent() {
		postEvent(null);
	}
	public synchronized void postEvent(Object o) {
		if (mergeList != null) {
			mergeList.add(o);
		} else {
			callConsumers(o);
		}
	}

	private void callConsumers(Object o) {
		// Iterates over a copy so consumers may register or unregister during delivery.
		for (EventConsumer eventConsumer : new LinkedHashSet<>(eventConsumers)) {
			eventConsumer.consumeEvent(o);
		}
	}

	public synchronized void addEventConsumer(EventConsumer eventConsumer) {
		eventConsumers.add(eventConsumer);
	}
	public synchronized void removeEventConsumer(EventConsumer eventConsumer) {
		eventConsumers.remove(eventConsumer);
	}
	public synchronized void removeAllEventConsumers() {
		eventConsumers.clear();
	}

	/**
	 * Only the outermost call buffers; nested calls just run. Of a run of equal consecutive events
	 * only the last is sent, e.g. A, A, B, A becomes A, B, A. Events that consumers post while the
	 * buffer drains join it, and if runnable throws, buffered events are dropped and buffering
	 * ends.
	 */
	public synchronized void mergeEventsDuring(Runnable runnable) {
		if (mergeList == null) {
			mergeList = new LinkedList<>();
			try {
				runnable.run();
				while (!mergeList.isEmpty()) {
					Object first = mergeList.pop();
					if (mergeList.isEmpty()) {
						// no next to compare with, always post
						callConsumers(first);
					} else {
						// there is next to compare
						if (!Objects.equals(first, mergeList.peek()))
							callConsumers(first);
						// else equals, do not post
					}
				}
			} finally {
				mergeList = null;
			}
		} else {
			runnable.run();
		}
	}

	public static void multiMergeEventsDuring(Runnable runnable, EventQueue... meqs) {
		multiMergeEventsDuring(runnable, Arrays.asList(meqs).iterator());
	}
	/**
	 * Nests each queue's merge around the next and runs runnable innermost, so the last listed
	 * queue flushes first.
	 */
	private static void multiMergeEventsDuring(Runnable runnable, Iterator<EventQueue> eqs) {
		if (eqs.hasNext())
			eqs.next().mergeEventsDuring(() -> multiMergeEventsDuring(runnable, eqs));
		else
			runnable.run();
	}

}
