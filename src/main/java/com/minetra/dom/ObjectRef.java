package com.minetra.dom;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

final class ObjectRef extends ReferenceSlots {

    ObjectRef(Page page, int slot) {
        super(page, slot);
    }

    /**
     * First ref is the parent, second the next sibling and third the previous sibling. A parent's
     * ref count equals the number of children pointing at it.
     */
    private void replaceParent(ObjectRef node) {
        ObjectRef parent = getFirstRef();
        if (parent != null) {
            parent.decrementRefCount();
        }
        setFirstRef(node);
        if (node != null) {
            node.incrementRefCount();
        }
    }

    /**
     * Inserts this after previous, or before next when previous is null. If previous is given, the
     * next argument is replaced by previous's current next sibling. If both are null, nothing is
     * inserted.
     */
    void insertBetween(ObjectRef previous, ObjectRef next) {
        ObjectRef oldParent;
        if (previous == null) {
            if (next == null) {
                return;
            }
            oldParent = next.getFirstRef();
            // A sibling that has no parent first gets a new one, so the inserted node always
            // shares a parent with it.
            if (oldParent == null) {
                oldParent = ObjectRef.allocate(getOwnerElement());
                next.replaceParent(oldParent);
            }
        } else {
            oldParent = previous.getFirstRef();
            if (oldParent == null) {
                oldParent = ObjectRef.allocate(getOwnerElement());
                previous.replaceParent(oldParent);
            }
            next = previous.getSecondRef();
            previous.setSecondRef(this);
        }
        if (next != null) {
            next.setThirdRef(this);
        }
        replaceParent(oldParent);
        setThirdRef(previous);
        setSecondRef(next);

        // A parent holds at most three children. A fourth splits it.
        if (oldParent.getRefCount() < 4) {
            return;
        }

        // rebalance the tree

        ObjectRef root = this;
        ObjectRef ancestor;
        while ((ancestor = root.getThirdRef()) != null) {
            root = ancestor;
        }

        // These are the four children of oldParent, reached from the head of the sibling chain.
        // The chain is cut between the second and third child.
        ObjectRef node2 = root.getSecondRef();
        ObjectRef node3 = node2.getSecondRef();
        ObjectRef node4 = node3.getSecondRef();

        node2.setSecondRef(null);
        node3.setThirdRef(null);

        // create a new parent for the last two nodes
        ObjectRef newParent = ObjectRef.allocate(getOwnerElement());
        // The two calls drop oldParent's count from 4 to 2.
        node3.replaceParent(newParent);
        node4.replaceParent(newParent);

        // insert the new node between the current parent and null
        newParent.insertBetween(oldParent, null);
    }

    void unlink() {
        ObjectRef previous = getThirdRef();
        ObjectRef next = getSecondRef();

        if (previous != null) {
            previous.setSecondRef(next);
        }
        if (next != null) {
            next.setThirdRef(previous);
        }

        replaceParent(null);
        setThirdRef(null);
        setSecondRef(null);
    }

    private void incrementRefCount() {
        setRefCount(getRefCount() + 1);
    }

    private void decrementRefCount() {
        // At zero the node is unlinked and deleted. This decrements its own parent, so deletions
        // can cascade upward.
        int r = getRefCount() - 1;
        setRefCount(r);
        if (r == 0) {
            removeAndDelete();
        }
    }

    /**
     * Determine for two nodes that are in the same library tree which node comes first in document order.
     *
     * @param first One of the two nodes to compare.
     * @param second The other node to compare.
     * @return -1 when the first node comes first, 0 when they are equal, and 1 when the second node comes first.
     * @throws MinetraException When the tree structure is corrupt.
     */
    static int compareTreePosition(ObjectRef first, ObjectRef second) {
        if (first.equals(second)) {
            return 0;
        }
        // Both nodes climb in step, so they must be at the same depth. If one reaches the top
        // before the other, the tree is corrupt.
        while (true) {
            ObjectRef parentA = first.getFirstRef();
            ObjectRef parentB = second.getFirstRef();
            if (parentA == null) {
                if (parentB != null) {
                    throw new MinetraException(2, "Corrupt library tree structure");
                }
                break;
            }
            if (parentA.equals(parentB)) {
                break;
            }
            first = parentA;
            second = parentB;
        }
        // With at most three children per parent, two distinct siblings are either adjacent or
        // first and last. These checks cover every such pair.
        ObjectRef siblingA = first.getSecondRef();
        if (siblingA == null) {
            return 1;
        }
        if (siblingA.equals(second)) {
            return -1;
        }
        ObjectRef siblingB = second.getSecondRef();
        if (siblingB == null) {
            return -1;
        }
        if (siblingB.equals(first)) {
            return 1;
        }
        throw new MinetraException(2, "Corrupt library tree structure");
    }

    void removeAndDelete() {
        unlink();
        deletePersistentObject();
    }

}
