/*
 * Exposes a DOM element declaration node as an ASElementDecl by reading and rewriting that node in
 * place. A PCDATA-only element carries type="string" and has no child. Other content kinds live in
 * a first child complexType whose "content" attribute holds mixed, empty or elementOnly, and whose
 * "attribute" children survive content clearing. Attribute declarations are separate elements
 * under the root, linked back by an "ext:element" attribute equal to this element's name and found
 * through getAttributeDeclNodes. buildCache condenses the content model into a ContentSpec, and
 * the static validateChildren later checks a list of child names against it.
 */
package com.minetra.dom.storage;

import com.minetra.dom.DomElement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASAttributeDecl;
import org.w3c.dom.as.ASContentModel;
import org.w3c.dom.as.ASDataType;
import org.w3c.dom.as.ASElementDecl;
import org.w3c.dom.as.ASException;
import org.w3c.dom.as.ASNamedObjectMap;
import org.w3c.dom.as.ASObject;

public final class ElementDecl extends AbstractModel implements ASElementDecl {
    /**
     * Name under which text children appear in the lists given to validateChildren.
     */
    private static final String PCDATA_NAME = "#PCDATA";
    private static final String COMPLEX_TYPE = "complexType";
    private static final String ELEMENT_ONLY = "elementOnly";
    private static final String EMPTY = "empty";
    private static final String MIXED = "mixed";
    private static final String STRING = "string";
    private static final String ATTRIBUTE = "attribute";

    ElementDecl(Node relatedNode, DtdDocument asDoc, boolean internalSubsetOnly) {
        super((short) 1, relatedNode, asDoc, internalSubsetOnly);
    }

    // ASObject ------------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see org.w3c.dom.as.ASObject#getObjectName()
     */
    public String getObjectName() {
        return getDeclAttribute("name");
    }

    /* (non-Javadoc)
     * @see org.w3c.dom.as.ASObject#setObjectName(java.lang.String)
     */
    public void setObjectName(String objectName) {
        setDeclAttribute("name", objectName);
    }

    // ASElementDecl -------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see org.w3c.dom.as.ASElementDecl#getStrictMixedContent()
     */
    public boolean getStrictMixedContent() {
        // No strict-mixed state is kept, so this always reports false.
        return false;
    }

    /* (non-Javadoc)
     * @see org.w3c.dom.as.ASElementDecl#setStrictMixedContent(boolean)
     */
    public void setStrictMixedContent(boolean strictMixedContent) {
        checkModifiable();
    }

    /* (non-Javadoc)
     * @see org.w3c.dom.as.ASElementDecl#getElementType()
     */
    public ASDataType getElementType() {
        // Only two type codes come out: 1 for a PCDATA-only declaration and 1001 for any other,
        // matching the check setElementType makes on code 1.
        if (getIsPCDataOnly()) {
            return new DataType2((short) 1);
        } else {
            return new DataType2((short) 1001);
        }
    }

    /* (non-Javadoc)
     * @see org.w3c.dom.as.ASElementDecl#setElementType(org.w3c.dom.as.ASDataType)
     */
    public void setElementType(ASDataType elementType) {
        checkModifiable();
        // Only code 1 counts as PCDATA-only and any other code selects structured content; nothing
        // changes when the kind already matches.
        boolean isPCDataOnly = elementType.getDataType() == 1;
        if (isPCDataOnly != getIsPCDataOnly()) {
            Element declaration = (Element) getRelatedNode();
            if (isPCDataOnly) {
                declaration.setAttribute("type", ElementDecl.STRING);
                declaration.removeAttribute("content");
            } else {
                declaration.removeAttribute("type");
                // Switching away from PCDATA sets "content" on the declaration node itself and
                // strips non-attribute children from its first child, leaving attribute
                // declarations in place.
                declaration.setAttribute("content", "unknown");
                Node child = declaration.getFirstChild();
                if (child != null) {
                    this.clearContent(child);
                }

            }
        }
    }

