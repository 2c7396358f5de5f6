/*
 * Presents one element declaration of a DOM schema model as a view over a schema DOM element. The
 * name lives in its "name" attribute, and a plain text element is marked by type="string". Any
 * other content is described by a complexType first child whose "content" attribute holds the
 * mode, and the setters edit that subtree in place to move between the two forms. Attribute
 * declarations are kept as separate elements under the schema root and tied to this element by an
 * "ext:element" attribute holding its name. initializeCache compiles the content model once into
 * an EltDeclCache, and the static checkProduction validates a list of child names against that
 * cache.
 */
package com.minetra.dom.as;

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

/**
 * Implementation of ASElementDecl
 */
public final class ASElementDeclImpl extends ASObjectImpl implements ASElementDecl {
    /**
     * Constructor
     */
    ASElementDeclImpl(Node node, DomSchemaDocument asd, boolean intOnly) {
        // Kind code 1 is handed to the base class; the entity declaration passes 4 for its own
        // kind.
        super((short) 1, node, asd, intOnly);
    }

    public String getObjectName() {
        return getRelatedAttribute("name");
    }

    public void setObjectName(String name) {
        setRelatedAttribute("name", name);
    }

    public boolean getStrictMixedContent() {
        return false;
    }

    public void setStrictMixedContent(boolean strictMixedContent) {
        throwUnsupportedException();
    }

    /**
     * Code 1 is returned only when the type attribute is "string"; every complexType-based or
     * untyped element gets 1001.
     */
    public ASDataType getElementType() {
        if(getIsPCDataOnly()) {
            return new ASDataTypeImpl((short) 1);
        } else {
            return new ASDataTypeImpl((short) 1001);
        }
    }

    public void setElementType(ASDataType elementType) {
        throwUnsupportedException();
        // The semantics of this does not really correspond to the XML Schema situation.
        // The elementType is a combination of the XML 1.0 content type and the data
        // type of the text.
        // For practical reasons: the best that can be done is to change between PCData only
        // elements and complex elements.
        boolean getisPCDataOnly = getIsPCDataOnly();
        if(getisPCDataOnly != getIsPCDataOnly()) {
            Element elt = (Element)getRelatedNode();
            if(getisPCDataOnly) {
                elt.setAttribute("type", "string");
                elt.removeAttribute("content");
            } else {
                elt.removeAttribute("type");
                elt.setAttribute("content", "unknown");
                Node firstChild = elt.getFirstChild();
                if(firstChild != null) {
                    clearComplexType(firstChild);
                }
            }
        }
    }

    /**
     * Removes every child of the given node except those whose local name is "attribute", so
     * attribute declarations survive a content reset.
     */
    private void clearComplexType(Node existingNode) {
        for(Node child = existingNode.getFirstChild(); child != null;) {
            // The next sibling is read before removal because a detached node no longer links to
            // its former siblings.
            Node next = child.getNextSibling();
            if(!child.getLocalName().equals("attribute")){
                child.getParentNode().removeChild(child);
            }
            child = next;
        }
    }

    public boolean getIsPCDataOnly() {
        return "string".equals(getRelatedAttribute("type"));
    }

    /**
     * For true, an element with a complexType child is converted only if that child is empty;
     * otherwise ASException 5000 is thrown before anything changes.
     */
    public void setIsPCDataOnly(boolean isPCDataOnly) {
        if(isPCDataOnly) {
            if(!getRelatedNode().hasChildNodes()) {
                setRelatedAttribute("type", "string");
            } else {
                Element firstChild = (Element)getRelatedNode().getFirstChild();
                if(firstChild.hasChildNodes())
                    throw new ASException((short) 5000, "Content-type is incompatible with PCData, please remove the current content model first");
                getRelatedNode().removeChild(firstChild);
                setRelatedAttribute("type", "string");
            }
        } else {
            // Currently the format is "string" for PCDATA elements
            if("string".equals(getRelatedAttribute("type"))) {
                // A "string" element already reports content type 3 (mixed), so a direct
                // setContentType(3) would do nothing; going through 1 first removes the type
                // attribute and creates an empty complexType, which the second call then marks
                // mixed.
                setContentType((short) 1);
                setContentType((short) 3);
            }
        }
    }

