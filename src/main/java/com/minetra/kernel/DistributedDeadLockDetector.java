/*
 * Records, per session, which segments have been locked and from which binding node, and rejects
 * lock requests that would let one update span segments bound to different nodes. check is the
 * single entry point. It resolves each page to a segment and a node through the session. It then
 * places the segment into a tree of TreeNode objects whose descendantSegments sets describe
 * containment, and throws MinetraException when a write would cover, or sit beside, segments with
 * another binding. The first write fixes scopeNode, and every later request is judged against that
 * scope; reset clears all state so the detector can be reused.
 */
package com.minetra.kernel;

import com.minetra.error.MinetraException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * This class manages updates and deadlock detection of an in memory lock containment tree. The lock tree represents
 * the segments and nodes that a session acquires a lock on.
 * 
 * It uses the segment containment tree maintained on the segments to detect if two lock scopes will overlap. Rules
 * are:<br>
 * 1) If "/a,Node1" has a write lock, then "a,Node2" should not be write locked but may be read locked.<br>
 * 2) If "/a,Node1" has a read lock, then "a,Node2" should not both be write locked and read locked.
 * 
 */
final class DistributedDeadLockDetector
{
    /**
     * Source of segment ids, binding node names, detachable-root tests and descendant segment sets
     * for page ids; check queries it on every call.
     */
    private final RemoteSession session;
    /**
     * Root of the containment tree; null until the first segment is recorded, and replaced by
     * whatever node addTreeNodeAsChild receives with a null parent.
     */
    private TreeNode lockTree;
    /**
     * Maps every segment seen so far to the node that covers it: its own node, or the parent or
     * scope node it was folded into when no separate node was made.
     */
    private final Map<String, TreeNode> segmentToTreeNodeMap;
    /**
     * Node of the first write request; while it is non-null the detector is in write mode, and
     * check only validates later accesses against it.
     */
    private TreeNode scopeNode;
    /**
     * Binding node of the write that set scopeNode; check writes it and getNodeDoingUpdate exposes
     * it.
     */
    private String nodeDoingUpdate;
    /**
     * Toggled by disable and enable and cleared by reset; check itself does not read it.
     */
    private boolean disabled;

    DistributedDeadLockDetector( RemoteSession session )
    {
        this.session = session;
        this.segmentToTreeNodeMap = new HashMap<String, TreeNode>();
    }

    /**
     * Returns the detector to its initial empty state, which also leaves write mode and re-enables
     * it; the map is cleared in place because the field is final.
     */
    void reset()
    {
        this.lockTree = null;
        this.scopeNode = null;
        this.nodeDoingUpdate = null;
        this.segmentToTreeNodeMap.clear();
        this.disabled = false;
    }

    /**
     * True exactly when a write request has already fixed scopeNode.
     */
    boolean holdWriteLock()
    {
        if( this.scopeNode != null )
        {
            return true;
        }
        return false;
    }

    void disable()
    {
        disabled = true;
    }

    void enable()
    {
        disabled = false;
    }

    boolean isDisabled()
    {
        return disabled;
    }

    String getNodeDoingUpdate()
    {
        return this.nodeDoingUpdate;
    }

    void setNodeDoingUpdate( String nodeDoingUpdate )
    {
        this.nodeDoingUpdate = nodeDoingUpdate;
    }

    /**
     * Descends from node through whichever child's descendantSegments contains segmentId and
     * returns the deepest such node. A non-leaf whose children all miss the segment is returned
     * itself, while a leaf that misses returns null. Example: A covers {a, b} and its only child B
     * covers {b}; segment b yields B, and segment a yields A.
     */
    TreeNode getCoveringLeafNode( TreeNode node, String segmentId )
    {
        if( node.isLeafNode() )
        {
            if( node.descendantSegments.contains( segmentId ) )
            {
                return node;
            }
            else
            {
                return null;
            }
        }
        else
        {
            TreeNode currentNode = node.firstChild;
            while( currentNode != null )
            {
                if( currentNode.descendantSegments.contains( segmentId ) )
                {
                    return getCoveringLeafNode( currentNode, segmentId );
                }
                currentNode = currentNode.next;
            }
            return node;
        }
    }