    /**
     * Removes every child except those whose local name is "attribute"; the next sibling is read
     * before removal because a removed node no longer links to its former siblings.
     */
    private void clearContent(Node complexType) {
        Node child = complexType.getFirstChild();
        while (child != null) {
            Node nextChild = child.getNextSibling();
            if (!child.getLocalName().equals(ATTRIBUTE)) {
                child.getParentNode().removeChild(child);
            }
            child = nextChild;
        }
    }

    /* (non-Javadoc)
     * @see org.w3c.dom.as.ASElementDecl#getIsPCDataOnly()
     */
    public boolean getIsPCDataOnly() {
        // Only the exact value "string" counts; a missing type or any other value means structured
        // content.
        return STRING.equals(getDeclAttribute("type"));

    }

    /* (non-Javadoc)
     * @see org.w3c.dom.as.ASElementDecl#setIsPCDataOnly(boolean)
     */
    public void setIsPCDataOnly(boolean isPCDataOnly) {
        if (isPCDataOnly) {
            // With no child there is no complexType to discard, so setting the type is enough.
            if (!getRelatedNode().hasChildNodes()) {
                setDeclAttribute("type", STRING);
            } else {
                Element complexType = (Element) getRelatedNode().getFirstChild();
                // A complexType that still has children, whether particles or attribute
                // declarations, blocks the switch with code 5000 rather than silently dropping
                // them.
                if (complexType.hasChildNodes()) {
                    throw new ASException((short) 5000, "Content-type is " +
                        "incompatible with PCData, please remove the current content model first");
                }
                getRelatedNode().removeChild(complexType);
                setDeclAttribute("type", STRING);
            }
        } else {
            // A string-typed declaration already reports content type 3, so a direct
            // setContentType(3) would be a no-op. Going through 1 first removes the type and
            // creates an empty complexType, and the second call then marks it mixed. Example:
            // type="string" with no child becomes a complexType with content="empty", then
            // content="mixed".
            if (STRING.equals(getDeclAttribute("type"))) {
                this.setContentType((short) 1);
                this.setContentType((short) 3);
            }
        }
    }

    /* (non-Javadoc)
     * @see org.w3c.dom.as.ASElementDecl#getContentType()
     */
    public short getContentType() {
        // With no child, type="string" gives 3 and anything else gives 1. With a complexType,
        // mixed gives 3, empty gives 1 and elementOnly gives 4. Any other value gives 2, including
        // a missing attribute, which DOM reads as an empty string. The first child is cast to
        // Element.
        Element complexType = (Element) getRelatedNode().getFirstChild();
        if (complexType == null) {
            String typeAttr = ((Element) getRelatedNode()).getAttribute("type");
            if (typeAttr.equals(STRING)) {
                return 3;
            }
            return 1;
        }
        String contentAttr = complexType.getAttribute("content");

        if (contentAttr.equals(MIXED)) {
            return 3;
        } else if (contentAttr.equals(EMPTY)) {
            return 1;
        } else if (contentAttr.equals(ELEMENT_ONLY)) {
            return 4;
        }
        return 2;
    }

