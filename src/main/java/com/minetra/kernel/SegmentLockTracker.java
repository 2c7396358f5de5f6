/*
 * Tracks, for one remote session, which cluster node each locked segment is bound to, to catch
 * updates that could deadlock across nodes. Lock type 0, taken before any update, builds a tree of
 * LockNodes, each holding a segment, its binding node and the segment ids of its owner library.
 * The first lock of type 1 or 2 checks the surrounding subtrees for a different binding, throwing
 * POTENTIAL_DISTRIBUTED_DEADLOCK on a conflict, and otherwise fixes lockedNode and
 * nodeDoingUpdate. Later locks must stay inside that node's segments until reset clears the state.
 * The disabled flag is only stored and read here.
 */
package com.minetra.kernel;

import com.minetra.error.MinetraException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

final class SegmentLockTracker {

    /**
     * Supplies segment ids, binding node names, owner-library segment sets and the monitor for
     * every lookup the tracker makes.
     */
    private final RemoteSession session;


    /**
     * The map is declared final, so reset empties it in place rather than replacing it.
     */
    void reset() {
        rootNode = null;
        lockedNode = null;
        nodeDoingUpdate = null;
        nodesBySegmentId.clear();
        disabled = false;
    }

    SegmentLockTracker(RemoteSession session) {
        this.session = session;
        nodesBySegmentId = new HashMap<String, LockNode>();
    }


    boolean hasLockedNode() {
        return lockedNode != null;
    }

    void disable() {
        disabled = true;
    }

    void enable() {
        disabled = false;
    }

    boolean isDisabled() {
        return disabled;
    }

    String getNodeDoingUpdate() {
        return nodeDoingUpdate;
    }

    void setNodeDoingUpdate(String nodeDoingUpdate) {
        this.nodeDoingUpdate = nodeDoingUpdate;
    }

    /**
     * Tree node in first-child/next-sibling form; childCount counts the direct children. The empty
     * set that the constructor creates is always replaced by the owner-library set when the
     * tracker builds a node.
     */
    private static final class LockNode {
        String segmentId, bindingNode;
        LockNode nextSibling, firstChild, parentNode;
        int childCount;
        Collection<String> segmentIds;

        LockNode(String s, String b) {
            segmentId = s;
            bindingNode = b;
            segmentIds = new HashSet<String>();
        }

        boolean isRoot() {
            return parentNode == null;
        }

        boolean isLeaf() {
            return firstChild == null;
        }
    }

    private LockNode rootNode;

    /**
     * Several segment ids can map to the same node, because a segment outside a detachable root is
     * stored under its parent's or the locked node's entry instead of getting a node of its own.
     */
    private final Map<String, LockNode> nodesBySegmentId;

    /**
     * Set by the first lock of type 1 or 2; while it is non-null, onPageLock only checks later
     * locks against it.
     */
    private LockNode lockedNode;
    private String nodeDoingUpdate;
    private boolean disabled;

    /**
     * Descends into the first child whose segment set holds the id and returns the deepest such
     * node, or the node itself if no child matches. Because recursion only enters matching
     * children, null comes back only when it is called directly on a leaf without the id. For
     * example, with root A, child B {x, y} and leaf C {x} under B, a search for x from B returns
     * C.
     */
    LockNode findNodeForSegment(LockNode node, String segmentId) {
        if (node.isLeaf()) {
            if (node.segmentIds.contains(segmentId)) {
                return node;
            }
            return null;
        }
        for (LockNode ch = node.firstChild; ch != null; ch = ch.nextSibling) {
            if (ch.segmentIds.contains(segmentId)) {
                return findNodeForSegment(ch, segmentId);
            }
        }
        return node;
    }

    /**
     * Returns null only when no tree exists; otherwise it returns the root when no top-level child
     * claims the id. The root's own segment set is never consulted.
     */
    LockNode findLockingNode(String segmentId) {
        if (rootNode == null || rootNode.childCount == 0) {
            return rootNode;
        }
        for (LockNode node = rootNode.firstChild; node != null; node = node.nextSibling) {
            if (node.segmentIds.contains(segmentId)) {
                return findNodeForSegment(node, segmentId);
            }
        }
        return rootNode;
    }

