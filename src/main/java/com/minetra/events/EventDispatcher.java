/*
 * Keeps a list of listeners for one event type and hands each dispatched event to them in the
 * order they were added; null listeners are ignored.
 */
package com.minetra.events;

import com.google.common.collect.Lists;
import com.minetra.core.Loggers;

import java.util.List;

public class EventDispatcher<T extends MinetraEventArgs> {

	private final List<MinetraEventListener<T>> listeners = Lists.newArrayList();

	public void addListener(MinetraEventListener<T> listener) {
		try {
			if (listener != null) {
				synchronized(listeners) {
					listeners.add(listener);
				}
			}
		} catch (Exception e1) {
			Loggers.getCoreLogger().error(e1.toString());
		}
	}

	public void removeListener(MinetraEventListener<T> listener) {
		try {
			if (listener != null) {
				synchronized(listeners) {
					listeners.remove(listener);
				}
			}
		} catch (Exception e1) {
			Loggers.getCoreLogger().error(e1.toString());
		}
	}

	public void dispatch(T eventArgs) {
		synchronized(listeners) {
			// Iterates over a copy, so a listener that adds or removes listeners from onEvent
			// re-enters this lock on the same thread without disturbing the loop.
			for (MinetraEventListener<T> listener : Lists.newArrayList(listeners)) {
				try {
					listener.onEvent(eventArgs);
				} catch (Throwable e) {
					Loggers.getCoreLogger().error(e.toString());
				}
			}
		}
	}

}