    /* (non-Javadoc)
     * @see org.w3c.dom.as.ASElementDecl#setContentType(short)
     */
    public void setContentType(short contentType) {
        // Nothing is touched when the requested code already matches, so repeating a call changes
        // nothing.
        if (contentType != getContentType()) {
            Element complexType = (Element) getRelatedNode().getFirstChild();

            switch (contentType) {
                // Mixed keeps any existing particles. The type attribute is dropped because the
                // complexType now holds the content.
                case 3:
                    this.removeAttr((Element) getRelatedNode(), "type");
                    if (complexType == null) {
                        complexType = this.createElement(COMPLEX_TYPE);
                        getRelatedNode().appendChild(complexType);
                    }
                    this.setAttr(complexType, "content", MIXED);
                    // element is a string type AND has a group of subelements
                    break;
                case 4:
                    // Element-only also keeps existing particles, and drops the type attribute
                    // only when it has to create the complexType.
                    if (complexType == null) {
                        this.removeAttr((Element) getRelatedNode(), "type");
                        complexType = this.createElement(COMPLEX_TYPE);
                        getRelatedNode().appendChild(complexType);
                    }
                    this.setAttr(complexType, "content", ELEMENT_ONLY);
                    // element is a complexType and has a group of subelements

                    break;
                case 1:
                    // Empty content strips particles but keeps attribute declarations before
                    // marking the complexType.
                    if (complexType != null) {
                        this.clearContent(complexType);
                    } else {
                        this.removeAttr((Element) getRelatedNode(), "type");
                        complexType = this.createElement(COMPLEX_TYPE);
                        getRelatedNode().appendChild(complexType);
                    }
                    this.setAttr(complexType, "content", EMPTY);
                    // element is empty, neither of the above
                    break;
                case 2:
                    // Code 2 is stored as a complexType without a "content" attribute, so that
                    // attribute is removed after clearing particles.
                    if (complexType != null) {
                        this.clearContent(complexType);
                        complexType.removeAttribute("content");
                    } else {
                        this.removeAttr((Element) getRelatedNode(), "type");
                        complexType = this.getSchemaDocument().createElement(COMPLEX_TYPE);
                        getRelatedNode().appendChild(complexType);
                    }
                    break;
                // Any code outside 1 to 4 ends here, because getContentType never returns such a
                // code and the equality check above cannot skip it.
                default:
                    throw new ASException((short) 2, "Unknown content type");
            }
        }
    }

    /* (non-Javadoc)
    * @see org.w3c.dom.as.ASElementDecl#getASContentModel()
    */
    public ASContentModel getASContentModel() {
        // Without a complexType the returned model wraps the declaration node itself.
        Node child = this.getRelatedNode().getFirstChild();
        if (child != null) {
            return new DomContentModel(child, getDtdDocument(), internalSubsetOnly);
        } else {
            return new DomContentModel(this.getRelatedNode(), getDtdDocument(), internalSubsetOnly);
        }
    }

    /* (non-Javadoc)
    * @see org.w3c.dom.as.ASElementDecl#setASContentModel(org.w3c.dom.as.ASContentModel)
    */
    public void setASContentModel(ASContentModel asContentModel) {
        DomContentModel cm = (DomContentModel) asContentModel;
        Element currentComplexType = (Element) getRelatedNode().getFirstChild();
        // A null model clears particles but keeps the complexType, its content attribute and its
        // attribute declarations, so the content type is unchanged.
        if (cm == null) {
            // remove the content from the element
            if (currentComplexType != null) {
                this.clearContent(currentComplexType);
            }
        } else {
            Element relatedCMNode = (Element) cm.getRelatedNode();

            if (relatedCMNode.getLocalName().equals(COMPLEX_TYPE)) {
                Node relatedCMNodeCopy;
                // An attached complexType is deep-cloned so its current parent keeps its own
                // model; a detached one is adopted directly.
                if (relatedCMNode.getParentNode() == null) { // a detached complexType is used as is
                    relatedCMNodeCopy = relatedCMNode;
                } else {
                    relatedCMNodeCopy = relatedCMNode.cloneNode(true);
                }
                // Occurrence bounds are stripped from the copy only, so a cloned source keeps
                // them.
                this.removeAttr((Element) relatedCMNodeCopy, "minOccurs");
                this.removeAttr((Element) relatedCMNodeCopy, "maxOccurs");

                if (currentComplexType != null) {
                    // Replace first, then move attribute children out of the now-detached old
                    // complexType, so attribute declarations stay with the element.
                    getRelatedNode().replaceChild(relatedCMNodeCopy, currentComplexType);
                    this.moveAttributes(currentComplexType, relatedCMNodeCopy);
                } else {
                    getRelatedNode().appendChild(relatedCMNodeCopy);
                }
                // The string marker must go, or getIsPCDataOnly would still report true even
                // though a complexType now holds the content.
                this.removeDeclAttribute("type");
            } else {
                // Any model node that is not a complexType is treated as text-only content: the
                // current complexType, attribute children included, is removed and type="string"
                // is set.
                if (currentComplexType != null) {
                    getRelatedNode().removeChild(currentComplexType);
                }
                this.setAttr((Element) getRelatedNode(), "type", STRING);
            }
        }
    }

