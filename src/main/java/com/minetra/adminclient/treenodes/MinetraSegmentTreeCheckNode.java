/*
 * Builds the checkbox tree of the libraries on the paths of detachable root segments.
 * constructTree is called on the root node for each segment path and adds or reuses one node per
 * path element. Only the node at the end of a path stores the segment and has an editable
 * checkbox. Every node along the way is marked as having detachable descendants.
 */
package com.minetra.adminclient.treenodes;

import com.minetra.core.interfaces.MinetraSegmentIf;

/**
 * A {@link MinetraTreeCheckNode} for a library on the path of a detachable root segment; the node
 * of the library the segment holds carries the segment and can be checked.
 */
public class MinetraSegmentTreeCheckNode extends MinetraTreeCheckNode {

    static class MinetraSegmentTreeUserObject implements MinetraTreeUserObjectIf {

        private final String name;

        /**
         * Set only on the node at the end of a segment path; while it is null, the node is not
         * detachable.
         */
        private MinetraSegmentIf segment;

        MinetraSegmentTreeUserObject(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isDetachable() {
            return segment != null;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public MinetraSegmentTreeCheckNode(String name) {
        super(new MinetraSegmentTreeUserObject(name), false, false);
    }

    /**
     * The segment of this library, or null when it holds none.
     */
    public MinetraSegmentIf getSegment() {
        return ((MinetraSegmentTreeUserObject) getUserObject()).segment;
    }

    /**
     * Adds the nodes of the library path below this node, from the element at index on (empty
     * elements, as the one before a leading '/', are skipped); the last one gets the segment.
     */
    void constructTree(MinetraSegmentIf segment, String[] pathElements, int index) {
        // Marks every node the path passes through, including the last one.
        setHasDetachableDescendants(true);
        // Past the last element this node is the segment's library, so it takes the segment and
        // its checkbox becomes editable.
        if (index >= pathElements.length) {
            ((MinetraSegmentTreeUserObject) getUserObject()).segment = segment;
            setCheckboxEditable(true);
            return;
        }
        String element = pathElements[index];
        // Splitting "/a/b" on '/' gives "", "a" and "b", so the empty first element is skipped
        // without adding a node.
        if (element.length() == 0) {
            constructTree(segment, pathElements, index + 1);
            return;
        }
        MinetraSegmentTreeCheckNode child = null;
        // A child with the same name is reused, so segments under a shared library build one
        // branch; all children are expected to be this node type.
        for (int i = 0; i < getChildCount(); i++) {
            MinetraSegmentTreeCheckNode node = (MinetraSegmentTreeCheckNode) getChildAt(i);
            if (element.equals(node.getMinetraTreeUserObject().getName())) {
                child = node;
                break;
            }
        }
        if (child == null) {
            child = new MinetraSegmentTreeCheckNode(element);
            add(child);
        }
        // Recurses with the next element until the path is used up.
        child.constructTree(segment, pathElements, index + 1);
    }
}
