/*
 * Declares the session-bound DOM implementation contract: it exposes the session and catalog and
 * creates blob nodes and documents.
 */
package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraDOMImplementationIf;
import com.minetra.kernel.Session;

import org.w3c.dom.DocumentType;

public interface MinetraDomImplementation extends MinetraDOMImplementationIf {

    public Session getSession();

    public DomCatalog getCatalog();

    public DomBlobNode createBlob();

    public DomDocument createDocument();

    public DomDocument createDocument( String namespaceURI, String qualifiedName, DocumentType doctype );
}
