package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraNodeCallbackIf;
import com.minetra.kernel.Page;
import com.minetra.kernel.Segment;
import com.minetra.util.ReportPrinter;

import javax.xml.namespace.QName;

import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Implementation of DOM entity reference.
 * <BR>
 * EntityReference objects may be inserted into the structure model when
 * an entity reference is in the source document, or when the user wishes
 * to insert an entity reference. Note that character references and references
 * to predefined entities are considered to be expanded by the HTML or XML processor
 * so that characters are represented by their
 * Unicode equivalent rather than by an entity reference. Moreover, the XML
 * processor may completely expand references to entities while building the
 * structure model, instead of providing EntityReference objects.
 * If it does provide such objects, then for a given EntityReference node, it
 * may be that there is no Entity node representing the referenced entity - but
 * if such an Entity exists, then the child list of the EntityReference node is
 * the same as that of the Entity node. As with the Entity node, all descendants
 * of the EntityReference are readonly.
 * <br>
 * The resolution of the children of the EntityReference (the replacement value of
 * the referenced Entity) may be lazily evaluated; actions by the user (such as
 * calling the childNodes method on the EntityReference node) are assumed to trigger
 * the evaluation.
 * <br>
 * See the <A HREF='http://www.w3.org/TR/2002/WD-DOM-Level-3-Core-20020409'>
 * Document Object Model (DOM) Level 3 Core Specification, WD-DOM-Level-3-Core-20020409</A>
 * for more details about the DOM model.
 */
public class DomEntityReference extends DomEntityReferenceStore implements EntityReference
{
	/**
	 * Constructor for this domain object
	 * @param	page a page describing a slot describing an X-Hive/DB persistent object
	 * @param	slot the slot of a page describing an X-Hive/DB persistent object
	 */
	DomEntityReference(Page page, int slot)
	{
		super(page, slot);
	}

	/**
	 * Constructor for an <i>non-document</i> entity reference. An entity reference on document level
	 * is created with <code>DomLibrary.createEntityReference()</code>.
	 * @param	doc	the document to be set as owner document
	 * @param	name	name of the entity to be referenced
	 * @return a new entity reference
	 */
	static DomEntityReference createEntityReference(DomDocument doc, String name)
	{
		// Creates a reference that is not at document level; document-level references come from
		// DomLibrary.createEntityReference().
		return createDomEntityReference(doc, 2, 2, name);
	}

	/**
	* The Document object associated with this node. This is also
	* the Document object used to create new nodes.
	*/
	public DomDocument getOwnerDomDocument()
	{
		return getOwnerObject();
	}

	void setParentNode(DomNode kt)
	{
		setParentRef(kt);
	}

	void setNextSibling(DomNode kt)
	{
		setNextSiblingRef(kt);
	}

	void setPreviousSibling(DomNode kt)
	{
		setPrevSiblingRef(kt);
	}

	void setFirstChild(DomNode kt)
	{
		setFirstChildRef(kt);
	}

	void setLastChild(DomNode kt)
	{
		setLastChildRef(kt);
	}

	/**
	 * @return the raw parent, a non-Node if the parent is a Document
	 */
	public DomNode getParentNodeInternal()
	{
		return getParentRef();
	}

	/**
	* See definition class
	*/
	public DomNode getNextSibling()
	{
		return getNextSiblingRef();
	}

	/**
	 * See definition class
	 */
	public DomNode getPreviousSibling()
	{
		return getPrevSiblingRef();
	}

	/**
	 * See definition class
	 */
	public DomNode getFirstChild()
	{
		return getFirstChildRef();
	}

	DomNode getLastChildInternal()
	{
		return getLastChildRef();
	}

	/** @param	useDocumentURI	if <code>false</code>, just take the segment URI of the owner document,
	 <br> 	otherwise take complete doument URI
	@see DomNode#getBaseURI */
	public String getBaseURI(boolean useDocumentURI)
	{
		// The reference itself takes the owner document's base URI. Only its children may use the
		// entity's own base URI, as getBaseURIOfChildren shows.
		return getOwnerDomDocument().getBaseURI(useDocumentURI);
	}

	/**
	 * @return the URI that is valid for the children of this entity reference
	 * @see DomNode#getBaseURI
	 */
	String getBaseURIOfChildren(boolean useDocumentURI)
	{
		DomDocument doc = getOwnerDomDocument();
		DomDocumentType dt = doc.getDoctype();
		String uri;

		// Prefers the base URI that the doctype records for the entity with this name. It falls
		// back to the document's base URI when there is no doctype or the doctype has no URI for
		// the entity.
		if (dt != null && (uri = dt.getBaseURIOfEntity(getNodeName())) != null)
		{
			return uri;
		}
		return doc.getBaseURI(useDocumentURI);
	}

	/**
	 * Creates a copy of this node. The node gets inserted in the given document.
	 */
	public DomEntityReference createCopy(DomDocument doc)
	{
		// Copies only the name. Children are not copied, so any replacement content has to be
		// added again in the target document.
		return doc.createEntityReferenceWithoutContent(getNodeName());
	}

