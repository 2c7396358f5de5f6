package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraLSParserIf;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_3_0.DomAsWriter;
import com.minetra.xDB_10_3_0.LSOutputImpl;
import com.minetra.xDB_10_3_0.LSParserImpl;
import com.minetra.xDB_10_3_0.LsInputSource;

import org.w3c.dom.DocumentType;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Class that provides access to DOM level 3 Core, Load and Save Implementations.
 */
public class DomImplementationImpl implements MinetraDomFactory {

    private final Session session;

    /**
     * Constructs a new DOM implementation.
     *
     * @param s
     *        the session associated with this implementation.
     */
    public DomImplementationImpl(Session s) {
        session = s;
    }

    /**
     * Test if the DOM implementation implements a specific feature.
     * @param feature  The name of the feature to test.
     * @param version  The version number of the feature to test.
     * @return  <code>true</code> if the feature is implemented in the specified version, <code>false</code> otherwise.
     */
    @Override
    public boolean hasFeature(String feature, String version) {
        // Passes false where getFeature passes true; both go through DomLibrary.isFeatureSupported.
        return DomLibrary.isFeatureSupported(feature, version, false);
    }

    /**
     * Creates an empty <code>DocumentType</code> node.
     * @param qualifiedName  The qualified name of the document type to be created.
     * @param publicId  The external subset public identifier.
     * @param systemId  The external subset system identifier.
     * @return  A new <code>DocumentType</code> node.
     */
    @Override
    public DocumentTypeImpl2 createDocumentType(String qualifiedName, String publicId, String systemId) {
        // The name is checked before the node is created, so an invalid name creates nothing.
        NameChecker.checkQualifiedName(qualifiedName, true);
        return DocumentTypeImpl2.create(qualifiedName, publicId, systemId);
    }

    /**
     * Creates a new empty temporary <code>Document</code> node.
     * @return Returns the created empty <code>Document</code> node.
     */
    @Override
    public DomDocument createEmptyDocument() {
        // Documents from this factory are temporary documents of the session.
        return session.createTemporaryDocument();
    }

    /** Creates a new temporary document with an optional document type and document element.
     * @param namespaceURI The namespace URI of the document element.
     * @param qualifiedName The qualified name of the document element, or null for none.
     * @param doctype The document type, or null for none.
     * @return The newly created document.
     */
    @Override
    public DomDocument createDocument(String namespaceURI, String qualifiedName, DocumentType doctype) {
        final DomDocument newDoc = session.createTemporaryDocument();
        // The doctype is attached before the document element is created. Each part is skipped
        // when null, so with both null the document stays empty.
        if (doctype != null) {
            newDoc.setDoctype(doctype);
        }
        if (qualifiedName != null) {
            newDoc.setDocumentElement(newDoc.createElementNS(namespaceURI,
                    qualifiedName));
        }
        return newDoc;}

    @Override
    public Object getFeature(String feature, String version) {
        // Returns this implementation for a supported feature, otherwise null.
        if (DomLibrary.isFeatureSupported(feature, version, true)) {
            return this;
        }
        return null;
    }

    @Override
    public LSParserImpl createLSParser(short mode, String schemaType) {
        // The mode is checked together with the schema type before a parser is built.
        DomLibrary.checkLSParserMode(mode, schemaType);
        return new LSParserImpl(this, schemaType);
    }

    @Override
    public MinetraLSParserIf createLSParser() {
        // This form skips the mode check and builds a parser with no schema type.
        return new LSParserImpl(this, null);
    
    }
    @Override
    public LSSerializer createLSSerializer() {
        return new DomAsWriter();}

    @Override
    public LSInput createLSInput() {
        return new LsInputSource();}

    @Override
    public LSOutput createLSOutput() {
        return new LSOutputImpl();}

    @Override
    public DomCatalog getCatalog() {
        // The catalog is the root library's catalog of the session's database.
        return session.getDatabase().getRoot().getCatalog();
    }

    @Override
    public DomBlobNode createBlob(){
        return session.createTemporaryBlob();
    }
}