    /**
     * Codes: 1 empty, 2 any, 3 mixed, 4 element-only. Without a complexType child, a "string" type
     * counts as mixed (3) and anything else as empty (1). With one, content
     * "mixed"/"empty"/"elementOnly" maps to 3/1/4, and any other value, including a missing
     * attribute (getAttribute gives ""), yields 2.
     */
    public short getContentType() {
        Element firstChild = (Element)getRelatedNode().getFirstChild();
        if(firstChild == null) {
            String typeAttr = ((Element)getRelatedNode()).getAttribute("type");
            if(typeAttr.equals("string")) {
                return 3;
            } else {
                return 1;
            }
        } else {
            // TODO: Check legal values for content!!
            String contentAttr = firstChild.getAttribute("content");
            if(contentAttr.equals("mixed")) {
                return 3;
            } else if(contentAttr.equals("empty")) {
                return 1;
            } else if(contentAttr.equals("elementOnly")) {
                return 4;
            } else {
                return 2;
            }
        }
    }

    /**
     * Does nothing when the requested type equals the current one. Otherwise the complexType first
     * child is reused or created, and the element's type attribute is dropped, since the text form
     * and the complexType form are exclusive.
     */
    public void setContentType(short contentType) {
        if(contentType != getContentType()) {
            Element existingComplexType = (Element)getRelatedNode().getFirstChild();
            switch(contentType) {
            case 1:
                // Must be empty
                if(existingComplexType != null) {
                    // Keeps attribute declarations but drops the old particles before marking the
                    // type empty.
                    clearComplexType(existingComplexType);
                } else {
                    removeElementAttribute((Element)getRelatedNode(), "type");
                    existingComplexType = createElement("complexType");
                    getRelatedNode().appendChild(existingComplexType);
                }
                addElementAttribute(existingComplexType, "content", "empty");
                break;
            case 2:
                // Any
                if(existingComplexType != null) {
                    clearComplexType(existingComplexType);
                    // With no content attribute left, getContentType reads the mode back as 2
                    // (any).
                    existingComplexType.removeAttribute("content");
                } else {
                    removeElementAttribute((Element)getRelatedNode(), "type");
                    existingComplexType = (Element)getRelatedDocument().createElement("complexType");
                    getRelatedNode().appendChild(existingComplexType);
                }
                break;
            case 3:
                // Mixed
                removeElementAttribute((Element)getRelatedNode(), "type");
                if(existingComplexType == null) {
                    existingComplexType = createElement("complexType");
                    getRelatedNode().appendChild(existingComplexType);
                }
                addElementAttribute(existingComplexType, "content", "mixed");
                break;
            case 4:
                // Element-only
                if(existingComplexType == null) {
                    removeElementAttribute((Element)getRelatedNode(), "type");
                    existingComplexType = createElement("complexType");
                    getRelatedNode().appendChild(existingComplexType);
                }
                addElementAttribute(existingComplexType, "content", "elementOnly");
                break;
            default:
                // Any code outside 1–4 raises ASException 2; this is reached only when the code
                // differs from the current one.
                throw new ASException((short) 2, "Unknown content type");
            }
        }
    }

    /**
     * With no complexType child, the element node itself backs the returned model, so callers
     * always receive a model object.
     */
    public ASContentModel getASContentModel() {
        Node contentModelRoot = getRelatedNode().getFirstChild();
        if(contentModelRoot != null) {
            return new ASContentModelImpl(contentModelRoot, getASDoc(), internalSubsetOnly);
        } else {
            return new ASContentModelImpl(getRelatedNode(), getASDoc(), internalSubsetOnly);
        }
    }

