/*
 * Implements an element node whose state lives in paged storage, with its attributes held as a
 * singly linked list that starts at getFirstAttr and is chained through getNextAttr. The element
 * is its own attribute map, since getAttributes returns this, so the map methods and the Element
 * attribute methods all walk and edit that same list. Changes to attributes first check read-only
 * state. The non-parsing paths wrap list edits in begin/endCriticalSection and report adds and
 * removals to the owner document's node indexes. Removals re-create DTD default values, and the
 * XLink accessors read xlink-namespace attributes and filter child elements by link type and
 * label. The schema methods find this element's XSElementDeclaration either by global lookup or by
 * searching the parent's content model, and they settle choice groups using preceding siblings.
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.index.MinetraIndex;
import com.minetra.dom.as.AttrDeclCache;
import com.minetra.dom.as.DomSchemaDocument;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNodeCallbackIf;
import com.minetra.dom.interfaces.MinetraNodeListIf;
import com.minetra.dom.namebase.Namebase;
import com.minetra.dom.xlink.XLinkUtil;
import com.minetra.dom.xlink.interfaces.MinetraArcIf;
import com.minetra.dom.xlink.interfaces.MinetraExtendedLinkIf;
import com.minetra.dom.xlink.interfaces.MinetraLocatorIf;
import com.minetra.dom.xlink.interfaces.MinetraResourceIf;
import com.minetra.dom.xlink.interfaces.MinetraSimpleLinkIf;
import com.minetra.dom.xlink.interfaces.MinetraTitleIf;
import com.minetra.kernel.Page;
import com.minetra.kernel.Segment;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.ReportPrinter;
import com.minetra.util.IteratorWrapper;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xquery.types.XQueryValue;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.xerces.xs.ItemPSVI;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNotationDeclaration;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xerces.xs.XSValue;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * An XML element node.
 */
