package com.minetra.dom;

import com.google.common.collect.Sets;
import com.minetra.kernel.Session;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Keeps, per session, the page-and-slot addresses of three kinds of external nodes, and deletes them when the
 * session is released.
 */
final class ExternalNodeTable extends com.minetra.kernel.SessionLocal<long[][]> {

    /**
     * Single shared table. The static methods all delegate to it.
     */
    private static final ExternalNodeTable instance = new ExternalNodeTable();

    private long[][] getExternalNodes(Session session) {
        long[][] externalNodes = getValue(session);
        if (externalNodes == null) {
            // One lazily created slot per external node type, 0 to 2.
            externalNodes = new long[3][];
            setValue(session, externalNodes);
        }
        return externalNodes;
    }

    private long[][] externalNodesOf(DomNode node) {
        Session session = node.getSession();
        return getExternalNodes(session);
    }

    private void addExternalNode(DomNode node, int type) {
        long[][] externalNodes = externalNodesOf(node);
        long ps = node.getPageAndSlot();
        if (externalNodes[type] == null) {
            // The first entry gets a one-element array with no -1 terminator. Readers treat the
            // array end as the end of the used entries.
            externalNodes[type] = new long[] {ps};
        } else {
            // Used entries always come first, followed only by -1 entries. A trailing -1 means
            // there is room: walk back to the first -1 and fill it.
            if (externalNodes[type][externalNodes[type].length - 1] == -1) {
                // the -1 terminator of the array is 'inside' the array, just overwrite it
                int i = externalNodes[type].length - 1;
                while (i > 0 && externalNodes[type][i - 1] == -1) {
                    // there may be multiple -1 entries, if the array was extended too much
                    i--;
                }
                externalNodes[type][i] = ps;
            } else {
                // The array is full. For example, length 4 becomes 8: the entry goes to index 4
                // and indexes 5 to 7 become -1.
                int len = externalNodes[type].length;
                // double the array and create a -1 terminated copy
                long[] n = new long[len * 2];
                System.arraycopy(externalNodes[type], 0, n, 0, len);
                n[len] = ps;
                Arrays.fill(n, len + 1, n.length, -1);
                externalNodes[type] = n;
            }
        }
    }

    /**
     * Add an external node
     *
     * @param node (DomNode) the node to add
     * @param type (int) type of external node to add (0, 1 or 2)
     */
    static void addNode(DomNode node, int type) {
        instance.addExternalNode(node, type);
    }

    private void removeExternalNode(DomNode node, int type) {
        long[][] externalNodes = externalNodesOf(node);
        if (externalNodes[type] == null) {
            // not registered by this session
            return;
        }
        long ps = node.getPageAndSlot();
        int i = 0;
        // Only the first matching entry is removed.
        while (i < externalNodes[type].length && externalNodes[type][i] != ps) {
            i++;
        }
        if (i == externalNodes[type].length) {
            // not registered by this session
            return;
        }
        // swap the node to remove with the last used entry
        int e = externalNodes[type].length - 1;
        while (externalNodes[type][e] == -1) {
            e--;
        }
        externalNodes[type][i] = externalNodes[type][e];
        externalNodes[type][e] = -1;
    }

    /**
     * Remove an external node
     *
     * @param node (DomNode) the node to remove
     * @param type (int) type of external node to remove (0, 1 or 2)
     */
    static void removeNode(DomNode node, int type) {
        instance.removeExternalNode(node, type);
    }

    /** Deletes all external nodes registered for the given session. */
    private void releaseAll(Session session) {
        long[][] externalNodes = getExternalNodes(session);
        for (int type = 0; type < 3; type++) {
            if (externalNodes[type] != null) {
                for (int i = 0; i < externalNodes[type].length; i++) {
                    long ps = externalNodes[type][i];
                    if (ps == -1) {
                        // reached the end of the used entries
                        break;
                    }
                    // A 0 marks a slot that was already processed, so a repeated release skips it.
                    // A slot is zeroed only after its deletion returns.
                    if (ps != 0) {
                        switch (type) {
                        case 0:
                            DomNode node = DomNode.loadDocumentNode(session, ps);
                            node.deletePersistentObject();
                            break;
                        case 1:
                            node = DomNode.createNodeByCPS(session, ps);
                            node.deleteAll();
                            break;
                        case 2:
                            DomLibraryChild lc = (DomLibraryChild) DomNode.createNodeByCPS(session, ps);
                            if (lc instanceof DomLibrary) {
                                // Linked sets keep collection order and drop duplicate segment
                                // names.
                                final Collection<String> segs = Sets.newLinkedHashSet();
                                ((DomLibrary) lc).collectSegments(segs);
                                // Segment names and their detachable roots are recorded as
                                // released on the session before the library is disposed.
                                Collection<String> releasedDetachableRoots = Sets.newLinkedHashSet();
                                for (String seg : segs) {
                                    releasedDetachableRoots.add(seg);
                                    ((DomLibrary) lc).collectDetachableRoots(releasedDetachableRoots, seg);
                                }
                                for (String seg : releasedDetachableRoots) {
                                    session.getReleasedSegments().add(seg);
                                }
                            }
                            lc.dispose();
                            break;
                        default:
                            break;
                        }
                        // clear the slot
                        externalNodes[type][i] = 0;
                    }
                }
                externalNodes[type] = null; // release
            }
        }
    }

    @Override
    protected void onLocksDowngrade(Session session, boolean downgradeLocks) {
        // Unlike onRelease, this also drops the session value, so the next access starts with a
        // fresh table.
        releaseAll(session);
        removeValue(session);
    }

    @Override
    protected void onRelease(Session session) {
        releaseAll(session);
    }

    /**
     * Returns an iterator that will iterate through all nodes of the given type in the given session
     *
     * @param session the session
     * @param type type to iterate over
     * @return iterator
     */
    static Iterator<DomNode> nodeIterator(final Session session, final int type) {
        // The iterator keeps this array. Removals made in place are visible to it, but an add that
        // grows the array into a new copy is not.
        final long externalNodes[] = instance.getExternalNodes(session)[type];
        if (externalNodes == null) {
            return Collections.<DomNode>emptySet().iterator();
        }
        return new com.minetra.util.BaseIterator<DomNode>() {

            int index;

            @Override
            public boolean hasNext() {
                // Stops at the first -1, or at the end of an array that has no terminator.
                return index < externalNodes.length && externalNodes[index] != -1;
            }

            public DomNode nextNode() {
                long ps = externalNodes[index++];
                if (type == 0) {
                    return DomNode.loadDocumentNode(session, ps);
                } else {
                    return DomNode.createNodeByCPS(session, ps);
                }
            }

            @Override
            public DomNode next() {
                return nextNode();
            }
        };
    }

    /**
     * Returns true if the given node is registered as an external node.
     *
     * @param node the node to check
     * @return true if the given node is registered as an external node.
     */
    static boolean isExternal(DomNode node) {
        return instance.containsNode(node);
    }

    private boolean containsNode(DomNode node) {
        long[][] externalNodes = externalNodesOf(node);
        long ps = node.getPageAndSlot();
        for (int type = 0; type < 3; type++) {
            if (externalNodes[type] != null) {
                for (int i = 0; i < externalNodes[type].length; i++) {
                    if (externalNodes[type][i] == ps) {
                        // contains given node, node is external
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
