/*
 * Persistent DOM attribute node whose state lives in a storage page at a given offset, holding a
 * normalised value plus an optional raw value in a composite string array. Every value or type
 * change is bracketed by removing the node from and re-adding it to the owner document's indexes,
 * so index keys follow the stored data. The attribute has no stored children: a transient text
 * proxy built from the value stands in as its single child, and child-editing DOM calls are turned
 * into edits of the value string. Schema lookups resolve a global attribute declaration first and
 * otherwise search the owner element's complex type.
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.index.MinetraIndex;
import com.minetra.dom.as.AttrDeclCache;
import com.minetra.dom.as.DTDDeclCache;
import com.minetra.dom.as.DomSchemaDocument;
import com.minetra.dom.interfaces.MinetraAttrIf;
import com.minetra.dom.interfaces.MinetraNodeCallbackIf;
import com.minetra.dom.interfaces.MinetraNodeListIf;
import com.minetra.dom.namebase.Namebase;
import com.minetra.kernel.Page;
import com.minetra.kernel.Segment;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.ReportPrinter;
import com.minetra.xquery.types.XQueryValueIf;

import org.apache.xerces.xs.ItemPSVI;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xerces.xs.XSValue;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * A single persistent attribute node.
 * 
 * @see DomAttrMap
 */
public class DomAttr extends DomAttrStore implements MinetraAttrIf {
    DomAttr(Page page, int offset) {
        super(page, offset);
    }

    /**
     * Name parts become namebase codes through getOrSet, which also registers names not yet known;
     * value and raw value are packed by getCompositeValues before createDomAttr builds the stored
     * node.
     */
    static DomAttr createAttr(DomDocument document, String qualifiedName, String attributeValue, String rawValue, boolean specified, int attributeType, String namespaceURI,
                              boolean namespaces) {
        Namebase nameBase = document.getNameBase();
        int localcode = nameBase.getOrSet(getLocalNameFromQName(qualifiedName));
        int uricode = nameBase.getOrSet(namespaceURI);
        String prefix = getPrefixFromQName(qualifiedName);
        int prefixcode = nameBase.getOrSet(prefix);
        String[] values = getCompositeValues(attributeValue, rawValue);
        return createDomAttr(document, namespaces, specified, attributeType, localcode, uricode, prefixcode, -1, -1, values);
    }

    /**
     * Get the node type of the current node: Node.ATTRIBUTE_NODE .
     * 
     * @return The Node type.
     */
    @Override
    public short getNodeType() {
        return Node.ATTRIBUTE_NODE;
    }

    /**
     * Get the owner element, or null when not set.
     * 
     * @return The parent.
     */
    @Override
    public DomElement getOwnerElement() {
        return getOwnerDomElement();
    }

    /**
     * Get the attribute name.
     * 
     * @return The name.
     * @see Node#getNodeName()
     */
    @Override
    public String getName() {
        return getNodeName();
    }

    /**
     * Get the normalised value.
     * 
     * @return The value (normalised).
     * @see #getRawValue()
     */
    @Override
    public String getValue() {
        // Slot 0 of the composite array always holds the normalised value; slot 1 holds the raw
        // value only when getCompositeValues kept a second entry.
        return getAttrValue(0);
    }

    /**
     * Set the current value and make specified.
     * 
     * @param value
     *            The new normalized value.
     * @see #getValue()
     * @see #setRawValue(String)
     * @see #getRawValue()
     */
    @Override
    public void setValue(String value) {
        // The node leaves the indexes before the value is rewritten and re-enters them afterwards,
        // so no index keeps a key for the old value. The current raw value is retained: with raw "
        // a " and new value "a" the array becomes ["a", " a "], while a new value " a " collapses
        // it to [" a "].
        checkReadOnly();
        beginCriticalSection();
        DomDocument owner = getOwnerDomDocument();
        owner.updateNodeIndexes(this, MinetraIndex.ChangeType.REMOVE);
        setSpecified(true);
        String rawValue = getRawValue();
        String[] values = getCompositeValues(value, rawValue);
        setAttrValue(values);
        owner.updateNodeIndexes(this, MinetraIndex.ChangeType.ADD);
        endCriticalSection();
    }

    /**
     * Get the raw value of the attribute.
     * 
     * @return The non-normalised attribute value.
     * @see #setRawValue(String)
     */
    @Override
    public String getRawValue() {
        return getAttrValue(1);
    }

