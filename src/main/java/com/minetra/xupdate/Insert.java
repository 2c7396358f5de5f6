package com.minetra.xupdate;

import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomDocumentType;
import com.minetra.dom.DomNode;
import com.minetra.dom.as.DomSchemaDocument;
import com.minetra.dom.namebase.Namebase;
import com.minetra.kernel.Page;
import com.minetra.util.ReportPrinter;

/**
 * An operation that carries a node to insert. Only an inserted document type node owns extra
 * storage, namely its internal subset document.
 */
abstract class Insert extends EditOperation {

	Insert(Page p, int slot) {
		super(p, slot);
	}

	abstract DomNode getInsertNode();

	final DomNode createNodeCopy(DomDocument targetDoc, DomNode nodeToBeCopied) {
		return targetDoc.copyNode(nodeToBeCopied);
	}


	/**
	 * The inserted node is deleted before the operation's own persistent object.
	 */
	void deleteEditOperation() {
		getInsertNode().deleteNode();
		super.deleteEditOperation();
	}
	
	void changeNamebaseCodes(Namebase db) {
		getInsertNode().changeNamebaseCodes(db);
	}

	void deleteReferencedOwnerObjects() {
		// remove the internal subset document of an inserted document type node
		DomNode insertNode = getInsertNode();
		if (insertNode.getNodeType() == DomNode.DOCUMENT_TYPE_NODE) {
			DomDocumentType insertDT = (DomDocumentType)insertNode;
			insertDT.removeInternalSubset();
		}
	}

	long getOwnedStoragePages() {
		long localTotal = 0;
		DomNode insertNode = getInsertNode();
		if (insertNode.getNodeType()==DomNode.DOCUMENT_TYPE_NODE) {
			// count the pages of the internal subset document of an inserted document type node
			DomDocumentType insertDT = (DomDocumentType)insertNode;
			DomSchemaDocument internalSubsetDoc = insertDT.getInternalSubsetDoc();
			// A document type node without an internal subset adds no pages.
			if(internalSubsetDoc!=null) {
				localTotal += internalSubsetDoc.getStoragePages();
			}
		}
		return localTotal;
	}

	void markReferencedOwnerObjectsPagesList(BasicPagesList page) {
		// mark the pages of the internal subset document of an inserted document type node
		DomNode insertNode = getInsertNode();
		if (insertNode.getNodeType() == DomNode.DOCUMENT_TYPE_NODE) {
			DomDocumentType insertDT = (DomDocumentType)insertNode;
			insertDT.markInternalSubsetPagesList(page);
		}
	}

	boolean checkReferencedOwnerObjectsPagesOwner(ReportPrinter out) {
		// check the pages of the internal subset document of an inserted document type node
		DomNode insertNode = getInsertNode();
		// Stays true when the insert node is not a document type, since nothing is checked.
		boolean pagesValid = true;
		if (insertNode.getNodeType() == DomNode.DOCUMENT_TYPE_NODE) {
			DomDocumentType insertDT = (DomDocumentType)insertNode;
			if (!insertDT.checkInternalSubsetOwnerPagesOwner(out)) {
				pagesValid = false;
			}

		}
		return pagesValid;
	}

}