    /**
     * Moves each "attribute" child from source to target; appendChild detaches it from the source,
     * which is why the next sibling is captured first.
     */
    private void moveAttributes(Node sourceComplexType, Node targetComplexType) {
        Node possibleAttribute = sourceComplexType.getFirstChild();
        while (possibleAttribute != null) {
            Node nextNode = possibleAttribute.getNextSibling();
            if (possibleAttribute.getLocalName().equals(ATTRIBUTE)) {
                targetComplexType.appendChild(possibleAttribute);
            }
            possibleAttribute = nextNode;
        }
    }

    /**
     * Map view over this element's attribute declarations, rebuilt from the document through
     * getAttributeDeclNodes. getASAttributeDecls returns a fresh instance on each call.
     */
    private class AttributeDeclMap extends AttributeMap {
        @Override
        Map<String, ASObject> loadAttributeDecls() {
            Iterator<DomElement> attributes = getAttributeDeclNodes(getObjectName());
            Map<String, ASObject> result = new HashMap<String, ASObject>();
            // Keyed by the "name" attribute; if two declarations share a name, the later one in
            // iteration wins.
            while (attributes.hasNext()) {
                DomElement attDecl = attributes.next();
                String name = attDecl.getAttribute("name");
                result.put(name, new SchemaAttributeDecl(attDecl, getDtdDocument(), internalSubsetOnly));
            }
            return result;
        }

        @Override
        ASObject getAttributeDecl(String name) {
            return findAttributeDecl(name);
        }

        @Override
        ASObject addAttributeDecl(ASObject item) {
            Element attDecl = (Element) ((SchemaAttributeDecl) item).getRelatedNode();
            String attName = attDecl.getAttribute("name");

            getAttributeDecl(attName);

            Element root = getRootElement();
            // The node is appended to the root even if it is attached elsewhere, since appendChild
            // moves it, and is then linked to this element by name.
            root.appendChild(attDecl);
            ElementDecl.this.setAttr(attDecl, "ext:element", getObjectName());
            return item;
        }
    }
    public ASNamedObjectMap getASAttributeDecls() {
        return new AttributeDeclMap();
    }

    public void setASAttributeDecls(ASNamedObjectMap asAttributeDecls) {
        // Items are added one by one without unlinking declarations already linked; each item must
        // be a SchemaAttributeDecl or the cast fails.
        for (int i = 0; i < asAttributeDecls.getLength(); i++) {
            this.addASAttributeDecl((ASAttributeDecl) asAttributeDecls.item(i));
        }
    }

    public void addASAttributeDecl(ASAttributeDecl attributeDecl) {
        SchemaAttributeDecl attributeDeclImpl = (SchemaAttributeDecl) attributeDecl;
        Element attributeElt = (Element) attributeDeclImpl.getRelatedNode();

        String attrName = this.getAttr(attributeElt, "name");
        this.findAttributeDecl(attrName);

        // Only a detached declaration is placed under the root; one already in the tree stays
        // where it is and is only relinked.
        if (attributeElt.getParentNode() == null) {
            attributeDeclImpl.getRootElement().appendChild(attributeElt);
        }

        this.setAttr(attributeElt, "ext:element", this.getObjectName());
    }

