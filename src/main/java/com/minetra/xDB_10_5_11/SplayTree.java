/*
 * Keeps XQuery values ordered by the document order of their DOM nodes in a splay tree with parent
 * links, so they can be taken out earliest first. insert walks down by OrderComparator, hangs a
 * new leaf and splays it to the root; a value whose node compares equal is not added, and its
 * existing tree node is splayed up instead. poll rotates the leftmost node to the top and detaches
 * it, leaving its right subtree as the root.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.OrderComparator;

public final class SplayTree {

    private Node2 root;

    private static final class Node2 {
        private final XQueryValue value;
        private Node2 left;
        private Node2 right;
        private Node2 parent;

        private Node2(final XQueryValue value) {
            this.value = value;
        }
    }

    /**
     * The parent is passed in because current.parent must be null on entry: splay never assigns
     * it, so current ends as root with no parent. New leaves are built with a null parent and
     * insert clears it before a finger reset.
     */
    private void splay(final Node2 current, final Node2 parent) {
        Node2 grand, greatGrand, subtree1, subtree2;
        Node2 here = parent;
        do {
            grand = here.parent;
            here.parent = current;
            if (grand == null) {
                // zig
                if (here.left == current) {
                    subtree1 = current.right;
                    here.left = subtree1;
                    current.right = here;
                } else {
                    subtree1 = current.left;
                    here.right = subtree1;
                    current.left = here;
                }
                if (subtree1 != null) {
                    subtree1.parent = here;
                }
                break;
            } else {
                // greatGrand is read first because the rotations below overwrite grand.parent.
                greatGrand = grand.parent;
                if (here.left == current) {
                    subtree1 = current.right;
                    here.left = subtree1;
                    current.right = here;
                    // Zig-zig, e.g. grand G, its left here H, its left current C: C takes H as
                    // right child, H takes G as right child, and the inner subtrees move to H.left
                    // and G.left.
                    if (grand.left == here) {
                        subtree2 = here.right;
                        grand.left = subtree2;
                        here.right = grand;
                        grand.parent = here;
                    } else {
                        subtree2 = current.left;
                        grand.right = subtree2;
                        current.left = grand;
                        grand.parent = current;
                    }
                } else {
                    subtree1 = current.left;
                    here.right = subtree1;
                    current.left = here;
                    if (grand.left == here) {
                        subtree2 = current.right;
                        grand.left = subtree2;
                        current.right = grand;
                        grand.parent = current;
                    } else {
                        subtree2 = here.left;
                        grand.right = subtree2;
                        here.left = grand;
                        grand.parent = here;
                    }
                }
                if (subtree1 != null) {
                    subtree1.parent = here;
                }
                if (subtree2 != null) {
                    subtree2.parent = grand;
                }
                if (greatGrand == null) {
                    break;
                } else {
                    // Current replaces grand under greatGrand, and the loop continues with
                    // greatGrand as current's parent.
                    if (greatGrand.left == grand) {
                        greatGrand.left = current;
                    } else {
                        greatGrand.right = current;
                    }
                    here = greatGrand;
                }
            }
        } while (true);
        root = current;
    }

    public void insert(final XQueryValue value) {
        Node2 current = root;
        if (current == null) {
            root = new Node2(value);
            return;
        }

        do {
            int cmp;
            // A negative result means the existing node comes earlier, so the search goes right.
            cmp = OrderComparator.compare(current.value.getDomNode(), value.getDomNode());
            if (cmp < 0) {
                if (current.right == null) {
                    current.right = new Node2(value);
                    splay(current.right, current);
                    break;
                } else {
                    current = current.right;
                }
            } else {
                if (cmp > 0) {
                    if (current.left == null) {
                        current.left = new Node2(value);
                        splay(current.left, current);
                        break;
                    } else {
                        current = current.left;
                    }
                } else {
                    // finger reset
                    Node2 parent = current.parent;
                    if (parent != null) {
                        current.parent = null;
                        splay(current, parent);
                    }
                    break;
                }
            }
        } while (true);
    }

    /**
     * Rotates the left spine of the given subtree so that its smallest node becomes the top,
     * and returns that node.
     */
    private Node2 flattenLeft(Node2 top) {
        Node2 child;
        // Each pass is a right rotation; e.g. left chain 3, 2, 1 becomes 1 with right child 2,
        // whose right child is 3.
        while ((child = top.left) != null) {
            top.left = child.right;
            if (top.left != null) {
                top.left.parent = top;
            }
            child.right = top;
            top.parent = child;
            child.parent = null;
            top = child;
        }
        return top;
    }

    public XQueryValue poll() {
        Node2 top = root;
        if (top == null) {
            return null;
        }
        top = flattenLeft(top);
        Node2 right = top.right;
        // The leftmost node has no left child, so its right subtree holds every remaining value
        // and becomes the whole tree.
        if (right != null) {
            right.parent = null;
        }
        root = right;
        return top.value;
    }

    // true when the tree holds at most one value
    public boolean isEmpty() {
        return root == null || (root.left == null && root.right == null);
    }
}
