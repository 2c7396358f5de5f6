package com.minetra.xupdate;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.kernel.Page;

public class InsertAfter extends InsertAfterStore {

	InsertAfter(Page p, int slot) {
		super(p, slot);
	}

	
	/**
	 * Creates an InsertAfter whose XUpdate select is the position of the
	 * previous sibling of the given node, and sets the node as the node to insert.
	 * The actual selection itself will be done upon perform().
	 */
	public static InsertAfter createInsertAfter(DomDocument d, DomNode node) {
		InsertAfter newInsertAfter = createInsertAfter(d, OP_INSERT_AFTER, getNodePosition(node.getPreviousSibling()));
		newInsertAfter.setInsertNode(node);
		return newInsertAfter;
	}

	public void perform(DomDocument d) {
		// The stored insert node is never placed itself; each perform inserts a fresh copy owned
		// by d.
		DomNode internalNodeCopy = createNodeCopy(d, getInsertNode());
		DomNode refNode = getNodeFromNodePosition(getSelect(), d);
		DomNode parent = refNode.getParentNode();
		DomNode nextSib = refNode.getNextSibling();
		// Inserting before the next sibling places the copy directly after refNode. Without a next
		// sibling, appending gives the same place.
		if (nextSib == null)
			// append at end
			parent.appendChildAllowingDoubleDocElem(internalNodeCopy);
		else
			parent.insertBeforeAllowingDoubleDocElem(internalNodeCopy, nextSib);
	}

	// readable String representation
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n******** InsertAfter EditOperation ***********");
		sb.append("\nNode to be inserted         : " + getInsertNode());
		sb.append("\nAfter this node             : " + getSelect());
		sb.append("\n**********************************************");
		return sb.toString();
	}

	EditOperation copyDeep(DomDocument targetDoc) {
		// The select is reused unchanged because it is a position relative to the document, not a
		// reference to a node.
		InsertAfter newInsert = createInsertAfter(targetDoc, OP_INSERT_AFTER, getSelect());
		DomNode insNode = targetDoc.copyNode(getInsertNode());
		insNode.unregisterAsExternal();
		newInsert.setInsertNode(insNode);
		return newInsert;
	}

}
