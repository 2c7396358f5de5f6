package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraNodeListIf;
import com.minetra.kernel.Session;
import com.minetra.kernel.SessionLocal;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * This class provides access to the children of a node. It is not a true list, as modification is not possible. getLength
 * is an expensive call. it reuses the last fetched element to improve performance.
 */
public final class DomChildNodesList implements MinetraNodeListIf {

    /**
     * Per session, each parent maps weakly to its list. Repeated calls for the same parent
     * therefore share one list, and its cursor, while that list is still referenced. On a
     * checkpoint the lists are reset to empty cursors and stay registered, so later notifications
     * still reach them.
     */
    private static final SessionLocal<Map<DomNode, WeakReference<DomChildNodesList>>> LIST_MAP = new SessionLocal<Map<DomNode, WeakReference<DomChildNodesList>>>() {
        @Override
        protected void onLocksDowngrade(Session session, boolean downgradeLocks) {
            resetLists(session);
        }
    };
    /**
     * This is a weak key from list to a strong value, the parent. It keeps the parent, which is
     * the weak key of LIST_MAP, reachable as long as someone holds its list.
     */
    private static final NodeListSessionLocal<Map<DomChildNodesList, DomNode>> KEEP_VALUE_REF_MAP = new NodeListSessionLocal<Map<DomChildNodesList, DomNode>>();

    private final DomNode parentNode;


    /**
     * Cursor for item(). lastIndex is the position of currentChild, and -1 means no cursor. A
     * length of -1 means the length is not known yet.
     */
    private int lastIndex = -1;
    private DomNode currentChild;
    private int length = -1;

    /**
     * The children will be stored in a series of maps, one for each session. To find the list make the list a weak
     * reference in a session local map. We take all allocated lists and reset them on a checkpoint
     */
    static MinetraNodeListIf create(DomNode parentNode) {
        Session session = parentNode.getSession();
        Map<DomNode, WeakReference<DomChildNodesList>> map = LIST_MAP.get(session);
        Map<DomChildNodesList, DomNode> mapKeepAlive = KEEP_VALUE_REF_MAP.get(session);
        if (mapKeepAlive == null) {
            mapKeepAlive = new WeakHashMap<DomChildNodesList, DomNode>();  // mapping from a childnodeslist to its parent
            // this map will prevent
            // a node in the sessionsnodecache from being GCed while a refence to its childnodeslist exists
            KEEP_VALUE_REF_MAP.set(session, mapKeepAlive);
        }

        if (map == null) {
            map = Collections.synchronizedMap(new WeakHashMap<DomNode, WeakReference<DomChildNodesList>>());
            LIST_MAP.set(session, map);
        } else {
            WeakReference<DomChildNodesList> weakRef = map.get(parentNode);
            if (weakRef != null) {
                DomChildNodesList list = weakRef.get();
                if (list != null) {
                    return list;
                }
            }
        }
        DomChildNodesList list = new DomChildNodesList(parentNode);
        map.put(parentNode, new WeakReference<DomChildNodesList>(list));
        mapKeepAlive.put(list, parentNode);
        return list;
    }

    private DomChildNodesList(DomNode parentNode) {
        this.parentNode = parentNode;
    }

    /**
     * Resets the cached position and length of the child nodes list of the given parent, so that added or removed
     * children are seen.
     */
    static void notifyChildNodesLists(DomNode parentNode) {
        Session session = parentNode.getSession();
        Map<DomNode, WeakReference<DomChildNodesList>> map = LIST_MAP.get(session);
        if (map == null) {
            return;
        }
        WeakReference<DomChildNodesList> wrList = map.get(parentNode);
        if (wrList == null) {
            return;
        }
        DomChildNodesList list = wrList.get();
        if (list == null) {
            return;
        }
        list.reset();
    }

    /** Drops the cursor and the cached length. */
    private void reset() {
        lastIndex = -1;
        length = -1;
        currentChild = null;
    }

    public DomNode item(int index) {

        if (index < 0) {
            return null;
        }

        // A null child with lastIndex above -1 means the last walk ran off the end, so lastIndex
        // equals the child count. Any index at or beyond it is therefore past the end.
        if (currentChild == null) {
            if (lastIndex > -1) {
                if (index >= lastIndex) {
                    return null;
                }
            }
            currentChild = parentNode.getFirstChild();
            lastIndex = 0;
        }

        int offset = index - lastIndex;

        if (offset == 0) {
            return currentChild;
        }

        // Restart from the first child when that is fewer steps. For example, with the cursor at
        // 10 and index 3, the offset is -7 and 7 > 3, so the walk takes 3 steps forward instead of
        // 7 back.
        if (Math.abs(offset) > index) {
            // reset
            currentChild = parentNode.getFirstChild();
            lastIndex = 0;
            offset = index;
        }

        // When the length is known, start from the last child if the end is closer. For example,
        // with length 100, cursor 0 and index 95, the walk goes back 4 from 99.
        if (length != -1) {
            int nodesLasttoLast = length - index;
            if (nodesLasttoLast < Math.abs(offset)) {
                currentChild = parentNode.getLastChild();
                lastIndex = length - 1;
                offset = index - lastIndex;
            }
        }

        // If the list ends, currentChild becomes null and lastIndex records where, which the check
        // at the top relies on.
        while (offset > 0 && currentChild != null) {
            currentChild = currentChild.getNextSibling();
            lastIndex++;
            offset--;
        }

        while (offset < 0 && currentChild != null) {
            currentChild = currentChild.getPreviousSibling();
            lastIndex--;
            offset++;
        }

        return currentChild;
    }

    /**
     * The cached length stays valid until notifyChildNodesLists or a checkpoint resets it.
     */
    public int getLength() {
        if (length >= 0) {
            return length;
        }
        int count = 0;
        DomNode child = parentNode.getFirstChild();
        while (child != null) {
            child = child.getNextSibling();
            count++;
        }
        length = count;
        return count;
    }

    /**
     * On a checkpoint the session's map is cleared.
     */
    private static final class NodeListSessionLocal<T> extends SessionLocal<T> {
        @Override
        protected void onLocksDowngrade(Session session, boolean downgradeLocks) {
            clear(session);
        }
    }

    private static void resetLists(Session session) {
        Map<DomNode, WeakReference<DomChildNodesList>> map = LIST_MAP.get(session);
        if (map == null) {
            return;
        }
        synchronized (map) {
            for (WeakReference<DomChildNodesList> ref : map.values()) {
                DomChildNodesList list = ref.get();
                if (list != null) {
                    list.reset();
                }
            }
        }
    }
}