    /**
     * Set the raw value of the attribute.
     * 
     * @param rawValue
     *            The non-normalised attribute value.
     * @see #getRawValue()
     */
    @Override
    public void setRawValue(String rawValue) {
        // Rebuilds the composite array from the current normalised value and the new raw value;
        // unlike setValue, this method does not touch the indexes or the specified flag.
        String attributeValue = getValue();
        String[] values = getCompositeValues(attributeValue, rawValue);
        setAttrValue(values);
    }

    /**
     * Keeps the raw value only when it adds information: (a, null) and (a, "a") both give a
     * one-element array, while ("a", " a ") gives two elements with the normalised value first.
     */
    private static String[] getCompositeValues(String attributeValue, String rawValue) {
        return rawValue == null || rawValue.equals(attributeValue) ? new String[] { attributeValue } : new String[] { attributeValue, rawValue };
    }

    /**
     * Returns null when no schema model is available, otherwise delegates to the model-based
     * lookup below.
     */
    public XSAttributeDeclaration getAttributeDeclaration() {
        XSModel model = getModel();
        if (model != null) {
            return getAttributeDeclaration(model);
        }
        return null;
    }

    /**
     * Get the type definition, either by node name, or by type name in the current schema
     * @see #getTypeDefinitionByNodeName
     * @see #getTypeName()
     */
    @Override
    public XSTypeDefinition getTypeDefinition() {
        // The declaration-based type wins; only when none is found is the stored type name and
        // namespace looked up in the model, and the result is null when neither route yields a
        // definition.
        XSTypeDefinition typeDef = getTypeDefinitionByNodeName();
        if (typeDef == null) {
            String typeName = getTypeName();
            if (typeName != null) {
                XSModel model = getModel();
                if (model != null) {
                    typeDef = getModel().getTypeDefinition(typeName, getTypeNamespace());
                }
            }
        }
        return typeDef;
    }

    /**
     * Get the type definition of this attribute's declaration, or null when no declaration is found.
     */
    @Override
    public XSTypeDefinition getTypeDefinitionByNodeName() {
        XSAttributeDeclaration decl = getAttributeDeclaration();
        if (decl != null) {
            return decl.getTypeDefinition();
        }
        return null;
    }

    /**
     * Extracts the schema default value from an attribute. For this function to return a non-<code>null</code>
     * value, the attribute has to be already PSVI-validated.
     *
     * @see XSAttributeDeclaration#getValueConstraintValue()
     * @see XSAttributeUse#getValueConstraintValue()
     * @return the default value - <code>null</code> if not found.
     */
    public String getSchemaDefault() {
        // Only when getValidity returns 2 is a default looked up; every other validity state
        // yields null.
        if (getValidity() == 2) {
            return getSchemaDefaultInternal();
        }
        return null;
    }

