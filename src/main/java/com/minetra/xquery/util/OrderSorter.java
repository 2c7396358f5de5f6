/*
 * Collects query values and hands them back in ascending OrderComparator order of their nodes,
 * keeping only the first value seen for each node. add walks down the tree, attaches a new leaf
 * and splays it to the root; when an equal node is already present, it splays the existing node up
 * and drops the new value. getNext rotates the leftmost node to the root, detaches it and makes
 * its right subtree the new tree, so reading empties the structure. isAtMostOne tells whether zero
 * or one values remain.
 */
package com.minetra.xquery.util;

import com.minetra.dom.OrderComparator;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * A structure into which ValueIfs are inserted and then read back in order.<br>
 * Under the hood, it is a simple splay tree.<br>
 */
public final class OrderSorter {

    // A node of the splay tree
    private static final class TreeNode {
        /**
         * The parent link lets splay climb from a node to the root.
         */
        private final XQueryValueIf value;
        private TreeNode left;
        private TreeNode right;
        private TreeNode parent;

        private TreeNode(XQueryValueIf val) {
            value = val;
        }
    } // class TreeNode

    /**
     * Root of the tree; null means no values are left.
     */
    private TreeNode primary;

    public OrderSorter() {
    }

    /**
     * Rotates n, a child of p, up to the root. Each pass lifts n over p and the grandparent g in a
     * zig-zig or zig-zag step, or does a single zig step when p is the root. It requires n.parent
     * to be null already, because n ends as root and this method never writes n.parent.
     */
    private void splay(TreeNode n, TreeNode p) {
        TreeNode g;
        TreeNode ggp;
        TreeNode swap;
        TreeNode gswap;

        while (true) {
            g = p.parent;
            // In every case p becomes a child of n, so its parent link is set first.
            p.parent = n;

            if (g == null) {
                if (p.left == n) {
                    swap = n.right;
                    p.left = swap;
                    n.right = p;
                } else {
                    swap = n.left;
                    p.right = swap;
                    n.left = p;
                }

                if (swap != null) {
                    swap.parent = p;
                }

                break;
            }

            ggp = g.parent;

            if (p.left == n) {
                swap = n.right;
                p.left = swap;
                n.right = p;

                // Zig-zig, where n and p are both left children: the result is the chain n, p, g
                // going right. The else branch is zig-zag, where g becomes n's left child.
                if (g.left == p) {
                    gswap = p.right;
                    g.left = gswap;
                    p.right = g;
                    g.parent = p;
                } else {
                    gswap = n.left;
                    g.right = gswap;
                    n.left = g;
                    g.parent = n;
                }
            } else {
                swap = n.left;
                p.right = swap;
                n.left = p;

                if (g.left == p) {
                    gswap = n.right;
                    g.left = gswap;
                    n.right = g;
                    g.parent = n;
                } else {
                    gswap = p.left;
                    g.right = gswap;
                    p.left = g;
                    g.parent = p;
                }
            }

            if (swap != null)
                swap.parent = p;

            if (gswap != null)
                gswap.parent = g;

            // With no great-grandparent, n is now the root; otherwise n takes g's old slot under
            // ggp and the climb goes on from there.
            if (ggp == null)
                break;

            // hook the rotated subtree back into the great-grandparent
            if (ggp.left == g) {
                ggp.left = n;
            } else {
                ggp.right = n;
            }

            p = ggp;
        }

        primary = n;
    }

    public void add(XQueryValueIf value) {
        TreeNode parent = primary;

        if (parent == null) {
            primary = new TreeNode(value);

            return;
        }

        while (true) {
            // A negative result means the new node sorts after the existing one and goes right.
            // Example: adding a, then a larger b, puts b at the root with a as its left child.
            int cmp = OrderComparator.compare(parent.value.asNode(), value.asNode());

            if (cmp < 0) {
                if (parent.right == null) {
                    parent.right = new TreeNode(value);
                    splay(parent.right, parent);

                    return;
                }

                parent = parent.right;
            } else if (cmp > 0) {
                if (parent.left == null) {
                    parent.left = new TreeNode(value);
                    splay(parent.left, parent);

                    return;
                }

                parent = parent.left;
            } else {
                // An equal node is already stored, so the new value is dropped.
                break;
            }
        } // while (true)

        TreeNode ggp = parent.parent;

        if (ggp != null) {
            // Clears the found node's parent link, meeting splay's precondition, since splay lifts
            // it to the root.
            parent.parent = null;
            splay(parent, ggp);
        }
    }

    /**
     * Rotates right along the left spine until the node at the top has no left child, then returns
     * that node with its parent link cleared; primary is not updated here.
     */
    private TreeNode treeFirst(TreeNode n) {
        TreeNode oldLeft;

        while ((oldLeft = n.left) != null) {
            n.left = oldLeft.right;
            if (n.left != null)
                n.left.parent = n;
            oldLeft.right = n;
            n.parent = oldLeft;
            oldLeft.parent = null;
            n = oldLeft;
        }

        return n;
    }

    public XQueryValueIf getNext() {
        TreeNode n = primary;

        if (n == null)
            return null;

        n = treeFirst(n);

        // The smallest node has no left child, so its right subtree is the whole remaining tree.
        TreeNode newRoot = n.right;

        if (newRoot != null) {
            newRoot.parent = null;
        }

        primary = newRoot;

        return n.value;
    }

    public boolean isAtMostOne() {
        // True for an empty tree or for a root with no children.
        return primary == null || (primary.left == null && primary.right == null);
    }
}
