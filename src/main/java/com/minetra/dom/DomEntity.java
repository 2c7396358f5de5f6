/*
 * Provides the stored DOM entity node (W3C node type 6), built in a page slot by its store
 * superclass and linked to its children through first and last child refs. Encoding, version and
 * expanded base URI are not stored on the node. They are looked up by entity name in the extension
 * info of the DTD behind the owning document's doctype. A consistency check and a hook that
 * overwrites one packed field of the record complete the class.
 */
package com.minetra.dom;

import com.minetra.dom.as.DomSchemaDocument;
import com.minetra.kernel.Page;
import com.minetra.kernel.Segment;
import com.minetra.util.ReportPrinter;

import javax.xml.namespace.QName;

import org.w3c.dom.Entity;

public class DomEntity extends DomEntityStore implements Entity {
	DomEntity(Page page, int slot) {
		super(page, slot);
	}

	public static DomEntity createEntity(DomDocument document, String name, String publicId, String systemId,
			String notation) {
		return createDomEntity(document, 2, 3, name, systemId, publicId, notation);
	}

	public DomDocument getOwnerDomDocument() {
		return this.getOwnerObject();
	}

	public String getNotationName() {
		return this.getNotation();
	}

	public short getNodeType() {
		return 6;
	}

	public DomNode getFirstChild() {
		return this.getFirstChildRef();
	}

	DomNode getLastChildInternal() {
		return this.getLastChildRef();
	}

	public String getBaseURI(boolean useDocumentURI) {
		return this.getOwnerDomDocument().getBaseURI(useDocumentURI);
	}

	/**
	 * Children resolve against the entity's ext:expanded value when the DTD supplies one, and
	 * otherwise against the document's base URI.
	 */
	String getBaseURIOfChildren(boolean useDocumentURI) {
		String expandedSystemId = this.getExtensionInfo("ext:expanded");
		return expandedSystemId != null ? expandedSystemId : this.getOwnerDomDocument().getBaseURI(useDocumentURI);
	}

	void setFirstChild(DomNode child) {
		this.setFirstChildRef(child);
	}

	void setLastChild(DomNode child) {
		this.setLastChildRef(child);
	}

	public DomEntity createCopy(DomDocument doc) {
		return doc.createEntity(this.getNodeName(), this.getPublicId(), this.getSystemId(), this.getNotationName());
	}

	public String getNodeName() {
		return this.getName();
	}

	public String getNodeValue() {
		return null;
	}

	/**
	 * Returns null when the document has no doctype, the doctype has no DTD, or the DTD has no
	 * value for this entity name and attribute.
	 */
	private String getExtensionInfo(String attributeName) {
		DomDocument ownerDoc = this.getOwnerDomDocument();
		DomDocumentType docType = ownerDoc.getDoctype();
		if (docType != null) {
			DomSchemaDocument dtdDoc = docType.getDtd();
			if (dtdDoc != null) {
				String expandedSystemId = dtdDoc.getExtensionInfoForEntity(this.getName(), attributeName);
				if (expandedSystemId != null) {
					return expandedSystemId;
				}
			}
		}

		return null;
	}

	public String getInputEncoding() {
		return this.getExtensionInfo("ext:inputencoding");
	}

	public String getXmlEncoding() {
		return this.getExtensionInfo("ext:xmlencoding");
	}

	public String getXmlVersion() {
		return this.getExtensionInfo("ext:xmlversion");
	}

	public QName getQName() {
		return new QName(this.getName());
	}

	public boolean checkDomNodeConsistency(DomNode inputParam, ReportPrinter pw) {
		boolean result = true;

		try {
			result = super.checkDomNodeConsistency(null, pw);
			// The argument must be the owning document; a non-document argument raises
			// ClassCastException, which the catch reports as a failure.
			DomDocument ownerDoc = (DomDocument) inputParam;
			DomDocument actualDomDoc = this.getOwnerDomDocument();
			if (ownerDoc == null || !ownerDoc.equals(actualDomDoc)) {
				pw.println("entity node : " + this.toString() + " has incorrect document owner : " + actualDomDoc);
				result = false;
			}

			// these methods will be checked without any subexceptions
			this.getNodeName();
			this.getSystemId();
			this.getPublicId();
			this.getNotationName();
		} catch (Throwable t) {
			this.printDomNodeErrorMessage("entity node", t, pw);
			result = false;
		}

		return result;
	}

	/**
	 * Acts only for CORRUPT_DOM_ENTITY_NODE. It finds the record start for this slot in the page
	 * data and steps past the header and any optional packed fields that the flag bits mark as
	 * present. It then writes -100 as a packed int into the page's writable data at that position.
	 */
	public void corruptNode(Segment.SegmentCorruptionType corruptionType) {
		if (corruptionType == Segment.SegmentCorruptionType.CORRUPT_DOM_ENTITY_NODE) {
			Page slotpage = this.getPage();
			byte[] data = slotpage.getDataReadWrite();
			int slot = this.getSlot();
			int offset = this.getOffset(data, slot);
			int start = Page.readUnsignedShort(data, offset);
			// skip the two header bytes and the optional packed fields flagged in the second one
			int fieldOffset = start + 2;
			if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
				fieldOffset += packedLongLen(data, fieldOffset);
			}

			if ((data[start + 1] & 0x10) == 0) {
				fieldOffset += packedLongLen(data, fieldOffset);
			}

			packInt(data, fieldOffset, -100);
		}

	}
}