	/**
	 * Creates a copy of this node. The node gets inserted in the given document.
	 */
	public DomNode doCloneNode(boolean deep, DomDocument importDoc, MinetraNodeCallbackIf callback)
	{
		DomNode clone = super.doCloneNode(deep, importDoc, callback);
		// Cloned descendants become read-only, matching the rule that everything below an entity
		// reference is read-only.
		clone.setReadOnlyDeep(true);
		return clone;
	}

	/**
	* The name of this Node. The name is defined as just the
	* entity name in this <code>DomNode</code> implementation.
	* See the <A HREF='http://www.w3.org/TR/2002/WD-DOM-Level-3-Core-20020409/core.html#ID-86834157'>DOM Level 3 Core Specification</A>.
	 */
 	public String getNodeName()
 	{
 		return getContent();
	}

	/**
	* The value of this Node; always <code>null</code> for an entity reference.
	*/
	public String getNodeValue()
	{
		return null;
	}

	/**
	* A code representing the type of the underlying object, as defined above.
	 */
	public short getNodeType()
	{
		return Node.ENTITY_REFERENCE_NODE;
	}

	DomNode getIndexModificationNode(DomNode node)
	{
		// A null node gives null. Otherwise the lookup is resolved against this reference's
		// parent, not against the reference itself.
		if (node == null) return null;
		return node.getIndexModificationNode(getParentNode());
	}

	/**
	 * In case this EntityReference is the only content of an attribute,
	 * determine and return it's text value (which must be literal and therefore a Text node).
	 * If the value cannot be determined (perhaps because of undeterminable parent entits),
	 * <code>null</code> is returned.
	 * @return	a <code>String</code> containing the text value for this Attribute
	 * or <code>null</code> if its value could not be determined
	 */
	public String determineAttrTextValue()
	{
		// Attr value processing may already have performed the replacement text of entities
		// so we may still have an entity node for attribute values
		Node n = getFirstChild();
		// A value exists only when the first child is Text and has no sibling. No children,
		// several children or a non-Text first child all give null.
		if (n instanceof Text && n.getNextSibling() == null)
		{
			return ((Text)n).getData();
		}
		return null;
	}

	/**
	 * Copy the non-recursive part of the content of an entity reference, e.g., the replacement value.
	 * @param	entities	the <code>NamedNodeMap</code> containing the entities by name
	 * @postcondition the replacement value of the entity is copied to this
	*/
	protected void copyContent(NamedNodeMap entities)
	{
		if (entities != null)
		{
			// With a null map or no entity of this name, the reference stays without children.
			// Each entity child is deep-cloned and appended in order, and the entity's own
			// children are left untouched.
			DomEntity e = (DomEntity) entities.getNamedItem(getNodeName());
			if (e != null)
			{
				for (DomNode child = e.getFirstChild(); child!= null; child = child.getNextSibling())
				{
					DomNode clone = child.cloneNode(true);
					appendChild(clone);
				}
			}
		}
	}

	@Override
	public QName getQName()
	{
		// The QName has only a local part, taken from the stored content, with no namespace or
		// prefix.
		return new QName(getContent());
	}

	/**
	 * @see		DomNode#checkDomNodeConsistency
	 */
	@Override
	public boolean checkDomNodeConsistency(DomNode parent, ReportPrinter pw)
	{
		boolean result = true;

		try
	    {
			result = super.checkDomNodeConsistency(parent, pw);
			
			// The content is read only so that an unreadable name throws. Any Throwable, including
			// one from the superclass check, is reported and makes the result false.
			@SuppressWarnings("unused")
			String name = getContent();
		}
		catch (Throwable t)
	    {
			printDomNodeErrorMessage("entity reference node", t, pw);
		    result = false;
	    }
		return result;
	}
	
	@Override
	public void corruptNode(Segment.SegmentCorruptionType corruptionType)
	{
		// Only this corruption type changes anything; every other type leaves the node as it is.
		// The page bytes are changed in place.
		if (corruptionType == Segment.SegmentCorruptionType.CORRUPT_DOM_ENTITY_REF_NODE)
		{
			Page slotpage = getPage();
			byte[] data = slotpage.getDataReadWrite();
			int slot = getSlot();

			int offset = getOffset(data, slot);
			int start = Page.readUnsignedShort(data, offset);
			int fo = 0;
			int fs = start;

			// The record layout is a 2-byte fixed part followed by one packed long that is always
			// present.
			fs += 2; // fixed part

			fs += packedLongLen(data, fs);

			// skip the optional packed fields that are present according to the flag byte
			if ((data[start + 1] & 0x08) == 0)
			{
			  fs += packedLongLen(data, fs);
			}

			if ((data[start + 1] & 0x04) == 0)
			{
			  fs += packedLongLen(data, fs);
			}

			// This field is present only when both flag bits 0x40 and 0x20 are clear.
			if ((data[start + 1] & 0x40) == 0 &&
				(data[start + 1] & 0x20) == 0)
			{
			  fs += packedLongLen(data, fs);
	    	}

			if ((data[start + 1] & 0x10) == 0)
			{
			  fs += packedLongLen(data, fs);
			}

			fo = fs;
			// Overwrites the field directly after the optional fields. The flag byte at start + 1
			// decides where that is.
			packInt(data, fo, -100);
		}
	}
}