    String getOwningSegmentId(String segmentId) {
        LockNode lockingNode = findLockingNode(segmentId);
        return lockingNode != null ? lockingNode.segmentId : null;
    }

    /**
     * Walks the subtree in preorder and returns the first binding that differs from the given one,
     * or null if the whole subtree is bound to it. For example, bindings n1, n1, n2 checked
     * against n1 give n2.
     */
    String findBindingNode(LockNode node, String bindingNode) {
        if (!node.bindingNode.equals(bindingNode)) {
            return node.bindingNode;
        }
        for (LockNode ch = node.firstChild; ch != null; ch = ch.nextSibling) {
            String binding = findBindingNode(ch, bindingNode);
            if (binding != null) {
                return binding;
            }
        }
        return null;
    }

    /**
     * Checks the subtrees of lastChecked's children, skipping exceptFor, which is the branch the
     * caller came from (null checks every child); lastChecked's own binding is not compared.
     */
    String findConflictingBinding(LockNode lastChecked, LockNode exceptFor, String bindingNode) {
        for (LockNode node = lastChecked.firstChild; node != null; node = node.nextSibling) {
            if (node == exceptFor) {
                continue;
            }
            String bindingNodeName = findBindingNode(node, bindingNode);
            if (bindingNodeName != null) {
                return bindingNodeName;
            }
        }
        return null;
    }

    /**
     * A null parent makes the child the new root and replaces any previous root. Otherwise the
     * child is put at the front of the sibling list, so siblings run newest first, and any
     * children it had are dropped.
     */
    void attachChild(LockNode bestParentNode, LockNode childNode) {
        if (bestParentNode == null) {
            rootNode = childNode;
        } else {
            childNode.parentNode = bestParentNode;
            childNode.firstChild = null;

            if (bestParentNode.firstChild == null) {
                bestParentNode.firstChild = childNode;
                childNode.nextSibling = null;
            } else {
                LockNode firstChild = bestParentNode.firstChild;
                bestParentNode.firstChild = childNode;
                childNode.nextSibling = firstChild;
            }
            bestParentNode.childCount++;
        }
    }