    public ASAttributeDecl removeASAttributeDecl(ASAttributeDecl attributeDecl) {
        SchemaAttributeDecl attributeDeclImpl = (SchemaAttributeDecl) attributeDecl;
        Element attributeElt = (Element) attributeDeclImpl.getRelatedNode();

        // Unlinking only drops the ext:element attribute; the declaration element stays in the
        // document, and the argument is returned as is.
        this.removeAttr(attributeElt, "ext:element");
        return attributeDecl;
    }

    /**
     * Linear search returning a new wrapper for the first declaration whose name equals attrName,
     * or null when none matches. attrName must be non-null because equals is called on it. The
     * match is touched on its owner context before wrapping.
     */
    ASObject findAttributeDecl(String attrName) {
        Iterator<DomElement> attributes = getAttributeDeclNodes(getObjectName());
        while (attributes.hasNext()) {
            DomElement attDecl = attributes.next();
            String attName = attDecl.getAttribute("name");
            if (attrName.equals(attName)) {
                attDecl.getOwnerContext().touch(attDecl);
                return new SchemaAttributeDecl(attDecl, getDtdDocument(), internalSubsetOnly);
            }
        }
        return null;
    }

    ContentSpec buildCache() {
        String elementName = getObjectName();
        Element prodElt = (Element) getRelatedNode().getFirstChild();
        ContentModelValidator regexp;
        Set<String> names;
        // No complexType means text-only content: production type 5 with no names and no
        // validator, which validateChildren checks with allPCData.
        if (prodElt == null) {
            return new ContentSpec(elementName, 5, null, null);
        }
        // The builder walks the complexType through DtdDocument.buildContentModel and yields the
        // production type, the set of allowed child names and a validator.
        ContentModelAutomatonBuilder builder = new ContentModelAutomatonBuilder();
        DtdDocument.buildContentModel(prodElt, builder);
        int prodType = builder.getProductionType();
        names = builder.getNames();
        regexp = builder.getValidator();
        return new ContentSpec(elementName, prodType, names, regexp);
    }

    /**
     * Returns null when childNames fits the cached production and an error message otherwise; text
     * children are expected as "#PCDATA" entries.
     */
    public static String validateChildren(List<String> childNames, ContentSpec eltDeclCache) {
        int prodType = eltDeclCache.getProductionType();
        String objectName = eltDeclCache.getElementName();
        switch (prodType) {
            case 1:
                // Empty content rejects any entry, text included.
                if (!childNames.isEmpty()) {
                    return "Element " + objectName + " has children where none where expected";
                }
                return null;
            case 2:
                return null;
            case 3:
                // Checks membership only, not order or counts. Example with names {a, b}: [a,
                // #PCDATA, b, a] passes, while [a, c] fails at 'c'.
                Set<String> names = eltDeclCache.getNames();
                for (String name : childNames) {
                    if (!names.contains(name) && !(PCDATA_NAME.equals(name))) {
                        return "Children of " + objectName + " do not match content model: " +
                                "Unexpected child: '" + name + "'";
                    }
                }
                return null;
            case 4:
                ContentModelValidator regexp = eltDeclCache.getRegexp();
                // Without a validator the children cannot be checked, so an error is returned
                // instead of passing.
                if (regexp != null) {
                    String reason = regexp.validateChildren(childNames);
                    if (reason == null) {
                        return null; // document is valid
                    }
                    return "Children of " + objectName + " do not match content model: " + reason;
                }
                return "No correct content model for validation checking of element " + objectName;
                
            case 5:
                if (allPCData(childNames)) {
                    return null;
                } else {
                    return "Element " + objectName + " has subelements where only text expected";
                }
            default:
                return "Error during checking";
        }
    }
    
    /**
     * True for an empty list, so a text-only element with no children is valid.
     */
    private static boolean allPCData(List<String> pcdataStrings) {
        for (int i = 0; i < pcdataStrings.size(); i++) {
            if (!pcdataStrings.get(i).equals(PCDATA_NAME)) {
                return false;
            }
        }
        return true;
    }

}
