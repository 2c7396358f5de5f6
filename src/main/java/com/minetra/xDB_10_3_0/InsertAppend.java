package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.kernel.Page;

/**
 * Edit operation that inserts a node as the first child of a selected node.
 */
public class InsertAppend extends InsertAppendObject
{

	InsertAppend(Page page, int slot)
	{
		super(page, slot);
	}

	/**
	 * Creates a new InsertAppend operation in the database for the given node.
	 * 
	 * @param doc the document to create the operation in
	 * @param node a DomNode to append in the editable document
	 * 
	 * @return the newly created InsertAppend node
	 */
	public static InsertAppend create(DomDocument doc, DomNode node)
	{
		// The select path is built from the node's name. copyToDocument instead reuses the stored
		// path as it is.
		InsertAppend op = createRecord(doc, 3, selectPathOf(node.getNodeName()));
		op.setNode(node);

		return op;
	}

	/**
	 * Applies this operation to the given document
	 * 
	 * @param document the document to which this operation should be applied
	 */
	@Override
	public void apply(DomDocument document)
	{
		// The stored node is resolved against the target document before insertion.
		DomNode newChild = resolveNode(document, getNode());
		DomNode selectedNode = (selectNode(getString(), document));
		DomNode firstChild = selectedNode.getFirstChild();
		// Under DOM rules a null reference child makes insertBefore append, so a childless node
		// simply gains newChild.
		selectedNode.insertBefore(newChild, firstChild);
	}

	/**
	 * Returns an info string.
	 * 
	 * @return a formatted String with information about this InsertAppend node
	 */
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		result.append("\n******** InsertAppend EditOperation **********");
		result.append("\nNode to be appended         : " + getNode());
		result.append("\nAs first child of this node : " + getString());
		result.append("\n**********************************************");
		return (result.toString());
	}

	/**
	 * Creates a copy of this operation in the given document.
	 */
	@Override
	EditOperation copyToDocument(DomDocument doc)
	{
		InsertAppend op = createRecord(doc, 3, getString());

		DomNode copy = doc.copyNode(getNode());
		// The copy's links are cleared before it is stored as the new operation's node.
		copy.clearLinks();
		op.setNode(copy);
		return op;
	}

}
