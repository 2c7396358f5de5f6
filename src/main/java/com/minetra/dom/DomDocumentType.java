/*
 * Represents a DOM document type node that runs in one of two modes. In transient mode it has no
 * page and keeps its name and ids in its own fields; in persistent mode it is stored in a page
 * slot through the store superclass. setOwnerDocument turns a transient node persistent by writing
 * a stored record and rebinding this object to that record's page and slot, after which identity,
 * hashing and every getter go through the store. A persistent node links to a DTD: an attached
 * internal subset wins, and otherwise an external subset is looked up in the owner document's
 * catalog by public id. Entity and notation slots are rebuilt from that DTD on every setDtd and
 * lazily on first read.
 */
package com.minetra.dom;

import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.as.DomSchemaDocument;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraDocumentTypeIf;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.MinetraXQueryParam;
import com.minetra.query.interfaces.MinetraXQueryResultIf;
import com.minetra.util.ReportPrinter;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.namespace.QName;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class DomDocumentType extends DomDocumentTypeStore implements MinetraDocumentTypeIf {
	/**
	 * Transient-mode copies of the name and ids; once the node has a page the getters read the
	 * stored record instead.
	 */
	private String tName;
	private String tPublicId;
	private String tSystemId;

	/**
	 * Binds this object to an existing stored record at the given page slot.
	 */
	DomDocumentType(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Builds a transient node with no page, so isPersistent stays false until makePersistent
	 * rebinds it.
	 */
	private DomDocumentType(String name, String publicId, String systemId) {
		super(null, 0);
		this.tName = name;
		this.tPublicId = publicId;
		this.tSystemId = systemId;
	}

	private boolean isPersistent() {
		return this.getPage() != null;
	}

	/**
	 * Writes a new stored record in the document from the transient fields, then points this
	 * object at that record's page and slot so existing references now see the stored node; the t*
	 * fields are no longer read after this.
	 */
	private void makePersistent(DomDocument document) {
		DomDocumentType dt = createDomDocumentType(document, 2, 6, this.tName, this.tSystemId, this.tPublicId);
		this.setPageAndSlot(dt.getPage(), dt.getSlot());
	}

	/**
	 * Persistent nodes hash as the store does; transient ones hash by identity, matching the
	 * identity-based equals below.
	 */
	public int hashCode() {
		if (this.isPersistent()) {
			return super.hashCode();
		} else {
			return System.identityHashCode(this);
		}
	}

	public boolean equals(Object object) {
		if (this.isPersistent()) {
			return super.equals(object);
		} else {
			return object == this;
		}
	}

	/**
	 * A transient node clones as a fresh transient node with the same name and ids, and the
	 * session is not used in that case.
	 */
	public DomDocumentType cloneObjectTo(Session session) {
		if (this.isPersistent()) {
			return super.cloneObjectTo(session);
		} else {
			return createTransientDocumentType(this.tName, this.tPublicId, this.tSystemId);
		}
	}

	/**
	 * Creates a stored doctype when the owner is a document node, and a transient one for any
	 * other owner.
	 */
	static DomDocumentType createDocumentType(DomLibraryChild owner, String name, String publicId, String systemId) {
		if (owner.getNodeType() == Node.DOCUMENT_NODE) {
			return createDomDocumentType((DomDocument) owner, 2, 6, name, systemId, publicId);
		} else {
			return createTransientDocumentType(name, publicId, systemId);
		}
	}

	static DomDocumentType createTransientDocumentType(String name, String publicId, String systemId) {
		return new DomDocumentType(name, publicId, systemId);
	}

	/**
	 * Attaches a DTD as either the external or the internal subset, then rebuilds entities and
	 * notations. For the external subset only the public id is stored, because getExternalSubset
	 * later finds the DTD through the catalog by that id; a null DTD clears both ids. For the
	 * internal subset any existing one is unlinked and deleted first, and the new one gets a
	 * back-link to this node.
	 */
	void setDtd(DomSchemaDocument dtdDoc, boolean asExternalSubset) {
		assert this.isPersistent();
		if (asExternalSubset) {
			this.clearInternalSubsetDeclCache();
			if (dtdDoc == null) {
				this.setPublicIdInternal(null);
				this.setSystemIdInternal(null);
			} else {
				dtdDoc.ensurePublicId();
				this.setPublicIdInternal(dtdDoc.getPublicId());
			}
		} else {
			this.removeInternalSubset();
			if (dtdDoc != null) {
				this.setIntSubsetSchemaDoc(dtdDoc);
				dtdDoc.setDoctypeParent(this);
			}
		}
		this.generateDocTypeInfo();
	}

	/**
	 * Drops the declaration cache of the current internal subset and does nothing when there is
	 * none.
	 */
	private void clearInternalSubsetDeclCache() {
		DomSchemaDocument internalSubsetDoc = this.getInternalSubsetDoc();
		if (internalSubsetDoc != null) {
			internalSubsetDoc.deleteFromInternalSubsetDeclCache();
		}
	}

	public void setInternalSubset(DomSchemaDocument dtdDoc) {
		assert this.isPersistent();
		this.setDtd(dtdDoc, false);
	}

	/**
	 * Lets the DTD pick its own slot: one reporting isInternalSubset goes in as the internal
	 * subset, and anything else, null included, goes in as external. So setDtd(null) clears the
	 * public and system ids but leaves an internal subset in place.
	 */
	void setDtd(DomSchemaDocument dtdDoc) {
		assert this.isPersistent();
		boolean asExternalSubset = dtdDoc == null || !dtdDoc.isInternalSubset();
		this.setDtd(dtdDoc, asExternalSubset);
	}

	/**
	 * Returns null when there is no public id or the owner document has no catalog.
	 */
	public DomSchemaDocument getExternalSubset() {
		assert this.isPersistent();
		String publicId = this.getPublicId();
		if (publicId != null) {
			DomCatalog catalog = this.getCatalog();
			return catalog == null ? null : catalog.getSchemaDocumentByPublicId(publicId, true);
		} else {
			return null;
		}
	}

	private DomCatalog getCatalog() {
		assert this.isPersistent();
		DomDocument ownerDocument = this.getOwnerDomDocument();
		return ownerDocument.getCatalog();
	}

	/**
	 * The catalog is consulted only when no internal subset is attached.
	 */
	public DomSchemaDocument getDtd() {
		assert this.isPersistent();
		DomSchemaDocument internalSubset = this.getIntSubsetSchemaDoc();
		return internalSubset != null ? internalSubset : this.getExternalSubset();
	}

	public String getName() {
		return this.getNodeName();
	}

	public short getNodeType() {
		return 10;
	}

	/**
	 * Returns an empty map for a transient node. For a persistent one it first builds the entity
	 * slots if they were never built, then wraps a list view whose get and size read the stored
	 * slots at call time, so the view follows later rebuilds.
	 */
	public DomListMap getEntities() {
		if (!this.isPersistent()) {
			return new DomListMap(Collections.emptyList());
		}

		if (!this.getHasDocTypeInfo()) {
			this.generateDocTypeInfo();
		}

		return new DomListMap(new AbstractList<DomNode>() {
			public DomNode get(int i) {
				return DomDocumentType.this.getEntities(i);
			}

			public int size() {
				return DomDocumentType.this.getNumEntities();
			}
		});
	}

	/**
	 * Same scheme as getEntities, applied to the notation slots.
	 */
	public DomListMap getNotations() {
		if (!this.isPersistent()) {
			return new DomListMap(Collections.emptyList());
		}

		if (!this.getHasDocTypeInfo()) {
			this.generateDocTypeInfo();
		}

		return new DomListMap(new AbstractList<DomNode>() {
			public DomNode get(int i) {
				return DomDocumentType.this.getNotations(i);
			}

			public int size() {
				return DomDocumentType.this.getNumNotations();
			}
		});
	}

	public String getPublicId() {
		if (!this.isPersistent()) {
			return this.tPublicId;
		} else {
			return this.getPublicIdInternal();
		}
	}

	/**
	 * checkReadOnly runs in both modes; on a persistent node the internal subset declaration cache
	 * is dropped before the id changes, as setDtd does for external subsets.
	 */
	public void setPublicId(String id) {
		this.checkReadOnly();
		if (this.isPersistent()) {
			this.clearInternalSubsetDeclCache();
			this.setPublicIdInternal(id);
		} else {
			this.tPublicId = id;
		}

	}

	/**
	 * A stored system id is returned as is. When none is stored, the external subset's own system
	 * id is used, so a doctype with only a public id can still report one: stored null, external
	 * subset found with system id s, result s.
	 */
	public String getSystemId() {
		if (!this.isPersistent()) {
			return this.tSystemId;
		} else {
			String systemId = this.getSystemIdInternal();
			String result;
			if (systemId != null) {
				result = systemId;
			} else {
				DomSchemaDocument externalSubset = this.getExternalSubset();
				if (externalSubset != null) {
					result = externalSubset.getSystemId();
				} else {
					result = null;
				}
			}

			return result;
		}
	}

	/**
	 * Unlike setPublicId, this leaves the internal subset declaration cache untouched.
	 */
	public void setSystemId(String id) {
		this.checkReadOnly();
		if (!this.isPersistent()) {
			this.tSystemId = id;
		} else {
			this.setSystemIdInternal(id);
		}
	}

	/**
	 * Serialises the internal subset through toDtdString; returns null when the node is transient
	 * or has no internal subset.
	 */
	public String getInternalSubset() {
		if (!this.isPersistent()) {
			return null;
		} else {
			DomSchemaDocument internalDtdDoc = this.getInternalSubsetDoc();
			return internalDtdDoc != null ? internalDtdDoc.toDtdString() : null;
		}
	}

	/**
	 * Goes through getDtd and keeps the result only if it reports itself as an internal subset, so
	 * an external DTD found through the catalog yields null.
	 */
	public DomSchemaDocument getInternalSubsetDoc() {
		if (!this.isPersistent()) {
			return null;
		} else {
			DomSchemaDocument dtdDoc = this.getDtd();
			return dtdDoc != null && dtdDoc.isInternalSubset() ? dtdDoc : null;
		}
	}

	/**
	 * Transient nodes are detached: parent and siblings read as null until the node is stored.
	 */
	public DomNode getParentNodeInternal() {
		if (!this.isPersistent()) {
			return null;
		} else {
			return this.getParentRef();
		}
	}

	public DomNode getPreviousSibling() {
		if (!this.isPersistent()) {
			return null;
		} else {
			return this.getPrevSiblingRef();
		}
	}

	public DomNode getNextSibling() {
		if (!this.isPersistent()) {
			return null;
		} else {
			return this.getNextSiblingRef();
		}
	}

	/**
	 * Adopting a document makes a transient node persistent in that document; a node that is
	 * already stored must already belong to that document, which the assertion checks.
	 */
	void setOwnerDocument(DomDocument document) {
		if (this.isPersistent()) {
			assert this.getOwnerObject().equals(document);
		} else {
			this.makePersistent(document);
		}

	}

	public DomDocument getOwnerDomDocument() {
		if (!this.isPersistent()) {
			return null;
		} else {
			return this.getOwnerObject();
		}
	}

	/**
	 * These tree-link setters require a stored node and write the refs into its record.
	 */
	void setParentNode(DomNode parent) {
		assert this.isPersistent();
		this.setParentRef(parent);
	}

	void setNextSibling(DomNode next) {
		assert this.isPersistent();
		this.setNextSiblingRef(next);
	}

	void setPreviousSibling(DomNode previous) {
		assert this.isPersistent();
		this.setPrevSiblingRef(previous);
	}

	// internal subset methods
	public void clearInternalSubset() {
		// Only unlinks the internal subset reference; unlike removeInternalSubset, the stored DTD
		// itself is not deleted.
		assert this.isPersistent();
		this.setIntSubsetSchemaDoc(null);
	}

	/**
	 * Removes internal subset
	 */
	public void removeInternalSubset() {
		// The reference is cleared before deleteBasicLibraryChild runs on the now detached DTD.
		assert this.isPersistent();
		DomSchemaDocument internalSubsetDoc = this.getIntSubsetSchemaDoc();
		if (internalSubsetDoc != null) {
			this.setIntSubsetSchemaDoc(null);
			internalSubsetDoc.deleteBasicLibraryChild();
		}

	}

	/**
	 * Marks the pages of the internal subset DTD.
	 */
	public void markInternalSubsetPagesList(BasicPagesList dbPagesList) {
		assert this.isPersistent();
		DomSchemaDocument internalSubsetDoc = this.getIntSubsetSchemaDoc();
		if (internalSubsetDoc != null) {
			internalSubsetDoc.markBasicLibraryChildPagesList(dbPagesList);
		}

	}

	/**
	 * Checks the pages owned by the internal subset DTD.
	 */
	public boolean checkInternalSubsetOwnerPagesOwner(ReportPrinter pw) {
		assert this.isPersistent();
		DomSchemaDocument internalSubsetDoc = this.getIntSubsetSchemaDoc();
		// Reports success when there is no internal subset to check.
		boolean result = true;
		if (internalSubsetDoc != null) {
			result = internalSubsetDoc.checkBasicLibraryChildOwnerPagesOwner(pw);
		}

		return result;
	}

	/**
	 * Checks the namebase code indexes consistency for internal subset schema
	 * doc.
	 */
	public boolean checkInternalSubsetIndexesConsistency(ReportPrinter pw, boolean basicCheck) {
		assert this.isPersistent();
		DomSchemaDocument internalSubsetDoc = this.getIntSubsetSchemaDoc();
		boolean result = true;
		if (internalSubsetDoc != null) {
			result = internalSubsetDoc.checkIndexesConsistency(pw, basicCheck);
		}

		return result;
	}

	/**
	 * Deletes the document type node together with its internal subset,
	 * entities and notations.
	 */
	public void deleteNode() {
		// The internal subset and every entity and notation are deleted before super.deleteNode
		// removes this node's own record.
		assert this.isPersistent();
		this.removeInternalSubset();
		this.deleteEntities();
		this.deleteNotations();
		super.deleteNode();
	}

	/**
	 * Walks the full slot capacity rather than getNumEntities and skips null slots, so every
	 * allocated slot is visited.
	 */
	private void deleteEntities() {
		int capacity = this.getEntitiesCapacity();

		for (int i = 0; i < capacity; ++i) {
			DomEntity entity = this.getEntities(i);
			if (entity != null) {
				entity.deleteNode();
			}
		}

	}

	private void deleteNotations() {
		int capacity = this.getNotationsCapacity();

		for (int i = 0; i < capacity; ++i) {
			DomNotation notation = this.getNotations(i);
			if (notation != null) {
				notation.deleteNode();
			}
		}

	}

	/**
	 * Rebuilds the entity and notation slots from the current DTD. A missing system id is first
	 * filled in from the external subset. Old entries are then detached, and the DTD generates new
	 * nodes whose lists are copied into slots 0..n-1 after the count and capacity are set. With no
	 * DTD the slots stay empty, but the flag is still set, so getEntities does not try again.
	 */
	private void generateDocTypeInfo() {
		assert this.isPersistent();

		String oldSystemId = this.getSystemIdInternal();
		if (oldSystemId == null) {
			DomSchemaDocument externalSubset = this.getExternalSubset();
			if (externalSubset != null) {
				String newSystemId = externalSubset.getSystemId();
				this.setSystemIdInternal(newSystemId);
			}
		}

		this.clearDocTypeInfo();
		DomSchemaDocument dtdDoc = this.getDtd();
		if (dtdDoc != null) {
			DomDocument owner = this.getOwnerDomDocument();
			ArrayList<DomEntity> entities = new ArrayList<>();
			dtdDoc.generateDoctypeEntities(entities, owner);
			this.setNumEntities(entities.size());
			this.ensureEntitiesCapacity(entities.size());

			for (int i = 0; i < entities.size(); ++i) {
				this.setEntities(i, entities.get(i));
			}

			ArrayList<DomNotation> notations = new ArrayList<>();
			dtdDoc.generateDoctypeNotations(notations, owner);
			this.setNumNotations(notations.size());
			this.ensureNotationsCapacity(notations.size());

			for (int i = 0; i < notations.size(); ++i) {
				this.setNotations(i, notations.get(i));
			}
		}

		this.setHasDocTypeInfo(true);
	}

	/**
	 * Each stored entity and notation is registered as external before its slot is nulled; then
	 * both counts drop to zero and the built flag is reset.
	 */
	private void clearDocTypeInfo() {
		assert this.isPersistent();

		int ec = this.getEntitiesCapacity();

		for (int i = 0; i < ec; ++i) {
			DomEntity entity = this.getEntities(i);
			if (entity != null) {
				entity.registerAsExternal();
				this.setEntities(i, null);
			}
		}

		this.setNumEntities(0);
		int nc = this.getNotationsCapacity();

		for (int i = 0; i < nc; ++i) {
			DomNotation notation = this.getNotations(i);
			if (notation != null) {
				notation.registerAsExternal();
				this.setNotations(i, null);
			}
		}

		this.setNumNotations(0);
		this.setHasDocTypeInfo(false);
	}

	/**
	 * Reads the DTD's ext:expanded extension info for the named entity; returns null when there is
	 * no DTD.
	 */
	String getBaseURIOfEntity(String entityName) {
		DomSchemaDocument dtdDoc = this.getDtd();
		return dtdDoc == null ? null : dtdDoc.getExtensionInfoForEntity(entityName, "ext:expanded");
	}

	/**
	 * Builds an equivalent doctype in another document. The copy receives the name and ids as the
	 * getters report them, including a system id taken from the external subset. The internal
	 * subset is deep-copied by importing its document element into a new internal subset for doc,
	 * which is then attached with the one-argument setDtd.
	 */
	public DomDocumentType createCopy(DomDocument doc) {
		DomDocumentType copy = doc.createDocumentType(this.getName(), this.getPublicId(), this.getSystemId());
		DomSchemaDocument internalSubsetDoc = this.getInternalSubsetDoc();
		// copy internal subset
		if (internalSubsetDoc != null) {
			DomSchemaDocument copyOfActiveDocument = DomSchemaDocument.createInternalSubset(doc);
			copyOfActiveDocument
					.appendChild(copyOfActiveDocument.importNode(internalSubsetDoc.getDocumentElement(), true, true));
			copy.setDtd(copyOfActiveDocument);
		}

		return copy;
	}

	public String getNodeName() {
		if (!this.isPersistent()) {
			return this.tName;
		} else {
			return this.getNameInternal();
		}
	}

	public String getNodeValue() {
		return null;
	}

	/**
	 * Document type nodes take no children, so each child mutator throws DOMException code 7,
	 * NO_MODIFICATION_ALLOWED_ERR.
	 */
	public DomNode appendChild(Node newChild) {
		throw new DOMException((short) 7, "Cannot append children to document type node");
	}

	public DomNode insertBefore(Node newChild, Node refChild) {
		throw new DOMException((short) 7, "Cannot insert children into document type node");
	}

	public DomNode replaceChild(Node newChild, Node oldChild) {
		throw new DOMException((short) 7, "Cannot replace children in document type node");
	}

	public boolean isNode() {
		return false;
	}

	public void removeEntities() {
	}

	/**
	 * Sets the system id to catalogFolderName, a slash and the external subset's local system id
	 * part; for example, folder dtds and part a.dtd give dtds/a.dtd. setSystemId runs only when
	 * that differs from the current value. Returns true only when an external subset with a local
	 * part exists, and otherwise changes nothing.
	 */
	boolean fixupDoctypeIds(String catalogFolderName) {
		assert this.isPersistent();

		DomSchemaDocument externalSubset = this.getExternalSubset();
		if (externalSubset != null) {
			String dtdFileSystemId = externalSubset.getSystemIdLocalPart();
			if (dtdFileSystemId != null) {
				dtdFileSystemId = catalogFolderName + "/" + dtdFileSystemId;
				if (!dtdFileSystemId.equals(this.getSystemId())) {
					this.setSystemId(dtdFileSystemId);
				}

				externalSubset.ensurePublicId();
				return true;
			}
		}

		return false;
	}

	/**
	 * Does nothing for a transient node, which has no owner document.
	 */
	public void registerAsExternal() {
		if (this.isPersistent()) {
			this.getOwnerDomDocument().registerNodeAsExternal(this);
		}
	}

	/**
	 * Forwards the old namebase to each entity slot below the entity count.
	 */
	public void changeNamebaseCodes(Namebase oldNamebase) {
		int n = this.getNumEntities();

		for (int i = 0; i < n; ++i) {
			DomEntity entity = this.getEntities(i);
			entity.changeNamebaseCodes(oldNamebase);
		}

	}

	/**
	 * @deprecated throws an exception: the invocation of this method is
	 *             inadmissible
	 */
	@Deprecated
	public MinetraXQueryResultIf executeXQuery(String query, MinetraXQueryParam[] params,
			MinetraDocumentIf creationDocument) {
		throw new MinetraException(MinetraException.XQUERY_UNSUPPORTED, "Cannot execute queries on DocumentType nodes");
	}

	public QName getQName() {
		return new QName(this.getNodeName());
	}

	/**
	 * Combines the store's check with a check of every notation and entity, each given this node's
	 * parent. A failing child turns the result false, while a passing one keeps it as it was. The
	 * getter calls afterwards surface exceptions, which, like any Throwable above, are printed and
	 * yield false.
	 */
	public boolean checkDomNodeConsistency(DomNode parent, ReportPrinter pw) {
		boolean result = true;

		try {
			result = super.checkDomNodeConsistency(parent, pw);
			int notationsNum = this.getNumNotations();

			for (int i = 0; i < notationsNum; ++i) {
				result = this.getNotations(i).checkDomNodeConsistency(this.getParentNode(), pw) ? result : false;
			}

			int entitiesNum = this.getNumEntities();

			for (int i = 0; i < entitiesNum; ++i) {
				result = this.getEntities(i).checkDomNodeConsistency(this.getParentNode(), pw) ? result : false;
			}

			// these methods will be checked without any subexceptions
			this.getName();
			this.getSystemId();
			this.getPublicId();
		} catch (Throwable t) {
			this.printDomNodeErrorMessage("dom document type node", t, pw);
			result = false;
		}

		return result;
	}

	/**
	 * Builds a label such as document type name='html'.
	 */
	String getOwnerName() {
		return "document type name='" + this.getName() + "'";
	}
}
