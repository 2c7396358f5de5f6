/*
 * Factory contract extending MinetraDOMImplementationIf with catalog access and creation of blob
 * nodes, empty documents, and documents from a namespace URI, local name and doctype.
 */
package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraDOMImplementationIf;

import org.w3c.dom.DocumentType;

public interface MinetraDomFactory extends MinetraDOMImplementationIf {
	public DomCatalog getCatalog();

	public DomBlobNode createBlob();

	public DomDocument createEmptyDocument();

	public DomDocument createDocument(final String namespaceURI, final String localName, final DocumentType doctype);

}
