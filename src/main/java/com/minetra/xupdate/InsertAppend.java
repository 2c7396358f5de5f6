package com.minetra.xupdate;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.kernel.Page;

/**
 * Insert-append edit operation: inserts a copy of the insert node as the
 * first child of the selected node.
 */
public class InsertAppend extends InsertAppendStore {
	

	InsertAppend(Page page, int slot) {
		super(page,slot);
		
		
	}
	
	/**
	 * Creates an insert-append operation that selects the parent of the
	 * given node and uses the node as insert node.
	 * @param doc the document that becomes the owner of the new object
	 * @param node the node to be inserted
	 */
	public static InsertAppend createInsertAppend(
		DomDocument doc, DomNode node
	)
			{
		 // The select is the position of the node's parent, and the node itself is stored as the
		 // insert node.
		 InsertAppend ia = createInsertAppend(doc, 3, 
                getNodePosition(node.getParentNode()));
		 ia.setInsertNode(node);
		 return ia;
	}
	
	@Override
	public void perform(DomDocument document) {
		// Each perform inserts a fresh copy into the given document; the stored insert node stays
		// in place.
		DomNode newChild = createNodeCopy(document, getInsertNode());
		DomNode selectedNode = getNodeFromNodePosition(getSelect(), document);
		DomNode firstChild = selectedNode.getFirstChild();
		// Inserting before the current first child makes the copy the new first child.
		selectedNode.insertBeforeAllowingDoubleDocElem(newChild, firstChild);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		
		result.append("\n******** InsertAppend EditOperation **********");
		result.append("\nNode to be appended         : "+getInsertNode());
		result.append("\nAs first child of this node : "+getSelect());
		result.append("\n**********************************************");
		
		return result.toString();
	}

	@Override
	EditOperation copyDeep(DomDocument doc) {
		//Create an empty new one
		InsertAppend op = createInsertAppend(doc, 
														3, 
														getSelect());
		//Copy the insert node into the target document
		DomNode copy = doc.copyNode(getInsertNode());
		copy.unregisterAsExternal();
		//And enter it into the operation
		op.setInsertNode(copy);
		
		return op;
	}
	
}
