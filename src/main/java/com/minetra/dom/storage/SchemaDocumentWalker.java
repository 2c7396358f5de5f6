package com.minetra.dom.storage;

import com.minetra.dom.DomCatalog;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.util.BaseIterator;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_5_11.SchemaUtil;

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
 * An Iterator that traverses the documents of a library and all import libraries, that refer to
 * a DTD or a schema that is included in or imported in the schema, the schema depends on, or 
 * an included schema or a schema that imports it.
 */
public class SchemaDocumentWalker extends BaseIterator {
	/** import element */
	public static final String IMPORT_ELEMENT = "import";
	
	/** include element */
	public static final String INCLUDE_ELEMENT = "include";
	
	/** redefine element */
	public static final String REDEFINE_ELEMENT = "redefine";
	
	/** namespace attribute */
	public static final String NAMESPACE = "namespace";
	
	/** schemaLocation attribute */
	public static final String SCHEMA_LOCATION = "schemaLocation";
	
	/** namespace URI of XML Schema elements */
	public static final String SCHEMA_URI = "http://www.w3.org/2001/XMLSchema";

	DomLibrary library;
	
	/** list of schema ids to match documents against */
	List<String> schemaIds;
	
	/** document containing the schema */
	DtdDocument schemaDoc;
	
	/** id of this schema as used within this library */
	String schemaId;

	/** walks the library and imported libraries */
	TreeWalker treeWalker;
	
	/** current document */
	DomDocument currentDocument;
	
	/** schema documents already searched for a reference to the schema */
	Set<DtdDocument> visitedSchemas = new HashSet<DtdDocument>();
		
	/** 
	 * true if a DTD is used, then documents are matched by the public id
	 * of their doctype
	 */
	boolean doctypeMode;
	
	/**
	 * Returns an Iterator that iterates over all documents that refer 
	 * to the specified schema document.
	 */
	public IterableIterator<? extends MinetraDocumentIf> iterateDocuments(DtdDocument schemaDocument) {
		// The schema document must be set first, because collecting the ids reads the library, the
		// schema id and the mode that it sets. The walker is created only once the ids are known.
		setSchemaDocument(schemaDocument);
		currentDocument = null;
		collectSchemaIds();
		treeWalker = library.createTreeWalker(library, NodeFilter.SHOW_ALL,
			new DocumentFilter(), false);
		return this;
	}

	/**
	 * Returns an Iterator that iterates over the id of the specified schema 
	 * document and the ids of the schemas that include, import or redefine it.
	 */
	public Iterator<String> getSchemaIds(DtdDocument schemaDocument) {
		setSchemaDocument(schemaDocument);
		collectSchemaIds();
		return schemaIds.iterator();
	}
	
	/**
	 * Returns true if there are more unvisited documents
	 */
	@Override
	public boolean hasNext() {
		// The found document stays in currentDocument, so calling hasNext repeatedly does not skip
		// documents.
		DomDocument doc = findNextDocument();
		return doc != null;
	}
	
	/*
	 * Returns the next matching document.
	 */
	public DomDocument nextDocument() {
		DomDocument doc = findNextDocument();
		// Clearing the held document makes the next call advance the walker instead of returning
		// the same document again.
		currentDocument = null;
		if(doc == null) {
			throw new NoSuchElementException();
		}
		return doc;
	}
		
	/*
	 * Advances the tree walker until a document is found that refers to
	 * one of the collected schema ids.
	 */
	private DomDocument findNextDocument() {
		if(currentDocument != null) {
			return currentDocument;
		}
		
		// The cast holds because DocumentFilter accepts only DomDocument nodes. Libraries are
		// skipped, not returned.
		while((currentDocument = (DomDocument)treeWalker.nextNode()) != null) {
			// In DTD mode only the doctype public id is compared. Documents without a doctype
			// never match.
			if(doctypeMode) {
				if(currentDocument.getDoctype() != null) {
					// don't use the system id
					String id = currentDocument.getDoctype().getPublicId();
					if(id != null && containsSchemaId(id)) {
						return currentDocument;
					}
				}
			} else {
				Collection<String> schemaIds = currentDocument.getReferencedSchemaIds();
				Iterator<String> i = schemaIds.iterator();
				while(i.hasNext()) {
					if(containsSchemaId(i.next())) {
						return currentDocument;
					}
				}
			}
		}
		
		return null;
	}
	
	/*
	 * Collects the id of the schema document and, for XML Schemas, the ids of
	 * the schemas in the library catalogs that include, import or redefine it.
	 */
	private void collectSchemaIds() {
		// The list is reused across calls. setSchemaDocument clears it, so the schema's own id is
		// always the first entry.
		if(schemaIds == null) {
			schemaIds = new ArrayList<String>();
		}
		schemaIds.add(schemaDoc.getSchemaId());
		// For a DTD only its own id is matched. Include, import and redefine apply only to XML
		// Schemas.
		if(!schemaDoc.isDtd()) {
			TreeWalker walker = library.createTreeWalker(library, NodeFilter.SHOW_ALL, 
					new LibraryFilter(), false);
			// The walker's root library is its starting node and is not returned by nextNode, so
			// its catalog is collected here.
			collectFromCatalog(library.getLocalCatalog());
			MinetraLibraryIf childLib;
			while((childLib = (MinetraLibraryIf)walker.nextNode()) != null) {
				collectFromCatalog((DomCatalog)childLib.getCatalog());
			}
		}
	}

