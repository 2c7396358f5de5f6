/*
 * Recorder keeps every event it receives, so each test can register listeners, dispatch, and count
 * what each one received. The tests show that dispatch catches a listener's exception and goes on,
 * skips a null listener, and copes with a listener that removes itself while the dispatch is
 * running.
 */
package com.minetra.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Publishing an event to the listeners of a source: each listener gets it, a failing listener
 * does not keep the others from it, and a removed listener no longer hears anything.
 */
class EventSourceTest {

    /**
     * Keeps the events in arrival order, so the tests can count them and check identity.
     */
    private static final class Recorder extends MinetraEventListener<MinetraEventArgs> {
        final List<MinetraEventArgs> seen = new ArrayList<MinetraEventArgs>();

        @Override
        public void onEvent(MinetraEventArgs event) {
            seen.add(event);
        }
    }

    @Test
    void failingListenerDoesNotStopTheOthers() {
        EventSource<MinetraEventArgs> source = new EventSource<MinetraEventArgs>();
        Recorder before = new Recorder();
        Recorder after = new Recorder();
        source.addListener(before);
        // Registered between the two recorders and throws a checked Exception. The later recorder
        // still gets the event, so dispatch must catch the exception and continue.
        source.addListener(new MinetraEventListener<MinetraEventArgs>() {
            @Override
            public void onEvent(MinetraEventArgs event) throws Exception {
                throw new Exception("listener failure");
            }
        });
        source.addListener(after);

        MinetraEventArgs event = new MinetraEventArgs();
        source.dispatch(event);

        assertEquals(1, before.seen.size());
        assertEquals(1, after.seen.size());
        // The listener receives the same instance that was dispatched, not a copy.
        assertTrue(after.seen.get(0) == event);
    }

    @Test
    void removedAndNullListenersHearNothing() {
        EventSource<MinetraEventArgs> source = new EventSource<MinetraEventArgs>();
        Recorder kept = new Recorder();
        Recorder removed = new Recorder();
        source.addListener(kept);
        source.addListener(removed);
        // A null listener is accepted here, and dispatch must pass over it without failing.
        source.addListener(null);
        source.removeListener(removed);

        // Two dispatches: the kept recorder counts both, and the removed one counts neither.
        source.dispatch(new MinetraEventArgs());
        source.dispatch(new MinetraEventArgs());

        assertEquals(2, kept.seen.size());
        assertEquals(0, removed.seen.size());
    }

    @Test
    void aListenerRemovingItselfDoesNotStopTheOthers() {
        final EventSource<MinetraEventArgs> source = new EventSource<MinetraEventArgs>();
        Recorder after = new Recorder();
        // The listener removes itself during dispatch. The recorder added after it must still
        // receive the event, so removal during a dispatch must neither skip the others nor throw.
        source.addListener(new MinetraEventListener<MinetraEventArgs>() {
            @Override
            public void onEvent(MinetraEventArgs event) {
                source.removeListener(this);
            }
        });
        source.addListener(after);

        source.dispatch(new MinetraEventArgs());

        assertEquals(1, after.seen.size());
    }
}