    private String getSchemaDefaultInternal() {
        XSModel model = getModel();
        if (model != null) {
            // A matching global declaration decides on its own, returning its default only for a
            // VC_DEFAULT constraint; the owner element's attribute uses are searched only when no
            // global declaration exists, and the first use with this name and a default constraint
            // wins.
            XSAttributeDeclaration decl = model.getAttributeDeclaration(getLocalName(), getNamespaceURI());
            if (decl != null) {
                if (decl.getConstraintType() == XSConstants.VC_DEFAULT) {
                    return decl.getValueConstraintValue().getNormalizedValue();
                }
            } else if (getOwnerElement() != null) {
                XSTypeDefinition typeDef = getOwnerElement().getTypeDefinition();
                if (typeDef != null && typeDef instanceof XSComplexTypeDefinition) {
                    XSObjectList objs = ((XSComplexTypeDefinition) typeDef).getAttributeUses();
                    for (int k = 0; k < objs.getLength(); k++) {
                        XSAttributeUse attrUse = (XSAttributeUse) objs.item(k);
                        if (hasSameName(attrUse.getAttrDeclaration()) && attrUse.getConstraintType() == XSConstants.VC_DEFAULT) {
                            return attrUse.getValueConstraintValue().getNormalizedValue();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Delegates to the owner element, so a detached attribute has no validation context and yields
     * null.
     */
    public String getValidationContext() {
        if (getOwnerElement() != null) {
            return getOwnerElement().getValidationContext();
        }
        return null;
    }

    @Override
    String getXSSchemaNormalizedValue() {
        // Uses the same validity gate as getSchemaDefault and then returns the stored normalised
        // value.
        if (getValidity() == 2) {
            return getValue();
        }
        return null;
    }

    @Override
    public String getSchemaNormalizedValue() {
        return getXSSchemaNormalizedValue();
    }

    /**
     * Determine primitive type, but return always at least STRING.
     */
    @Override
    public int getPrimitiveTypeName() {
        // Codes above 300 pass through unchanged; any lower code, including an unset one, is
        // reported as ANY_SIMPLE_TYPE.
        final int code = super.getPrimitiveTypeName();
        if (code > 300) {
            return code;
        }
        return MinetraXQueryValueIf.ANY_SIMPLE_TYPE;
    }

    public XSAttributeDeclaration getAttributeDeclaration(XSModel model) {
        // Lookup order: a global declaration in the given model, then the owner element's type
        // definition, or, when that is null, the type of the owner's element declaration in the
        // same model. In a complex type the attribute uses are scanned and the first declaration
        // whose name matches is returned.
        XSAttributeDeclaration attrDecl = model.getAttributeDeclaration(getLocalName(), getNamespaceURI());
        if (attrDecl != null) {
            return attrDecl;
        }
        DomElement ownerElem = getOwnerElement();
        if (ownerElem != null) {
            XSTypeDefinition typeDef = ownerElem.getTypeDefinition();
            if (typeDef == null) {
                XSElementDeclaration elemDecl = getOwnerElement().getElementDeclaration(model);
                if (elemDecl != null) {
                    typeDef = elemDecl.getTypeDefinition();
                }
            }
            if (typeDef != null && typeDef instanceof XSComplexTypeDefinition) {
                XSObjectList attrUses = ((XSComplexTypeDefinition) typeDef).getAttributeUses();
                if (attrUses != null) {
                    for (int k = 0; k < attrUses.getLength(); k++) {
                        XSAttributeDeclaration decl = ((XSAttributeUse) attrUses.item(k)).getAttrDeclaration();
                        if (decl != null && hasSameName(decl)) {
                            return decl;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the (validated, so after PSVI) value of this attribute as a XSValue, or null if no
     * value found.
     *
     * @throws java.lang.UnsupportedOperationException when not implemented.
     */
    public XSValue getSchemaValue() {
        throw new UnsupportedOperationException();
    }

    /**
     * The post-schema-validation information of a stored attribute changes with its document, so it
     * is never constant.
     */
    public boolean isConstant() {
        return false;
    }

    /**
     * A constant copy would hold the schema value, which getSchemaValue does not give either.
     *
     * @throws java.lang.UnsupportedOperationException when not implemented.
     */
    public ItemPSVI constant() {
        throw new UnsupportedOperationException();
    }

    /**
     * Attribute content is its value, so the clone is always taken shallow and the callback is not
     * passed on, whatever the arguments.
     */
    @Override
    public DomNode doCloneNode(boolean deep, DomDocument document, MinetraNodeCallbackIf callback) {
        return super.doCloneNode(false, document, null);
    }

    @Override
    public String debugString() {
        // The value is elided, so debug output stays short whatever the attribute holds.
        return "@" + getNodeName() + "='...'";
    }

    public int getAttrType() {
        return getAttrTypeInternal();
    }

    public short getAttributeType() {
        return (short) getAttrType();
    }

    /**
     * The type is part of what the indexes record for this node, so it is removed from and
     * re-added to the document's indexes around the change, as setValue does for the value.
     */
    void setAttrType(int type) {
        DomDocument owner = getOwnerDomDocument();
        owner.updateNodeIndexes(this, MinetraIndex.ChangeType.REMOVE);
        setAttrTypeInternal(type);
        owner.updateNodeIndexes(this, MinetraIndex.ChangeType.ADD);
    }

    @Override
    public boolean isId() {
        return getAttrType() == AttributeTypeIf.ID;
    }

    public void setId() {
        setAttrType(AttributeTypeIf.ID);
    }

    /**
     * The DTD declaration cache is keyed by owner element name and attribute name; without a DTD
     * schema document or a cached declaration the type stays as it is.
     */
    void setASAttributeType(String ownerName) {
        DomSchemaDocument as = getASDTDDoc();
        if (as != null) {
            DTDDeclCache cache = as.getDTDDeclCache();
            AttrDeclCache attrCache = cache.getAttribute(ownerName, getName());
            if (attrCache != null) {
                setAttrType(attrCache.getType());
            }
        }
    }

    /**
     * Change the attribute type string (CDATA, ID, ...) to int constants.
     * 
     * @param attributeType
     *            The type string.
     * @return The int constant.
     */
    public static int attributeTypeToInt(String attributeType) {
        // Matching is exact and case-sensitive, so "cdata" and null both map to NO_ATTR_TYPE.
        if (attributeType == null) {
            return AttributeTypeIf.NO_ATTR_TYPE;
        } else if ("CDATA".equals(attributeType)) {
            return AttributeTypeIf.CDATA;
        } else if ("ID".equals(attributeType)) {
            return AttributeTypeIf.ID;
        } else if ("IDREF".equals(attributeType)) {
            return AttributeTypeIf.IDREF;
        } else if ("IDREFS".equals(attributeType)) {
            return AttributeTypeIf.IDREFS;
        } else if ("ENTITY".equals(attributeType)) {
            return AttributeTypeIf.ENTITY;
        } else if ("ENTITIES".equals(attributeType)) {
            return AttributeTypeIf.ENTITIES;
        } else if ("NMTOKEN".equals(attributeType)) {
            return AttributeTypeIf.NMTOKEN;
        } else if ("NMTOKENS".equals(attributeType)) {
            return AttributeTypeIf.NMTOKENS;
        } else if ("NOTATION".equals(attributeType)) {
            return AttributeTypeIf.NOTATION;
        }
        return AttributeTypeIf.NO_ATTR_TYPE;
    }

    /**
     * Change the attribute int constants (ints to CDATA, ID, ...).
     * 
     * @param attributeType
     *            The int constant.
     * @return The type string.
     */
    public static String attributeTypeToString(int attributeType) {
        // Codes outside the nine listed cases, NO_ATTR_TYPE included, give null, so
        // attributeTypeToString(attributeTypeToInt(null)) returns null.
        String returnValue = null;
        switch (attributeType) {
        case AttributeTypeIf.CDATA:
            returnValue = "CDATA";
            break;
        case AttributeTypeIf.ID:
            returnValue = "ID";
            break;
        case AttributeTypeIf.IDREF:
            returnValue = "IDREF";
            break;
        case AttributeTypeIf.IDREFS:
            returnValue = "IDREFS";
            break;
        case AttributeTypeIf.ENTITY:
            returnValue = "ENTITY";
            break;
        case AttributeTypeIf.ENTITIES:
            returnValue = "ENTITIES";
            break;
        case AttributeTypeIf.NMTOKEN:
            returnValue = "NMTOKEN";
            break;
        case AttributeTypeIf.NMTOKENS:
            returnValue = "NMTOKENS";
            break;
        case AttributeTypeIf.NOTATION:
            returnValue = "NOTATION";
            break;
        }
        return returnValue;
    }

    @Override
    public DomNode createCopy(DomDocument document) {
        // The copy is built in the target document, carrying over both values, the specified flag,
        // the type and the namespaces setting rather than copying storage.
        return document.createAttributeInternal(getNamespaceURI(), getName(), getValue(), getRawValue(), getSpecified(), getAttrType(), getNamespacesNode());
    }

    @Override
    public String getLocationStep() {
        // Builds the path step from the qualified name, e.g. "@xml:lang".
        return '@' + getName();
    }

    @Override
    public String getNodeValue() {
        return getValue();
    }

    @Override
    public void setNodeValue(String nodeValue) {
        setValue(nodeValue);
    }

    @Override
    public DomNode appendChild(Node newChild) {
        // Appending a text child concatenates its text onto the end of the value.
        return addTextNode(newChild, false);
    }

    /**
     * Only text and entity reference nodes are accepted. A node held by another parent is detached
     * first, and the value is then extended: with value "ab" and new text "c", append gives "abc"
     * and insert-before gives "cab". When the node's parent is already this attribute, as for the
     * proxy child, the value is left unchanged.
     */
    private DomNode addTextNode(Node newChild, boolean insertBefore) {
        checkReadOnly();
        short type = newChild.getNodeType();
        if (type != Node.TEXT_NODE && type != Node.ENTITY_REFERENCE_NODE) {
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "only entity references and text-nodes allowed here");
        }

        DomNode newDomChild = (DomNode) newChild;
        checkSameOwner(newDomChild);

        Node parentNode = newChild.getParentNode();
        if (!equals(parentNode)) {
            if (parentNode != null) {
                parentNode.removeChild(newChild);
            }

            String oldValue = getNodeValue();
            String newValue = getTextValue(newChild);
            if (insertBefore) {
                setValue(newValue + oldValue);
            } else {
                setValue(oldValue + newValue);
            }
        }

        return newDomChild;
    }

    @Override
    public boolean hasChildNodes() {
        // True exactly when the value is non-empty, matching createChildFromText, which returns no
        // child for an empty value.
        return getValue().length() != 0;
    }

    @Override
    public MinetraNodeListIf getChildNodes() {
        return new AttrChildNodeList();
    }

    @Override
    public DomNode getFirstChild() {
        return createChildFromText();
    }

    @Override
    DomNode getLastChildInternal() {
        return createChildFromText();
    }

    @Override
    public DomNode removeChild(Node oldChild) {
        // The only node whose parent is this attribute is the text proxy. Removal empties the
        // value and returns a fresh text node holding the old text, not the node passed in.
        if (!this.equals(oldChild.getParentNode())) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "old child not found error");
        }

        String oldValue = getValue();
        setValue("");
        return getOwnerDocument().createTextNode(oldValue);
    }

    @Override
    public DomNode insertBefore(Node newChild, Node refChild) {
        // A null reference node means append; any valid reference can only be the single proxy
        // child, so the new text is prepended.
        if (refChild != null && !this.equals(refChild.getParentNode())) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "old child not found error");
        }
        return addTextNode(newChild, refChild != null);
    }

    @Override
    public DomNode replaceChild(Node newChild, Node oldChild) {
        // Removal empties the value first, so after the append the value equals the new text
        // alone: "old" replaced by text "new" gives "new".
        DomNode result = removeChild(oldChild);
        appendChild(newChild);
        return result;
    }

    /**
     * Anything not a Text node is cast to DomEntityReference, which holds because addTextNode
     * admits only text and entity reference nodes; a null text becomes "" so concatenation never
     * inserts "null".
     */
    private String getTextValue(Node node) {
        String value = null;
        if (node instanceof Text) {
            value = node.getNodeValue();
        } else {
            value = ((DomEntityReference) node).determineAttrTextValue();
        }
        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * A new proxy is created on every call, so repeated calls return distinct objects that still
     * compare equal through TextChildProxy.equals; an empty value yields null.
     */
    private DomText createChildFromText() {
        String value = getValue();
        DomText textChildNode;
        if ("".equals(value)) {
            textChildNode = null;
        } else {
            textChildNode = new TextChildProxy(this);
        }
        return textChildNode;
    }

    /**
     * Text node without page storage (constructed with a null page) that reads and writes the
     * owning attribute's value. It is always the attribute's only child, has no siblings,
     * splitText returns the proxy itself without splitting and normalize does nothing.
     */
    private static class TextChildProxy extends DomRegularText {
        private final DomAttr attr;

        TextChildProxy(DomAttr attribute) {
            super(null, 0);
            this.attr = attribute;
        }

        @Override
        public DomDocument getOwnerDomDocument() {
            return attr.getOwnerDomDocument();
        }

        @Override
        public boolean getReadOnly() {
            return attr.getReadOnly();
        }

        @Override
        public DomText createCopy(DomDocument document) {
            return document.createTextNode(getData());
        }

        @Override
        public String getNodeValue() {
            String value = attr.getValue();
            return (value == null) ? "" : value;
        }

        @Override
        public void setNodeValue(String nodeValue) {
            attr.setValue(nodeValue);
        }

        @Override
        public DomNode getParentNode() {
            return attr;
        }

        @Override
        public DomNode getNextSibling() {
            return null;
        }

        @Override
        public DomNode getPreviousSibling() {
            return null;
        }

        @Override
        public void normalize() {}

        @Override
        public String getData() {
            return attr.getValue();
        }

        @Override
        public void setData(String data) {
            attr.setValue(data);
        }

        @Override
        public Text splitText(int offset) {
            return this;
        }

        @Override
        public int hashCode() {
            return attr.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hashCode both delegate to the wrapped attribute, so any two proxies of
            // the same attribute are interchangeable in hashed collections.
            if (attr == null) {
                return o == null;
            }
            return (o instanceof TextChildProxy) && attr.equals(((TextChildProxy) o).attr);
        }
    }

    /**
     * Live view: length and item are recomputed from the current value on each call, so the list
     * holds zero or one node and any index other than 0 gives null.
     */
    private class AttrChildNodeList implements MinetraNodeListIf {
        @Override
        public int getLength() {
            return (createChildFromText() == null) ? 0 : 1;
        }

        @Override
        public DomNode item(int index) {
            if (index != 0) {
                return null;
            }
            return createChildFromText();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteNode() {
        // Deletion frees the node's persistent storage.
        deletePersistentObject();
    }

    @Override
    public String asString() {
        return getValue();
    }

    @Override
    public DomNode getXQueryParentNode() {
        return getOwnerElement();
    }

    /**
     * The query engine's parent of an attribute is its owner element, as for getXQueryParentNode.
     */
    @Override
    public DomNode getParentDomNode() {
        return getOwnerElement();
    }

    @Override
    public DomNode getXQueryFirstChild() {
        return null;
    }

    @Override
    public XQueryValueIf getXQueryLastChild() {
        return null;
    }

    @Override
    public DomLocation oneUp() {
        return getOwnerElement();
    }

    @Override
    public DomLocation oneUp(DomLocation absoluteRoot) {
        // Stops at the given root: walking up from the root attribute itself returns null instead
        // of its owner element.
        return this.equals(absoluteRoot) ? null : getOwnerElement();
    }

    @Override
    public String getStringValue() {
        return getValue();
    }

    /**
     * Return node range covering the node's string value.
     */
    @Override
    public DomRange getCoveringRange() {
        // The range spans the whole value, e.g. "abc" gives points 0 and 3; a null value gives an
        // empty range from 0 to 0.
        String value = getValue();
        int index = 0;
        if (value != null) {
            index = value.length();
        }
        return new DomRange(new DomPoint(this, 0), new DomPoint(this, index));
    }

    @Override
    public void serializePostProcess(DataStreamWriter serializer) {}

    @Override
    public void deserializePostProcess(Deserializer deserializer) {
        // Stored name codes are remapped against the namebase current during deserialization;
        // changeNamebaseCodes does the same against the namebase being replaced.
        substituteNamebaseCodes(deserializer.currentNamebase());
    }

    @Override
    public void changeNamebaseCodes(Namebase oldNamebase) {
        substituteNamebaseCodes(oldNamebase);
    }

    @Override
    void preRename() {}

    @Override
    void postRename() {
        // A defaulted attribute that is renamed becomes specified, and the owner element then
        // re-applies its default attributes, since the defaulted name is no longer present.
        if (!getSpecified()) {
            setSpecified(true);
            DomElement owner = getOwnerElement();
            if (owner != null) {
                owner.setDefaultAttributes();
            }
        }
    }

    @Override
    void postRenameBeforeAddingToIndexes() {
        // A renamed attribute that becomes xml:id is typed ID; any other rename resets the type to
        // CDATA, dropping a type taken from a DTD.
        if ("http://www.w3.org/XML/1998/namespace".equals(getNamespaceURI()) && "id".equals(getLocalName())) {
            setId();
        } else {
            setAttrType(AttributeTypeIf.CDATA);
        }
    }

    /*
     * For consistency check of this node
     */
    @Override
    public boolean checkDomNodeConsistency(DomNode inputParam, ReportPrinter pw) {
        // inputParam is the element that is expected to own this attribute; the base check runs
        // with a null parameter. A missing or different owner is reported, the raw value is read
        // only to surface storage errors, and any Throwable is reported and turns the result to
        // false.
        boolean result;
        try {
            result = super.checkDomNodeConsistency(null, pw);
            DomElement ownerElement = (DomElement) inputParam;
            DomElement actualOwnerElement = getOwnerElement();
            if (actualOwnerElement == null || !actualOwnerElement.equals(ownerElement)) {
                pw.println("attribute node : " + this + " of element node : " + ownerElement + " has incorrect owner element value : " + actualOwnerElement);
                result = false;
            }
            @SuppressWarnings("unused")
            String rawValue = getRawValue(); // to expose exceptions if any
        } catch (Throwable t) {
            printDomNodeErrorMessage("element's node : " + inputParam + "attribute node", t, pw);
            result = false;
        }
        return result;
    }

    /*
     * For testing the consistency checker by creating corrupt nodes on demand in a segment
     */
    @Override
    public void corruptNode(Segment.SegmentCorruptionType corruptionType) {
        // Only the owner-element corruption type changes this node; any other corruption type
        // leaves it untouched.
        if(corruptionType == Segment.SegmentCorruptionType.CORRUPT_DOM_ATTR_OWNER_ELEM) {
            setOwnerDomElement(null);
        }
    }
}