    /**
     * null clears the current particles but keeps the complexType and its attribute children. A
     * complexType model replaces the existing one; any other model turns this element into a
     * "string" text element.
     */
    public void setASContentModel(ASContentModel contentModel) {
        // Copy child node from given ASContentModel.

        // Remove the existing Content Model
        ASContentModelImpl fcm = (ASContentModelImpl)contentModel;
        Element complexType = (Element)getRelatedNode().getFirstChild();

        if(fcm == null) {
            if(complexType != null) {
                clearComplexType(complexType);
            }
        } else {
            Element firstChild = (Element)fcm.getRelatedNode();

            if(firstChild.getLocalName().equals("complexType")) {
                Node copy;
                // If this is the first-time-use (the Schema Object is just created) we can use append this existing
                // element otherwise a copy is necessary
                if(firstChild.getParentNode() == null) {
                    copy = firstChild;
                } else {
                    copy = firstChild.cloneNode(true);
                }
                // Any top-level min/max occurs are undone as well
                removeElementAttribute((Element)copy, "minOccurs");
                removeElementAttribute((Element)copy, "maxOccurs");
                if(complexType != null) {
                    getRelatedNode().replaceChild(copy, complexType);
                    // The replaced complexType still holds its children after detaching, so its
                    // attribute declarations are moved onto the new one and end up after the
                    // copied content.
                    copyAttributeNodes(complexType, copy);
                } else {
                    getRelatedNode().appendChild(copy);
                }

                // Dropping the type attribute makes getIsPCDataOnly return false.
                removeRelatedAttribute("type");
            } else {
                // It must be "string"
                if(complexType != null) {
                    getRelatedNode().removeChild(complexType);
                }
                // Any model whose node is not a complexType is taken as PCData.
                addElementAttribute((Element)getRelatedNode(), "type", "string");
            }
        }
    }

    /**
     * Moves, not copies, each "attribute" child from src to dst; appendChild detaches it from src,
     * which is why next is captured first.
     */
    private void copyAttributeNodes(Node src, Node dst) {
        for(Node child = src.getFirstChild(); child != null;) {
            Node next = child.getNextSibling();
            if(child.getLocalName().equals("attribute")) {
                dst.appendChild(child);
            }
            child = next;
        }
    }

    public ASNamedObjectMap getASAttributeDecls() {
        return new GetASAttributeDeclsNamedObjectMap();
    }

    /**
     * Adds items in order; each goes through addASAttributeDecl, which removes a same-named
     * declaration first, so a later duplicate in attList wins.
     */
    public void setASAttributeDecls(ASNamedObjectMap attList) {
        for(int t=0; t<attList.getLength(); t++) {
            addASAttributeDecl((ASAttributeDecl)attList.item(t));
        }
    }

    /**
     * Declarations live under the schema root rather than inside this element. An existing
     * declaration of the same name for this element is removed first, and the ext:element value is
     * this element's current name.
     */
    public void addASAttributeDecl(ASAttributeDecl att) {
        ASAttributeDeclImpl attributeDecl = (ASAttributeDeclImpl)att;
        Element ad = (Element)attributeDecl.getRelatedNode();
        String attrName = getElementAttribute(ad, "name");

        removeAttributeDecls(attrName);

        // A detached declaration is appended to its own schema root; one already placed stays
        // where it is.
        if(ad.getParentNode() == null) {
            attributeDecl.getRelatedSchemaRoot().appendChild(ad);
        }
        addElementAttribute(ad, "ext:element", getObjectName());
    }

    /**
     * Remove an ASAttributeDecl from this ASElementDecl.
     */
    public ASAttributeDecl removeASAttributeDecl(ASAttributeDecl asAttributeDecl) {
        ASAttributeDeclImpl attributeDeclImpl = (ASAttributeDeclImpl)asAttributeDecl;
        Element attributeElt = (Element)attributeDeclImpl.getRelatedNode();

        removeElementAttribute(attributeElt, "ext:element");

        return asAttributeDecl;
    }

    // TODO: Optimize
	ASObject removeAttributeDecls(String name) {
        Iterator attributes = getAttributeDeclarationElements(getObjectName());

        while(attributes.hasNext()) {
            DomElement attDecl = (DomElement)attributes.next();
            String attName = attDecl.getAttribute("name");
            if(name.equals(attName)) {
                attDecl.getParentNode().removeChild(attDecl);
                return new ASAttributeDeclImpl(attDecl, getASDoc(), internalSubsetOnly);
            }
        }
        return null;
	}

    /**
     * An element with no complexType child yields production type 5, the text-only case in
     * checkProduction, with no names or regex. Otherwise RegexBuilder is filled by walking the
     * complexType subtree and supplies the production type, the allowed child names and the regex.
     */
    EltDeclCache initializeCache() {
        // super class cache pattern is used because there are quite a lot of subclasses.
        // Normally (default behaviour) we have a single element declaration for each tag name so
        // everybody goes looking for it (the factory does), each time the regex's are processed all
        // over again. We've added a cache to keep the element declarations around.

        String elementName = getObjectName();
        // There is always only one element because complex type is specifically mentioned
        // otherwise the maxOccur and such won't be parsed.
        Element prodElt = (Element)getRelatedNode().getFirstChild();

        if(prodElt==null) {
            return new EltDeclCache(elementName, 5, null, null);
        }
        // Recurse the subtree (it's all Element tags)
        RegexBuilder builder = new RegexBuilder();
        DomSchemaDocument.elementRecursePrint(prodElt, builder);
        int prodType = builder.getProdType();
        Set names = builder.getNames();
        Regex regexp = builder.getRegex();
        return new EltDeclCache(elementName, prodType, names, regexp);
    }

