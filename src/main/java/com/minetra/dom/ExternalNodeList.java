/*
 * Keeps, per session, the page-and-slot ids of nodes registered as external, in three arrays by
 * type, and deletes those nodes when the session's locks are downgraded or the session is
 * released. Type 0 entries are rebuilt as attributes, type 1 as nodes and type 2 as library
 * children with their sub-branches. Each array keeps live ids packed at its front followed by -1
 * padding, and register, unregister and the iterator all rely on that layout.
 */
package com.minetra.dom;

import com.google.common.collect.Sets;
import com.minetra.kernel.Session;
import com.minetra.kernel.SessionLocal;
import com.minetra.util.AbstractIterableIterator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

final class ExternalNodeList extends SessionLocal<long[][]> {

    private static final ExternalNodeList INSTANCE = new ExternalNodeList();

    /**
     * Creates the three-slot holder on first use for a session; each slot stays null until a node
     * of that type is registered.
     */
    private long[][] getExternalNodes(Session session) {
        long[][] externalNodes = get(session);
        if (externalNodes == null) {
            externalNodes = new long[3][];
            set(session, externalNodes);
        }
        return externalNodes;
    }

    private long[][] getExternalNodes(DomNode node) {
        Session session = node.getSession();
        return getExternalNodes(session);
    }

    private void registerNode(DomNode node, int type) {
        long[][] externalNodes = getExternalNodes(node);
        long ps = node.getPageAndSlot();
        if (externalNodes[type] == null) {
            externalNodes[type] = new long[] {ps};
        } else {
            // A -1 in the last slot means there is room. Scanning back to the first -1 after the
            // live ids finds the insert point: in [5, 7, -1, -1], i stops at 2 and 9 goes there.
            if (externalNodes[type][externalNodes[type].length - 1] == -1) {
                // we can insert at the end of the list
                int i;
                //go back until we hit a non -1
                for (i = externalNodes[type].length - 1; i > 0 && externalNodes[type][i - 1] == -1; i--) {
                }
                externalNodes[type][i] = ps;
            } else {
                // A full array doubles in size: [5, 7] plus 9 becomes [5, 7, 9, -1]. No duplicate
                // check is made, so registering the same id twice stores it twice.
                int len = externalNodes[type].length;
                long[] n = new long[len * 2]; //double size
                System.arraycopy(externalNodes[type], 0, n, 0, len); //copy old array
                n[len] = ps; //add new external node
                Arrays.fill(n, len + 1, n.length, -1); //add empty padding
                externalNodes[type] = n;
            }
        }
    }

    static void registerNodeAsExternal(DomNode node, int type) {
        INSTANCE.registerNode(node, type);
    }

    /**
     * A type with no array, or an id not present, is ignored. Only the first occurrence of the id
     * is removed.
     */
    private void unregisterNode(DomNode node, int type) {
        long[][] externalNodes = getExternalNodes(node);
        if (externalNodes[type] == null) {
            return;
        }
        long ps = node.getPageAndSlot();
        int i;

        //look for deleted external node
        for (i = 0; i < externalNodes[type].length && externalNodes[type][i] != ps; i++) {
        }
        if (i == externalNodes[type].length) {
            //not found
            return;
        }

        //get last index
        int e;
        // The found entry is overwritten by the last live id and that slot becomes -1. This keeps
        // live ids packed at the front without gaps, but the order is not kept.
        for (e = externalNodes[type].length - 1; externalNodes[type][e] == -1; e--) {
        }
        //swap with last so we can keep adding at the end
        externalNodes[type][i] = externalNodes[type][e];
        externalNodes[type][e] = -1;
    }

    static void unregisterNodeAsExternal(DomNode node, int type) {
        INSTANCE.unregisterNode(node, type);
    }

    /**
     * Deletes every registered node of all three types, stopping each array at its first -1, then
     * drops the arrays. Each entry is set to 0 once handled, and entries that are already 0 are
     * skipped.
     */
    private void removeExternalNodes(Session session) {
        long[][] externalNodes = getExternalNodes(session);
        for (int type = 0; type < 3; type++) {
            if (externalNodes[type] != null) {
                for (int i = 0; i < externalNodes[type].length; i++) {
                    long ps = externalNodes[type][i];
                    if (ps == -1) {
                        break;
                    }
                    if (ps != 0) {
                        switch (type) {
                        case 0:
                            DomNode node = DomNode.createAttrByCPS(session, ps);
                            node.deletePersistentObject();
                            break;
                        case 1:
                            node = DomNode.createNodeByCPS(session, ps);
                            node.deleteNode();
                            break;
                        case 2:
                            DomBasicLibraryChild lc = (DomBasicLibraryChild) DomNode.createNodeByCPS(session, ps);
                            // For a library, the segment ids of all descendants and their released
                            // detachable roots are gathered and recorded as released on the
                            // session before the library child is deleted.
                            if (lc instanceof DomLibrary) {
                                Collection<String> segs = Sets.newLinkedHashSet();
                                ((DomLibrary) lc).addDescendantSegmentIds(segs);
                                Collection<String> releasedDetachableRoots = Sets.newLinkedHashSet();
                                for (String seg : segs) {
                                    releasedDetachableRoots.add(seg);
                                    ((DomLibrary) lc).addToAllReleasedDetachableRoots(releasedDetachableRoots, seg);
                                }
                                for (String seg : releasedDetachableRoots) {
                                    session.getReleasedSegments().add(seg);
                                }
                            }
                            lc.deleteBasicLibraryChildWithSubBranches();
                            break;
                        }
                        externalNodes[type][i] = 0;
                    }
                }
                externalNodes[type] = null;
            }
        }
    }

    /**
     * A downgrade also clears the session's holder. A release keeps the holder, whose slots
     * removeExternalNodes has already set to null.
     */
    @Override
    protected void onLocksDowngrade(Session session, boolean downgradeLocks) {
        removeExternalNodes(session);
        clear(session);
    }

    @Override
    protected void onRelease(Session session) {
        removeExternalNodes(session);
    }

    /**
     * The iterator holds the array that exists at call time, so if a later registration doubles
     * it, the new ids are not seen. Iteration stops at the end of the array or at the first -1.
     */
    static Iterator<DomNode> getExternalNodeList(final Session session, final int type) {
        final long[] externalNodes = INSTANCE.getExternalNodes(session)[type];
        if (externalNodes == null) {
            return Collections.<DomNode> emptySet().iterator();
        }
        return new AbstractIterableIterator<DomNode>() {

            int index;

            @Override
            public boolean hasNext() {
                return index < externalNodes.length && externalNodes[index] != -1;
            }

            @Override
            public DomNode next() {
                long ps = externalNodes[index++];
                if (type == 0) {
                    return DomNode.createAttrByCPS(session, ps);
                } else {
                    return DomNode.createNodeByCPS(session, ps);
                }
            }

        };
    }

    static boolean hasNodeAsExternal(DomNode node) {
        return INSTANCE.hasNode(node);
    }

    /**
     * Scans all three types linearly, padding included, so a node counts if it is registered under
     * any type.
     */
    private boolean hasNode(DomNode node) {
        long[][] externalNodes = getExternalNodes(node);
        long ps = node.getPageAndSlot();

        for (int type = 0; type < 3; type++) {
            if (externalNodes[type] != null) {
                for (int i = 0; i < externalNodes[type].length; i++) {
                    if (externalNodes[type][i] == ps) {
                        return true;
                    }
                }
            }
        }
        return false;

    }

}