    /**
     * Finds the tree node under which segmentId would be placed. Only the root's children are
     * matched against the segment, never the root's own set, and the root is the fallback when
     * none matches; null comes back only when the tree is empty.
     */
    TreeNode getParentNode( String segmentId )
    {
        if( lockTree == null || lockTree.numberOfChildren == 0 )
        {
            return lockTree; // lockTree is always null or a root node
        }
        TreeNode node = lockTree.firstChild;
        while( node != null )
        {
            if( node.descendantSegments.contains( segmentId ) )
            {
                return getCoveringLeafNode( node, segmentId );
            }
            node = node.next;
        }
        return lockTree;
    }

    /**
     * Segment id of the node from getParentNode, or null when no tree exists yet; check relies on
     * that null to start a new root.
     */
    String getParentSegmentId( String segmentId )
    {
        TreeNode node = getParentNode( segmentId );
        if( node != null )
        {
            return node.segmentId;
        }
        else
        {
            return null;
        }
    }

    /**
     * Depth-first, parent before children: returns the first binding node in the subtree that
     * differs from nodeName, or null if the whole subtree shares it. root.bindingNode must not be
     * null, since equals is called on it.
     */
    String findNodeWithDifferentBinding( TreeNode root, String nodeName )
    {
        String nodeName2;
        if( !root.bindingNode.equals( nodeName ) )
        {
            return root.bindingNode;
        }
        TreeNode childNode = root.firstChild;
        while( childNode != null )
        {
            nodeName2 = findNodeWithDifferentBinding( childNode, nodeName );
            if( nodeName2 != null )
            {
                return nodeName2;
            }
            childNode = childNode.next;
        }
        return null;
    }

    /**
     * Searches the subtrees of parentNode's children for a differing binding, skipping nodeToSkip;
     * parentNode's own binding is not examined. A null nodeToSkip means every child is searched.
     */
    String findNodeWithDifferentBinding( TreeNode parentNode, TreeNode nodeToSkip, String bindingNode )
    {
        String nodeName;
        TreeNode childNode = parentNode.firstChild;
        while( childNode != null )
        {
            if( childNode != nodeToSkip )
            {
                nodeName = findNodeWithDifferentBinding( childNode, bindingNode );
                if( nodeName != null )
                {
                    return nodeName;
                }
            }
            childNode = childNode.next;
        }
        return null;
    }

    /**
     * Prepends childNode to parentNode's sibling list, so children are kept newest first, and
     * bumps the count the deadlock checks test. With a null parent the child simply becomes
     * lockTree. The child's firstChild is reset, so any subtree it carried is detached.
     */
    void addTreeNodeAsChild( TreeNode parentNode, TreeNode childNode )
    {
        if( parentNode == null )
        {
            lockTree = childNode;
            return;
        }
        childNode.parent = parentNode;
        childNode.firstChild = null;
        if( parentNode.firstChild == null )
        {
            parentNode.firstChild = childNode;
            childNode.next = null;
        }
        else
        {
            TreeNode firstChild = parentNode.firstChild;
            parentNode.firstChild = childNode;
            childNode.next = firstChild;
        }
        parentNode.numberOfChildren++;
    }

