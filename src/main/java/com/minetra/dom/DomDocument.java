package com.minetra.dom;

import com.google.common.collect.Multimap;
import com.minetra.core.Deserializer;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.index.IndexAdder;
import com.minetra.core.index.BaseIndex2;
import com.minetra.core.index.MinetraIndexList;
import com.minetra.core.interfaces.MinetraDeserializeOptionsIf;
import com.minetra.core.parser.MinetraDocumentHandler;
import com.minetra.core.parser.MinetraGrammarPoolInternal;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.as.ASAttributeDeclImpl;
import com.minetra.dom.as.ASElementDeclImpl;
import com.minetra.dom.as.ASModelImpl;
import com.minetra.dom.as.AttrDeclCache;
import com.minetra.dom.as.DTDDeclCache;
import com.minetra.dom.as.DomSchemaDocument;
import com.minetra.dom.as.EltDeclCache;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraNodeCallbackIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.interfaces.MinetraNodeListIf;
import com.minetra.dom.loadsave.MinetraDOMErrorImpl;
import com.minetra.dom.loadsave.MinetraDOMLocator;
import com.minetra.dom.namebase.Namebase;
import com.minetra.dom.traversal.DomDocumentTraversal;
import com.minetra.dom.xlink.XLinkElementFinder;
import com.minetra.dom.xlink.interfaces.MinetraLinkBaseIf;
import com.minetra.dom.xlink.interfaces.MinetraXLinkIf;
import com.minetra.dom.xs.MinetraDOMNormalizer;
import com.minetra.dom.xs.MinetraDOMValidator;
import com.minetra.dom.xs.MinetraXSSchemaLocator;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.kernel.SessionLocal;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.ReportPrinter;
import com.minetra.util.Pair;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.Version;
import com.minetra.versioning.VersionSpace;
import com.minetra.xupdate.EditOperation;
import com.minetra.xupdate.MinetraXUpdateQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.as.ASException;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.as.ASObject;
import org.w3c.dom.as.ASObjectList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.w3c.dom.traversal.TreeWalker;

/**
 * See {@link com.minetra.dom.interfaces.MinetraDocumentIf MinetraDocumentIf} for a more
 * detailed description.
 */
public class DomDocument extends DomDocumentStore implements MinetraLinkBaseIf, MinetraDocumentIf {

	private static final String DOCUMENT_NODENAME = "#document";
	private static final String XML_VERSION_10 = "1.0";
	private static final String XML_VERSION_11 = "1.1";

	private static final SessionLocal<Map<DomDocument, DomDocumentConfiguration>> CONFIGURATION_TABLE = SessionLocal
			.newSessionLocal();

