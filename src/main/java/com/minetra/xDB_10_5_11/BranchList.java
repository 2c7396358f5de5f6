/*
 * Holds a version space's branches as a linked list of BranchNode records, with the head pointer
 * stored in the version space through getFirstRef and setFirstRef. addBranch wraps a branch in a
 * node allocated in the version space's owner and adds that node to the list.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.StoredObject;
import com.minetra.core.util.ListNode;
import com.minetra.core.util.NodeList2;

final class BranchList extends NodeList2 {

    private final VersionSpace versionSpace;

    BranchList(VersionSpace versionSpace) {
        this.versionSpace = versionSpace;
    }

    void addBranch(Branch branch) {
        BranchNode blnode = BranchNode.create(versionSpace.getOwner14(), branch);
        addNode(blnode);
    }

    @Override
    protected ListNode<Branch> getHead() {
        return versionSpace.getFirstRef();
    }

    @Override
    protected void setHead(ListNode node) {
        versionSpace.setFirstRef((BranchNode) node);
    }

    /**
     * The branch is removed only if the list held it, which keeps removeBranch from running on a
     * branch that belongs elsewhere.
     */
    protected void removeBranchIfOwned(Branch branch) {
        if (removeObject(branch)) {
            branch.removeBranch();
        }
    }

    @Override
    protected void processEntry(StoredObject object) {
        removeBranchIfOwned((Branch) object);
    }

}