	/*
	 * Returns true if the schema document, directly or through the schemas it
	 * refers to, includes, imports or redefines the schema with schemaId.
	 */
	private boolean referencesSchema(DtdDocument schemaDoc) {
		if(!visitedSchemas.add(schemaDoc)) {
			return false;
		}
		// search include, import and redefine elements
		Element docElem = schemaDoc.getDocumentElement();
		Node child = docElem.getFirstChild();
		String id = null;
		// Only direct children of the document element that are in the XML Schema namespace are
		// examined.
		while(child != null) {
			if((child instanceof Element) && 
					SCHEMA_URI.equals(child.getNamespaceURI())) {
				Element elem = (Element)child;
				String localName = elem.getLocalName();
				if(IMPORT_ELEMENT.equals(localName)) {
					id = SchemaUtil.getFileName(elem.getAttributeNS(null, SCHEMA_LOCATION));
				} else if(INCLUDE_ELEMENT.equals(localName)
						|| REDEFINE_ELEMENT.equals(localName)) {
					id = SchemaUtil.getFileName(elem.getAttributeNS(null, SCHEMA_LOCATION));
				}
				if(schemaId.equals(id)) {
					return true;
				}
				// The referenced schema is looked up in the same catalog and searched recursively.
				// If A includes B and B imports the target, A matches through B.
				DtdDocument doc = ((DomCatalog)schemaDoc.getContainer()).findSchemaDocument(id, true);
				if(doc != null) {
					if(referencesSchema(doc)) {
						return true;
					}
				}
			}
			child = child.getNextSibling();
		}
		return false;
	}

	private void collectFromCatalog(DomCatalog catalog) {
		// Every child of a catalog is treated as a DtdDocument. DTD entries are skipped and
		// already listed ids are not added again.
		DtdDocument schemaDoc = (DtdDocument)catalog.getFirstChild();
		while(schemaDoc != null) {
			if(schemaDoc.isDtd()) {
				schemaDoc = (DtdDocument)schemaDoc.getNextSibling();
				continue;
			}
			visitedSchemas.clear();
			if(referencesSchema(schemaDoc)) {
				// get the schema id of this document
				String newId = schemaDoc.getSchemaId();
				if(!schemaIds.contains(newId)) {
					schemaIds.add(newId);
				}
			}
			schemaDoc = (DtdDocument)schemaDoc.getNextSibling();
		}
	}
	
	/*
	 * Return true if schemaIds contains the specified id
	 */
	private boolean containsSchemaId(String id) {
		Iterator<String> i = schemaIds.iterator();
		while(i.hasNext()) {
			if(id.equals(i.next())) {
				return true;
			}
		}
		return false;
	}
	
	/*
	 * Filter for terminating the TreeWalker at references to the specified schema
	 */
	private class LibraryFilter implements NodeFilter {
		@Override
		public short acceptNode(Node n) {
			if(n instanceof DomLibrary) {
				DomLibrary lib = (DomLibrary)n;
				// A library without a local catalog is skipped, so its children are still visited.
				if(!lib.hasLocalCatalog()) {
					return NodeFilter.FILTER_SKIP;
				}
				// if the first library is reached, accept it. Otherwise, if 
				// the current library does not contain the specified schema then
				// descend its local catalog as well.
				if(library.equals(lib) || 
						lib.getLocalCatalog().findSchemaDocument(schemaId, false) == null) {
					return NodeFilter.FILTER_ACCEPT;
				}
			}
			return NodeFilter.FILTER_REJECT;
		}
	}
	
	/*
	 * Filter for visiting DomDocument nodes, descending into libraries accepted
	 * by the library filter and rejecting all other nodes
	 */
	private class DocumentFilter extends LibraryFilter {
		@Override
		public short acceptNode(Node n) {
			if(n instanceof DomDocument) {
				return NodeFilter.FILTER_ACCEPT;
			} else if(n instanceof DomLibrary) {
				// Libraries not rejected by LibraryFilter become SKIP, so their documents are
				// visited but the library itself is not returned.
				if(super.acceptNode(n) != NodeFilter.FILTER_REJECT) {
					return NodeFilter.FILTER_SKIP;
				}
				return NodeFilter.FILTER_REJECT;
			}
			return NodeFilter.FILTER_REJECT;
		}
	}
	
	/*
	 * Set the specified schema document as the document whose schema is used.
	 * Clears the schema ids and initializes the library, schema id and mode.
	 */
	private void setSchemaDocument(DtdDocument aSchemaDocument) {
		if(schemaIds != null) {
			schemaIds.clear();
		}
		schemaDoc = aSchemaDocument;
		// The library is the container of the catalog that holds the schema document.
		library = aSchemaDocument.getContainer().getContainer();
		schemaId = aSchemaDocument.getSchemaId();
		doctypeMode = aSchemaDocument.isDtd();
	}
	
	@Override
	public Object next() {
		return nextDocument();
	}
}
