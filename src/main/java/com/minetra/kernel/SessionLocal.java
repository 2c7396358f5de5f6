package com.minetra.kernel;

import java.util.Arrays;

/**
 * An object local for a session.
 * It is similar to the datastructure of ThreadLocal, but specially tuned for Sessions.
 * Every session stores an array of objects.
 *
 * First, an instance of this class has to be created, e.g.: <code>SessionLocal.&lt;MyData&gt;create()</code>.
 * Each instance gets its own index in the session's array when it is constructed.
 *
 * Then, when a session is running, they can be set with <code>mySessionLocal.set(session, myData)</code>,
 * retrieved with <code>MyData myData = mySessionLocal.get(session)</code> and
 * cleared with <code>mySessionLocal.clear(session)</code>.
 */
public class SessionLocal<T> {

    public static <T> SessionLocal<T> newSessionLocal() {
        return new SessionLocal<T>();
    }

    /**
     * Each instance takes the next free index under the class lock, and indexes are never reused.
     * The slots array is replaced by a copy, never changed in place, so the commitAll, rollbackAll
     * and downgradeAll loops can read the volatile field without a lock and always see a complete
     * array.
     */
    protected SessionLocal() {
        synchronized (SessionLocal.class) {
            int nl = slots.length;
            this.index = nl++;
            SessionLocal<?>[] sl = java.util.Arrays.copyOf(slots, nl);
            sl[index] = this;
            slots = sl;
        }
    }

    /**
     * The session's array grows lazily to exactly index + 1. For example, index 3 on an array of
     * length 2 gives a new array of length 4.
     */
    public final void set(Session s, T object) {
        if (s.locals == null) {
            s.locals = new Object[index + 1];
        } else if (s.locals.length <= index) {
            Object[] l = java.util.Arrays.copyOf(s.locals, index + 1);
            s.locals = l;
        }
        s.locals[index] = object;
    }

    public final void clear(Session s) {
        Object[] l = s.locals;
        if (l != null && l.length > index) {
            l[index] = null;
        }
    }

    /**
     * Returns null if the value was never set, was cleared, or was dropped by commitAll or
     * rollbackAll.
     */
    @SuppressWarnings("unchecked")
    public final T get(Session s) {
        Object[] l = s.locals;
        if (l != null && l.length > index) {
            return (T)l[index];
        }
        return null;
    }

    // The names the 003 classes use for set, get and clear
    public final void setValue(Session s, T object) {
        set(s, object);
    }

    public final T getValue(Session s) {
        return get(s);
    }

    public final void removeValue(Session s) {
        clear(s);
    }

    // Hook invoked for every session local by downgradeAll
    protected void onLocksDowngrade(Session s, boolean downgradeLocks) {
    }

    /**
     * Unlike commit and rollback, downgrading leaves the session's locals in place.
     */
    static void downgradeAllLocks(Session s, boolean downgradeLocks) {
        for (SessionLocal<?> sl: slots) {
            sl.onLocksDowngrade(s, downgradeLocks);
        }

    }

    // Hook invoked for every session local by commitAll, before the session's locals are dropped
    protected void onRelease(Session s) {
    }

    /**
     * All onCommit hooks run before the locals are dropped, so a hook can still read its own value
     * with get.
     */
    static void releaseAll(Session s) {
        for (SessionLocal<?> sl: slots) {
            sl.onRelease(s);
        }
        s.locals = null;
    }

    // Hook invoked for every session local by rollbackAll, before the session's locals are dropped
    protected void onRollback(Session s) {
    }

    /**
     * As with commitAll, the hooks see the values first. Afterwards every SessionLocal reads null
     * for this session.
     */
    static void clearLocals(Session s) {
        for (SessionLocal<?> sl: slots) {
            sl.onRollback(s);
        }
        s.locals = null;
    }

    private final int index;

    // The global slots array of all handled session locals
    private static volatile SessionLocal<?>[] slots = new SessionLocal<?>[0];
}