	/**
	 * Constructor for internal use.
	 */
	public DomDocument(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Construct a new DomDocument in memory on the specified slot of the
	 * specified page.
	 */
	public static DomDocument newDomDocument(Page page, int slot) {
		return (DomDocument) newDomNode(page, slot);
	}

	/**
	 * Create a stored document in the specified segment.
	 */
	public static DomDocument createDocument(SegmentBase segment, DomLibrary ownerLibrary, long id, int options) {
		// option bit 8 marks a temporary document
		boolean temporary = (options & 8) != 0;
		// When bit 8 is set, the document is created as temporary.
		DomDocument doc = createDomDocument(segment, temporary, 2, 5, id, options, true);

		doc.setOwnerDomLibraryUnprotected(ownerLibrary);
		doc.init(ownerLibrary, temporary);

		return doc;
	}

	/**
	 * Creates a new DomAttr in segment determined by {@link #getSegment()}.
	 */
	public DomAttr createAttributeInternal(String namespaceURI, String attributeName, String attributeValue, String rawValue,
			boolean specified, int attributeType, boolean namespaces) {
		DomAttr attr = DomAttr.createAttr(this, attributeName, attributeValue, rawValue, specified, attributeType, fixEmptyNamespaceURI(namespaceURI),
				namespaces);
		registerNodeAsExternal(attr);
		return attr;

	}

	/**
	 * Creates a new DomAttr in segment determined by {@link #getSegment()}.
	 */
	public DomAttr createAttributeInternal(String namespaceURI, String attributeName, String attributeValue, String rawValue,
			boolean specified, String attributeType, boolean namespaces) {
		int attributeTypeInt;
		// A namespace-aware xml:id with no declared type becomes an ID attribute, type 1.
		if (namespaces && attributeType == null && "xml:id".equals(attributeName))
			attributeTypeInt = 1;
		else
			attributeTypeInt = DomAttr.attributeTypeToInt(attributeType);
		return createAttributeInternal(namespaceURI, attributeName, attributeValue, rawValue, specified,
				attributeTypeInt, namespaces);
	}

	/**
	 * Create a copy of the document. Cloning of documents is not allowed,
	 * <code>createCopy</code> throws a
	 * <code>DOMException.NOT_SUPPORTED_ERR</code>.
	 */
	@Override
	public DomDocument createCopy(DomDocument document) {
		// cloneNode also ends here, so documents can never be cloned.
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Cloning of documents is not allowed, use importNode instead");
	}

	/**
	 * Creates a new DomElement in segment determined by
	 * {@link #getSegment()}.
	 */
	public DomElement createElementInternal(String namespaceURI, String qualifiedName, boolean checkDefaultAttributes,
			boolean namespaces) {
		namespaceURI = fixEmptyNamespaceURI(namespaceURI);
		DomElement elem = DomElement.createElement(this, namespaceURI, qualifiedName,
				checkDefaultAttributes, namespaces);
		registerNodeAsExternal(elem);
		return elem;
	}

	/**
	 * See {@link MinetraDocumentIf#getOwnerDomDocument()}.
	 */
	@Override
	public DomDocument getOwnerDomDocument() {
		return this;
	}

	public DomElement searchElementById(String elementId) {
		DocumentTraversal documentTraversal = new DomDocumentTraversal();
		TreeWalker treeWalker = documentTraversal.createTreeWalker(this, NodeFilter.SHOW_ELEMENT, null, false);
		DomElement element;
		// Scans elements in document order and returns the first with a matching ID-typed
		// attribute. Values are compared exactly.
		while ((element = (DomElement) treeWalker.nextNode()) != null) {
			if (element.hasAttributes()) {
				NamedNodeMap attributes = element.getAttributes();
				int length = attributes.getLength();
				for (int i = 0; i < length; i++) {
					DomAttr attribute = (DomAttr) attributes.item(i);
					// attribute type 1 marks an ID attribute
					if (attribute.getAttrType() == 1
							&& attribute.getNodeValue().equals(elementId))
						return element;
				}
			}
		}
		return null;
	}

	void setDocTypeInternal(DomDocumentType domDoctype) {
		// A document holds at most one doctype.
		if (getDoctype() != null)
			throw new MinetraException(MinetraException.INTERNAL_ERROR,
					"Setting doctype on document that already has one.");

		domDoctype.setOwnerDocument(this);
	}

	/**
	 * Inserts the doctype before the document element, or appends it when
	 * there is no document element.
	 */
	public void setDocType(DocumentType docType) {
		// A null doctype is ignored. Otherwise it goes before the document element to stay ahead
		// of it in document order.
		if (docType != null) {
			Element docElement = getDocumentElement();
			if (docElement != null)
				insertBefore(docType, docElement);
			else
				appendChild(docType);
		}
	}

	@Override
	void setFirstChild(DomNode child) {
		setFirstChildRef(child);
	}

	@Override
	void setLastChild(DomNode child) {
		setLastChildRef(child);
	}

	@Override
	public void setNodeValue(String value) {}

	@Override
	public void deleteBasicLibraryChild() {
		// setErrorHandler goes through getDomConfig, which creates a configuration entry if there
		// is none, so the entry must be removed after this call and not before it.
		setErrorHandler(null);
		removeFromConfigurationTable();

		// now we have to destroy own pages
		DomDocumentType doctype = getDoctype();
		if (doctype != null)
			doctype.removeInternalSubset();

		super.deleteBasicLibraryChild();
	}

	/**
	 * Cleans up after this document has left library (another document took its place there):
	 * its version space is removed from the library and deleted, which registers the document,
	 * out of the tree, as external, so that it is deleted at commit (an unversioned document was
	 * registered by removeChild already).
	 */
	public void removedFromLibrary(DomLibrary library) {
		Version version = getMinetraVersion();
		if (version != null) {
			version.getVersionSpace().remove();
		}
	}

	@Override
	public void markBasicLibraryChildPagesList(BasicPagesList dbPagesList) {
		DomDocumentType doctype = getDoctype();
		if (doctype != null)
			doctype.markInternalSubsetPagesList(dbPagesList);

		super.markBasicLibraryChildPagesList(dbPagesList);
	}

	@Override
	public boolean checkBasicLibraryChildOwnerPagesOwner(ReportPrinter pw) {
		DomDocumentType doctype = getDoctype();
		boolean result = true;
		if (doctype != null)
			result = doctype.checkInternalSubsetOwnerPagesOwner(pw);

		// Both checks always run so that all problems are printed, even when the first one fails.
		if (!super.checkBasicLibraryChildOwnerPagesOwner(pw))
			result = false;

		return result;
	}

	@Override
	public long getStoragePages() {
		long total = getNumberOfObjectPages();
		DomDocumentType docType = getDoctype();
		if (docType != null) {
			DomSchemaDocument internalSubsetDoc = docType.getInternalSubsetDoc();
			if (internalSubsetDoc != null)
				total += internalSubsetDoc.getStoragePages();
		}

		// The namebase is counted only when the document does not lock with its parent.
		if (!locksWithParent()) {
			Namebase namebase = getNameBase();
			total += (long) namebase.getStoragePages();
		}

		Version version = getMinetraVersion();
		// Pages of the version branch are included when the document is versioned.
		if (version != null)
			total += version.getStoragePagesOfBranch();

		return total;
	}

	/** Tells whether this document has a version (the query planner then reads the version's indexes). */
	public boolean isVersioned() {
		return getMinetraVersion() != null;
	}

	@Override
	public boolean fixupDoctypeIds(String catalogFolderName) {
		DomDocumentType docType = getDoctype();
		if (docType != null)
			return docType.fixupDoctypeIds(catalogFolderName);
		return false;
	}

	/**
	 * See {@link MinetraDocumentIf#getXmlEncoding()}.
	 */
	@Override
	public String getXmlEncoding() {
		return getEncoding();
	}

	/**
	 * See {@link MinetraDocumentIf#setXmlEncoding(String)}.
	 */
	@Override
	public void setXmlEncoding(String xmlEncoding) {
		setEncoding(xmlEncoding);
	}

	/**
	 * See {@link MinetraDocumentIf#cloneNode(boolean)}.
	 */
	@Override
	public DomDocument cloneNode(boolean deep) {
		return createCopy(this);
	}

	/**
	 * See {@link Node#getFirstChild()}.
	 */
	@Override
	public DomNode getFirstChild() {
		return getFirstChildRef();
	}

	/**
	 * See {@link NodeIf#getLastChild()}.
	 */
	@Override
	DomNode getLastChildInternal() {
		return getLastChildRef();
	}

	/**
	 * Returns "#document".
	 */
	@Override
	public String getNodeName() {
		return DOCUMENT_NODENAME;
	}

	/**
	 * Returns {@link Node#DOCUMENT_NODE}.
	 */
	@Override
	public short getNodeType() {
		return Node.DOCUMENT_NODE;
	}

	/**
	 * Returns null.
	 */
	@Override
	public DomLibrary getParentNode() {
		return null;
	}

	/**
	 * Returns getParentNodeInternal() != null &&
	 * (getParentNodeInternal().equals(node) || getParentNodeInternal().hasAncestor(node)).
	 */
	@Override
	public boolean hasAncestor(Node node) {
		boolean result = false;
		// The DOM parent is always null, but internally the parent may be the owning library, so
		// ancestry is checked from there.
		DomNode parent = getParentNodeInternal();
		if (parent != null)
			result = parent.equals(node) ? true : parent.hasAncestor(node);
		return result;
	}

	/**
	 * Get the base URI for this document. For the standard DOM Level3 interface
	 * and for temporary documents the document URI is returned (which may be
	 * <em>null</em>). Otherwise the full path name within the library is returned
	 * for the XMLBase interface.
	 */
	@Override
	public String getBaseURI(boolean domVersion) {
		// Temporary documents have no library path, so they always report their document URI,
		// which may be null.
		return (domVersion || isTemporaryDocument()) ? getDocumentURI() : getFullPath();
	}

	/**
	 * See {@link Document#createAttribute(String)}.
	 */
	@Override
	public DomAttr createAttribute(String name) {
		checkName(name, getIsVersion10());
		return createAttributeInternal(null, name, "", null, true, null, false);
	}

	/**
	 * See {@link Document#createAttributeNS}.
	 */
	@Override
	public DomAttr createAttributeNS(String namespaceURI, String qualifiedName) {
		checkQualifiedName(qualifiedName, getIsVersion10());
		checkNamespacing(namespaceURI, qualifiedName, true);
		return createAttributeInternal(namespaceURI, qualifiedName, "", null, true, null, true);
	}

	/**
	 * See {@link Document#createCDATASection(String)}.
	 */
	@Override
	public DomRegularCDATASection createCDATASection(String data) {
		DomRegularCDATASection cdata = DomRegularCDATASection.createRegularCDATASection(this, data);
		registerNodeAsExternal(cdata);
		return cdata;
	}

	/**
	 * This is a performance optimization for the case that you have a char array that is longer
	 * than the String you want to store in a cdata section node. Will store only the first len
	 * characters in the array.
	 * 
	 * Be aware that the string created from the char array might get a cached hash code, that is
	 * as long as the complete char array instead of the substring that was stored!
	 */
	public DomRegularCDATASection createCDATASection(char[] data, int len) {
		DomRegularCDATASection cdata = DomRegularCDATASection.createRegularCDATASection(this, data, len);
		registerNodeAsExternal(cdata);
		return cdata;
	}

	// COMPRESSION
	/**
	 * See {@link MinetraDocumentIf#createCompressedCDATASection(String)}.
	 */
	@Override
	public DomCDATASection createCompressedCDATASection(String data) {
		DomCDATASection cdata = DomCompressedCDATASection.createCompressedCDATASection(this, data);
		registerNodeAsExternal(cdata);
		return cdata;
	}

	/**
	 * See {@link MinetraDocumentIf#createCompressedCDATASection(char[], int)}.
	 */
	public DomCDATASection createCompressedCDATASection(char[] data, int len) {
		DomCDATASection cdata = DomCompressedCDATASection.createCompressedCDATASection(this, data, len);
		registerNodeAsExternal(cdata);
		return cdata;
	}

	/**
	 * See {@link Document#createComment(String)}.
	 */
	@Override
	public DomComment createComment(String data) {
		DomComment comment = DomComment.createComment(this, data);
		registerNodeAsExternal(comment);
		return comment;
	}

	/**
	 * See {@link Document#createDocumentFragment()}.
	 */
	@Override
	public DomDocumentFragment createDocumentFragment() {
		DomDocumentFragment fragment = DomDocumentFragment.createFragment(this);
		registerNodeAsExternal(fragment);
		return fragment;
	}

	/**
	 * See {@link MinetraDocumentIf#createEntity(String, String, String, String)}.
	 */
	public DomEntity createEntity(String name, String publicId, String systemId, String notation) {
		DomEntity entity = DomEntity.createEntity(this, name, publicId, systemId, notation);
		registerNodeAsExternal(entity);
		return entity;
	}

	/**
	 * See {@link Document#createElement(String)}.
	 */
	@Override
	public DomElement createElement(String name) {
		checkName(name, getIsVersion10());
		return createElementInternal(null, name, true, false);
	}

	/**
	 * See {@link Document#createElementNS(String, String)}.
	 */
	@Override
	public DomElement createElementNS(String namespaceURI, String qualifiedName) {
		checkQualifiedName(qualifiedName, getIsVersion10());
		checkNamespacing(namespaceURI, qualifiedName, false);
		return createElementInternal(namespaceURI, qualifiedName, true, true);
	}

	/**
	 * See {@link Document#createEntityReference}.
	 */
	@Override
	public DomEntityReference createEntityReference(String name) {
		DomEntityReference entref;
		// A name starting with '#' followed by at least one character is a character reference.
		// "#65" and "#x41" both give the text "A".
		if (name.length() > 1 && name.charAt(0) == '#') {
			int codepoint = parseCodePoint(name);

			// The reference is filled with its text before it is marked read-only, because the
			// content cannot be appended afterwards.
			entref = createEntityReferenceWithoutContent(name);

			// in this case, supply the value of the entity reference (on the fly)
			DomText text = createTextNode(new String(new int[] { codepoint }, 0, 1));
			entref.appendChild(text);
		} else {
			checkName(name, getIsVersion10());

			entref = createEntityReferenceWithoutContent(name);

			// when there is a doctype, append a copy of all entity
			// definitions. this allows a newly created refence to contain
			// text
			if (getDoctype() != null)
				entref.copyContent(getDoctype().getEntities());
		}

		// the content of an entity reference is read-only
		entref.setReadOnlyDeep(true);

		return entref;
	}

	/**
	 * Parse the specified 'numeric' entity name. Entities of the
	 * form '#integer' and '#xhexadecimal' are accepted. Throws DOMException
	 * with code INVALID_CHARACTER_ERR if the specified entity name can not be
	 * parsed.
	 */
	private int parseCodePoint(String name) {
		try {
			// Only a lowercase 'x' means hexadecimal. "#X41" and "#x" both fail to parse and end
			// up as INVALID_CHARACTER_ERR.
			if (name.charAt(1) == 'x')
				return Integer.parseInt(name.substring(2), 16);

			return Integer.parseInt(name.substring(1));
		} catch (NumberFormatException e) {
			throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "Invalid character reference name " + name);
		}
	}

