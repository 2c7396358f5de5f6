/*
 * BranchNode is one cell of a persisted branch list: its next reference links to the following
 * cell and its second reference holds the Branch. createNode allocates the cell and sets only the
 * branch, and BranchList.addBranch then links it into the list.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.core.util.ListNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.kernel.Page;

/**
 * Node of a BranchList, linking to the next node and referring to one branch.
 * 
 * See BranchList.
 * */
final class BranchNode  
    extends RefHolder
{    
    
    BranchNode(Page page, int slot) {
        super(page, slot);
    }
    
    static BranchNode createNode(DomBasicLibraryChild doc, Branch branch) {
        // BranchList passes the version space's owner node as the library child the cell is
        // allocated in.
        BranchNode blnode = allocateNode(doc);
        blnode.setSecondRef(branch);                                                   
        return blnode;
    }
    

    @Override
    public ListNode<Branch> getNode() {
        return this.getNextRef();
    }
    

    @Override
    public void linkNode(ListNode<Branch> node) {        
        // The cast means only BranchNode cells can be linked after this one.
        this.setNextRef((BranchNode)node);
    }


    @Override
    public Branch getBranch() {
        return this.getSecondRef();
    }

}
