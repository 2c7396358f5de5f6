package com.minetra.kernel;

import java.util.Arrays;

/**
 * Allows clients to associate session attributes with a session.
 *
 * @param <T> the type of the attribute
 * @minetra.class
 */

public class SessionLocal<T> {

    /**
     * Copy-on-write registry: it is only replaced under the class lock and never changed in place,
     * so unlocked readers always see a complete array.
     */
    private static volatile SessionLocal<?>[] locals = new SessionLocal<?>[0];
    private final int index;

    /**
     * Creates a new session-local. Each session-local gets its own slot in
     * the attribute array of every session.
     *
     * @param <T> the type of values registered with this local
     * @return the newly generated session-local
     */
    public static <T> SessionLocal<T> newSessionLocal() {
        return new SessionLocal<>();
    }

    /**
     * The protected constructor. The implementation of
     * {@link #newSessionLocal} creates a new instance of this class and returns
     * it. Do not call this constructor yourself.
     */
    protected SessionLocal() {
        synchronized (SessionLocal.class) {
            // Indices start at 0, follow creation order and are never reused, e.g. the third local
            // gets index 2 and the registry grows to length 3.
            index = locals.length;
            final SessionLocal<?>[] newLocals = Arrays.copyOf(locals, index + 1);
            newLocals[index] = this;
            locals = newLocals;
        }
    }

    /**
     * Sets the session-local to a new value. When a session is committed
     * or rolledback, all session-local attributes are removed.
     *
     * @param session the session
     * @param value the new value
     */
    public final void set(Session session, T value) {
        // Session arrays grow lazily, only up to the highest index set so far, so an array made
        // before a newer local existed is grown to index + 1.
        if (session.locals == null) {
            session.locals = new Object[index + 1];
        } else if (session.locals.length <= index) {
            final Object[] newLocals = Arrays.copyOf(session.locals, index + 1);
            session.locals = newLocals;
        }
        session.locals[index] = value;
    }

    /**
     * Invoke this method to clear the old value of the session-local attribute
     * before setting the new one.
     * @param session the session
     */
    public final void clear(Session session) {
        final Object[] localsArray = session.locals;
        // A missing or too short array means this local was never set on the session, so there is
        // nothing to clear.
        if (localsArray != null && localsArray.length > index) {
            localsArray[index] = null;
        }
    }

    /**
     * Retrieves the current attribute from a session.
     *
     * @param session the session
     * @return the attribute associated with the session, or {@code null} if
     *         the session has no attribute.
     */
    @SuppressWarnings("unchecked")
    public final T get(Session session) {
        final Object[] localsArray = session.locals;
        // Same rule as clear: a missing or too short array means no value, so null is returned.
        if (localsArray != null && localsArray.length > index) {
            return (T) localsArray[index];
        }
        return null;
    }

    /**
     * Called by the core runtime every time a session is checkpointed. Do not
     * call this method yourself.
     *
     * @param session the session
     * @param downgradeLocks whether the locks of the session are downgraded
     */
    protected void checkpoint(Session session, boolean downgradeLocks) {
        // Empty implemenation to be overridden by subclasses if they need to
        // be notified when a session is checkpointed.
    }

    /**
     * Called by the core runtime whenever {@link #checkpoint} is invoked on a
     * session. Do not call this method yourself.
     */
    static void notifyCheckpoint(Session session, boolean downgradeLocks) {
        // Reads the registry once, so locals created during the loop are not notified.
        for (final SessionLocal<?> sl : locals) {
            sl.checkpoint(session, downgradeLocks);
        }
    }

    /**
     * Called by the core runtime every time a session is committed. Do not
     * call this method yourself.
     * @param session the session
     */
    protected void commit(Session session) {
        // Empty implemenation to be overridden by subclasses if they need to
        // be notified when a session is committed.
    }

    /**
     * Called by the core runtime whenever a session is committed. Do not
     * call this method yourself.
     */
    static void notifyCommit(Session session) {
        for (final SessionLocal<?> sl : locals) {
            sl.commit(session);
        }
        // Values are dropped only after every commit hook has run, so hooks can still read them.
        session.locals = null;
    }

    /**
     * Called by the core runtime every time a session is rolledback. Do not
     * call this method yourself.
     * @param session the session
     */
    protected void rollback(Session session) {
        // Empty implemenation to be overridden by subclasses if they need to
        // be notified when a session is rolledback.
    }

    /**
     * Called by the core runtime whenever a session is rolledback. Do not
     * call this method yourself.
     */
    static void notifyRollback(Session session) {
        for (final SessionLocal<?> sl : locals) {
            sl.rollback(session);
        }
        // As in notifyCommit, values are cleared only after every rollback hook has run.
        session.locals = null;
    }
}
