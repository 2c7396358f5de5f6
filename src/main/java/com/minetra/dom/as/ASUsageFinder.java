package com.minetra.dom.as;

import com.minetra.dom.DomCatalog;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.xs.MinetraXSSchemaLocator;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.interfaces.IterableIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

/**
 * Utility class to find out which documents use a certain schema document.
 * Taking in account that both documents may be in different libraries and even catalogs.
 */
public class ASUsageFinder extends AbstractIterableIterator<DomDocument> {
    /**
     * different constants used for searching documents
     */
    public static final String IMPORT = "import";
    public static final String INCLUDE = "include";
    public static final String REDEFINE = "redefine";
    public static final String NAMESPACE = "namespace";
    public static final String SCHEMA_LOCATION = "schemaLocation";
    public static final String SCHEMA_URI = "http://www.w3.org/2001/XMLSchema";

    /**
     * Library in which the schema document resides.
     */
    DomLibrary library;
    /**
     * Ids of schema documents in this library and catalog containing includes / imports of this document.
     */
    List<String> schemaIds;
    /**
     * Schema document for which we want to find the usages.
     */
    DomSchemaDocument schemaDocument;
    /**
     * Schema id of schema document for which we want to find the usages.
     */
    String schemaId;
    /**
     * Treewalker used to find all usages in the library
     */
    TreeWalker walker;
    /**
     * Holds a document found by hasNext but not yet handed out by next; null means nothing is
     * buffered.
     */
    DomDocument nextNode;
    /**
     * Flag indicating if we are searching DTD's or Schema's
     */
    boolean searchDTD;

    /**
     * find usages of the specified schemaId in the libraries children.
     * @param schemaDoc schemaDocument for which we want to find the usages.
     * @return an Iterator of DomXMLDocuments.
     */
    public IterableIterator<? extends MinetraDocumentIf> getDocumentsUsingAS(DomSchemaDocument schemaDoc) {
        // init must run first: findSchemaDocuments reads schemaDocument, library and the cleared
        // schemaIds that init sets.
        init(schemaDoc);
        nextNode = null;
        // find schema documents in which this schema is included/imported
        findSchemaDocuments();
        //walker that walks over AS nodes...
        walker = library.createTreeWalker(library, NodeFilter.SHOW_ALL, new DomASDocumentFilter(), false);
        // This instance is the iterator, so its walker and buffered document belong to the most
        // recent search.
        return this;
    }

    /**
     * This method returns an Iterator over Strings representing the schema Locations of the schema's that have direct
     * or indirect imports / includes of the supplied schemaDocument
     * @param schemaDoc schemaDocument for which we want to find the usages.
     * @return Iterator over schemaId's of schema documents that use this doc.
     */
    public Iterator<String> getSchemaDocumentsUsingAS(DomSchemaDocument schemaDoc) {
        init(schemaDoc);
        // find schema documents in which this schema is included/imported
        findSchemaDocuments();
        // The list always starts with the schema's own id, so it is never empty; for a DTD it
        // holds only that id.
        return schemaIds.iterator();
    }

    public boolean hasNext() {
        // getNext buffers the match in nextNode, so calling hasNext repeatedly does not advance
        // the walker.
        DomDocument doc = getNext();
        return (doc != null);
    }

    /**
     * If a search has been initiated with getDocumentsUsingAS method, this method will return the next usage.  Usages are
     * XMLDocuments that use an Attribute Set (Schema / DTD) that include or import this Attribute Set. In case of a
     * schema this can be direct or indirect imports / includes.  In case of a DTD we search the child XMLDocuments
     * for DTD ptyDoctypeDecl attributes whose public id matches the specified Attribute Set.
     * @return next XMLDocument in the library that uses the Attribute Set.
     */
    public DomDocument next() {
        DomDocument doc = getNext();
        // Clearing the buffer makes the following hasNext or next move the walker on.
        nextNode = null;
        if (doc == null) throw new NoSuchElementException();
        return doc;

    }

