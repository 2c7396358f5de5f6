/*
 * Represents an edit operation that removes one node, identified by its position in the document
 * and stored as the select string. perform resolves that position in the target document and
 * detaches the node from its parent. copyDeep builds the same operation for another document. The
 * owner-object hooks do nothing, report zero owned pages and always pass their check.
 */
package com.minetra.xupdate;

import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.namebase.Namebase;
import com.minetra.kernel.Page;
import com.minetra.util.ReportPrinter;

/**
 * Edit operation to remove a node from the document.
 * 
 */
public class Remove extends RemoveStore {

    Remove(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Creates a remove operation for the given node.
     **/
    public static Remove createRemove(DomDocument doc, DomNode node) {
        // Passes 1 as the operation type. The node is kept only as a position string, which is
        // resolved again when the operation is performed.
        return createRemove(doc, 1, EditOperation.getNodePosition(node));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void perform(DomDocument doc) {
        // The position is looked up in the document passed in, not in the one the operation was
        // created for.
        DomNode selectedNode = getNodeFromNodePosition(getSelect(), doc);
        DomNode parentNode = selectedNode.getParentNode();
        parentNode.removeChild(selectedNode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("\n*********** Remove EditOperation *************");
        result.append("\nNode to be removed          : " + getSelect());
        result.append("\n**********************************************");
        return result.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    EditOperation copyDeep(DomDocument doc) {
        // Reuses the stored position string unchanged for the new document.
        return createRemove(doc, 1, getSelect());
    }
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	void changeNamebaseCodes(Namebase oldNamebase) {
	}

	@Override
	void deleteReferencedOwnerObjects() {
	}

	@Override
	long getOwnedStoragePages() {
		return 0L;
	}

	@Override
	void markReferencedOwnerObjectsPagesList(BasicPagesList dbPagesList) {
	}

	@Override
	boolean checkReferencedOwnerObjectsPagesOwner(ReportPrinter pw) {
		return true;
	}
}