    /**
     * Validates one lock request for pageid and records it; lockType 0 is handled as a read, 1 and
     * 2 as writes, and any other type is ignored before the first write. Before a write fixes the
     * scope, reads only grow the tree. The first write checks the tree for conflicting bindings
     * and becomes the scope. After that, every request must stay inside the scope or share its
     * binding.
     */
    void check( long pageid, int lockType )
    {
        String segmentId;
        String parentSegmentId;
        String bindingNode;
        TreeNode nodeToSkip;
        TreeNode parentNode;
        TreeNode node;
        TreeNode treeNode;
        if( !holdWriteLock() && lockType == 0 )
        // a read lock requested
        {
            segmentId = session.getSegmentId( pageid );
            treeNode = segmentToTreeNodeMap.get( segmentId );
            if( treeNode == null )
            {
                // On an empty tree parentSegmentId is null, get(null) on this HashMap yields null,
                // and the new node becomes the root.
                parentSegmentId = getParentSegmentId( segmentId );
                parentNode = segmentToTreeNodeMap.get( parentSegmentId );
                // A separate node is made only for the first segment or for a page under a
                // detachable root; other segments share their parent's node.
                if( parentSegmentId == null || session.belongsToDetachableRoot( pageid ) )
                {
                    treeNode = new TreeNode( segmentId, session.getNodeForPageid( pageid ) );
                    treeNode.descendantSegments = session.getAllSegmentIdsForOwnerLibrary( segmentId, true );
                    segmentToTreeNodeMap.put( segmentId, treeNode );
                    addTreeNodeAsChild( parentNode, treeNode );
                }
                else
                {
                    segmentToTreeNodeMap.put( segmentId, parentNode ); // no need to enter child segments
                }
            }
        }
        else if( !holdWriteLock() && ( lockType == 1 || lockType == 2 ) )
        // a write lock supersedes any reading scopes
        {
            segmentId = session.getSegmentId( pageid );
            bindingNode = session.getNodeForPageid( pageid );

            treeNode = segmentToTreeNodeMap.get( segmentId );
            if( treeNode != null )
            {
                // Any descendant bound to another node means this write would cover data bound
                // elsewhere.
                if( treeNode.numberOfChildren > 0 )
                { // check children of this write scope
                    if( findNodeWithDifferentBinding( treeNode, null, bindingNode ) != null )
                    {
                        throw new MinetraException( MinetraException.POTENTIAL_DISTRIBUTED_DEADLOCK_2 ); // inconsistent
                        // update
                    }
                }
                parentNode = treeNode.parent;
                nodeToSkip = treeNode;
                // Walks up to the root, searching the sibling subtrees at each level. Example:
                // root R has children A (n1) and B (n2); a write on A's segment from n1 finds n2
                // under B and throws with n2 and n1.
                while( parentNode != null )
                {
                    if( parentNode.numberOfChildren > 1 )
                    { // has more than one child, so check the other ones
                        String otherNode = findNodeWithDifferentBinding( parentNode, nodeToSkip, bindingNode );
                        if( otherNode != null )
                        {
                            throw new MinetraException( MinetraException.POTENTIAL_DISTRIBUTED_DEADLOCK_1, otherNode, bindingNode ); // inconsistent
                            // update
                        }
                    }
                    nodeToSkip = parentNode;
                    parentNode = parentNode.parent;
                }
            }
            else
            {
                parentSegmentId = getParentSegmentId( segmentId );
                parentNode = segmentToTreeNodeMap.get( parentSegmentId );
                // Before a node is added for a new segment, every level from the would-be parent
                // upward is searched; on the first level nodeToSkip is null, so all of the
                // parent's children are checked.
                if( parentSegmentId == null || session.belongsToDetachableRoot( pageid ) )
                {
                    nodeToSkip = null;
                    node = parentNode;
                    while( node != null )
                    {
                        if( node.numberOfChildren > 0 )
                        { // has children
                            String otherNode = findNodeWithDifferentBinding( node, nodeToSkip, bindingNode );
                            if( otherNode != null )
                            { // found
                                throw new MinetraException( MinetraException.POTENTIAL_DISTRIBUTED_DEADLOCK_1, bindingNode, otherNode ); // inconsistent
                                // update
                            }
                        }
                        nodeToSkip = node;
                        node = node.parent;
                    }
                    treeNode = new TreeNode( segmentId, bindingNode );
                    treeNode.descendantSegments = session.getAllSegmentIdsForOwnerLibrary( segmentId, true );
                    segmentToTreeNodeMap.put( segmentId, treeNode );
                    addTreeNodeAsChild( parentNode, treeNode );
                }
                else if( parentSegmentId != null )
                {
                    segmentToTreeNodeMap.put( segmentId, parentNode ); // no need to enter child segments
                }
            }
            // From here holdWriteLock returns true, so later calls take the write-mode branch
            // until reset.
            scopeNode = treeNode;
            nodeDoingUpdate = bindingNode;
        }
        else if( holdWriteLock() )
        { // time after a scope node is set - childnodes can only crossed if the binding node is the same. Ancestors are in the
            // same binding.
            segmentId = session.getSegmentId( pageid );
            bindingNode = session.getNodeForPageid( pageid );

            // A request on the scope segment itself needs no check.
            if( !scopeNode.segmentId.equals( segmentId ) )
            {
                // A root scope counts as covering every segment, so only a non-root scope can be
                // left.
                if( !scopeNode.isRootNode() && !scopeNode.descendantSegments.contains( segmentId ) )
                { // outside the scope node and its children
                    // Outside the scope, a request from the same binding node is always accepted.
                    if( bindingNode.equals( scopeNode.bindingNode ) )
                    {
                        return;
                    }
                    if( lockType == 0 )
                    { // read - check ancestors else error
                        // A read outside the scope is still accepted if an ancestor of the scope
                        // covers the segment, or if the page is bound to "primary" and is not
                        // under a detachable root; writes fall through to the exception.
                        parentNode = scopeNode.parent;
                        while( parentNode != null )
                        {
                            if( parentNode.descendantSegments.contains( segmentId ) )
                            {
                                return; // found
                            }
                            parentNode = parentNode.parent;
                        }
                        if( bindingNode.equals( "primary" ) && !session.belongsToDetachableRoot( pageid ) )
                        {
                            return;
                        }
                    }
                    throw new MinetraException( MinetraException.POTENTIAL_DISTRIBUTED_DEADLOCK_3 ); // illegal request in
                    // update scope
                }
                // an access within the write scope has occurred if we get here
                treeNode = segmentToTreeNodeMap.get( segmentId );
                // A segment first seen inside the scope is folded into scopeNode, unless it is
                // under a detachable root, in which case it gets its own child node of the scope.
                if( treeNode == null )
                {
                    if( !session.belongsToDetachableRoot( pageid ) )
                    {
                        segmentToTreeNodeMap.put( segmentId, scopeNode ); // no need to enter child segments
                    }
                    else
                    {
                        treeNode = new TreeNode( segmentId, bindingNode );
                        treeNode.descendantSegments = session.getAllSegmentIdsForOwnerLibrary( segmentId, true );
                        segmentToTreeNodeMap.put( segmentId, treeNode );
                        addTreeNodeAsChild( scopeNode, treeNode );
                    }
                }
            }
        }
    }

    /**
     * Tree element holding one segment, its binding node and its descendantSegments set. Children
     * form a singly linked list through firstChild and next, and parent links serve the upward
     * walks; numberOfChildren is maintained only by addTreeNodeAsChild.
     */
    private final static class TreeNode
    {
        String segmentId;
        String bindingNode;
        TreeNode next;
        TreeNode firstChild;
        TreeNode parent;
        int numberOfChildren;
        Collection<String> descendantSegments;

        TreeNode( String segmentName, String bindingServer )
        {
            this.segmentId = segmentName;
            this.bindingNode = bindingServer;
            descendantSegments = new HashSet<String>();
        }

        boolean isRootNode()
        {
            if( parent == null )
            {
                return true;
            }
            return false;
        }

        /**
         * No children means leaf, which is where getCoveringLeafNode stops descending.
         */
        boolean isLeafNode()
        {
            if( firstChild == null )
            {
                return true;
            }
            return false;
        }
    }
}
