/*
 * Declares a DOM implementation that exposes its session, catalog, node factory and current
 * document, and creates documents from two strings and a document type.
 */
package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraDOMImplementationIf;
import com.minetra.kernel.Session;

import org.w3c.dom.DocumentType;

public interface DomDocumentFactory extends MinetraDOMImplementationIf {

	public Session getSession();

	public DomCatalog getCoreFactory();

	public BlobNode getNodeFactory();

	public DomDocument getDocument();

	DomDocument createDocument(String arg1, String arg2, DocumentType arg3);
}