    /**
     * Returns null when the children (element names, with "#PCDATA" for text) satisfy the cached
     * production, else a message. For example, prodType 3 with names {a,b} accepts [b, #PCDATA, a]
     * because order and count are not checked, while [c] fails on 'c'.
     */
    public static String checkProduction(List<String> children, EltDeclCache eltDeclCache) {
        int prodType = eltDeclCache.getProdType();
        String objectName = eltDeclCache.getElementName();

        switch(prodType) {
        case 1:
            // Type 1 accepts only an empty list; even a single text entry fails.
            if(children.isEmpty())
                return null;
            else
                return "Element " + objectName + " has children where none where expected";
        case 2:
            // Any child nodes, even empty, are allowed
            return null;
        case 3:
            // --  check each child name
            Set names = eltDeclCache.getNames();
            for(Iterator chdi=children.iterator(); chdi.hasNext(); ) {
                String tempname = (String)chdi.next();
                if(!(names.contains(tempname) || "#PCDATA".equals(tempname))) {
                    return "Children of " + objectName +
                        " do not match content model: Unexpected child: '" + tempname + "'";
                }
            }
            return null;
        // Type 4 delegates order and count to the regex; a null regex is reported as a missing
        // model rather than a pass.
        case 4: {
            // This is getting interesting, we can use Regexes
            Regex regexp = eltDeclCache.getRegexp();
            if(regexp!=null) {
                String reason = regexp.match(children);
                if(reason==null) {
                    return null;
                } else {
                    return "Children of " + objectName +
                        " do not match content model: " + reason;
                }
            } else {
                // TODO: Should log all warnings
                return "No correct content model for validation checking of element " + objectName;
            }
        }
        // Type 5 passes on an empty list or one made only of "#PCDATA" entries.
        case 5:
            // Only text is allowed here
            if(pcdataOnly(children)) {
                return null;
            } else {
                return "Element " + objectName + " has subelements where only text expected";
            }
        }
        // Reached only for production codes other than 1–5.
        return "Error during checking";
    }

    /*
     *  Help method to return true when all strings in the list
     *  are a PCData string
     */
    private static boolean pcdataOnly(List pcdatastrs) {
        // An empty list gives true.
        int child_n = pcdatastrs.size();
        for(int i=0; i<child_n; i++) {
            if(!((String)pcdatastrs.get(i)).equals("#PCDATA")) return false;
        }
        return true;
    }

    /**
     * Map view of this element's attribute declarations; removals and insertions edit the schema
     * DOM directly.
     */
    private class GetASAttributeDeclsNamedObjectMap extends ASNamedObjectMapImpl {
        /**
         * Rebuilt from the schema tree on each call and keyed by "name"; if two declarations share
         * a name, the later one wins.
         */
        Map getItems() {
            Iterator attributes = getAttributeDeclarationElements(getObjectName());
            Map result = new HashMap();

            while(attributes.hasNext()) {
                DomElement attDecl = (DomElement)attributes.next();
                String name = attDecl.getAttribute("name");
                result.put(name, new ASAttributeDeclImpl(attDecl, getASDoc(), internalSubsetOnly));
            }
            return result;
        }

        ASObject removeItem(String name) {
            return removeAttributeDecls(name);
        }

        /**
         * Replaces any same-named declaration and appends the new one to the schema root, moving
         * it if it already has a parent. It links the declaration with ext:element and returns the
         * argument, not the replaced item.
         */
        ASObject setItem(ASObject arg) {
            Element attDecl = (Element)((ASAttributeDeclImpl)arg).getRelatedNode();
            String attName = attDecl.getAttribute("name");
            removeItem(attName);
            Element root = getRelatedSchemaRoot();
            root.appendChild(attDecl);
            ASElementDeclImpl.this.addElementAttribute(attDecl, "ext:element", getObjectName());
            return arg;
        }

    }
}
