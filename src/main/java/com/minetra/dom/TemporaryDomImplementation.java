/*
 * Serves DOM factory calls for one session by creating temporary documents, transient document
 * types, blobs and load/save parser, serializer, input and output objects. The session given to
 * the constructor is kept and used by both document factories and by the blob factory. Catalog
 * lookups go through that session's database root.
 */
package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraLSParserIf;
import com.minetra.dom.loadsave.MinetraDOMBuilder;
import com.minetra.dom.loadsave.MinetraDOMInputSource;
import com.minetra.dom.loadsave.MinetraDOMOutputSource;
import com.minetra.dom.loadsave.MinetraDOMWriter;
import com.minetra.kernel.Session;

import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class TemporaryDomImplementation implements MinetraDomImplementation
{
    private final Session session;

    public TemporaryDomImplementation(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    public boolean hasFeature(String feature, String version)
    {
        return DomLibrary.hasFeatureStatic(feature, version, false);
    }

    /**
     * Validates the qualified name before building the type with createTransientDocumentType.
     */
    public DomDocumentType createDocumentType(String qualifiedName, String publicId, String systemId)
    {
        DomLibraryChild.checkQualifiedName(qualifiedName, true);
        return DomDocumentType.createTransientDocumentType(qualifiedName, publicId, systemId);
    }

    public DomDocument createDocument() {
        return session.createTemporaryDocument();
    }

    /**
     * The doctype is attached before any root element is appended; a null qualifiedName yields a
     * document with no root element.
     */
    public DomDocument createDocument(String namespaceURI, String qualifiedName, DocumentType doctype)
    {
        DomDocument newDoc = session.createTemporaryDocument();
        if (doctype != null) {
            newDoc.setDocType(doctype);
        }
        if (qualifiedName != null) {
            Element docEl = newDoc.createElementNS( namespaceURI, qualifiedName );
            newDoc.appendChild(docEl);
        }
        return newDoc;
    }

    /**
     * hasFeature and getFeature query the same static check and differ only in the final flag they
     * pass. getFeature returns this implementation when the check succeeds, and null otherwise.
     */
    public Object getFeature( String feature, String version ) {
        if (DomLibrary.hasFeatureStatic(feature, version, true)) {
            return this;
        }
        return null;
    }    

    public MinetraDOMBuilder createLSParser( short mode, String schemaType)
    {
        DomLibrary.checkLSParserArgs(mode, schemaType);
        return new MinetraDOMBuilder(this, schemaType);
    }

    /**
     * Unlike the two-argument form, this skips the argument checks and passes a null schema type.
     */
    public MinetraLSParserIf createLSParser() {
        return new MinetraDOMBuilder(this, null);
    }

    public LSSerializer createLSSerializer() {
        return new MinetraDOMWriter();
    }

    public LSInput createLSInput() {
        return new MinetraDOMInputSource();
    }

    public LSOutput createLSOutput() {
        return new MinetraDOMOutputSource();
    }

    public DomCatalog getCatalog()
    {
        return session.getDatabase().getRoot().getCatalog();
    }


    public DomBlobNode createBlob() {
        return session.createTemporaryBlob();
    }



}
