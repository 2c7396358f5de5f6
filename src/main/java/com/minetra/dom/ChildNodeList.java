/*
 * Gives DOM node-list views over a node's children. Each view remembers a cursor (the last index
 * and its node) and the child count, so sequential access walks one sibling per step instead of
 * starting over from the first child. forParent returns the same list for a parent within a
 * session through a weakly held cache. invalidate(parent) resets that parent's list, and a session
 * lock downgrade resets every cached list. A cached position or length holds only until the next
 * reset.
 */
package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraNodeListIf;
import com.minetra.kernel.Session;
import com.minetra.kernel.SessionLocal;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class ChildNodeList implements MinetraNodeListIf {

    /**
     * Keyed weakly by parent and holding the list weakly, so a cached list can be found again
     * without pinning it. When the session's locks are downgraded the cached lists are reset and
     * stay registered, so later invalidate calls still reach them.
     */
    private static final SessionLocal<Map<DomNode, WeakReference<ChildNodeList>>> listCache =
        new SessionLocal<Map<DomNode, WeakReference<ChildNodeList>>>() {
            @Override
            protected void onLocksDowngrade(Session session, boolean downgradeLocks) {
                resetAll(session);
            }
        };

    /**
     * Maps each list to its parent. Unlike listCache, which only resets its lists, this whole map
     * is removed from the session on a lock downgrade.
     */
    private static final SessionCache<Map<ChildNodeList, DomNode>> keepAliveCache =
        new SessionCache<Map<ChildNodeList, DomNode>>();

    private final DomNode parent;

    /**
     * lastIndex is the index of current. After a walk runs past the end, current is null and
     * lastIndex holds the position just after the last child. A length of -1 means the count is
     * unknown.
     */
    private int lastIndex = -1;
    private DomNode current;
    private int length = -1;

    static MinetraNodeListIf forParent(DomNode parent) {
        Session session = parent.getSession();
        Map<DomNode, WeakReference<ChildNodeList>> map = listCache.getValue(session);
        Map<ChildNodeList, DomNode> mapKeepAlive = keepAliveCache.getValue(session);
        if (mapKeepAlive == null) {
            mapKeepAlive = new WeakHashMap<ChildNodeList, DomNode>();
            keepAliveCache.setValue(session, mapKeepAlive);
        }
        if (map == null) {
            // The map is synchronized because resetAll iterates over it while holding its lock.
            map = Collections.synchronizedMap(new WeakHashMap<DomNode, WeakReference<ChildNodeList>>());
            listCache.setValue(session, map);
        } else {
            WeakReference<ChildNodeList> weakRef = map.get(parent);
            if (weakRef != null) {
                ChildNodeList list = weakRef.get();
                if (list != null) {
                    return list;
                }
            }
        }
        // A new list is made when none is cached or the cached one has been collected.
        ChildNodeList list = new ChildNodeList(parent);
        map.put(parent, new WeakReference<ChildNodeList>(list));
        mapKeepAlive.put(list, parent);
        return list;
    }

    private ChildNodeList(DomNode parent) {
        this.parent = parent;
    }

    static void invalidate(DomNode parent) {
        Session session = parent.getSession();
        Map<DomNode, WeakReference<ChildNodeList>> map = listCache.getValue(session);
        if (map == null) {
            return;
        }
        WeakReference<ChildNodeList> wrList = map.get(parent);
        if (wrList == null) {
            return;
        }
        ChildNodeList list = wrList.get();
        if (list == null) {
            return;
        }
        list.reset();
    }

    /** Drops the cursor and the cached length. */
    private void reset() {
        lastIndex = -1;
        length = -1;
        current = null;
    }

    @Override
    public DomNode item(int index) {
        if (index < 0) {
            return null;
        }
        if (current == null) {
            // After a walk runs off the end, any index at or past that end returns null without
            // walking. Example: with 3 children, item(5) stops with lastIndex 3; then item(4)
            // returns null at once, while item(1) restarts from the first child.
            if (lastIndex > -1 && index >= lastIndex) {
                return null;
            }
            current = parent.getFirstChild();
            lastIndex = 0;
        }
        int offset = index - lastIndex;
        if (offset == 0) {
            return current;
        }
        // The walk restarts from the first child when that is nearer than the cursor. For example,
        // lastIndex 8 and index 2 give offset -6, so the walk becomes 2 steps forward from index
        // 0.
        if (Math.abs(offset) > index) {
            // seek from the start of the children
            current = parent.getFirstChild();
            lastIndex = 0;
            offset = index;
        }
        // With a known length, the walk starts from the last child when that is nearer. For
        // example, length 10, cursor at 0 and index 9 give offset 9 but only 1 from the end, so
        // current becomes the last child and offset becomes 0.
        if (length != -1 && (length - index) < (Math.abs(offset))) {
            // seek in reverse order from last
            current = parent.getLastChild();
            lastIndex = length-1;
            offset = index - lastIndex;
        }
        while (offset > 0 && current != null) {
            current = current.getNextSibling();
            offset -= 1;
            lastIndex += 1;
        }
        while (offset < 0 && current != null) {
            current = current.getPreviousSibling();
            offset += 1;
            lastIndex -= 1;
        }
        return current;
    }

    @Override
    public int getLength() {
        // The count is the number of sibling steps from the first child. It is computed once and
        // cached until the next reset.
        if (length >= 0) {
            return length;
        }
        DomNode child = parent.getFirstChild();
        int count = 0;
        while (child != null) {
            child = child.getNextSibling();
            count += 1;
        }
        length = count;
        return count;
    }

    /**
     * Cached values are discarded whenever the session's locks are downgraded.
     */
    private static final class SessionCache<T> extends SessionLocal<T> {
        @Override
        protected void onLocksDowngrade(Session session, boolean downgradeLocks) {
            removeValue(session);
        }
    }

    private static void resetAll(Session session) {
        Map<DomNode, WeakReference<ChildNodeList>> map = listCache.getValue(session);
        if (map == null) {
            return;
        }
        // Iterating a synchronized map requires holding its lock by hand.
        synchronized (map) {
            for (WeakReference<ChildNodeList> ref : map.values()) {
                ChildNodeList list = ref.get();
                if (list != null) {
                    list.reset();
                }
            }
        }
    }
}
