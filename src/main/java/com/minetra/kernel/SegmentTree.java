package com.minetra.kernel;

import com.minetra.error.MinetraException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Tree of the segments accessed by a remote session, used to check that
 * updates stay on one branch bound to a single federation node.
 */
final class SegmentTree {

    private final RemoteSession session;

    private TreeNode root;

    /**
     * Several segment IDs can map to one TreeNode, because segments outside a detachable root
     * share their owner's node.
     */
    private final Map<String, TreeNode> nodesBySegment;

    /*
     * Node at which the current update branch starts.
     */
    private TreeNode currentNode;

    /*
     * Name of the node of the federation server that is currently doing
     * an update.
     */
    private String nodeDoingUpdate;

    /**
     * Cleared by reset and enable. lockPage does not read it.
     */
    private boolean disabled;

    SegmentTree(RemoteSession session) {
        this.session = session;
        this.nodesBySegment = new HashMap<String, TreeNode>();
    }

    /**
     * Forgets the whole tree, the current branch and the updating node, and re-enables the tree.
     */
    void reset() {
        root = null;
        currentNode = null;
        nodeDoingUpdate = null;
        nodesBySegment.clear();
        disabled = false;
    }

    boolean hasCurrentNode() {
        if (currentNode != null) {
            return true;
        }
        return false;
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
     * Finds the deepest node below the given node whose owned segments
     * contain the given segment.
     *
     * @param node      the node to start from
     * @param segmentId the segment to look for
     * @return the owning node, or null for a leaf that does not own it
     */
    TreeNode findOwner(TreeNode node, String segmentId) {
        // A leaf that does not own the segment gives null. findOwnerNode only passes nodes that
        // own it, so there a leaf returns itself.
        if (node.isLeaf()) {
            if (node.segmentIds.contains(segmentId)) {
                return node;
            }
            return null;
        }
        TreeNode currentNode = node.firstChild;
        while (currentNode != null) {
            if (currentNode.segmentIds.contains(segmentId)) {
                return findOwner(currentNode, segmentId);
            }
            currentNode = currentNode.nextSibling;
        }
        // No child owns it, so this inner node is the deepest owner.
        return node;
    }

    /**
     * Finds the node in the tree that owns the given segment.
     *
     * @param segmentId the segment to look for
     * @return the owning node, the root if no child owns it, or null
     */
    TreeNode findOwnerNode(String segmentId) {
        // With no root this gives null; with a root that has no children, the root owns
        // everything.
        if (root == null || root.childCount == 0) {
            return root;
        }
        TreeNode node = root.firstChild;
        while (node != null) {
            if (node.segmentIds.contains(segmentId)) {
                return findOwner(node, segmentId);
            }
            node = node.nextSibling;
        }
        // Falls back to the root even when the root's own set lacks the segment.
        return root;
    }

    /**
     * @param segmentId the segment to look for
     * @return the segment ID of the owning node, or null
     */
    String getOwnerSegmentId(String segmentId) {
        TreeNode node = findOwnerNode(segmentId);
        if (node != null) {
            return node.segmentId;
        }
        return null;
    }

    /**
     * Searches the subtree specified by the given node for a node bound to a
     * federation server node other than the specified one. If no such node
     * can be found, returns null.
     *
     * @param root     The root node of the subtree to search.
     * @param nodeName The federation server node name to compare with
     * @return the name of the first node encountered with another name
     */
    String findNodeName(TreeNode root, String nodeName) {
        // Depth first: the node itself, then each child subtree in list order. The first mismatch
        // wins.
        if (!root.bindingNode.equals(nodeName)) {
            return root.bindingNode;
        }
        TreeNode childNode = root.firstChild;
        while (childNode != null) {
            String nodeName2 = findNodeName(childNode, nodeName);
            if (nodeName2 != null) {
                return nodeName2;
            }
            childNode = childNode.nextSibling;
        }
        return null;
    }

    /**
     * Searches the subtrees of the children of the given node for a node with
     * a federation server node name different from the given node name. If no
     * such node can be found, returns null.
     *
     * @param parentNode  the node whose children are searched
     * @param nodeToSkip  the child that should not be evaluated
     * @param bindingNode the federation server node name to compare with
     * @return the binding node that conflicts
     */
    String findNodeNameExcept(TreeNode parentNode, TreeNode nodeToSkip,
                              String bindingNode) {
        TreeNode childNode = parentNode.firstChild;
        while (childNode != null) {
            // Skipping the child on the caller's own path leaves only sibling subtrees; a null
            // nodeToSkip searches all children.
            if (childNode != nodeToSkip) {
                String nodeName = findNodeName(childNode, bindingNode);
                if (nodeName != null) {
                    return nodeName;
                }
            }
            childNode = childNode.nextSibling;
        }
        return null;
    }

    /**
     * Adds the specified node as the first child of the given parent node.
     * If the parent is null, the given node becomes the root of the tree.
     *
     * @param parentNode the parent node of the new child node
     * @param childNode  the new child node.
     */
    void attachChild(TreeNode parentNode, TreeNode childNode) {
        // Only the first node becomes the root, and no links are set in this case.
        if (parentNode == null) {
            root = childNode;
        } else {
            childNode.parent = parentNode;
            // A newly attached node starts without children.
            childNode.firstChild = null;
            if (parentNode.firstChild == null) {
                parentNode.firstChild = childNode;
                childNode.nextSibling = null;
            } else {
                TreeNode firstChild = parentNode.firstChild;
                // New children are prepended, so siblings run from newest to oldest.
                parentNode.firstChild = childNode;
                childNode.nextSibling = firstChild;
            }
            parentNode.childCount++;
        }
    }

    /**
     * Registers the lock of a page in the tree and checks that the access
     * is allowed.
     *
     * @param pageid   the Id of the page.
     * @param lockType 0 for reading, 1 or 2 for the update lock types.
     */
    void lockPage(long pageid, int lockType) {
        // A read lock with no update branch yet only records the segment in the tree.
        if (!hasCurrentNode() && lockType == 0) {
            // This code tries to maintain the updating segment on the 'branch'
            // of the tree.

            // Get the segment that has to be locked
            String segmentId = session.getSegmentId(pageid);
            // Get the corresponding TreeNode
            TreeNode treeNode = nodesBySegment.get(segmentId);
            // Have we seen this segment before?
            if (treeNode == null) {
                // Determine its owner segment
                String parentSegmentId = getOwnerSegmentId(segmentId);
                TreeNode parentNode = nodesBySegment.get(parentSegmentId);
                // getOwnerSegmentId gives null only when the tree has no root, so the first
                // segment becomes the root. A detachable root gets its own node; other segments
                // share their owner's node.
                if (parentSegmentId == null
                        || session.belongsToDetachableRoot(pageid)) {
                    // Add a tree node for the segment
                    treeNode = new TreeNode(segmentId,
                            session.getNodeForPageid(pageid));
                    // Get the segment IDs it owns
                    treeNode.segmentIds =
                            session.getAllSegmentIdsForOwnerLibrary(segmentId,
                                    true);
                    // Remember the TreeNode representing this segment
                    nodesBySegment.put(segmentId, treeNode);
                    // Attach this segment (and its possible children) to the
                    // tree
                    attachChild(parentNode, treeNode);
                } else {
                    // A segment outside a detachable root shares the TreeNode
                    // of its owner.
                    nodesBySegment.put(segmentId, parentNode);
                }
            }
        } else if (!hasCurrentNode()
                && (lockType == 1 || lockType == 2)) {
            // First update lock: check that nothing on this segment's branch is bound to another
            // federation node, then start the update branch.
            String segmentId = session.getSegmentId(pageid);
            String bindingNode = session.getNodeForPageid(pageid);
            TreeNode treeNode = nodesBySegment.get(segmentId);
            if (treeNode != null) {
                // Any descendant bound to another federation node rules out the update (9625).
                if (treeNode.childCount > 0) {
                    // No child may be bound to another federation node.
                    String nodeName = findNodeNameExcept(treeNode, null,
                            bindingNode);
                    if (nodeName != null) {
                        throw new MinetraException(MinetraException.POTENTIAL_DISTRIBUTED_DEADLOCK_2);
                    }
                }
                TreeNode node = treeNode.parent;
                TreeNode nodeToSkip = treeNode;
                while (node != null) {
                    // More than one child means there is a sibling subtree besides the path just
                    // climbed, and it must be checked (9624).
                    if (node.childCount > 1) {
                        String nodeName =
                                findNodeNameExcept(node, nodeToSkip, bindingNode);
                        if (nodeName != null) {
                            throw new MinetraException(MinetraException.POTENTIAL_DISTRIBUTED_DEADLOCK_1, nodeName, bindingNode);
                        }
                    }
                    nodeToSkip = node;
                    node = node.parent;
                }
            } else {
                String parentSegmentId = getOwnerSegmentId(segmentId);
                TreeNode parentNode = nodesBySegment.get(parentSegmentId);
                // A segment outside a detachable root is folded into its owner's node, and
                // treeNode stays null.
                if (parentSegmentId != null
                        && !session.belongsToDetachableRoot(pageid)) {
                    nodesBySegment.put(segmentId, parentNode);
                } else if (parentSegmentId != null) {
                    // Searches the tree for segments bound to a federation
                    // node other than the one of this page.
                    TreeNode nodeToSkip = null;
                    TreeNode node = parentNode;
                    while (node != null) {
                        // The new node is not attached yet, so every existing child of parentNode
                        // is a sibling and one child is enough to check.
                        if (node.childCount > 0) {
                            String nodeName =
                                    findNodeNameExcept(node, nodeToSkip,
                                            bindingNode);
                            if (nodeName != null) {
                                throw new MinetraException(MinetraException.POTENTIAL_DISTRIBUTED_DEADLOCK_1, bindingNode,
                                        nodeName);
                            }
                        }
                        nodeToSkip = node;
                        node = node.parent;
                    }
                    // Add a tree node for the segment
                    treeNode = new TreeNode(segmentId, bindingNode);
                    // Get the segment IDs it owns
                    treeNode.segmentIds =
                            session.getAllSegmentIdsForOwnerLibrary(segmentId,
                                    true);
                    // Remember the TreeNode representing this segment
                    nodesBySegment.put(segmentId, treeNode);
                    attachChild(parentNode, treeNode);
                }
            }
            // We have now specified the beginning of a new branch for this
            // transaction
            currentNode = treeNode;
            nodeDoingUpdate = bindingNode;
        } else if (hasCurrentNode()) {
            String segmentId = session.getSegmentId(pageid);
            String bindingNode = session.getNodeForPageid(pageid);
            // Locks on the segment where the branch starts need no check.
            if (!currentNode.segmentId.equals(segmentId)) {
                // From the root, or within the segments the branch start owns, access is allowed
                // and only recorded below.
                if (!currentNode.isRoot()
                        && !currentNode.segmentIds.contains(segmentId)) {
                    // The segment is outside the current update branch. Access
                    // is allowed on the same federation node, or for reading
                    // when an ancestor owns the segment or it is a
                    // non-detachable segment on the primary node.
                    if (bindingNode.equals(currentNode.bindingNode)) {
                        // On the same federation node, access is allowed and the segment is not
                        // added to the tree.
                        return;
                    } else if (lockType == 0) {
                        TreeNode node = currentNode.parent;
                        while (node != null) {
                            // Reading a segment owned by an ancestor is allowed.
                            if (node.segmentIds.contains(segmentId)) {
                                return;
                            }
                            node = node.parent;
                        }
                        // Reading a non-detachable segment on the node named "primary" is allowed.
                        if (bindingNode.equals("primary")
                                && !session.belongsToDetachableRoot(pageid)) {
                            return;
                        }
                    }
                    // Any other access outside the branch is refused.
                    throw new MinetraException(MinetraException.POTENTIAL_DISTRIBUTED_DEADLOCK_3);
                }
                TreeNode treeNode = nodesBySegment.get(segmentId);
                if (treeNode == null) {
                    if (!session.belongsToDetachableRoot(pageid)) {
                        // Non-detachable segments share the current node.
                        nodesBySegment.put(segmentId, currentNode);
                    } else {
                        // Add the specified segment and its sub segments to the
                        // current node
                        treeNode = new TreeNode(segmentId, bindingNode);
                        treeNode.segmentIds =
                                session.getAllSegmentIdsForOwnerLibrary(segmentId,
                                        true);
                        nodesBySegment.put(segmentId, treeNode);
                        attachChild(currentNode, treeNode);
                    }
                }
            }
        }
    }

    /**
     * A node of the segment tree, with its federation server node and the
     * links to its parent, first child and next sibling.
     */
    private static final class TreeNode {

        String segmentId;

        String bindingNode;

        TreeNode nextSibling;

        TreeNode firstChild;

        TreeNode parent;

        /*
         * Number of children inside a node.
         */
        int childCount;

        /*
         * Segment IDs owned by the segment of this node.
         */
        Collection<String> segmentIds;

        TreeNode(String segmentName, String bindingServer) {
            this.segmentId = segmentName;
            this.bindingNode = bindingServer;
            // Empty until lockPage replaces it with the segment IDs of the owner library.
            this.segmentIds = new HashSet<String>();
        }

        boolean isRoot() {
            if (parent == null) {
                return true;
            }
            return false;
        }

        boolean isLeaf() {
            if (firstChild == null) {
                return true;
            }
            return false;
        }
    }
}