	/**
	 * See {@link MinetraDocumentIf#createEntityReferenceWithoutContent}.
	 */
	public DomEntityReference createEntityReferenceWithoutContent(String name) {
		DomEntityReference entref = DomEntityReference.createEntityReference(this, name);
		registerNodeAsExternal(entref);
		return entref;
	}

	/**
	 * See {@link MinetraDocumentIf#createProcessingInstruction}.
	 */
	@Override
	public DomProcessingInstruction createProcessingInstruction(String target, String data) {
		checkName(target, getIsVersion10());
		DomProcessingInstruction pi = DomProcessingInstruction.createPI(this, target, data);
		registerNodeAsExternal(pi);
		return pi;
	}

	/**
	 * See {@link Document#createTextNode(String)}.
	 */
	@Override
	public DomText createTextNode(String data) {
		DomText text = DomRegularText.createRegularText(this, data);
		registerNodeAsExternal(text);
		return text;
	}

	/**
	 * This is a performance optimization for the case that you have a char array that is longer
	 * than the String you want to store in a text node. Will store only the first len
	 * characters in the array.
	 * 
	 * Be aware that the string created from the char array might get a cached hash code, that is
	 * as long as the complete char array instead of the substring that was stored!
	 */
	public DomText createTextNode(char[] data, int len) {
		DomText text = DomRegularText.createRegularText(this, data, len);
		registerNodeAsExternal(text);
		return text;
	}

	// COMPRESSION
	/**
	 * See {@link MinetraDocumentIf#createCompressedTextNode(String)}.
	 */
	@Override
	public DomText createCompressedTextNode(String data) {
		DomText text = DomCompressedText.createCompressedText(this, data);
		registerNodeAsExternal(text);
		return text;
	}

	/**
	 * See {@link MinetraDocumentIf#createCompressedTextNode(char[], int)}.
	 */
	public DomText createCompressedTextNode(char[] data, int len) {
		DomText text = DomCompressedText.createCompressedText(this, data, len);
		registerNodeAsExternal(text);
		return text;
	}

	/**
	 * See {@link Document#getDoctype()}.
	 */
	@Override
	public DomDocumentType getDoctype() {
		return (DomDocumentType) getFirstChildByType(Node.DOCUMENT_TYPE_NODE);
	}

	/**
	 * See {@link Document#getDocumentElement()}.
	 */
	@Override
	public DomElement getDocumentElement() {
		return (DomElement) getFirstChildByType(Node.ELEMENT_NODE);
	}

	/**
	 * See {@link MinetraDocumentIf#getElementById(String)}.
	 */
	@Override
	public DomElement getElementById(String elementId) {
		// When an ID index exists it is the only source of the answer. A key that is not in it
		// gives null without a tree scan.
		MinetraIndexList indexList = getIndexListInternal();
		if (indexList != null) {
			BaseIndex2 index = indexList.getIdAttributeIndex();
			if (index != null) {
				DomNodeIterator iter = index.nodesFor(elementId);

				if (iter != null && iter.hasNext())
					return (DomElement) iter.next();

				return null;
			}
		}

		// no index
		return searchElementById(elementId);
	}

	/**
	 * See {@link Document#getElementsByTagName(String)}.
	 */
	@Override
	public MinetraNodeListIf getElementsByTagName(String tagname) {
		return new DomElementsByNameNodeList(new DomWildcardElementsByTagNameWalker(this, tagname, "*", true));
	}

	/**
	 * See {@link Document#getElementsByTagNameNS}.
	 */
	@Override
	public MinetraNodeListIf getElementsByTagNameNS(String namespaceURI, String localName) {

		return new DomElementsByNameNodeList(getElementsByTagNameWalkerNS(namespaceURI, localName));

	}

	/**
	 * See {@link MinetraDocumentIf#getImplementation}.
	 */
	@Override
	public MinetraDomImplementation getImplementation() {
		DomLibrary library = getOwnerLibrary();
		// Documents without an owner library use the session's temporary implementation.
		if (library == null)
			return getSession().getTemporaryDOMImplementation();
		return library;
	}

	/**
	 * See {@link MinetraDocumentIf#getCatalog}.
	 */
	public DomCatalog getCatalog() {
		return getImplementation().getCatalog();
	}

	/**
	 * The grammar pool of the catalog of this document (of its implementation, so a temporary
	 * document has one too).
	 */
	@Override
	public MinetraGrammarPoolInternal getGrammarPoolInternal() {
		return getCatalog().getGrammarPoolInternal();
	}

	/**
	 * Copies a constructed or parsed node into this document.
	 */
	public DomNode copyNode(DomNode importedNode, MinetraNodeCallbackIf callback) {
		return importedNode.doCloneNode(true, this, callback);
	}

	public DomNode copyNode(DomNode importedNode) {
		return copyNode(importedNode, null);
	}

	private void importAttributes(DomElement target, Element source, boolean copyDefaultAttributes) {
		if (source.hasAttributes()) {
			NamedNodeMap attributes = source.getAttributes();
			if (attributes != null) {
				for (int i = 0; i < attributes.getLength(); i++) {
					Attr attribute = (Attr) attributes.item(i);
					// Unspecified attributes are default values from the source's DTD and are only
					// copied on request.
					if (copyDefaultAttributes || attribute.getSpecified()) {
						DomAttr newAttr = importAttribute(attribute, copyDefaultAttributes);
						if (newAttr.getNamespacesNode())
							target.setAttributeNodeNS(newAttr);
						else
							target.setAttributeNode(newAttr);
					}

				}
			}
		}
	}

	/**
	 * Creates a copy of the specified attribute in this document. The attribute
	 * type is only copied when <code>copyAttrType</code> is set.
	 */
	private DomAttr importAttribute(Attr importedAttr, boolean copyAttrType) {
		String nodeName = importedAttr.getNodeName();
		String value = importedAttr.getNodeValue();
		String rawValue;
		int attributeType;
		boolean namespaces;
		if (importedAttr instanceof DomAttr) {
			DomAttr domAttr = (DomAttr) importedAttr;
			rawValue = domAttr.getRawValue();
			// When the type is not copied, the attribute gets type 15 whatever its source type
			// was.
			attributeType = copyAttrType ? domAttr.getAttrType() : 15;
			namespaces = domAttr.getNamespacesNode();
		} else {
			rawValue = null;

			// For foreign DOM attributes only the ID flag can be carried over.
			attributeType = (copyAttrType && importedAttr.isId()) ? 1
					: 15;

			// A foreign attribute counts as namespace-aware when it has a local name, that is,
			// when it was created with a namespace-aware method.
			namespaces = importedAttr.getLocalName() != null;
		}
		
		String namespaceURI = namespaces ? importedAttr.getNamespaceURI() : null;

		return createAttributeInternal(namespaceURI, nodeName, value, rawValue,
				Boolean.TRUE, attributeType, namespaces);
	}

	/**
	 * See {@link MinetraDocumentIf#importNode(Node, boolean, boolean)}.
	 */
	public DomNode importNode(Node importedNode, boolean deep, boolean copyDefaultAttributes) {
		return importNode(this, importedNode, deep, copyDefaultAttributes,
				(MinetraNodeCallbackIf) getDomConfig().getParameter("minetra-node-callback"));
	}

	/**
	 * See {@link MinetraDocumentIf#importNode(Node, boolean)}.
	 */
	DomNode importNode(MinetraNodeIf parent, Node importedNode, boolean deep, boolean copyDefaultAttributes, MinetraNodeCallbackIf callback) {
		DomNode result;

		short nodeType = importedNode.getNodeType();
		switch (nodeType) {
		case Node.ELEMENT_NODE:
			DomElement element;
			// A node without a local name was created the non-namespace way and is recreated the
			// same way. Both paths check the name again against this document's XML version.
			if (importedNode.getLocalName() == null)
				element = createElement(importedNode.getNodeName());
			else
				element = createElementNS(importedNode.getNamespaceURI(), importedNode.getNodeName());

			importAttributes(element, (Element) importedNode, copyDefaultAttributes);
			result = element;
			break;
		case Node.ATTRIBUTE_NODE:
			result = importAttribute((Attr) importedNode, copyDefaultAttributes);
			break;

		case Node.TEXT_NODE:
			// Text stays compressed when it was compressed in the source and no callback decides
			// otherwise, or when the compression rule for the new parent asks for it.
			if ((callback == null && importedNode instanceof DomCompressedText) ||
					MinetraDocumentHandler.isCompressNode(parent, Node.TEXT_NODE, callback))
				result = createCompressedTextNode(importedNode.getNodeValue());
			else
				result = createTextNode(importedNode.getNodeValue());
			break;

		case Node.CDATA_SECTION_NODE:
			if (callback == null && importedNode instanceof DomCompressedCDATASection ||
					MinetraDocumentHandler.isCompressNode(parent, Node.CDATA_SECTION_NODE, callback))
				result = createCompressedCDATASection(importedNode.getNodeValue());
			else
				result = createCDATASection(importedNode.getNodeValue());
			break;

		case Node.ENTITY_REFERENCE_NODE:
			if (copyDefaultAttributes) {
				// Child nodes of ER nodes are not stored
				// but we will copy them if we encounter an ER node. This
				// happens
				// for example, when you are importing default-attributes when
				// you are cloning a node
				result = createEntityReferenceWithoutContent(importedNode.getNodeName());

				// Even if you take 'deep'='false' (like cloning attributes)
				// these nodes should be copied. After all, we are replicating
				// a DOM tree that will contain entity references, so their
				// content
				// should be present!
				importChildren(importedNode, deep, copyDefaultAttributes, callback, result);

				result.setReadOnlyDeep(true);
			} else {
				// Without default copying, the content is rebuilt from this document's doctype
				// rather than copied from the source.
				result = createEntityReference(importedNode.getNodeName());
			}
			break;

		case Node.ENTITY_NODE:
			result = createEntity(importedNode.getNodeName(), ((Entity) importedNode).getPublicId(),
					((Entity) importedNode).getSystemId(), ((Entity) importedNode).getNotationName());
			break;

		case Node.PROCESSING_INSTRUCTION_NODE:
			result = createProcessingInstruction(((ProcessingInstruction) importedNode).getTarget(),
					((ProcessingInstruction) importedNode).getData());
			break;

		case Node.COMMENT_NODE:
			result = createComment(importedNode.getNodeValue());
			break;

		case Node.DOCUMENT_NODE:
		case Node.DOCUMENT_TYPE_NODE:
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
					"importing document nodes or document type nodes is not allowed, see Dom spec");

		case Node.DOCUMENT_FRAGMENT_NODE:
			result = createDocumentFragment();
			break;

		case Node.NOTATION_NODE:
			result = DomNotation.createNotation(this, ((Notation) importedNode).getNodeName(),
					((Notation) importedNode).getPublicId(), ((Notation) importedNode).getSystemId());
			break;

		default:
			throw new DOMException(DOMException.SYNTAX_ERR, "node type unknown during importNode");
		}

