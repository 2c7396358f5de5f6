package com.minetra.index.interfaces;

import org.w3c.dom.Document;

/**
 * Documents can be added to MinetraCCIndexIf using indexDocument.
 * Documents can be removed from a CCIndex using removeDocument.
 *
 * @deprecated
 */
@Deprecated
public interface MinetraCCIndexIf extends MinetraIndexIf {

	/**
	 * <p>Get the class name which implements the NodeFilter interface that is used
	 * <p>to filter the nodes indexed by this index.
	 *
	 * @return class name
	 */
	String getNodeFilterClassName();

	/**
	 * <p>This method indexes the selected nodes in the document.
	 *
	 * @param document
	 * @return boolean
	 */
	boolean indexDocument(Document document);

	/**
	 * <p>This method indexes the selected nodes in the document.
	 *
	 * @param document
	 * @return boolean
	 */
	boolean indexDocument(Document document, ClassLoader classLoader);

	/**
	 * <p>This method removes the selected nodes in the specified document from this Custom Code index.
	 *
	 * @param document
	 */
	void removeDocument(Document document);

}
