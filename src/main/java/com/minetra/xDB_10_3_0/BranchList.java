package com.minetra.xDB_10_3_0;

import com.minetra.core.util.LinkedNodeList;
import com.minetra.core.util.ListNode;

/**
 * Linked list of the branches of a version space, stored as BranchNode objects.
 * 
 * */
final class BranchList extends LinkedNodeList<Branch> {
    private final VersionSpace versionSpace;
    
    BranchList(VersionSpace versionSpace) {        
        this.versionSpace = versionSpace;        
    }

    void addBranch(Branch branch) {
        // Each branch node is allocated in the version space's owner node.
        BranchNode blnode = BranchNode.createNode(versionSpace.getOwnerNode(), branch);        
        addNode(blnode);
    }

    @Override
    protected ListNode<Branch> getRootNode() {
        return versionSpace.getFirstBranchNode();
    }
    
    @Override
    protected void removeNode(ListNode<Branch> node) {
        versionSpace.removeBranchNode((BranchNode)node);
    }

    // Deletes the branch data only when the branch was removed from the list.
    @Override
    protected void onBranchRemoved(Branch branch) {
        // Branch data is deleted only when the branch was actually in the list, so repeated
        // removals do nothing.
        if(removeElement(branch))
            branch.deleteBranch();
    }

}