		// attribute and entity reference nodes are not treated for deep-import
		if (nodeType != Node.ATTRIBUTE_NODE && nodeType != Node.ENTITY_REFERENCE_NODE && deep)
			importChildren(importedNode, deep, copyDefaultAttributes, callback, result);

		return result;
	}

	private void importChildren(Node importedNode, boolean deep, boolean copyDefaultAttributes,
			MinetraNodeCallbackIf callback, DomNode result) {
		Node child = importedNode.getFirstChild();
		while (child != null) {
			// Each child is imported with the new parent, so the compression decision for text
			// uses the copy's place in the tree.
			DomNode importedChild = importNode(result, child, deep, copyDefaultAttributes, callback);
			result.appendChildParse(importedChild, false);
			child = child.getNextSibling();
		}
	}

	/**
	 * Appends <code>child</code> (a node of this document, as importNode gives) as the last
	 * child of this document.
	 */
	public DomNode appendDocumentChild(DomNode child) {
		return appendChild(child);
	}

	/**
	 * See {@link MinetraDocumentIf#importNode(Node, boolean)}.
	 */
	@Override
	public DomNode importNode(Node importedNode, boolean deep) {

		// Default attributes are never copied on this path.
		DomNode result = importNode(importedNode, deep, false);

		// Import user-data handlers are only notified for nodes of this implementation.
		if (importedNode instanceof DomNode) {
			(((DomNode) importedNode)).notifyUserData(UserDataHandler.NODE_IMPORTED, result);
		}

		return result;
	}

	/**
	 * See {@link MinetraDocumentIf#perform(MinetraXUpdateQuery)}.
	 */
	public DomDocument perform(MinetraXUpdateQuery xupdatequery) {
		Assert.paramNotNull(xupdatequery, "xupdatequery");

		Iterator<EditOperation> i = xupdatequery.getEditOperations();
		while (i.hasNext()) {
			EditOperation editOperation = i.next();
			editOperation.perform(this);
		}

		return this;
	}

	private IterableIterator<? extends MinetraXLinkIf> findLinks(XLinkElementFinder finder) {
		traverseDocumentOrder(finder);
		return finder.getResult();
	}

	/**
	 * See {@link MinetraDocumentIf#getLinks()}.
	 */
	@Override
	public IterableIterator<? extends MinetraXLinkIf> getLinks() {
		return findLinks(new XLinkElementFinder());
	}

	/**
	 * See {@link MinetraDocumentIf#getLinksByRole(String)}.
	 */
	@Override
	public IterableIterator<? extends MinetraXLinkIf> getLinksByRole(String role) {
		return findLinks(new XLinkElementFinder("role", role));
	}

	/**
	 * See {@link MinetraDocumentIf#getLinksByTitle(String)}.
	 */
	@Override
	public IterableIterator<? extends MinetraXLinkIf> getLinksByTitle(String title) {
		return findLinks(new XLinkElementFinder("title", title));
	}

	/**
	 * See {@link MinetraDocumentIf#getLinksBy(String, String)}.
	 */
	@Override
	public IterableIterator<? extends MinetraXLinkIf> getLinksBy(String key, String value) {
		return findLinks(new XLinkElementFinder(key, value));
	}

	/**
	 * Return the DTD for this Document. The DTD is obtained through the
	 * doctype, so the value returned may be null if the Document does
	 * not have a doctype.
	 * @return DomSchemaDocument The schema document associated with this document
	 */
	protected DomSchemaDocument getDtd() {
		DomDocumentType documentType = getDoctype();
		if (documentType != null)
			return documentType.getDtd();

		return null;

	}

	private DomSchemaDocument getASDoc() {
		// Only the first schema id is tried. If it does not resolve, the DTD is used even when
		// later ids would resolve.
		Collection<String> schemaIds = getSchemaIds();
		if (schemaIds.size() > 0) {
			String schemaId = schemaIds.iterator().next();
			DomSchemaDocument schemaDoc = getXMLSchemaDoc(schemaId);
			if (schemaDoc != null)
				return schemaDoc;
		}
		return getASDTDDoc();

	}

	private DomSchemaDocument getXMLSchemaDoc(String schemaId) {

		return getCatalog().getSchemaDocumentById(schemaId, true);
	}

	/**
	 * See {@link Document#getActiveASModel()}.
	 */
	@Override
	public ASModel getActiveASModel() {
		DomSchemaDocument as = getASDoc();
		if (as != null)
			return as.getASModel(false);
		return null;
	}

	/**
	 * See {@link MinetraDocumentIf#setActiveASModel(ASModel)}.
	 */
	@Override
	public void setActiveASModel(ASModel activeASModel) {

		DomSchemaDocument activeDocument = null;
		boolean activateAnInternalSubset = false;
		boolean dtdChange;
		if (activeASModel == null) {
			dtdChange = true;
			setSchemaLocationForASModel(null);
		} else {
			// Sanity check: do we know how to handle this specific impl of ASModel?
			if (!(activeASModel instanceof ASModelImpl))
				throw new MinetraException(MinetraException.CATALOG_INCORRECT_VARIABLE);
			ASModelImpl activeASModelImpl = (ASModelImpl) activeASModel;
			
			activateAnInternalSubset = activeASModelImpl.isInternalSubset();

			if (!(activateAnInternalSubset || activeASModelImpl.reachableFor(this))) {
				throw new MinetraException(MinetraException.CATALOG_UNREACHABLE_FROM_DOCUMENT);
			}

			if (activeASModelImpl.representsXMLSchema()) {
				dtdChange = false;
				setSchemaLocationForASModel(activeASModelImpl.getHint());
			} else {
				dtdChange = true;
				activeDocument = activeASModelImpl.getRelatedDocument();
			}
		}

		if (dtdChange) {
			// A null model removes the DTD. An internal subset that is not being activated as one
			// is replaced by its external subset.
			DomSchemaDocument newActiveDocument = activateExternalModel(activeDocument, activateAnInternalSubset);
			// The returned document differs only when activateExternalModel copied the internal
			// subset into the catalog, so the model is rebound to that copy.
			if (newActiveDocument != activeDocument) { // We made a copy to create an internal subset
				((ASModelImpl) activeASModel).reInitialize(newActiveDocument.getDocumentElement(), newActiveDocument,
						false);
			}
		}

	}

	private DomSchemaDocument activateExternalModel(DomSchemaDocument activeDocument, boolean activateInternalSubset) {
		// A null document skips all checks and goes straight to activateModel, which then unbinds
		// the DTD.
		if (activeDocument != null) {
			if (activeDocument.isInternalSubset()) {
				if (!activateInternalSubset)
					activeDocument = activeDocument.getExternalSubset();
				else {
					DomCatalog catalog = getCatalog();
					// Activating an internal subset puts a deep copy of it into the catalog as a
					// new schema document, so the original subset is left untouched.
					DomSchemaDocument copyOfActiveDocument = catalog.createNewSchemaDocument(
							1, true);
					copyOfActiveDocument.appendChild(copyOfActiveDocument.importNode(
							activeDocument.getDocumentElement(), true, true));
					catalog.appendChild(copyOfActiveDocument);
					activeDocument = copyOfActiveDocument;
				}
				// Thrown when an internal subset has no external subset to fall back to.
				if (activeDocument == null)
					throw new MinetraException(MinetraException.AS_ACTIVATE_INTERNAL_SUBSET);
			} else {
				// A non-internal schema document must already be attached, for example to the
				// catalog, or it cannot be activated.
				if (activeDocument.getParentNodeInternal() == null)
					throw new MinetraException(MinetraException.AS_ACTIVATE_NOTYETADDED_MODEL);
			}
		}
		return activateModel(activeDocument, true);
	}

	private DomSchemaDocument activateModel(DomSchemaDocument activeDocument, boolean externalSubset) {
		DomDocumentType docType = getDoctype();
		// With no doctype, one is created only when there is something to bind. It is named after
		// the document element's tag, so a document element and an owner library must exist at
		// this point.
		if (docType == null) {
			if (activeDocument != null) {
				DomLibrary lib = getOwnerLibrary();
				String rootname = getDocumentElement().getTagName();
	
				docType = lib.createDocumentType(rootname);
				setDocType(docType);
				docType.setDtd(activeDocument);
			}
		} else {
			docType.setDtd(activeDocument, externalSubset);
		}
	
		// Runs on every change, including unbinding, so that default and ID attributes always
		// match the DTD that is now bound.
		resetDefaultAndIDAttributes();
		return activeDocument;
	}

	/**
	 * See {@link Document#getInternalAS()}.
	 */
	@Override
	public ASModel getInternalAS() {
		DomSchemaDocument as = getASDTDDoc();
		if (as != null) {
			if (as.isInternalSubset())
				return as.getASModel(true);
		}
		return null;
	}

	/**
	 * See {@link Document#setInternalAS(ASModel)}.
	 */
	@Override
	public void setInternalAS(ASModel as) {

		checkReadOnly();

		DomSchemaDocument activeDocument;
		if (as == null) {
			activeDocument = null;
		} else {
			// Sanity check: do we know how to handle this specific impl of ASModel?
			if (!(as instanceof ASModelImpl))
				throw new MinetraException(MinetraException.CATALOG_INCORRECT_VARIABLE);
			if (as.representsXMLSchema())
				throw new ASException((short) 4002,
						"You cannot set an XML Schema as the internal subset");
			activeDocument = ((ASModelImpl) as).getRelatedDocument();
			// A model that views an internal subset as its external subset is swapped for that
			// external subset before copying.
			if (activeDocument.isInternalSubset()  && !((ASModelImpl) as).isInternalSubset())
				activeDocument = activeDocument.getExternalSubset();
			
			// We now make a local copy for setting internal subset
			DomSchemaDocument copyOfActiveDocument =DomSchemaDocument.createInternalSubset(this);
			copyOfActiveDocument.appendChild(copyOfActiveDocument.importNode(
					activeDocument.getDocumentElement(), true, true));
			activeDocument = copyOfActiveDocument;
		}
		activateModel(activeDocument, false);
		if (as != null)
			((ASModelImpl) as).reInitialize(activeDocument.getDocumentElement(), activeDocument, true);

	}

	/**
	 * See {@link Document#validate()}.
	 */
	@Override
	public void validate() {
		validateDocument();
	}

	/**
	 * See {@link MinetraDocumentIf#validateDocument()}.
	 */
	@Override
	public boolean validateDocument() {
		// A document element with a model goes through XML Schema validation, and everything else
		// is validated against the DTD.
		if (hasLinkedXMLSchema()) {
			return checkXSValidity();
		} else {
			return checkDTDValidity();
		}
	}

	private boolean hasLinkedXMLSchema() {
		try{
			DomElement documentElement = getDocumentElement();
			if (documentElement == null)
				return false;
			return documentElement.getModel() != null;
		} catch (Exception e) {
			// A failure while resolving the model is reported as an error and treated as having no
			// XML Schema, so DTD validation runs instead.
			DOMErrorHandler errorHandler = getDomConfig().getErrorHandler();
			if (errorHandler != null) 
				errorHandler.handleError(new MinetraDOMErrorImpl(DOMError.SEVERITY_ERROR, "grammar parsing error", null,
						e, null, null));
			return false;
		}
	}

	private boolean checkXSValidity() {
		MinetraDOMValidator domValidator = new MinetraDOMValidator();
		domValidator.init(getDomConfig());
		domValidator.validateDocumentNode(this);

		return !domValidator.validationErrorsEncountered();
	}

	private boolean checkDTDValidity() {
		DomSchemaDocument as = getASDTDDoc();
		// With no DTD the result is always false. The error handler is told why, and its answer
		// cannot change the result.
		if (as == null) {
			try {
				generateValidationError("Validation not possible, there is no associated ASModel to validate against",
						this);
			} catch (StopValidationException e) {
				// ignore
			}
			return false;
		} else {
			DomElement docElem = getDocumentElement();
			DTDDeclCache dtdDeclCache = as.getDTDDeclCache();
			HashMap<String, ArrayList<String>> requiredAttrDeclarations = new HashMap<String, ArrayList<String>>();
			Pair<Set<String>, Set<String>> attributeIDs = determineAttributeIDs();
			try {
				return checkEltValidity(docElem, dtdDeclCache, requiredAttrDeclarations, attributeIDs.first, attributeIDs.second);
			} catch (StopValidationException e) {
				// ignore
			}
			return false;
		}
	}

	private boolean checkEltValidity(DomElement elt, DTDDeclCache dtdDeclCache,
			HashMap<String, ArrayList<String>> requiredAttDeclarations, Set<String> attributeIDs, Set<String> duplicateAttributeIDs) {
		// Checking continues after each error so that one pass reports every problem, unless the
		// handler stops it.
		boolean valid = true;
		String eltName = elt.getTagName();
		DomAttr att = elt.getFirstAttr();
		while (att != null) {
			AttrDeclCache attrDecl = dtdDeclCache.getAttribute(eltName, att.getName());
			if (attrDecl == null) {
				valid = false;
				generateValidationError("Attribute named " + att.getName() + " not declared", att);
			} else {
				String valueAllowedError = ASAttributeDeclImpl.valueAllowed(this, attributeIDs, duplicateAttributeIDs, att.getValue(), attrDecl);
				if (valueAllowedError != null) {
					valid = false;
					generateValidationError(
							"Attribute " + att.getName() + " does not have correct value (" + att.getValue() + "): "
									+ valueAllowedError, att);
				}
			}
			att = att.getNextAttr();
		}

		Iterator<String> requiredAtts = getRequiredAttributes(eltName, requiredAttDeclarations, dtdDeclCache);
		while (requiredAtts.hasNext()) {
			String requiredAtt = requiredAtts.next();
			if (!elt.hasAttribute(requiredAtt)) {
				valid = false;
				generateValidationError("Element named " + eltName + " should have attribute " + requiredAtt, elt);
			}
		}

		// The content model is matched against the sequence of child element names, with "#PCDATA"
		// for each text node that is not whitespace only. Comments, processing instructions and
		// whitespace-only text are left out. For example, <a>x<b/></a> gives ["#PCDATA", "b"].
		List<String> childNames = new ArrayList<String>();
		for (DomNode node : elt.getChildren()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				DomElement elem = (DomElement) node;
				// Children are validated first by recursion, so recursion depth follows tree
				// depth.
				if (!checkEltValidity(elem, dtdDeclCache, requiredAttDeclarations, attributeIDs, duplicateAttributeIDs)) {
					valid = false;
				}
				childNames.add(elem.getTagName());
			} else if (node instanceof DomText) {
				if (!((DomText) node).getIsWhitespaceOnly()) {
					childNames.add("#PCDATA");
				}
			}
		}

		EltDeclCache eltDeclCache = dtdDeclCache.getElement(eltName);
		if (eltDeclCache == null) {
			valid = false;
			generateValidationError("Element named " + eltName + " has not been declared.", elt);
		} else {
			String reason = ASElementDeclImpl.checkProduction(childNames, eltDeclCache);
			if (reason != null) {
				valid = false;
				generateValidationError(reason, elt);
			}
		}
		return valid;
	}

	private Iterator<String> getRequiredAttributes(String eltName,
			HashMap<String, ArrayList<String>> requiredAttDeclarations, DTDDeclCache dtdDeclCache) {
		// The required attribute names are computed once per element name and cached in the map
		// shared across the whole validation pass.
		if (!requiredAttDeclarations.containsKey(eltName)) {

			ArrayList<String> requiredAttNames = new ArrayList<String>();
			Iterator<AttrDeclCache> attrDecls = dtdDeclCache.getAttributes(eltName);
			while (attrDecls.hasNext()) {
				AttrDeclCache attrDecl = attrDecls.next();
				// usages 3 and 2 require the attribute to be present
				if (attrDecl.getUsage() == 3
						|| attrDecl.getUsage() == 2) {
					requiredAttNames.add(attrDecl.getAttrName());
				}
			}
			requiredAttDeclarations.put(eltName, requiredAttNames);
		}
		ArrayList<String> requiredAttrs = requiredAttDeclarations.get(eltName);
		return requiredAttrs.iterator();
	}

	private void generateValidationError(String reason, Node node) {
		DOMErrorHandler errorHandler = getDomConfig().getErrorHandler();
		// With no error handler, errors are not reported and validation always runs to the end.
		if (errorHandler != null) {
			MinetraDOMLocator location = new MinetraDOMLocator(node);
			MinetraDOMErrorImpl error = new MinetraDOMErrorImpl(DOMError.SEVERITY_ERROR, reason, null, null, null,
					location);
			boolean continueValidating = errorHandler.handleError(error);
			if (!continueValidating) {
				// Unwinds the whole recursive validation. Callers catch it and return false.
				throw new StopValidationException();
			}
		}
	}

	// private class for early validation exit
	private static class StopValidationException extends RuntimeException {
		private static final long serialVersionUID = 3258130245654689589L;
	}

	/**
	 * See {@link Document#getBoundASModels()}.
	 */
	@Override
	public ASObjectList getBoundASModels() {
		return this.new BoundASObjectList();
	}

	private class BoundASObjectList implements ASObjectList {
		private final ArrayList<DomSchemaDocument> schemaDocs;

		private BoundASObjectList() {
			// The list is a snapshot taken at construction, so later binding changes do not show
			// in it.
			schemaDocs = getBoundSchemaDocs();			
		}
		
		
		@Override
		public int getLength() {
			return schemaDocs.size();
		}

		@Override
		public ASObject item(int index) {
			// Out-of-range indexes give null rather than an exception.
			if (index < 0 || index >= schemaDocs.size())
				return null;
			return schemaDocs.get(index).getASModel(false);
		}
		
		private DomDocument ownerDoc() {
			return DomDocument.this;
		}
	}

	private ArrayList<DomSchemaDocument> getBoundSchemaDocs() {
		// The DTD comes first, as an external subset and never as the internal one, followed by
		// the XML Schema documents in schema-id order. Ids that do not resolve are skipped.
		ArrayList<DomSchemaDocument> result = new ArrayList<DomSchemaDocument>();
		DomSchemaDocument dtd = getASDTDDoc();
		if (dtd != null) {
			if (dtd.isInternalSubset())
				dtd = dtd.getExternalSubset();

			if (dtd != null)
				result.add(dtd);
		}
		Collection<String> schemaIds = getSchemaIds();
		for (String schemaId : schemaIds) {
			DomSchemaDocument schemaDoc = getXMLSchemaDoc(schemaId);
			if (schemaDoc != null) {
				result.add(schemaDoc);
			}
		}
		return result;
	}
	

	/**
	 * See {@link MinetraDocumentIf#setBoundASModels(ASObjectList)}.
	 */
	@Override
	public void setBoundASModels(ASObjectList boundASModels) {
		if (boundASModels == null){
			setActiveASModel(null);
		}else{
			// Only lists returned by getBoundASModels are accepted. The models are taken from the
			// list's owner document, meaning its DTD and schema location, and not from the list
			// items.
			if (!(boundASModels instanceof BoundASObjectList))
				throw new MinetraException(MinetraException.INVALID_PARAMETER,
						"setBoundASModels can only be called with an X-Hive/DB specific ASObjectList");	
			
			//Read the new ASModel's first, the owner document may be this document
			DomDocument sourceDoc = ((BoundASObjectList)boundASModels).ownerDoc();
			DomSchemaDocument dtd = sourceDoc.getASDTDDoc();
			if (dtd != null && dtd.isInternalSubset())
				dtd = dtd.getExternalSubset();
			String schemaLocation = sourceDoc.getSchemaLocation();

			//First remove bound ASModel's (reset activeASModel with null, thus removing all schema ids.) 
			setActiveASModel(null);
			
			//Insert all New ASModel's in right order 
			if (dtd != null)
				setActiveASModel(dtd.getASModel(false));
			
			setSchemaLocationForASModel(schemaLocation);
		}
		
		
	}
	
	/**
	 * See {@link Document#addAS(ASModel)}.
	 */
	@Override
	public void addAS(ASModel as) {
		if (as != null){
			if (!as.representsXMLSchema())
				throw new ASException((short) 4002, "You may only add XML Schema's here"); 
				// DTD's are handled by setActiveASModel only!!!
			
			if (!((ASModelImpl)as).reachableFor(this))
				throw new MinetraException(MinetraException.CATALOG_UNREACHABLE_FROM_DOCUMENT);

			// The schema location is a space-separated list of ids, and adding an id that is
			// already in the list does nothing.
			String modelSchemaSchemaId = as.getHint();
			String currentSchemaId = getSchemaLocation();
			if (currentSchemaId == null)
				currentSchemaId = "";
			//If already linked, nothing to do.
			if (!currentSchemaId.equals("")) {
				String[] ids = MinetraXSSchemaLocator.getSchemaIds(currentSchemaId);
				for (int i = 0; i < ids.length; i++) {
					if (modelSchemaSchemaId.equals(ids[i]))
						return;
				}
			}
			//add it.
			String newId = currentSchemaId + " " + modelSchemaSchemaId;
			setSchemaLocationForASModel(newId.trim());

		}
		
	}
	

	/**
	 * See {@link Document#removeAS(ASModel)}.
	 */
	@Override
	public void removeAS(ASModel as) {
		String errorMessage = null;

		if (!(as instanceof ASModelImpl)) {
			errorMessage = "You must specify an X-Hive/DB ASModel here";
		} else if (as.representsXMLSchema()) {
			String idToRemove = as.getHint();
			if (idToRemove == null)
				errorMessage = "The specified ASModel did not have an id, so cannot be removed";
			else {
				// The list is rebuilt without every occurrence of the id and joined with single
				// spaces. For example, "a b c" minus "b" gives "a c". An emptied list is stored as
				// null.
				String[] currentIds = MinetraXSSchemaLocator.getSchemaIds(getSchemaLocation());
				StringBuilder newSchemaId = new StringBuilder();
				boolean found = false;
				for (int i = 0; i < currentIds.length; i++) {
					if (idToRemove.equals(currentIds[i]))
						found = true;
					else {
						if (newSchemaId.length() != 0)
							newSchemaId.append(" ");
						newSchemaId.append(currentIds[i]);
					}
				}
				if (found)
					setSchemaLocationForASModel(newSchemaId.length() == 0 ? null : newSchemaId.toString());
				else
					errorMessage = "The XML Schema specified is not currently linked to the document";
			}
		} else if (as.getUsage() == 1) {
			// the internal subset is same as active, so just use that
			if (as.equals(getInternalAS()))
				setInternalAS(null);
			else
				errorMessage = "The internal subset specified is not currently linked to the document";
		} else {
			// use the active AS model which should be same as external subset
			String publicId = as.getHint();
			if (getDoctype() == null || publicId == null || !publicId.equals(getDoctype().getPublicId()))
				errorMessage = "The external subset specified is not currently linked to the document";
			else {
				// setActiveASModel(null) also clears the schema location, so the XML Schema ids
				// are saved before it and written back after it, and only the DTD is unbound.
				String oldSchemaId = getSchemaLocation();
				// will reset everything
				setActiveASModel(null);
				// add back old schema ids
				setSchemaLocationForASModel(oldSchemaId);
			}
		}
		if (errorMessage != null)
			throw new MinetraException(MinetraException.INVALID_PARAMETER, errorMessage);
		
	}
	

	/**
	 * Reset all default attributes and ID-attributes for all Elements in the
	 * current document against the current DTD.
	 */
	private void resetDefaultAndIDAttributes() {
		// Declarations are looked up once per tag name and reused for later elements with the same
		// name.
		HashMap<String, ArrayList<String>> idAttributes = new HashMap<String, ArrayList<String>>();
		HashMap<String, ArrayList<AttrDeclCache>> defaultAttributes = new HashMap<String, ArrayList<AttrDeclCache>>();
		DomSchemaDocument dtd = getDtd();
		DTDDeclCache cache = null;
		if (dtd != null) {
			cache = dtd.getDTDDeclCache();
		}

		DocumentTraversal dt = new DomDocumentTraversal();
		NodeIterator elementIterator = dt.createNodeIterator(getDocumentElement(), NodeFilter.SHOW_ELEMENT, null, true);
		DomElement elt = (DomElement) elementIterator.nextNode();
		ArrayList<AttrDeclCache> defaultAttributesList;
		ArrayList<String> idAttributesList;
		while (elt != null) {
			String eltName = elt.getTagName();
			if (idAttributes.containsKey(eltName)) {
				defaultAttributesList = defaultAttributes.get(eltName);
				idAttributesList = idAttributes.get(eltName);
			} else {
				defaultAttributesList = new ArrayList<AttrDeclCache>(5);
				idAttributesList = new ArrayList<String>(1);
				if (cache != null) {
					for (Iterator<AttrDeclCache> attrs = cache.getAttributes(eltName); attrs.hasNext();) {
						AttrDeclCache attrCache = attrs.next();
						if (attrCache.getDefaultValue() != null) {
							defaultAttributesList.add(attrCache);
						}
						// type 1 is an ID attribute
						if (attrCache.getType() == 1) {
							idAttributesList.add(attrCache.getAttrName());
						}
					}
				}
				defaultAttributes.put(eltName, defaultAttributesList);
				idAttributes.put(eltName, idAttributesList);
			}
			// remove old ones
			elt.removeDefaultAndIDAttributes(true);
			if (cache != null) {
				// add back in any declared
				elt.setDefaultAttributes(defaultAttributesList.iterator());
				elt.resetAttributesTypes(idAttributesList.iterator());
			}
			elt = (DomElement) elementIterator.nextNode();
		}

	}

	private Pair<Set<String>,Set<String>> determineAttributeIDs()
	{
		Set<String> attributeIDs = new HashSet<String>();
		Set<String> duplicateAttributeIDs = new HashSet<String>();
		DomSchemaDocument asDoc = getASDTDDoc();
    	if (asDoc != null) {
			ASModel as = asDoc.getASModel(false);
			Multimap<String, String> attStructure = ((ASModelImpl)as).determineIDAttributes(true);
	
			DocumentTraversal dt = new DomDocumentTraversal();
			NodeIterator elementIterator = dt.createNodeIterator(getDocumentElement(), NodeFilter.SHOW_ELEMENT, null, true);
			Element elt = (Element) elementIterator.nextNode();
			while (elt != null) {
				// The first occurrence of a value goes into the first set and any repeat into the
				// duplicates. For example, ids a, b, a give {a, b} and {a}.
				Collection<String> idAttributesVector = attStructure.get(elt.getTagName());
				for (String idAttributeName : idAttributesVector) {
	        		if (elt.hasAttribute(idAttributeName)) {
	        			String id = elt.getAttribute(idAttributeName);
	        			if (attributeIDs.contains(id)) {
	        				duplicateAttributeIDs.add(id);
	        			} else {
	        				attributeIDs.add(id);
	        			}
	        		}
				}
				elt = (Element) elementIterator.nextNode();
			}    		
    	}
    	return new Pair<Set<String>, Set<String>>(attributeIDs, duplicateAttributeIDs);
	}
	
	/**
	 * Returns true if the document contains any ID reference attribute that
	 * refers to the id specified by the input parameter.
	 */
	public boolean findIDReference(String id) {
		DomSchemaDocument as = getASDTDDoc();
    	if (as != null) {
			ASModel asModel = as.getASModel(false);
			Multimap<String, String> attStructure = ((ASModelImpl)asModel).determineIDAttributes(false);
			DocumentTraversal dt = new DomDocumentTraversal();
			NodeIterator elementIterator = dt.createNodeIterator(getDocumentElement(), NodeFilter.SHOW_ELEMENT, null, true);
    		Element elt = (Element) elementIterator.nextNode();
			while (elt != null) {
				if (findIDReference(elt, attStructure, id)) {
					return true;
				}
				elt = (Element) elementIterator.nextNode();
			}    		
    	}
    	return false;
	}

	private boolean findIDReference(Element elt, Multimap<String, String> attStructure, String id) {
		Collection<String> idAttributesVector = attStructure.get(elt.getTagName());
		for (String idrefAttributeName : idAttributesVector) {
    		if (elt.hasAttribute(idrefAttributeName)) {
    			// IDREFS values are split on whitespace, so "x y" refers to both x and y.
    			StringTokenizer idrefs = new StringTokenizer(elt.getAttribute(idrefAttributeName));
    			while (idrefs.hasMoreTokens()) {
    				String idref = idrefs.nextToken();
    				if (id.equals(idref)) {
    					return true;
    				}
    			}
    		}
		}
    	return false;
	}
	
	/**
	 * See {@link Document#createIDAttribute(String)}.
	 */
	@Override
	public DomAttr createIDAttribute(String name){
		DomAttr attr = createAttribute(name);
		attr.setId();
		return attr;
	}
	
	
	/**
	 * See {@link Document#createIDAttributeNS(String, String)}.
	 */
	@Override
	public DomAttr createIDAttributeNS(String namespaceURI, String qualifiedName){
		 DomAttr attr = createAttributeNS(namespaceURI, qualifiedName);
		attr.setId();
		return attr;
	}
	
	/**
	 * Removes all child nodes of this document, resulting in an empty document.
	 */
	public void clearDoc() {
		// Children are removed from the end until none remain, and an empty document is left as it
		// is.
		while( getLastChild() != null ) {
			removeChild( getLastChild());
		}
	}
	
	@Override
	public void setErrorHandler(DOMErrorHandler errorHandler) {
		getDomConfig().setParameter("error-handler", errorHandler);
	}
	
	/**
	 * See {@link Document#normalizeDocument()}.
	 */
	@Override
	public void normalizeDocument() {
		MinetraDOMNormalizer domNormalizer = new MinetraDOMNormalizer();
		DomCatalog catalog = getCatalog();
		domNormalizer.init(catalog, this);
		domNormalizer.normalizeDocument();
	}


	/**
	 * See {@link Document#getDomConfig()}.
	 */
	@Override
	public DomDocumentConfiguration getDomConfig() {
		Session session = getSession();
		// Configurations live in a per-session map keyed by document, and both the map and the
		// entry are created on first use. The entry stays until deleteBasicLibraryChild removes
		// it.
		Map<DomDocument, DomDocumentConfiguration> configurationMap = CONFIGURATION_TABLE.get(session);
		if (configurationMap == null) {
			configurationMap = new HashMap<DomDocument, DomDocumentConfiguration>();
			CONFIGURATION_TABLE.set(session, configurationMap);
		}
		DomDocumentConfiguration configuration = configurationMap.get(this);
		if (configuration == null) {
			configuration = new DomDocumentConfiguration(this);
			configurationMap.put(this, configuration);
		}
		return configuration;
	}

	private void removeFromConfigurationTable() {

		Session session = getSession();
		Map<DomDocument, DomDocumentConfiguration> configurationMap = CONFIGURATION_TABLE.get(session);
		if (configurationMap != null) {
			configurationMap.remove(this);
		}
	}

	@Override
	public DOMConfiguration getConfig() {
		return getDomConfig();
	}	

	

	public String getSchemaId() {
		return getSchemaIdInternal();
	}

	/**
	 * @return the value of the schema-location that has been set or
	 * null if none has been set
	 */
	public String getSchemaLocation() {
		return 	getSchemaLocationInternal();
	}
	
	public void setSchemaLocation(String schemaLocation)
	{
		setSchemaLocationInternal(schemaLocation);

	}

	private void setSchemaLocationForASModel(String schemaLocation){
		// The first time a location is set, the schema-type parameter is switched to XML Schema.
		// After that, any change drops the cached XML Schema grammar for this document so that the
		// next validation reloads it.
		String curSL = getSchemaLocation();
		if (curSL == null){
		   DomDocumentConfiguration config = getDomConfig();
		   if (!"http://www.w3.org/2001/XMLSchema".equals(config.getParameter("schema-type")))
			   config.setParameter("schema-type", "http://www.w3.org/2001/XMLSchema");
		} else if (!curSL.equals(schemaLocation)) { //if not null, flush cache if something else is added
			getGrammarPoolInternal().removeGrammar("http://www.w3.org/2001/XMLSchema", this);
		}
		setSchemaLocation(schemaLocation);
	}
	
	/**
	 * Return an ordered Collection containing the schema id's.
	 */
	public Collection<String> getSchemaIds() {
		return MinetraXSSchemaLocator.getSchemaIds(this);
	}

	/**
	 * See {@link Document#adoptNode(Node)}.
	 */
	@Override
	public DomNode adoptNode(Node input) {
		if (input instanceof DomNode) {
			((DomNode) input).checkReadOnly();
		}
		switch (input.getNodeType()) {
		case Node.DOCUMENT_NODE:
		case Node.DOCUMENT_TYPE_NODE:
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Cannot adopt doc or doctype nodes");
		default:
			// Only nodes already owned by this document are adopted. They are detached from their
			// parent or owner element, and nodes from any other document give null.
			if (equals(input.getOwnerDocument())) {
				if (input.getNodeType() == Node.ATTRIBUTE_NODE) {
					Attr attr = (Attr)input;
					Element owner  = attr.getOwnerElement();
					// remove attribute from owner
					if (owner != null) owner.removeAttributeNode(attr);
				} else {
					Node parent = input.getParentNode();
					if (parent != null)
						parent.removeChild(input);
				}

				DomNode domInput = (DomNode) input;

				domInput.notifyUserData(UserDataHandler.NODE_ADOPTED, null);
				return domInput;
			} else {
				return null;
			}
		}
	}

	@Override
	public String getXmlVersion() {
		return getIsVersion10() ? XML_VERSION_10 : XML_VERSION_11;
	}

	@Override
	public void setXmlVersion(String xmlVersion) {
		// Only the exact strings "1.0" and "1.1" are accepted. Anything else, including null,
		// throws.
		if (XML_VERSION_10.equals(xmlVersion))
			setIsVersion10(true);
		else if (XML_VERSION_11.equals(xmlVersion))
			setIsVersion10(false);
		else
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "XML Version " + xmlVersion + " not supported");
	}

	/**
	 * Temporary documents are marked by option bit 8.
	 */
	private boolean isTemporaryDocument() {
		return (getOptions() & 8) != 0;
	}

	/**
	 * Temporary documents have no external node list; document type nodes
	 * are registered regardless of the document being regular or temporary.
	 */
	void registerNodeAsExternal(DomNode node) {
		//regular or temp doc?
		if (!isTemporaryDocument() || (node.getNodeType() == Node.DOCUMENT_TYPE_NODE)) 
			ExternalNodeList.registerNodeAsExternal(node, node.getNodeType() == Node.ATTRIBUTE_NODE ? 0 : 1);
	}

	void unregisterNodeAsExternal(DomNode node) {
		// Uses the same attribute/non-attribute split as registration.
		ExternalNodeList.unregisterNodeAsExternal(node, node.getNodeType() == Node.ATTRIBUTE_NODE ? 0: 1);
	}

	/**
	 * Marks the document as being possibly changed after validation.
	 */
	protected void modified(){
		DomConfiguration.setModifiedAfterValidation(this, true);
	}


	/**
	 * Strict error checking is on unless option bit 0x10 is set.
	 */
	@Override
	public boolean getStrictErrorChecking(){
		// A cleared bit means strict checking, so documents whose options lack this bit are
		// strict.
		return (getOptions() & 0x10) == 0; // is cleared
	}
	
	/**
	 * see getStrictErrorChecking
	 */
	@Override
	public void setStrictErrorChecking(boolean flag){
		int options = getOptions();
		if (flag)
			options = options & (~0x10);
		else 
			options = options | 0x10;
		setOptions(options);
	}
	
	/**
	 * 'dump' the nodes in this document in plain ascii.
	 */
	@Override
	public String asString(){
		return asString(false,false);
	}

	/**
	 * 'dump' the nodes in this document in plain ascii.
	 */
	@Override
	public String asString(boolean seperateWithSpaces, boolean lookInAttributes){
		StringBuilder buf = new StringBuilder();
		appendAllText(buf, seperateWithSpaces, lookInAttributes);
		return buf.toString();
	}
	
	/**
	 * See {@link MinetraLocationIf#oneUp()}.
	 */
	@Override
	public DomLocation oneUp() {
		return getOwnerLibrary();
	}
	
	/**
	 * See {@link MinetraLocationIf#oneUp(DomLocation)}.
	 */
	@Override
	public DomLocation oneUp(DomLocation absoluteRoot) {
		// Climbing stops at the given root, so that root's parent is never returned.
		return equals(absoluteRoot) ? null : getOwnerLibrary();
	}

	@Override
	public DomRange getCoveringRange() {
		// The range runs from before the first child to after the last, so offsets go from 0 to
		// the number of children.
		return new DomRange(new DomPoint(this, 0), new DomPoint(this, getNumberOfChildren()));
	}
	
	/**
	 * See {@link MinetraDocumentIf#copyDeep(DomLibrary)}.
	 */
	@Override
	public DomDocument copyDeep(DomLibrary targetLibrary) {
		// importNode copies only content, so options, name, description, encoding, configuration,
		// schema settings and authority are copied separately afterwards.
		DomDocument doc = (DomDocument)targetLibrary.importNode(this, true);
		doc.setOptions(getOptions());
		doc.setNameInternal(getNameInternalUnprotected());
		doc.setDescription(getDescription());
		doc.setEncoding(getEncoding());
		doc.setConfigurationSettings(getConfigurationSettings());
		doc.setSchemaLocationInternal(getSchemaLocationInternal());
		doc.setSchemaIdInternal(getSchemaIdInternal());
		copyAuthority(doc);
		return doc;
	}

	@Override
	public void serializePostProcess(DataStreamWriter serializer) throws IOException {
		serializer.writeNamebase(getNameBase());
		
		// the actual node content
		serializeChildNodes(serializer);

		VersionSpace.serializeVersionSpace(serializer, this);
	}

	@Override
	public void deserializePostProcess(Deserializer deserializer) throws IOException {
		// We need to reset this flag so further allocation of pages with this document will work as expected
		setOptionsUnprotected(getOptionsUnprotected() & ~8);
		
		// Order matters here: owner library and init come first, then the namebase is read, and
		// only then the child nodes that use it. The namebase that was current before this call is
		// put back at the very end.
		DomLibrary library = deserializer.currentLibrary();
		setOwnerDomLibraryUnprotected(library);
		init(library, false);
		Namebase oldNamebase = deserializer.readNamebase();
		deserializeChildNodes(deserializer);
		
		
		// The doctype node is serialized as child of the document but the parent pointer is not kept.
		// It also holds a reference to the internal subset document, which keeps a reference to the document type.
		DomDocumentType doctype = getDoctype();
		// The internal subset schema document points back to the doctype, and that pointer is not
		// in the stream, so it is set again here after the children exist.
		if (doctype != null) {
			DomSchemaDocument schemadoc = doctype.getIntSubsetSchemaDocUnprotected();
			if (schemadoc != null) {
				schemadoc.setDocumentTypeParentUnprotected(doctype);
			}
		}
		
		// Nodes are restored in stream order, so the document is marked as being in document order
		// before its indexes are rebuilt from it.
		setNodesNotInDocOrder(false);
		
		MinetraDeserializeOptionsIf options = deserializer.getOptions();
		// With no deserialize options the index adder gets a byte budget of 0.
		long maxBytesUsed = options == null ? 0 : options.getIndexAdderMaxBytesUsed();
		IndexAdder.restoreIndexes(this, maxBytesUsed);
		
		VersionSpace.deserializeVersionSpace(deserializer, this);
		
		deserializer.restoreNamebase(oldNamebase);
	}

	@Override
	public short getBaseType() {
		return MinetraXQueryValueIf.UNTYPED_ATOMIC;
	}

	@Override
	public short getActualType() {
		return MinetraXQueryValueIf.UNTYPED_ATOMIC;
	}

	@Override
	public String getInputEncoding() {
		return getInputEncodingInternal();
	}

	public void setInputEncoding(String encoding) {
		setInputEncodingInternal(encoding);
	}

	@Override
	public boolean getXmlStandalone() {
		// Bit 0x20 holds the standalone flag.
		return (getOptions() & 0x20) != 0;
	}

	@Override
	public void setXmlStandalone(boolean xmlStandalone) {
		int options = getOptions();

		if (xmlStandalone)
			options |= 0x20;
		else
			options &= ~0x20;

		setOptions(options);
	}

	@Override
	public String getDocumentURI() {
		return getDocumentUriInternal();
	}

	@Override
	public void setDocumentURI(String documentURI) {
		setDocumentUriInternal(documentURI);
	}

	@Override
	public DomNode renameNode(Node n, String namespaceURI, String qualifiedName) {
		// Only name-based nodes, that is elements and attributes, can be renamed. All checks run
		// before the rename, and listeners are notified only once it has succeeded.
		if (n instanceof DomNameBaseUserNode) {
			namespaceURI = fixEmptyNamespaceURI(namespaceURI);
			checkQualifiedName(qualifiedName, getIsVersion10());
			checkNamespacing(namespaceURI, qualifiedName, n.getNodeType() == Node.ATTRIBUTE_NODE);
			DomNameBaseUserNode node = (DomNameBaseUserNode) n;
			checkSameOwner(node);
			
			node.rename(this, namespaceURI, qualifiedName);
			node.notifyUserData(UserDataHandler.NODE_RENAMED, null);
			return node;
		} else {
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Only elements and attributes can be renamed");
		}
	}
	
	/**
	 * An empty namespace URI is treated the same as no namespace.
	 */
	private String fixEmptyNamespaceURI(String namespaceURI) {
        if ( namespaceURI == null || namespaceURI.length() == 0 )
            return null;
        return namespaceURI;
    }

	public void renameProcessingInstruction(DomProcessingInstruction n, String localName) {
		// The new target is name-checked before the read-only check and before any change is made.
		checkName(localName, getIsVersion10());
		n.checkReadOnly();
		n.setTarget(localName);
	}


	public boolean getModifiedAfterValidation(){
		return DomConfiguration.getModifiedAfterValidation(this);
	}	

	
	
	@Override
	protected void setNamebaseOnSelfAndDescendants(Namebase namebase) {
		setNameBaseInternal(namebase);

		DomDocumentType doctype = getDoctype();
		if (doctype != null) {
			DomSchemaDocument schema = doctype.getInternalSubsetDoc();
			if (schema != null) {
				// The internal subset shares the document's namebase, so it is updated together
				// with the document.
				assert schema.locksWithParent();
				schema.setNamebaseOnSelfAndDescendants(namebase);
			}
		}
	}

	@Override
	public boolean checkIndexesConsistency(ReportPrinter pw, boolean basicCheck) {
		DomDocumentType doctype = getDoctype();
		boolean result = true;
		// The internal subset is checked first, and the document's own result is combined with it
		// so that both always run.
		if (doctype != null)
			result = doctype.checkInternalSubsetIndexesConsistency(pw, basicCheck);

		if (!super.checkIndexesConsistency(pw, basicCheck))
			result = false;

		return result;
	}

	
}