    private DomDocument getNext() {
        if (nextNode != null) {
            return nextNode;
        }
        // The cast holds because DomASDocumentFilter accepts only DomDocument nodes; libraries are
        // skipped or rejected.
        while ((nextNode = (DomDocument) walker.nextNode()) != null) {
            String id = null;
            // DTD usages are matched on the doctype public id, schema usages on any of the
            // document's schema ids.
            if (searchDTD) {
                //in case of DTDs we search for ptyDoctypeDeclarations
                if (nextNode.getDoctype() != null) {
                    id = nextNode.getDoctype().getPublicId();
                    if (compare(id)) {
                        return nextNode;
                    }
                }
            } else {
                //in case of schemas we search for schemaIds.
                Collection<String> ids = nextNode.getSchemaIds();
                for (Iterator<String> i = ids.iterator(); i.hasNext();) {
                    if (compare(i.next())) {
                        return nextNode;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Helper method to find schema documents that have an import/include for this schema document.
     */
    private void findSchemaDocuments() {
        if (schemaIds == null) {
            schemaIds = new ArrayList<String>();
        }
        // The schema's own id comes first so that documents using it directly also match.
        schemaIds.add(schemaDocument.getSchemaId());
        // Only schemas follow imports and includes; a DTD search needs no more ids than its own.
        if (!schemaDocument.isDTDDocument()) {
            TreeWalker libraryWalker = library.createTreeWalker(library, NodeFilter.SHOW_ALL, new DomASLibraryFilter(), false);
            // The walker never returns its root, so the owning library's catalog is searched here
            // explicitly.
            findSchemaDocuments(library.getCatalog());
            MinetraLibraryIf childLib = null;
            // Only descendant libraries with a local catalog that does not hold its own schema
            // under the same id are returned.
            while ((childLib = (MinetraLibraryIf) libraryWalker.nextNode()) != null) {
                findSchemaDocuments((DomCatalog) childLib.getCatalog());
            }
        }
    }

    /**
     * returns true if this XMLSchema DomXMLDocument contains includes or imports of our initial DomXMLDocument.
     * This method follows the includes and imports.
     */
    private boolean hasSchemaId(DomSchemaDocument schemaDoc) {
        return hasSchemaId(schemaDoc, new HashSet<DomSchemaDocument>());
    }

    private boolean hasSchemaId(DomSchemaDocument schemaDoc, Set<DomSchemaDocument> visited) {
        // A schema already followed in this search adds nothing new.
        if (!visited.add(schemaDoc)) {
            return false;
        }
        Element docElem = schemaDoc.getDocumentElement();
        Node child = docElem.getFirstChild();
        String id = null;
        for (; child != null; child = child.getNextSibling()) {
            // Only top-level children of the schema element in the XML Schema namespace are
            // examined; import, include and redefine are all compared by schemaLocation alone.
            if (child instanceof Element && SCHEMA_URI.equals(child.getNamespaceURI())) {
                Element elem = (Element) child;
                String localName = elem.getLocalName();
                if (IMPORT.equals(localName)) {
                    id = MinetraXSSchemaLocator.getFileName(elem.getAttributeNS(null, SCHEMA_LOCATION));
                } else if (INCLUDE.equals(localName) || REDEFINE.equals(localName)) {
                    id = MinetraXSSchemaLocator.getFileName(elem.getAttributeNS(null, SCHEMA_LOCATION));
                }
                if (schemaId.equals(id)) {
                    return true;
                } else {
                    // Otherwise follow the referenced schema in the same catalog, so a usage
                    // reached through a chain of includes or imports also counts.
                    DomSchemaDocument doc = ((DomCatalog) schemaDoc.getOwnerLibrary()).getSchemaDocumentById(id, true);
                    if ((doc != null) && hasSchemaId(doc, visited)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void findSchemaDocuments(DomCatalog catalog) {
        // Assumes every child of a catalog is a DomSchemaDocument.
        for (DomSchemaDocument schemaDoc = (DomSchemaDocument) catalog.getFirstChild(); schemaDoc != null; schemaDoc = (DomSchemaDocument) schemaDoc.getNextSibling()) {
            if (!schemaDoc.isDTDDocument() && hasSchemaId(schemaDoc)) {
                String newId = schemaDoc.getSchemaId();
                // The same schema may be reached through several catalogs; it is listed once.
                if (!schemaIds.contains(newId)) {
                    schemaIds.add(newId);
                }
            }
        }
    }

    private boolean compare(String id) {
        // a doctype without a public id matches nothing
        if (id == null) {
            return false;
        }
        for (Iterator<String> i = schemaIds.iterator(); i.hasNext();) {
            if (id.equals(i.next()))
                return true;
        }
        return false;
    }

    private void init(DomSchemaDocument aSchemaDocument) {
        if (schemaIds != null) {  // we don't want to clear schemaIds if this method is called for the first time.
            schemaIds.clear();
        }
        schemaDocument = aSchemaDocument;
        // The schema document's owner is a catalog, whose owner is the library that bounds the
        // search.
        library = (aSchemaDocument.getOwnerLibrary()).getOwnerLibrary();
        schemaId = aSchemaDocument.getSchemaId();
        searchDTD = aSchemaDocument.isDTDDocument();
    }

    private class DomASLibraryFilter implements NodeFilter {
        public short acceptNode(Node n) {
            if (n instanceof DomLibrary) {
                DomLibrary lib = (DomLibrary) n;
                // Skip: the library itself is not returned, but its children are still walked.
                if (!lib.hasLocalCatalog()) return FILTER_SKIP;
                // A descendant library whose own catalog defines a schema with this id uses that
                // other document; it is rejected together with its whole subtree.
                if (!library.equals(lib) && lib.getCatalog().getSchemaDocumentById(schemaId, false) != null) {
                    return FILTER_REJECT;
                }
                // last but not least we accept this library!
                return FILTER_ACCEPT;
            }
            // Non-library nodes are rejected with their subtrees, so this walk never enters
            // documents.
            return FILTER_REJECT;
        }
    }

    private class DomASDocumentFilter extends DomASLibraryFilter {
        public short acceptNode(Node n) {
            if (n instanceof DomDocument) {
                return FILTER_ACCEPT;
            } else if (n instanceof DomLibrary) {
                // Libraries rejected by the parent filter drop their subtree; the rest are skipped
                // so only their documents come out.
                if (super.acceptNode(n) == FILTER_REJECT) return FILTER_REJECT;
                return FILTER_SKIP;
            } else {
                return FILTER_REJECT;
            }
        }
    }
}
