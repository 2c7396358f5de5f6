package com.minetra.dom.interfaces;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentType;
import org.w3c.dom.ls.DOMImplementationLS;

/**
 * DOM DOMImplementation wrapper. Any MinetraLibraryIf object can be used as a DOMImplementation on which create* methods can be called.
 */
public interface MinetraDOMImplementationIf extends DOMImplementation, DOMImplementationLS {
    /**
     * Creates an empty Minetra/DOM BlobNode.
     *
     * @return MinetraBlobNodeIf
     * @see #createDocument(String, String, DocumentType)
     */
    MinetraBlobNodeIf createBlob();

    /**
     * Narrows DOMImplementation.createDocumentType's return type to MinetraDocumentTypeIf.
     */
    MinetraDocumentTypeIf createDocumentType(String qualifiedName, String publicId, String systemId);

    /**
     * Narrows the DOM return type to MinetraDocumentIf, so callers need no cast.
     */
    MinetraDocumentIf createDocument(String namespaceURI, String qualifiedName, DocumentType doctype);

    /**
     * Narrows DOMImplementationLS.createLSParser's return type; the no-argument overload below
     * exists only in this interface.
     */
    MinetraLSParserIf createLSParser(short mode, String schemaType);

    MinetraLSParserIf createLSParser();
}