    void onPageLock(long pageid, int lockType) {
        // Shared lock while no update is in progress: record the segment in the tree
        if (!hasLockedNode() && lockType == 0) {
            // A segment already in the map needs nothing more, whether it has its own node or
            // shares another's.
            String segmentId = session.getSegmentId(pageid);

            LockNode node = nodesBySegmentId.get(segmentId);
            if (node == null) {
                String parentSegmentId = getOwningSegmentId(segmentId);
                LockNode parentNode = nodesBySegmentId.get(parentSegmentId);
                // When a parent exists and the page is outside a detachable root, the segment only
                // points at the parent's node.
                boolean registerOrphan = parentSegmentId != null && !session.belongsToDetachableRoot(pageid);

                if (registerOrphan) {
                    nodesBySegmentId.put(segmentId, parentNode);
                    return;
                }
                node = new LockNode(segmentId, session.getNodeForPageid(pageid));
                node.segmentIds = session.getAllSegmentIdsForOwnerLibrary(segmentId, true);
                nodesBySegmentId.put(segmentId, node);

                // With no parent node (empty tree), the new node becomes the root.
                attachChild(parentNode, node);
            }
            return;
        }

        // Exclusive or upgradable lock: reject updates that conflict with segments bound to other nodes
        if (!hasLockedNode() && (lockType == 1 || lockType == 2)) {
            String segmentId = session.getSegmentId(pageid);
            String bindingNode = session.getNodeForPageid(pageid);

            LockNode node = nodesBySegmentId.get(segmentId);
            if (node != null) {
                // Any descendant subtree bound to a different node than this page conflicts with
                // the update.
                if (node.childCount > 0) {
                    String conflict = findConflictingBinding(node, null, bindingNode);
                    if (conflict != null) {
                        session.getSessionMonitor().registerClusterConflict();
                        throw new MinetraException(MinetraException.POTENTIAL_DISTRIBUTED_DEADLOCK_2);
                    }
                }
                // Walks up the tree and compares the sibling subtrees at each ancestor. An
                // ancestor with one child has only the path just climbed, hence the test for more
                // than one. For example, with root R children A(n1) and B(n2), locking in A from
                // n1 checks B at R and throws with n2 and n1.
                LockNode previousNode = node, n = node.parentNode;
                while (n != null) {
                    if (n.childCount > 1) {
                        String conflict = findConflictingBinding(n, previousNode, bindingNode);
                        if (conflict != null) {
                            session.getSessionMonitor().registerClusterConflict();
                            throw new MinetraException(MinetraException.POTENTIAL_DISTRIBUTED_DEADLOCK_1, conflict, bindingNode);
                        }
                    }
                    previousNode = n;
                    n = n.parentNode;
                }
            } else {
                // For a segment not seen before, the lock scope becomes the parent's node when the
                // segment only points at it.
                String parentSegmentId = getOwningSegmentId(segmentId);
                LockNode parentNode = nodesBySegmentId.get(parentSegmentId);
                boolean registerOrphan = parentSegmentId != null && !session.belongsToDetachableRoot(pageid);

                if (registerOrphan) {
                    nodesBySegmentId.put(segmentId, parentNode);
                    node = parentNode;
                } else {
                    LockNode previousNode2 = null;
                    // The new node is not yet attached, so at parentNode every existing child is
                    // checked (previousNode2 starts null); higher ancestors skip the branch just
                    // climbed.
                    for (LockNode n2 = parentNode; n2 != null; n2 = n2.parentNode) {
                        if (n2.childCount > 0) {
                            String conflict2 = findConflictingBinding(n2, previousNode2, bindingNode);
                            if (conflict2 != null) {
                                session.getSessionMonitor().registerClusterConflict();
                                throw new MinetraException(MinetraException.POTENTIAL_DISTRIBUTED_DEADLOCK_1, bindingNode, conflict2);
                            }
                        }
                        previousNode2 = n2;
                    }
                    node = new LockNode(segmentId, bindingNode);
                    node.segmentIds = session.getAllSegmentIdsForOwnerLibrary(segmentId, true);
                    nodesBySegmentId.put(segmentId, node);

                    attachChild(parentNode, node);
                }
            }
            // From now on the first two branches no longer run, and every later lock is checked
            // against this node until reset.
            lockedNode = node;
            nodeDoingUpdate = bindingNode;
            return;
        }
        // With no update under way, lock types other than 0, 1 and 2 are ignored.
        if (!hasLockedNode()) {
            return;
        }
        // An update is in progress: only segments below the locked node may be touched
        String segmentId2 = session.getSegmentId(pageid);
        String bindingNode2 = session.getNodeForPageid(pageid);
        if (lockedNode.segmentId.equals(segmentId2)) {
            return;
        }
        // A segment outside a non-root locked node is allowed if it is on the same binding node.
        // For type 0 it is also allowed if an ancestor's set holds it, or if it is bound to
        // "primary" outside a detachable root; anything else, including every other lock type,
        // throws.
        if (!lockedNode.isRoot() && !lockedNode.segmentIds.contains(segmentId2)) {
            if (bindingNode2.equals(lockedNode.bindingNode)) {
                return;
            }
            if (lockType == 0) {
                LockNode n3 = lockedNode.parentNode;
                while (n3 != null) {
                    if (n3.segmentIds.contains(segmentId2)) {
                        return;
                    }
                    n3 = n3.parentNode;
                }
                if (bindingNode2.equals("primary") && !session.belongsToDetachableRoot(pageid)) {
                    return;
                }
            }
            session.getSessionMonitor().registerClusterConflict();
            throw new MinetraException(MinetraException.POTENTIAL_DISTRIBUTED_DEADLOCK_3);
        }
        // Inside the locked scope, an unseen segment either points at lockedNode or, within a
        // detachable root, gets its own node under lockedNode; known segments are left as they
        // are.
        LockNode node = nodesBySegmentId.get(segmentId2);
        if (node == null) {
            if (!session.belongsToDetachableRoot(pageid)) {
                nodesBySegmentId.put(segmentId2, lockedNode);
            } else {
                node = new LockNode(segmentId2, bindingNode2);
                node.segmentIds = session.getAllSegmentIdsForOwnerLibrary(segmentId2, true);
                nodesBySegmentId.put(segmentId2, node);
                attachChild(lockedNode, node);
            }
        }
    }
}
