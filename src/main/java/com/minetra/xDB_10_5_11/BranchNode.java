/*
 * Stores one Branch as its value and the next list node in its ref field, so BranchList can chain
 * branches as persistent records.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.StoredObject;
import com.minetra.core.util.ListNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.kernel.Page;

final class BranchNode extends BranchRecord {

    BranchNode(Page page, int slot) {
        super(page, slot);
    }

    static BranchNode create(DomBasicLibraryChild doc, Branch branch) {
        BranchNode node = allocate(doc);
        node.setValue(branch);
        return node;
    }

    @Override
    public ListNode<Branch> getNext() {
        return getRef();
    }

    @Override
    public void setNext(ListNode<Branch> node) {
        setRef((BranchNode) node);
    }

    public Branch getBranch() {
        return getValue();
    }

    @Override
    public StoredObject getObject() {
        return getBranch();
    }
}
