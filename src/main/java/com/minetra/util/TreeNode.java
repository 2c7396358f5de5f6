package com.minetra.util;

import java.util.Comparator;

/**
 * Helper class providing an m-ary tree with valued nodes.
 * <br>
 * A value that is already present among the children of a node is not added again;
 * the existing child is returned instead.
 * <br>
 * Each node can be optionally equipped with a {@link #userObject user object}
 * and has a flag which signals that the node was marked.
 * <br>
 * It is possible to obtain the parent, first child and next sibling of each node.
 * <br>
 * {@link #toString()} prints every node as <code>[value]</code> on its own line,
 * indented by its depth and followed by <code>*</code> if the node is marked.
 * 
 * @param <T> type of tree node data (compared with equals or a comparator)
 * @param <U> type of user object
 */
public class TreeNode <T, U> {
    /** The node data */
    private final T value;

    /** Additional user object */
    private U userObject;

    /** Parent. Null for root node. */
    private TreeNode<T, U> parent;
    /** First child. Null for leaf nodes. */
    private TreeNode<T, U> firstChild;
    /** Next sibling. Null for last children of a node. */
    private TreeNode<T, U> nextSibling;

    /** Whether the node has been marked */
    private boolean marked;

    /**
     * Creates an empty tree.
     */
    public TreeNode() {
        // The cast selects the private value constructor. The root always holds a null value and
        // prints as [null].
        this((T) null);
    }

    /**
     * @param vals initialize the tree with a "path" of values.
     *  If vals is null the tree is empty.
     */
    public TreeNode(Iterable<T> vals) {
        this();
        if (vals != null) {
            // An empty iterable marks the root itself.
            addAll(vals);
        }
    }

    /**
     * @param thevalue the user data stored at the node
     */
    private TreeNode(T thevalue) {
        value = thevalue;
    }
    
    public T getValue() {
        return value;
    }

    public U getUserObject() {
        return userObject;
    }
    
    public void setUserObject(U obj) {
        userObject = obj;
    }

    public TreeNode<T, U> getFirstChild() {
        return firstChild;
    }
    
    public TreeNode<T, U> getNextSibling() {
        return nextSibling;
    }
    
    public TreeNode<T, U> getParent() {
        return parent;
    }

    /**
     * @return the marked
     */
    public boolean isMarked() {
        return marked;
    }


    /**
     * Adds a number of values in order, each one level below the previous one,
     * and marks the last node.
     * @param vals the values to add
     * @return last node in the sequence (created if needed)
     */
    public TreeNode<T, U> addAll(Iterable<T> vals) {
        // Without a comparator no child ever orders before a value. New children are therefore
        // appended after their siblings in insertion order.
        return addAllSorted(vals, null);
    }

    /**
     * Adds a number of values in order, each one level below the previous one,
     * and marks the last node.
     * <b>Returns wrong results if the values are not sorted!</b>
     * This is usefull to efficiently add nodes to the tree.
     * @param vals the values to add
     * @param comp if not null uses comparator instead of equals
     * @return last node in the sequence (created if needed)
     */
    public TreeNode<T, U> addAllSorted(Iterable<T> vals, Comparator<T> comp) {
        TreeNode<T, U> node = this;
        // Basic assumption is: values are sorted
        for (T v : vals) {
            // Each value is looked up among the children of the previous one, so paths share
            // prefixes. Adding [a, b] and then [a, c] gives a root with child a, whose children b
            // and c are both marked.
            node = findOrInsert(node, v, comp, true);
        }
        // Only the end of the path is marked; nodes passed on the way keep their flag.
        node.marked = true;
        return node;
    }
    
    /**
     * Only children count; a marked root without children is still empty.
     */
    public boolean isEmpty() {
        return firstChild == null;
    }

    /**
     * To create logging, the string representation of the tree.
     * Is a multi-line representation.
     * @see #appendTree(StringBuilder, int)
     * @return important information from the tree
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendTree(sb, 0);
        return sb.toString();
    }
    
    /**
     * Two spaces per depth level, so a grandchild of the root starts with four spaces.
     */
    private void appendTree(StringBuilder sb, int indent) {
        for (int i=0; i<indent; i++) {
            sb.append("  ");
        }
        sb
          .append('[')
          .append(value)
          .append(']');
        if (marked) {
            sb.append('*');
        }
        sb.append('\n');
        for (TreeNode<T, U> child = firstChild;
                child != null;
                child = child.nextSibling) {
            child.appendTree(sb, indent+1);
        }
    }

    /**
     * Inserts value in tree as a child of node.
     * If this value was already there, nothing happens.
     * <br>
     * Children for a node are kept in the following way:
     * {@link #firstChild} contains the first node of a list of children;
     * the rest of the list can be obtained through {@link #nextSibling}.
     * @param node from which to resume the search for the node
     * @param value to find or insert
     * @param insert signal whether to actually insert if the node is not found
     * @param comp if not-null specifies using comparisons instead of equals
     * @return found node or inserted node
     */
    private static <T, U> TreeNode<T, U> findOrInsert(TreeNode<T, U> node, T value, Comparator<T> comp, boolean insert) {
        // As we assume sorted, we detect the right position to insert
        TreeNode<T, U> child = node.firstChild;
        TreeNode<T, U> prev = null; // previous child
        // With a comparator, children are kept in ascending order and the scan stops at the first
        // child ordering after the value. An equal child further along is not found.
        while (child != null) {
            int cmp = (comp == null)
                      ? (value.equals(child.value) ? 0 : 1)
                      : comp.compare(value, child.value);
            // Check if we found it
            if (cmp == 0) {
                return child; // it was already there!
            }
            // Check if inserting value here will make sure that the nodes are sorted
            if (cmp < 0) {
                // value must be inserted before child
                break;
            }
            // value > child.value; try next sibling
            prev = child;
            child = child.nextSibling;
        }
        if (insert) {
            // We did not find the desired child
            // We use an appropriate insert pointer to make sure the node is created at the right place
            child = new TreeNode<T, U>(value);
            // Check if we have to insert first or after another sibling
            if (prev == null) {
                // inserting leaf node before the previously first child
                child.nextSibling = node.firstChild;
                // Reached when there are no children yet or the value orders before the first
                // child.
                node.firstChild = child;
            } else {
                // prev is the sibling before the current child; siblings need updating
                child.nextSibling = prev.nextSibling;
                // Splices the new node between prev and the child that stopped the scan, or at the
                // end of the list.
                prev.nextSibling = child;
            }
            // Only new nodes get their parent set; a found node already has one.
            child.parent = node;
        }
        return child;
    }

}
