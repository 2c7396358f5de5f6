/*
 * Keeps a list of listeners for one kind of event argument and calls each of them in turn when an
 * event is dispatched. Adding, removing and dispatching all lock the same list, so a registration
 * from another thread waits until a running dispatch has finished.
 */
package com.minetra.events;

import com.google.common.collect.Lists;
import com.minetra.core.Loggers;

import java.util.List;

/**
 * Manages listeners to a certain event type.
 * Listeners can be added to a certain event source and will be informed - Subscribe - Publish
 *
 * @param <T> type of the event arguments passed to the listeners
 */
public class EventSource<T extends MinetraEventArgs> {

    private final List<MinetraEventListener<T>> listeners = Lists.newArrayList();

    /**
     * Adds a listener to a certain event.
     * So on every T-event a certain class will be informed.
     *
     * @param listener Listener to be informed on some kind of event being in T.
     */
    public void addListener(MinetraEventListener<T> listener) {
        try {
            if(listener != null) {
                // Locking the list keeps a concurrent dispatch from seeing it half-changed; a null
                // listener is ignored by the check above and never stored.
                synchronized(listeners) {
                    this.listeners.add(listener);
                }
            }
        } catch(Exception e) {
            Loggers.getCoreLogger().error(e.toString());
        }
    }

    /**
     * Removes an listener from the listener list.
     *
     * @param listener Listener to be removed from the current listener list.
     */
    public void removeListener(MinetraEventListener<T> listener) {
        try {
            if(listener != null ) {
            	synchronized(listeners) {
            		this.listeners.remove(listener);
            	}
            }
        } catch(Exception e) {
            Loggers.getCoreLogger().error(e.toString());
        }
    }

    /**
     * This method informs all listeners added to this event source.
     *
     * @param eventArgs the arguments passed to every listener
     */
    public void dispatch(T eventArgs) {
    	synchronized(listeners) {
    		// Iterating over a copy lets a listener add or remove listeners during its own
    		// callback without disturbing the loop over the live list.
    		for(MinetraEventListener<T> bel : Lists.newArrayList(listeners)) {
    			try {
    				bel.onEvent(eventArgs);
    			} catch(Throwable t) {
    				Loggers.getCoreLogger().error(t.toString());
    			}
    		}
    	}
    }
}