public class DomElement extends DomElementStore implements
    MinetraElementIf, MinetraSimpleLinkIf, MinetraArcIf, MinetraResourceIf,
    MinetraLocatorIf, MinetraExtendedLinkIf, MinetraTitleIf, DomAttrMap {

    /**
     * Instances are tied to a page and a slot number, both handed to the stored-element
     * superclass. New elements are made through createElement rather than by calling this
     * constructor.
     */
    DomElement(Page p, int slotNr) {
        super(p, slotNr);
    }

    /**
     * Create an element
     */
    static DomElement createElement(DomDocument parent, String namespaceURI, String qualifiedName,
            boolean checkDefaultAttributes, boolean namespaces) {
        // The local part, namespace URI and prefix of qualifiedName are each turned into an
        // integer code through the document's namebase. The element keeps these codes, which is
        // why hasSameName can compare names as plain integers.
        int localcode, uricode, prefixcode;

        Namebase nameBase = parent.getNameBase();
        String localName = getLocalNameFromQName(qualifiedName);
        localcode = nameBase.getOrSet(localName);
        uricode = nameBase.getOrSet(namespaceURI);
        String prefix = getPrefixFromQName(qualifiedName);
        prefixcode = nameBase.getOrSet(prefix);

        // The element is built before DTD defaults are applied, because setDefaultAttributes looks
        // up declarations by the new element's node name and adds each default through
        // setAttributeNode.
        DomElement elem = createDomElement(parent, 0, namespaces, localcode, uricode,
            prefixcode, -1, -1);
        if (checkDefaultAttributes)
            elem.setDefaultAttributes();
        return elem;

    }

    /**
     * DOM method.
     *
     * @return this.
     */
    public DomAttrMap getAttributes() {
        // Because the element implements DomAttrMap itself, the returned map is live. A change
        // made through the map or through the Element methods is seen at once by both, and no
        // separate map object is ever created.
        return this;
    }

    /**
     * Always returns null.
     *
     * @return null
     */
    public String getNodeValue() {
        return null;
    }

    /**
     * Return the node type.
     *
     * @return ELEMENT_NODE
     */
    public short getNodeType() {
        return ELEMENT_NODE;
    }

    /**
     * Each of these package-private setters writes exactly one tree reference. Callers must keep
     * the parent, sibling and child links consistent with each other themselves.
     */
    void setParentNode(DomNode pn) {
        setParentRef(pn);
    }

    void setNextSibling(DomNode ns) {
        setNextSiblingRef(ns);
    }

    void setPreviousSibling(DomNode ps) {
        setPrevSiblingRef(ps);
    }

    void setFirstChild(DomNode cn) {
        setFirstChildRef(cn);
    }

    void setLastChild(DomNode cn) {
        setLastChildRef(cn);
    }

    /**
     * Returns the parent node, or null.
     *
     * @return the parent node, or null.
     */
    public DomNode getParentNodeInternal() {
        return getParentRef();
    }

    /**
     * Returns the nextSibling node, or null.
     *
     * @return the nextSibling node, or null.
     */
    public DomNode getNextSibling() {
        return getNextSiblingRef();
    }

    /**
     * Returns the previousSibling node, or null.
     *
     * @return the previousSibling node, or null.
     */
    public DomNode getPreviousSibling() {
        return getPrevSiblingRef();
    }

    /**
     * Returns the first child node, or null.
     *
     * @return the first child node, or null.
     */
    public DomNode getFirstChild() {
        return getFirstChildRef();
    }

    /**
     * Returns the last child node, or null.
     *
     * @return the last child node, or null.
     */
    DomNode getLastChildInternal() {
        return getLastChildRef();
    }

    /**
     * Returns the base URI to use for resolving relative links, taking
     * xml:base attributes into account.
     *
     * @return the base URI.
     */
    public String getBaseURI(boolean calledFromRestoringMarkup) {
        // Only an attribute whose node name is exactly xml:base is consulted. An absolute value is
        // returned as it stands. A relative one is resolved against the inherited base: an
        // inherited base of /docs/a.xml with value img/ gives /docs/img/.
        DomAttr attr = getAttributeNode("xml:base");
        if (attr == null)
            return getBaseURIFromParent(calledFromRestoringMarkup);
        String value = attr.getValue();
        // A value that cannot be parsed as a URI counts as not relative, so it is returned
        // unchanged rather than resolved.
        if (isRelativeURI(value)) {
            String parentURI = getBaseURIFromParent(calledFromRestoringMarkup);
            // With no inherited base, a relative xml:base cannot be resolved, so null is returned
            // instead of the raw attribute value.
            if (parentURI == null)
                return null;
            // URI.create throws IllegalArgumentException when the inherited base is not a
            // syntactically valid URI.
            URI base = URI.create(parentURI);
            return base.resolve(value).toString();
        }
        return value;
    }

    /**
     * A string counts as relative only when it parses and has no scheme. Input that fails to parse
     * reports false, so the caller keeps it as is.
     */
    private boolean isRelativeURI(String uri) {
        try {
            URI u = new URI(uri);
            return !u.isAbsolute();
        } catch (URISyntaxException e) {
        }
        return false;
    }

    /**
     * An element parent supplies its own base, which may itself have been adjusted by xml:base.
     * Entity reference and entity parents supply the base they report for their children. Any
     * other parent type, or having no parent at all, falls through to the owner document's base
     * URI.
     */
    private String getBaseURIFromParent(boolean calledFromRestoringMarkup) {
        DomNode parentNode = getParentNode();
        if (parentNode != null) {
            switch (parentNode.getNodeType()) {
                case Document.ELEMENT_NODE:
                    return parentNode.getBaseURI(calledFromRestoringMarkup);
                case Document.ENTITY_REFERENCE_NODE:
                    return ((DomEntityReference) parentNode)
                            .getBaseURIOfChildren(calledFromRestoringMarkup);
                case Document.ENTITY_NODE:
                    return ((DomEntity) parentNode)
                            .getBaseURIOfChildren(calledFromRestoringMarkup);
                    // default is handled in last line
            }
        }
        return getOwnerDomDocument().getBaseURI(calledFromRestoringMarkup);
    }

    /**
     * Method from Element interface
     */
    public String getAttribute(String name) {
        // An absent attribute gives the empty string, never null, so callers cannot tell a missing
        // attribute from one with an empty value.
        Node attribute = getAttributeNode(name);
        return (attribute != null) ? attribute.getNodeValue() : "";
    }

    /**
     * Method from Element interface
     */
    public DomAttr getAttributeNode(String name) {
        // This is a linear scan in list order that returns the first attribute whose qualified
        // node name equals name exactly, so its cost grows with the attribute count.
        for (DomAttr attr = getFirstAttr(); attr != null; attr = attr.getNextAttr()) {
            if (name.equals(attr.getNodeName())) {
                return attr;
            }
        }
        return null;
    }

    /**
     * Method from Element interface
     */
    public DomAttr getAttributeNodeNS(String namespaceURI, String localName) {
        // A null or empty namespaceURI matches only attributes whose namespace URI is null; any
        // other URI must match exactly. Attributes created without namespaces have a null local
        // name and so never match here. The localName argument must not be null.
        for (DomAttr attr = getFirstAttr(); attr != null; attr = attr.getNextAttr()) {
            if (localName.equals(attr.getLocalName())) {
                if (namespaceURI == null || namespaceURI.length() == 0) {
                    if (attr.getNamespaceURI() == null) {
                        return attr;
                    }
                } else {
                    if (namespaceURI.equals(attr.getNamespaceURI())) {
                        return attr;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Method from Element interface
     */
    public String getAttributeNS(String namespaceURI, String localName) {
        Node attribute = getAttributeNodeNS(namespaceURI, localName);
        return (attribute != null) ? attribute.getNodeValue() : "";
    }

    /**
     * Method from Element interface
     */
    public MinetraNodeListIf getElementsByTagName(String tagname) {
        // The walker starts at this element and is given the tag name together with a "*" wildcard
        // argument. The returned node list is built over that walker.
        return new DomElementsByNameNodeList(new DomWildcardElementsByTagNameWalker(this, tagname, "*",
                true));
    }

    /**
     * Method from Element interface
     */
    public MinetraNodeListIf getElementsByTagNameNS(String namespaceURI, String localName) {
        return new DomElementsByNameNodeList(getElementsByTagNameWalkerNS(namespaceURI, localName));
    }

    /**
     * Method from Element interface
     */
    public String getTagName() {
        return getNodeName();
    }

    /**
     * Method from Element interface
     */
    public boolean hasAttribute(String name) {
        return getAttributeNode(name) != null;
    }

    /**
     * Method from Element interface
     */
    public boolean hasAttributeNS(String namespaceURI, String localName) {
        return getAttributeNodeNS(namespaceURI, localName) != null;
    }

    /**
     * Method from Element interface
     */
    public boolean hasAttributes() {
        // Default attributes count too, because setDefaultAttributes links them into the same list
        // as explicit ones.
        return getFirstAttr() != null;
    }

    /**
     * The caller must pass an attribute that is in this element's list, because the predecessor
     * scan stops only on a match. The indexes are told of the removal while the attribute is still
     * linked and still owned by this element.
     */
    private void removeAttrNode(DomAttr attr) {
        beginCriticalSection();
        DomDocument ownerDocument = getOwnerDomDocument();
        ownerDocument.updateNodeIndexes(attr, MinetraIndex.ChangeType.REMOVE);

        // This unlinks from a singly linked list. Removing the head moves the first-attribute
        // reference to the next node; otherwise the predecessor p is found and pointed past attr.
        // For a→b→c, removing b finds p = a with n = b, and a's next becomes c.
        DomAttr p = getFirstAttr();
        if (!p.equals(attr)) {
            for (;;) {
                DomAttr n = p.getNextAttr();
                if (n.equals(attr)) {
                    p.setNextAttr(attr.getNextAttr());
                    break;
                }
                p = n;
            }
        } else {
            setFirstAttr(p.getNextAttr());
        }

        // The detached attribute loses its next link and its owner and is registered as external.
        // This is the exact reverse of what addNewAttrNode does with unregisterAsExternal and
        // setOwnerDomElement.
        attr.setNextAttr(null);
        attr.setOwnerDomElement(null);
        attr.registerAsExternal();
        endCriticalSection();
    }

    /**
     * The DTD attribute declarations are fetched by this element's node name, and the default of
     * the declaration whose name equals name is returned. The result is null when there is no DTD
     * document, no matching declaration, or no default.
     */
    private String getDefaultValue(String name) {
        DomSchemaDocument as = getASDTDDoc();
        if (as != null) {
            Iterator<AttrDeclCache> attributeList = as.getDTDDeclCache().getAttributes(getNodeName());
            while (attributeList.hasNext()) {
                AttrDeclCache adi = attributeList.next();
                if (name.equals(adi.getAttrName())) {
                    return adi.getDefaultValue();
                }
            }
        }
        return null;
    }

    /**
     * Following DOM behaviour, a removed attribute that has a declared default comes back. A new
     * attribute carrying the default value, and the removed one's type, namespace and namespaces
     * flag, is added through setAttributeNode. When there is no default, nothing is added.
     */
    private void restoreDefaultValue(DomAttr attr) {
        String name = attr.getNodeName();
        String defaultValue = getDefaultValue(name);
        if (defaultValue != null) {
            DomAttr attribute = DomAttr.createAttr(getOwnerDomDocument(), name, defaultValue, null,
                    false, attr.getAttrType(), attr.getNamespaceURI(), attr.getNamespacesNode());
            setAttributeNode(attribute);
        }
    }

    /**
     * Method from Element interface
     */
    public void removeAttribute(String name) {
        // Matching is by qualified node name, and only the first match is removed. A name that is
        // not present is silently ignored, unlike removeAttributeNode, which throws.
        checkReadOnly();
        DomAttr attr = getFirstAttr();
        while (attr != null) {
            if (name.equals(attr.getNodeName())) {
                removeAttrNode(attr);
                // This must run after removeAttrNode. If it ran first, setAttributeNode would
                // already unlink attr in favour of the default, and the later removal would no
                // longer find attr in the list.
                restoreDefaultValue(attr);
                return;
            }
            attr = attr.getNextAttr();
        }
    }

    /**
     * Method from Element interface
     */
    public DomAttr removeAttributeNode(Attr oldAttr) {
        // Nodes are compared with equals rather than by name, so only the node passed in is
        // removed. A node that is not present raises NOT_FOUND_ERR. The node returned is the
        // detached original, not the default that may replace it.
        checkReadOnly();
        DomAttr attr = getFirstAttr();
        while (attr != null) {
            if (attr.equals(oldAttr)) {
                removeAttrNode(attr);
                restoreDefaultValue(attr);
                return attr;
            }
            attr = attr.getNextAttr();
        }
        throw new DOMException(DOMException.NOT_FOUND_ERR, "item to be removed not found error");
    }

    /**
     * Method from Element interface
     */
    public void removeAttributeNS(String namespaceURI, String localName) {
        // An attribute that is not found is ignored without any error.
        checkReadOnly();
        DomAttr attr = getAttributeNodeNS(namespaceURI, localName);
        if (attr != null) {
            removeAttrNode(attr);
            restoreDefaultValue(attr);
        }
    }

    /**
     * New attributes always go at the tail, so list order is insertion order, which item, getIndex
     * and precedesAttribute all expose. Reaching the tail takes one step per existing attribute.
     */
    private void addNewAttr(DomAttr attr) {
        DomAttr p = getFirstAttr();
        if (p == null) {
            setFirstAttr(attr);
        } else {
            DomAttr n;
            while ((n = p.getNextAttr()) != null) {
                p = n;
            }
            p.setNextAttr(attr);
        }
    }

    /**
     * This is the non-parsing path, so the owner check, the document check, the critical section
     * and the index update all apply.
     */
    private void addNewAttrNode(Attr attr) {
        addNewAttrNode(attr, false);
    }

    /**
     * With parsing set to true, the checks, the schema-type lookup, the critical section and the
     * index update are all skipped, and only linking and ownership happen. doCloneNode uses this
     * path for attributes it has just cloned.
     */
    public void addNewAttrNode(Attr attr, boolean parsing) {
        DomAttr domAttr = (DomAttr) attr;

        if (!parsing) {
            // An attribute already owned by a different element is rejected with
            // INUSE_ATTRIBUTE_ERR. An attribute whose owner is this element, or that has no owner,
            // passes this check.
            if (domAttr.getOwnerElement() != null) {
                if (!domAttr.getOwnerElement().equals(this)) {
                    throw new DOMException(DOMException.INUSE_ATTRIBUTE_ERR,
                            "in use attribute err, setNodeItem");
                }
            }

            if (!getOwnerDocument().equals(domAttr.getOwnerDocument()))
                throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "document ownerElement mismatch");
            // The section opens only after both checks have passed, so a DOMException thrown by
            // either check never leaves a section open.
            beginCriticalSection();
            // The attribute's schema type is set from this element's tag name before the attribute
            // joins the list.
            domAttr.setASAttributeType(getTagName()); // should NOT be done when
            // parsing
        }

        // This reverses the registerAsExternal call that removeAttrNode makes on detached
        // attributes.
        domAttr.unregisterAsExternal();
        addNewAttr(domAttr);
        domAttr.setOwnerDomElement(this);
        if (!parsing) {
            DomDocument ownerDocument = getOwnerDomDocument();
            // The indexes learn of the attribute only once it is linked and owned, and the section
            // closes straight after.
            ownerDocument.updateNodeIndexes(domAttr, MinetraIndex.ChangeType.ADD);
            endCriticalSection();
        }
    }

    /**
     * Method from Element interface
     */
    public void setAttribute(String name, String value) {
        // An existing attribute with the same node name keeps its identity and only gets the new
        // value. Otherwise a new non-namespace attribute is created, given the value, and then
        // appended, so the index update in addNewAttrNode runs with the final value.
        checkReadOnly();
        Attr attribute = getAttributeNode(name);
        if (attribute == null) {
            attribute = getOwnerDomDocument().createAttribute(name);
            attribute.setNodeValue(value);
            addNewAttrNode(attribute);
        } else {
            attribute.setNodeValue(value);
        }
    }

    /**
     * Method from Element interface
     */
    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) {
        // The lookup uses the local part of qualifiedName within namespaceURI. When nothing
        // matches, a non-namespace attribute that has the same qualified node name and a null
        // local name is dropped first, and then a new namespaced attribute is appended. When a
        // match exists, its node is kept, and it receives the new value and the prefix taken from
        // qualifiedName.
        checkReadOnly();
        Attr attribute = getAttributeNodeNS(namespaceURI, getLocalNameFromQName(qualifiedName));
        if (attribute == null) {
            DomAttr attr = getFirstAttr();
            while (attr != null) {
                if (qualifiedName.equals(attr.getNodeName())) {
                    if (attr.getLocalName() == null) {
                        removeAttrNode(attr);
                        break;
                    }
                }
                attr = attr.getNextAttr();
            }

            attribute = getOwnerDomDocument().createAttributeNS(namespaceURI, qualifiedName);
            attribute.setNodeValue(value);
            addNewAttrNode(attribute);
        } else {
            attribute.setNodeValue(value);
            attribute.setPrefix(getPrefixFromQName(qualifiedName));
        }
    }

    /**
     * When idAttr is not already an ID, it must be owned by this element. A new ID attribute with
     * the same name and value is then created, namespace-aware when idAttr has a local name, and
     * set through setAttributeNodeNS. The caller always gets idAttr back, not the new node; an
     * idAttr that is already an ID is returned with no checks at all.
     */
    public Attr setIdAttributeNode(Attr idAttr) {
        if (!((DomAttr) idAttr).isId()) {
            boolean level2 = idAttr.getLocalName() != null;
            if (!equals(idAttr.getOwnerElement())) {
                throw new DOMException(DOMException.NOT_FOUND_ERR, "item not found error");
            }
            Attr newAttr;
            if (level2) {
                newAttr = getOwnerDomDocument().createIDAttributeNS(idAttr.getNamespaceURI(),
                        idAttr.getName());
            } else {
                newAttr = getOwnerDomDocument().createIDAttribute(idAttr.getName());
            }
            newAttr.setValue(idAttr.getValue());
            setAttributeNodeNS(newAttr);
        }
        return idAttr;
    }

    /**
     * Method from Element interface
     */
    public DomAttr setAttributeNode(Attr newAttribute) {
        // Replacement is by qualified node name: the first attribute with that name is unlinked
        // without restoring its default, and it is returned. The new attribute is then appended,
        // so a replaced attribute moves to the end of the order. The result is null when nothing
        // was replaced.
        checkReadOnly();
        DomAttr attr;
        DomAttr oldAttr = null;
        String name = newAttribute.getNodeName();
        attr = getFirstAttr();
        while (attr != null) {
            if (name.equals(attr.getNodeName())) {
                oldAttr = attr;
                removeAttrNode(oldAttr);
                break;
            }
            attr = attr.getNextAttr();
        }

        addNewAttrNode(newAttribute);
        return oldAttr;
    }

    /**
     * Method from Element interface
     */
    public DomAttr setAttributeNodeNS(Attr newAttribute) {
        // An attribute with a null local name was created without namespaces, so it falls back to
        // replacement by node name.
        checkReadOnly();
        if (newAttribute.getLocalName() == null)
            return setAttributeNode(newAttribute);

        DomAttr attr, oldAttr = null;
        String nodeName = newAttribute.getNodeName();
        String localName = newAttribute.getLocalName();
        String namespaceURI = newAttribute.getNamespaceURI();
        attr = getFirstAttr();
        while (attr != null) {
            // Existing namespaced attributes match on local name plus namespace URI, where null
            // matches only null. Existing non-namespace attributes match on their full node name.
            // Adding x:id in namespace N therefore replaces either an attribute with local name id
            // in N or a plain attribute literally named x:id, whichever comes first.
            if (attr.getLocalName() != null) {
                if (localName.equals(attr.getLocalName())) {
                    if (namespaceURI == null ? attr.getNamespaceURI() == null : namespaceURI
                            .equals(attr.getNamespaceURI())) {
                        oldAttr = attr;
                        removeAttrNode(oldAttr);
                        break;
                    }
                }
            } else {
                if (nodeName.equals(attr.getNodeName())) {
                    oldAttr = attr;
                    removeAttrNode(oldAttr);
                    break;
                }
            }

            attr = attr.getNextAttr();
        }

        addNewAttrNode(newAttribute);
        return oldAttr;
    }

    /**
     * Element nodes have no value in DOM, so setting one has no effect.
     */
    public void setNodeValue(String nodeValue) {
    }

    // clone attributes in addition to cloning element.
    public DomElement doCloneNode(boolean deep, DomDocument targetDocument,
            MinetraNodeCallbackIf callbackObject) {
        // The superclass produces the element copy. Attributes are cloned here even for a shallow
        // clone, as DOM cloneNode requires, and they are attached with parsing set to true, which
        // skips the ownership, document and index work for the clone. The callback object goes
        // only to the element; attribute clones receive null.
        DomElement clonedElement = (DomElement) super.doCloneNode(deep, targetDocument, callbackObject);
        DomAttr attribute = getFirstAttr();
        DomAttr clonedAttr;
        while (attribute != null) {
            clonedAttr = (DomAttr) attribute.doCloneNode(deep, targetDocument, null);
            clonedElement.addNewAttrNode(clonedAttr, true);
            attribute = attribute.getNextAttr();
        }
        return clonedElement;
    }

    public java.util.Iterator<DomNamespaceNode> getNamespaceNodesIterator() {
        return new DomNamespaceNodesIterator(this);
    }

    /**
     * Only the local-name code and the namespace URI code are compared, never the prefix, so
     * a:item and b:item in the same namespace count as the same name. This holds only when both
     * elements' codes come from the same namebase.
     */
    public boolean hasSameName(DomElement element) {
        return element.getNameBasePostfixCode() == getNameBasePostfixCode()
                && element.getNameBaseNamespaceURICode() == getNameBaseNamespaceURICode();
    }

    /**
     * Following siblings are walked in order, non-element nodes are skipped, and the first element
     * with the same local name and namespace is returned. The result is null when there is none.
     */
    public Element getNextSiblingElementBySameName() {
        Node node = this;
        while (node.getNextSibling() != null) {
            node = node.getNextSibling();
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (hasSameName((DomElement) node)) {
                    return (Element) node;
                }
            }
        }
        return null;
    }

    /**
     * Each attribute's successor is read before that attribute is deleted, so the walk never
     * depends on the links of a node already deleted. The element itself is deleted last, by the
     * superclass.
     */
    public void deleteNode() {
        DomAttr attr = getFirstAttr();
        while (attr != null) {
            DomAttr next = attr.getNextAttr();
            attr.deleteNode();
            attr = next;
        }
        super.deleteNode();
    }

    /**
     * Builds a new element in parent that carries only this element's name. Its namespaces flag
     * selects whether the copy is created namespace-aware or as a plain element with a null
     * namespace.
     */
    public DomElement createCopy(DomDocument parent) {
        DomElement result;
        if (getNamespacesNode()) {
            result = parent.createElementInternal(getNamespaceURI(), getNodeName(), false, true);
        } else {
            result = parent.createElementInternal(null, getNodeName(), false, false);
        }
        return result;
    }

    /**
     * The position counts all child nodes, not only elements, and is 1-based, so a third child
     * gives node()[3]. A parentless element gives an empty step.
     */
    public String getLocationStep() {
        DomNode parent = getParentNode();
        return (parent == null) ? "" : "node()[" + (parent.getIndexForChild(this) + 1) + "]";
    }

    /**
     * Returns the value of the first attribute, in list order, whose type code is 1, or null when
     * no attribute has that code.
     */
    public String getIDValue() {
        NamedNodeMap attrs = getAttributes();
        for (int k = 0; k < attrs.getLength(); k++) {
            DomAttr attr = (DomAttr) attrs.item(k);
            if (attr.getAttrType() == 1)
                return attr.getValue();
        }
        return null;
    }

    /**
     * Does nothing when there is no DTD schema document; otherwise the declarations for this
     * element's node name drive the overload below.
     */
    public void setDefaultAttributes() {
        DomSchemaDocument as = getASDTDDoc();
        if (as != null) {
            Iterator<AttrDeclCache> attributeList = as.getDTDDeclCache().getAttributes(getNodeName());
            setDefaultAttributes(attributeList);
        }
    }

    /**
     * Only declarations that have a default, and whose name is not already present on the element,
     * are added. Explicit values are therefore never overwritten, and a repeated call adds nothing
     * new. New defaults get type code 15, no namespace URI, and a namespaces flag taken from
     * whether this element has a local name.
     */
    public void setDefaultAttributes(Iterator<AttrDeclCache> eltAttributeDecls) {
        while (eltAttributeDecls.hasNext()) {
            AttrDeclCache attrDecl = eltAttributeDecls.next();
            String attributeName = attrDecl.getAttrName();
            String defaultValue = attrDecl.getDefaultValue();
            if (defaultValue != null && getAttributes().getNamedItem(attributeName) == null) {
                DomAttr attribute = DomAttr.createAttr(getOwnerDomDocument(), attributeName,
                        defaultValue, null, false, 15, null,
                        getLocalName() != null);
                setAttributeNode(attribute);
            }
        }
    }

    /**
     * Each listed name that is present is marked as an ID; names with no matching attribute are
     * skipped.
     */
    public void resetAttributesTypes(Iterator<String> idAttributes) {
        while (idAttributes.hasNext()) {
            String attributeName = idAttributes.next();
            DomAttr attribute = getAttributes().getNamedItem(attributeName);
            if (attribute != null) {
                attribute.setId();
            }
        }
    }

    /**
     * Removes all default attributes and, if requested, resets ID
     * attributes.
     */
    void removeDefaultAndIDAttributes(boolean doIdAttributes) {
        // Attributes whose getSpecified is false are unlinked without their defaults being
        // restored, and specified ones are kept. After a removal, i restarts at 0, so no attribute
        // that slid into the freed position is skipped. For [a default, b, c default]: a is
        // removed and i restarts, b is kept with i = 1, c is removed and i restarts, b is kept
        // again, and the loop ends at length 1.
        int i;
        DomAttr attribute;
        NamedNodeMap attributes = getAttributes();
        i = 0;
        while (i < attributes.getLength()) {
            attribute = (DomAttr) attributes.item(i);
            if (!attribute.getSpecified()) {
                removeAttrNode(attribute);
                i = 0;
            } else {
                // When requested, specified attributes that have type code 1 are reset to code 0.
                if (doIdAttributes && attribute.getAttrType() == 1) {
                    attribute.setAttrType(0);
                }
                i++;
            }
        }
    }

    // XLinkIf methods

    public boolean isLink() {
        // True only for the six listed link types. Any other value, including the empty string of
        // an element with no XLink attributes, gives false.
        String linkType = getLinkType();
        return (linkType.equals("simple") || linkType.equals("extended") || linkType.equals("resource")
                || linkType.equals("arc") || linkType.equals("title") || linkType.equals("locator"));
    }

    /**
     * @return the xlink:type attribute value; if that is absent, "simple"
     *         when an xlink:href attribute is present.
     */
    public String getLinkType() {
        // The result is "simple" only when xlink:type is absent or empty and a non-empty
        // xlink:href is present. In every other case the raw type is returned, which may be "".
        String linkType = getAttributeNS("http://www.w3.org/1999/xlink", "type");
        if (linkType.equals("")) {
            String href = getAttributeNS("http://www.w3.org/1999/xlink", "href");
            if (href.length() > 0)
                return "simple";
        }
        return linkType;
    }

    /**
     * These accessors each read one attribute in the XLink namespace and return "" when it is
     * absent.
     */
    public String getTitle() {
        return getAttributeNS("http://www.w3.org/1999/xlink", "title");
    }

    public String getShow() {
        return getAttributeNS("http://www.w3.org/1999/xlink", "show");
    }

    public String getActuate() {
        return getAttributeNS("http://www.w3.org/1999/xlink", "actuate");
    }

    public String getArcRole() {
        return getAttributeNS("http://www.w3.org/1999/xlink", "arcrole");
    }

    public String getFrom() {
        return getAttributeNS("http://www.w3.org/1999/xlink", "from");
    }

    public String getTo() {
        return getAttributeNS("http://www.w3.org/1999/xlink", "to");
    }

    /**
     * Arc endpoints are looked up among the children of this element's parent and matched against
     * xlink:from here and xlink:to in the method below.
     */
    public IterableIterator<DomElement> getStartingResources() {
        return getResources(getFrom(), getParentNode());
    }

    public IterableIterator<DomElement> getEndingResources() {
        return getResources(getTo(), getParentNode());
    }

    /**
     * An empty label selects every resource and locator child of parent; any other label must
     * equal the child's xlink:label exactly. Matches are collected eagerly into a list in child
     * order, so later changes to the tree do not affect the iterator.
     */
    public IterableIterator<DomElement> getResources(String label, Node parent) {
        boolean allResources = label.equals("");
        List<DomElement> result = new ArrayList<DomElement>();

        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == ELEMENT_NODE) {
                DomElement element = (DomElement) child;
                String linkType = element.getLinkType();
                if (linkType.equals("resource") || linkType.equals("locator")) {
                    if (allResources || element.getLabel().equals(label)) {
                        result.add(element);
                    }
                }
            }
        }
        return IteratorWrapper.wrap(result.iterator());
    }

    public String getRole() {
        return getAttributeNS("http://www.w3.org/1999/xlink", "role");
    }

    /**
     * Only direct children are searched, and their link type must equal linkType exactly. This
     * includes the "simple" type that getLinkType derives from a bare xlink:href.
     */
    public IterableIterator<DomElement> getLinkElements(String linkType) {
        ArrayList<DomElement> result = new ArrayList<DomElement>();
        for (DomNode child = getFirstChild(); child != null; child = child
                .getNextSibling()) {
            if (child.getNodeType() == ELEMENT_NODE) {
                DomElement element = (DomElement) child;
                if (element.getLinkType().equals(linkType)) {
                    result.add(element);
                }
            }
        }
        return IteratorWrapper.wrap(result.iterator());
    }

    public IterableIterator<DomElement> getArcs() {
        return getLinkElements("arc");
    }

    public IterableIterator<DomElement> getResources() {
        return getLinkElements("resource");
    }

    public IterableIterator<DomElement> getLocators() {
        return getLinkElements("locator");
    }

    /**
     * key is a local name in the XLink namespace. The call ("arc", "from", "a") returns the arc
     * children whose xlink:from is a. A missing attribute reads as "", so a value of "" also
     * matches children that lack the key.
     */
    public IterableIterator<DomElement> getLinkElements(String linkType, String key, String value) {
        ArrayList<DomElement> result = new ArrayList<DomElement>();
        for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == ELEMENT_NODE) {
                DomElement element = (DomElement) child;
                if (element.getLinkType().equals(linkType)) {
                    if (element.getAttributeNS("http://www.w3.org/1999/xlink", key).equals(value))
                        result.add(element);
                }
            }
        }
        return IteratorWrapper.wrap(result.iterator());
    }

    public String getHRef() {
        return getAttributeNS("http://www.w3.org/1999/xlink", "href");
    }

    /**
     * Resolution of the href is delegated to XLinkUtil, together with the owner document and its
     * library.
     */
    public IterableIterator< ? extends MinetraLocationIf> getReferencedResources()
            throws MalformedURLException, SAXException {
        DomDocument ownerDoc = getOwnerDocument();
        return new XLinkUtil().resolveLinkedResources(getHRef(), ownerDoc.getOwnerLibrary(), ownerDoc);
    }

    public String getLabel() {
        return getAttributeNS("http://www.w3.org/1999/xlink", "label");
    }

    /**
     * Only the locator and simple link types can report an href. Every other type gives false,
     * including the empty type of an element with no link attributes.
     */
    public boolean hasHRef() {
        String linkType = getLinkType();
        if (!linkType.equals("")) {
            if (linkType.equals("locator") || linkType.equals("simple")) {
                return (getHRef() != null);
            }
        }
        return false;
    }

    /**
     * Returns the text content of the subtree headed by this node.
     *
     * @see #debugString()
     *
     * @return text of the node.
     */
    public String asString() {
        return asString(false, false);
    }

    /**
     * With lookInAttributes set, this element's attribute values come before the subtree text that
     * appendAllText gathers.
     */
    public String asString(boolean seperateWithSpaces, boolean lookInAttributes) {
        StringBuilder buf = new StringBuilder();
        appendAllText(buf, seperateWithSpaces, lookInAttributes);
        return buf.toString();
    }

    /**
     * Returns an indication of the node, showing only its name as an empty
     * tag. To get the text of the whole node, use {@link #asString()}.
     *
     * @see #asString()
     * @return string indicating the node.
     */
    public String debugString() {
        return "<" + getNodeName() + " .../>";
    }

    /**
     * Each non-null attribute value is appended in list order, followed by a space when separators
     * are requested. The superclass then appends the subtree text. Attributes "a" and "b" with
     * separators give "a b " followed by that text.
     */
    void appendAllText(StringBuilder buf, boolean seperateWithSpaces, boolean lookInAttributes) {
        if (lookInAttributes) {
            NamedNodeMap attributes = getAttributes();
            int numAttrs = attributes.getLength();
            for (int i = 0; i < numAttrs; i++) {
                String value = attributes.item(i).getNodeValue();
                if (value != null) {
                    buf.append(value);
                    if (seperateWithSpaces)
                        buf.append(" ");
                }
            }
        }
        super.appendAllText(buf, seperateWithSpaces, lookInAttributes);
    }

    // --- DomAttrMap ---

    public DomAttr item(int index) {
        // Counting starts at the list head, so the cost grows with index. A negative index or one
        // past the end gives null.
        int n = 0;
        for (DomAttr attr = getFirstAttr(); attr != null; attr = attr.getNextAttr()) {
            if (n == index)
                return attr;
            n++;
        }
        return null;
    }

    /**
     * The whole list is walked on every call, so a loop that tests against getLength on each pass
     * costs time quadratic in the attribute count.
     */
    public int getLength() {
        int n = 0;
        for (DomAttr attr = getFirstAttr(); attr != null; attr = attr.getNextAttr()) {
            n++;
        }
        return n;
    }

    public DomAttr getNamedItem(String name) {
        return getAttributeNode(name);
    }

    public DomAttr getNamedItemNS(String namespaceURI, String localName) {
        return getAttributeNodeNS(namespaceURI, localName);
    }

    /**
     * Non-attribute nodes are rejected with HIERARCHY_REQUEST_ERR. Attributes go through
     * name-based replacement, and the replaced node, or null, is returned.
     */
    public DomAttr setNamedItem(Node node) {
        if (node instanceof Attr) {
            return setAttributeNode((Attr) node);
        }
        throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,
                "Adding non-attribute to attributes map of element");
    }

    /**
     * The namespace-aware form rejects non-attribute nodes the same way and replaces by local name
     * and namespace.
     */
    public DomAttr setNamedItemNS(Node node) {
        if (node instanceof Attr) {
            return setAttributeNodeNS((Attr) node);
        }
        throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,
                "Adding non-attribute to attributes map of element");
    }

    /**
     * Unlike removeAttribute, a missing name raises NOT_FOUND_ERR. Removal goes through
     * removeAttributeNode, so a declared default reappears while the removed node is the one
     * returned.
     */
    public DomAttr removeNamedItem(String name) {
        DomAttr attr = getAttributeNode(name);
        if (attr == null)
            throw new DOMException(DOMException.NOT_FOUND_ERR, "item to be removed not found error");
        removeAttributeNode(attr);
        return attr;
    }

    public DomAttr removeNamedItemNS(String namespaceURI, String localName) {
        DomAttr attr = getAttributeNodeNS(namespaceURI, localName);
        if (attr == null)
            throw new DOMException(DOMException.NOT_FOUND_ERR, "item to be removed not found error");
        removeAttributeNode(attr);
        return attr;
    }

    /**
     * A dest that is passed in is reused and cleared first; otherwise a list with capacity 5 is
     * created. The attribute nodes themselves are shared, not cloned. Because index always equals
     * the current size, add(index, attr) appends in list order.
     */
    public ArrayList<DomAttr> cloneMap(ArrayList<DomAttr> dest) {
        if (dest == null)
            dest = new ArrayList<DomAttr>(5);
        dest.clear();
        DomAttr attr = getFirstAttr();
        int index = 0;
        while (attr != null) {
            dest.add(index, attr);
            index++;
            attr = attr.getNextAttr();
        }
        return dest;
    }

    /**
     * Compares with equals, and returns -1 when node is not one of this element's attributes.
     */
    public int getIndex(Node node) {
        int index = 0;
        for (DomAttr attr = getFirstAttr(); attr != null; attr = attr.getNextAttr()) {
            if (attr.equals(node)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Without a schema model there can be no declaration, so the result is null.
     */
    public XSElementDeclaration getElementDeclaration() {
        XSModel model = getModel();
        if (model != null) {
            return getElementDeclaration(model);
        } else {
            return null;
        }
    }

    /**
     * Looks up the notation declaration for the first notation-typed
     * attribute.
     *
     * @return notation if one is found
     */
    public XSNotationDeclaration getNotation() {
        // Only the first attribute with type code 8 is considered. Its value is looked up as a
        // notation name in the attribute's namespace, and the loop stops there even when the model
        // is missing or holds no such notation.
        NamedNodeMap attrs = getAttributes();
        int n = attrs.getLength();
        XSNotationDeclaration notation = null;
        int i = 0;
        while (i < n) {
            DomAttr attr = (DomAttr) attrs.item(i);
            if (attr.getAttrType() != 8) {
                i++;
                continue;
            } else {
                XSModel model = getModel();
                if (model != null) {
                    notation = model.getNotationDeclaration(attr.getValue(),
                            attr.getNamespaceURI());
                }
                break;
            }
        }
        return notation;
    }

    /**
     * Always returns false.
     *
     * @return false
     */
    public boolean getNil() {
        return false;
    }

    /**
     * Returns the schema model of this element.
     *
     * @return the schema model.
     */
    public XSModel getSchemaInformation() {
        return getModel();
    }

    /**
     * Getter for the type definition of this element.
     *
     * @return type definition of this element
     */
    public XSTypeDefinition getTypeDefinition() {
        // An xsi:type attribute takes precedence: its local name, and the namespace bound to its
        // prefix, are looked up in the model. Only without xsi:type does the type come from the
        // element declaration. With xsi:type present but no model, the result is null and the
        // declaration is never consulted.
        XSTypeDefinition typeDef = null;
        String nodeTypeName = getInstanceDefinedTypeName();
        if (nodeTypeName != null) {
            XSModel model = getModel();
            if (model != null) {
                typeDef = model.getTypeDefinition(nodeTypeName, getInstanceDefinedTypeNamespace());
            }
        } else {
            XSElementDeclaration decl = getElementDeclaration();
            if (decl != null) {
                typeDef = decl.getTypeDefinition();
            }
        }
        return typeDef;
    }

    /**
     * Getter for the type definition of this element.
     */
    public XSTypeDefinition getTypeDefinitionByNodeName() {
        return getTypeDefinition();
    }

    /**
     * Returns the schema default from the element declaration.
     *
     * @return schema default from the element declaration
     */
    public String getSchemaDefault() {
        // A default is reported only when the validity code is 2 and the declaration's constraint
        // is a default rather than a fixed value. In that case the normalized constraint value is
        // returned.
        if (getValidity() == 2) {
            XSElementDeclaration elemDecl = getElementDeclaration();
            if (elemDecl != null) {
                if (elemDecl.getConstraintType() == XSConstants.VC_DEFAULT) {
                    return elemDecl.getValueConstraintValue().getNormalizedValue();
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * The walk climbs to the root and overwrites context at each match. The result is therefore
     * the node name of the outermost ancestor-or-self element with validity code 2, or null when
     * there is none.
     */
    public String getValidationContext() {
        String context = null;
        Node currentNode = this;
        while (currentNode != null) {
            if (currentNode instanceof DomElement && ((DomElement) currentNode).getValidity() == 2) {
                context = currentNode.getNodeName();
            }
            currentNode = currentNode.getParentNode();
        }
        return context;
    }

    /**
     * Codes above 300 from the superclass are returned unchanged, and anything at or below 300
     * becomes UNTYPED.
     */
    public short getActualType() {
        short type = (short) super.getPrimitiveTypeName();
        if (type > 300)
            return type;
        return MinetraXQueryValueIf.UNTYPED;
    }

    /**
     * An element never matches UNTYPED_ATOMIC, whatever its actual type. Every other required type
     * is checked by XQueryValue.matchesType against getActualType.
     */
    public boolean matchesType(short requiredType) {
        return requiredType != MinetraXQueryValueIf.UNTYPED_ATOMIC
                && XQueryValue.matchesType(getActualType(), requiredType);
    }

    /**
     * Uses the same cut-off as getActualType, but codes at or below 300 fall back to ANY_TYPE
     * instead of UNTYPED.
     */
    public int getPrimitiveTypeName() {
        int code = super.getPrimitiveTypeName();
        if (code > 300)
            return code;
        return MinetraXQueryValueIf.ANY_TYPE;
    }

    @Override
    String getXSSchemaNormalizedValue() {
        // A value exists only when the validity code is 2 and the type is simple, or complex with
        // simple content. The value is the text of the whole subtree, without attribute text. In
        // every other case the result is null.
        if (getValidity() == 2) {
            XSTypeDefinition typeDef = getTypeDefinition();
            if (typeDef != null
                    && (typeDef instanceof XSSimpleTypeDefinition || ((XSComplexTypeDefinition) typeDef)
                            .getSimpleType() != null)) {
                return this.asString();
            }
        }
        return null;
    }

    public String getSchemaNormalizedValue() {
        return getXSSchemaNormalizedValue();
    }

    /**
     * DOM method: Get attribute 'xsi:type'
     *
     * @return attribute 'xsi:type' value, or <code>null</code> if no such
     *         attribute defined
     */
    public String getInstanceDefinedTypeName() {
        // An absent or empty xsi:type gives null; otherwise only the local part of its QName is
        // returned.
        String typeDef = getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
        return typeDef.equals("") ? null : getLocalNameFromQName(typeDef);
    }

    /**
     * DOM method: Get namespace for attribute 'xsi:type'
     *
     * @return namespace for prefix used for 'xsi:type'value, or <code>null</code>
     *         if no such attribute defined.
     */
    public String getInstanceDefinedTypeNamespace() {
        // The xsi:type prefix is resolved by reading an xmlns:prefix attribute, or plain xmlns
        // when there is no prefix, on this element and then on each ancestor element, nearest
        // first. For xsi:type t:Addr, xmlns:t is checked here, then on the parent, and so on. An
        // empty declaration counts as not found, and reaching a non-element node gives null.
        String typeDef = getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
        if (typeDef.equals("")) {
            return null;
        } else {
            String namespace;
            String prefix = getPrefixFromQName(typeDef);
            StringBuilder sb = new StringBuilder();
            sb.append("xmlns");
            if (prefix != null) {
                sb.append(':');
                sb.append(prefix);
            }
            String attrName = new String(sb);
            Node ancestor = this;
            while (ancestor != null && ancestor instanceof Element) {
                namespace = ((Element) ancestor).getAttribute(attrName);
                if (!namespace.equals("")) {
                    return namespace;
                }
                ancestor = ancestor.getParentNode();
            }
            return null;
        }
    }

    /**
     * Collects the element declarations that can appear first within particle. An element term
     * contributes itself. For a model group, each child particle contributes its own first
     * declarations, and the scan stops after the first child whose minOccurs is not 0. For (a?, b,
     * c) this gives [a, b]; other terms contribute nothing.
     */
    private ArrayList<XSElementDeclaration> getFirstElementDeclarationsOfParticle(
            XSParticle particle) {
        XSTerm term = particle.getTerm();
        ArrayList<XSElementDeclaration> elemDecls = new ArrayList<XSElementDeclaration>();
        if (term instanceof XSElementDeclaration) {
            elemDecls.add((XSElementDeclaration) term);
        } else if (term instanceof XSModelGroup) {
            XSObjectList particles = ((XSModelGroup) term).getParticles();
            for (int k = 0; k < particles.getLength(); k++) {
                XSParticle p = (XSParticle) particles.item(k);
                elemDecls.addAll(getFirstElementDeclarationsOfParticle(p));
                if (p.getMinOccurs() != 0) {
                    return elemDecls;
                }
            }
        }
        return elemDecls;
    }

    /**
     * For a choice group, the result is true when any alternative, checked recursively, can begin
     * with this element's name. For any other particle, it is true when one of its first element
     * declarations has this element's name.
     */
    private boolean isFirstElementDeclarationOfChoiceParticle(XSParticle particle) {
        XSTerm term = particle.getTerm();
        if (term instanceof XSModelGroup && ((XSModelGroup) term).getCompositor() == XSModelGroup.COMPOSITOR_CHOICE) {
            XSObjectList particles = ((XSModelGroup) term).getParticles();
            for (int k = 0; k < particles.getLength(); k++) {
                XSParticle p = (XSParticle) particles.item(k);
                if (isFirstElementDeclarationOfChoiceParticle(p)) {
                    return true;
                }
            }
            return false;
        }

        ArrayList<XSElementDeclaration> firstElementDecls = getFirstElementDeclarationsOfParticle(particle);
        Iterator<XSElementDeclaration> i = firstElementDecls.iterator();
        while (i.hasNext()) {
            if (hasSameName(i.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the declaration inside particle whose name matches this element. Element terms are
     * matched directly by name. In non-choice groups, the first child particle that yields a
     * match, searched depth first, wins. In a choice group several alternatives can match, so the
     * candidates are narrowed by context.
     */
    private XSElementDeclaration getElementDeclaration(XSParticle particle) {
        XSTerm term = particle.getTerm();
        XSElementDeclaration resultDecl = null;
        if (term instanceof XSElementDeclaration) {
            XSElementDeclaration decl = (XSElementDeclaration) term;
            if (hasSameName(decl)) {
                resultDecl = decl;
            }
        } else if (term instanceof XSModelGroup) {
            XSObjectList particles = ((XSModelGroup) term).getParticles();
            if (((XSModelGroup) term).getCompositor() != XSModelGroup.COMPOSITOR_CHOICE) {
                for (int k = 0; k < particles.getLength(); k++) {
                    XSElementDeclaration decl = getElementDeclaration((XSParticle) particles.item(k));
                    if (decl != null) {
                        resultDecl = decl;
                        break;
                    }
                }
            } else {
                // results holds pairs of (choice particle, matching declaration)
                ArrayList<Object> results = new ArrayList<Object>(3);
                // Each alternative that matches adds two entries, the particle and then its
                // declaration, so the size of results is twice the number of candidates.
                for (int k = 0; k < particles.getLength(); k++) {
                    XSParticle choiceParticle = (XSParticle) particles.item(k);
                    XSElementDeclaration decl = getElementDeclaration(choiceParticle);
                    if (decl != null) {
                        results.add(choiceParticle);
                        results.add(decl);
                    }
                }
                // While more than one candidate remains, each preceding element sibling removes
                // the alternatives in which it has no declaration of its own. Each removal deletes
                // the particle entry and then its declaration entry. Example: alternatives (a, c)
                // and (b, c) both match c; the sibling b eliminates the first, leaving c's
                // declaration from (b, c).
                Node sibling = getPreviousSibling();
                while (results.size() > 2 && sibling != null) {
                    if (sibling instanceof DomElement) {
                        Iterator<Object> i = results.iterator();
                        while (i.hasNext()) {
                            XSParticle p = (XSParticle) i.next();
                            XSElementDeclaration siblingDecl = ((DomElement) sibling)
                                    .getElementDeclaration(p);
                            if (siblingDecl == null) {
                                i.remove();
                                i.next();
                                i.remove();
                            } else {
                                i.next();
                            }
                        }
                    }
                    sibling = sibling.getPreviousSibling();
                }
                // If the siblings run out while candidates are still tied, the parent's first
                // element child decides: only the alternatives that element can start are kept.
                if (results.size() > 2 && sibling == null) {
                    DomElement firstElem = (DomElement) getParentNode().getFirstChildByType(ELEMENT_NODE);
                    Iterator<Object> i = results.iterator();
                    while (i.hasNext()) {
                        XSParticle p = (XSParticle) i.next();
                        if (!firstElem.isFirstElementDeclarationOfChoiceParticle(p)) {
                            i.remove();
                            i.next();
                            i.remove();
                        } else
                            i.next();
                    }
                }
                // The declaration of the first surviving pair is taken; when none survives, the
                // result stays null.
                if (results.size() >= 2) {
                    resultDecl = (XSElementDeclaration) results.get(1);
                }
            }
        }
        return resultDecl;
    }

    /**
     * Searches one level down, inside the content model of the parent declaration's complex type.
     * A simple type has no child elements, so the result is null.
     */
    XSElementDeclaration getElementDeclaration(XSElementDeclaration parentElementDecl) {
        XSTypeDefinition typeDef = parentElementDecl.getTypeDefinition();
        if (typeDef instanceof XSComplexTypeDefinition) {
            return getElementDeclaration(((XSComplexTypeDefinition) typeDef).getParticle());
        } else {
            return null;
        }
    }

    /**
     * A global declaration with this local name and namespace is tried first. Failing that, the
     * parent element's type definition is searched. When the parent has no type definition, the
     * parent's own declaration is found recursively and its content model searched instead. The
     * climb ends at a global declaration or at the document.
     */
    public XSElementDeclaration getElementDeclaration(XSModel model) {
        XSElementDeclaration elemDecl = model.getElementDeclaration(getLocalName(), getNamespaceURI());
        if (elemDecl == null) {
            Node parentNode = getParentNode();
            if (parentNode != null && !(parentNode instanceof Document)) {
                XSTypeDefinition typeDef = ((DomElement) parentNode).getTypeDefinition();
                if (typeDef != null) {
                    elemDecl = getElementDeclaration(((XSComplexTypeDefinition) typeDef).getParticle());
                } else {
                    XSElementDeclaration parentElemDecl = ((DomElement) parentNode).getElementDeclaration(model);
                    if (parentElemDecl != null) {
                        elemDecl = getElementDeclaration(parentElemDecl);
                    }
                }
            }
        }
        return elemDecl;
    }

    /**
     * A tricky one: first specialize, then call parent.
     */
    public void deserializePostProcess(Deserializer deserializer) throws IOException {
        // The element's namebase codes are remapped from the deserializer's current namebase, and
        // each attribute's owner reference is pointed back at this object. Both happen before the
        // superclass post-processing runs.
        substituteNamebaseCodes(deserializer.currentNamebase());
        for (DomAttr attr = getFirstAttr(); attr != null; attr = attr.getNextAttr()) {
            attr.setOwnerDomElementUnprotected(this);
        }
        super.deserializePostProcess(deserializer);
    }

    /**
     * The element's own codes are substituted first, then those of each attribute, and finally the
     * superclass handles the rest.
     */
    public void changeNamebaseCodes(Namebase oldNamebase) {
        substituteNamebaseCodes(oldNamebase);
        for (DomAttr attr = getFirstAttr(); attr != null; attr = attr.getNextAttr()) {
            attr.substituteNamebaseCodes(oldNamebase);
        }
        super.changeNamebaseCodes(oldNamebase);
    }

    public XSValue getSchemaValue() {
        throw new UnsupportedOperationException();
    }

    /**
     * The post-schema-validation information of a stored element changes with its document, so it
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
     * Switches the attribute between ID and type code 15, the same code setDefaultAttributes gives
     * to new defaults. The read-only check applies to this element.
     */
    private void setIdAttributeInternal(Attr attr, boolean isId) {
        checkReadOnly();
        DomAttr domAttr = (DomAttr) attr;
        if (isId) {
            domAttr.setId();
        } else {
            domAttr.setAttrType(15);
        }
    }

    @Override
    public void setIdAttribute(String name, boolean isId) {
        // Throws NOT_FOUND_ERR when no attribute with that node name exists.
        DomAttr attr = getAttributeNode(name);
        if (attr == null) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "Attribute not found");
        }
        setIdAttributeInternal(attr, isId);
    }

    @Override
    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) {
        DomAttr attr = getAttributeNodeNS(namespaceURI, localName);
        if (attr == null) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "Attribute not found");
        }
        setIdAttributeInternal(attr, isId);
    }

    @Override
    public void setIdAttributeNode(Attr idAttr, boolean isId) {
        // The attribute must be owned by this element; otherwise NOT_FOUND_ERR is raised.
        if (!equals(idAttr.getOwnerElement())) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "Attribute not found");
        }
        setIdAttributeInternal(idAttr, isId);
    }

    /**
     * Before a rename, unspecified attributes are dropped while ID types are kept. After the
     * rename, postRename adds the defaults declared for the new node name. The two calls must
     * bracket the rename itself.
     */
    void preRename() {
        removeDefaultAndIDAttributes(false); // Do not save IDs
    }

    void postRename() {
        setDefaultAttributes();
    }

    /**
     * True when a comes before b in list order, and also when a is found but b is not. False when
     * b comes first or when neither is an attribute here. When a and b are the same node, the
     * result is true.
     */
    boolean precedesAttribute(DomNode a, DomNode b) {
        for (DomAttr attr = getFirstAttr(); attr != null; attr = attr.getNextAttr()) {
            if (attr.equals(a)) {
                return true;
            } else if (attr.equals(b)) {
                return false;
            }
        }
        return false;
    }

    /**
     * Starts from the first child seen through entity references and moves forward past
     * non-element nodes; the result is null when there is no element child.
     */
    public DomElement getFirstElementChild() {
        return getNextElementSibling(getFirstChildIgnoringEntityRefs());
    }

    /**
     * Mirrors getFirstElementChild, starting from the last child and moving backward.
     */
    public DomElement getLastElementChild() {
        return getPreviousElementSibling(getLastChildIgnoringEntityRefs());
    }

    public DomElement getNextElementSibling() {
        return getNextElementSibling(getNextSiblingIgnoringEntityRefs());
    }

    /**
     * Returns node itself when it is already an element, and null when the walk runs off the end.
     */
    private static DomElement getNextElementSibling(DomNode node) {
        // Find any following element sibling node (there may be text nodes that
        // have to be skipped)
        while (node != null && node.getNodeType() != ELEMENT_NODE) {
            node = node.getNextSiblingIgnoringEntityRefs();
        }
        return (DomElement) node;
    }

    public DomElement getPreviousElementSibling() {
        return getPreviousElementSibling(getPreviousSiblingIgnoringEntityRefs());
    }

    private static DomElement getPreviousElementSibling(DomNode node) {
        // Find any previous element sibling node (there may be text nodes that
        // have to be skipped)
        while (node != null && node.getNodeType() != ELEMENT_NODE) {
            node = node.getPreviousSiblingIgnoringEntityRefs();
        }
        return (DomElement) node;
    }

    /**
     * The count comes from walking element siblings one by one, so each call is linear in the
     * number of children.
     */
    public int getChildElementCount() {
        int n = 0;
        DomElement child = getFirstElementChild();
        while (child != null) {
            n++;
            child = child.getNextElementSibling();
        }
        return n;
    }

    // Consistency checking

    public boolean checkDomNodeConsistency(DomNode parent, ReportPrinter pw) {
        // Each check runs even after an earlier one fails, because result can only change from
        // true to false. The checks cover the superclass, every namespace node, each stored
        // namebase code, and reading the PSVI properties, whose values are discarded so that only
        // a throw counts. Any Throwable, including an Error, is reported and turns the result
        // false.
        boolean result = true;

        try {
            result = super.checkDomNodeConsistency(parent, pw);

            Iterator<DomNamespaceNode> iter = getNamespaceNodesIterator();
            while (iter.hasNext()) {
                result = iter.next().checkDomNodeConsistency(getOwnerObject(), this, pw) ? result : false;
            }
            result = checkCode(getNameBasePostfixCode(), "postfix", pw) ? result : false;
            result = checkCode(getNameBaseNamespaceURICode(), "namespace URI", pw) ? result : false;
            result = checkCode(getNameBasePrefixCode(), "prefix", pw) ? result : false;
            result = checkCode(getPrimitiveTypeNameCode(), "primitive type name", pw) ? result : false;
            result = checkCode(getTypeNameCode(), "type name", pw) ? result : false;

            // Get PSVI properties
            getPSVIProperties();
        } catch (Throwable t) {
            printDomNodeErrorMessage("element node", t, pw);
            result = false;
        }
        return result;
    }

    /**
     * A code counts as valid when the namebase lookup returns without throwing; the returned value
     * is never inspected. A failure prints the code name, the code, and the node's safeToString
     * form.
     */
    private boolean checkCode(int code, String codeName, ReportPrinter pw) {
        try {
            Namebase nb = getNameBase();
            nb.get(code);
            return true;
        } catch (Throwable t) {
            pw.println("corrupted " + codeName + " code : " + Integer.toString(code)
                    + " of element node : " + safeToString(pw) + " " + t);
            return false;
        }
    }

    /**
     * For the prefix-code corruption type, -100 is written into the postfix code; every other
     * corruption type is passed to the superclass.
     */
    public void corruptNode(Segment.SegmentCorruptionType corruptionType) {
        if (corruptionType == Segment.SegmentCorruptionType.CORRUPT_DOM_ELEMENT_PREFIX_CODE)
            setNameBasePostfixCode(-100);
        else
            super.corruptNode(corruptionType);
    }

}
