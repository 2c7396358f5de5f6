/*
 * Builds DOM documents, document types, load-and-save parsers, serializers and blobs for one
 * Session that is fixed at construction. Each document and blob it hands out is a fresh temporary
 * object from that session. The core factory comes from the session's database. Feature queries
 * and typed parser creation go through static checks in DomLibrary before anything is built.
 */
package com.minetra.dom;

import com.minetra.kernel.Session;

import org.w3c.dom.DOMException;

public class SessionDocumentFactory implements DomDocumentFactory {

    /**
     * Every create call that needs storage goes through this session, so the documents and blobs
     * made here belong to it.
     */
    private final Session session;

    public SessionDocumentFactory(Session session) {
        this.session = session;
    }

    @Override
    public Session getSession() {
        return session;
    }

    @Override
    public boolean hasFeature(String feature, String version) {
        // Passes false as the third argument, while getFeature passes true for the same feature
        // and version pair.
        return com.minetra.dom.DomLibrary.supportsFeature(feature, version, false);
    }

    //
    // Create methods
    //

    @Override
    public com.minetra.dom.DomDocumentType createDocumentTypeWithIds(String qualifiedName, String publicId, String systemId) {
        com.minetra.dom.DomLibraryChild.checkQualifiedName(qualifiedName, true);
        return com.minetra.dom.DomDocumentType.create(qualifiedName, publicId, systemId);
    }

    @Override
    public com.minetra.dom.DomDocument getDocument() {
    	// Each call returns a new temporary document rather than a shared one, so two calls give
    	// two separate documents.
    	return session.createTemporaryDocument();
    }
    
    /**
     * Create an XML Document object.
     *
     * @param namespace       The namespace URI of the document element to create or null
     * @param qualifiedName   The qualified name of the document element to create or null
     * @param doctype         The type of document to be created or null.
     * @return A new Document object.
     */
    @Override
    public com.minetra.dom.DomDocument createDocument(String namespace, String qualifiedName, org.w3c.dom.DocumentType doctype) {
    	com.minetra.dom.DomDocument newDoc = session.createTemporaryDocument();
        // The doctype is attached before the root element is created. With a null qualifiedName
        // the result has no document element, whatever namespace is given.
        if (doctype != null) {
            newDoc.setDoctype(doctype);
        }
        if (qualifiedName != null) {
            newDoc.setDocumentElement(newDoc.createElementNS(namespace, qualifiedName));
        }
        return newDoc;
    }

    @Override
    public Object getFeature(String feature, String version) {
        // Returns the factory itself as the feature object when the check passes, and null
        // otherwise.
        if (com.minetra.dom.DomLibrary.supportsFeature(feature, version, true))
            return this;
        else
            return null;
    }

    @Override
    public com.minetra.xDB_10_5_11.MinetraDomLSParser createLSParser(short mode, String schemaType) {
        // Mode and schema type are checked before building. The no-argument overload below skips
        // this check and passes a null schema type.
        com.minetra.dom.DomLibrary.checkParserMode(mode, schemaType);
        return new com.minetra.xDB_10_5_11.MinetraDomLSParser(this, schemaType);
    }

    @Override
    public com.minetra.dom.interfaces.MinetraLSParserIf createLSParser() {
        return new com.minetra.xDB_10_5_11.MinetraDomLSParser(this, null);
    }
    
    @Override
    public org.w3c.dom.ls.LSSerializer createLSSerializer() {
        return new com.minetra.xDB_10_5_11.LSSerializerImpl();
    }

    @Override
    public org.w3c.dom.ls.LSInput createLSInput() {
    	return new com.minetra.xDB_10_5_11.LSInputImpl();
    }

    @Override
    public org.w3c.dom.ls.LSOutput createLSOutput() {
    	return new com.minetra.xDB_10_5_11.LSOutputImpl();
    }

    @Override
    public com.minetra.dom.DomCatalog getCoreFactory() {
        return session.getDatabase().getDocumentFactory().getCoreFactory();
    }

    @Override
    public com.minetra.dom.BlobNode getNodeFactory() {
        // Each call creates a new temporary blob, and createBlob delegates here.
        return session.createTemporaryBlob();
    }

    @Override
    public org.w3c.dom.DocumentType createDocumentType(String qualifiedName, String publicId, String systemId) throws DOMException {
        return createDocumentTypeWithIds(qualifiedName, publicId, systemId);
    }
    
    @Override
    public com.minetra.dom.interfaces.MinetraBlobNodeIf createBlob() {
        return getNodeFactory();
    }

}
