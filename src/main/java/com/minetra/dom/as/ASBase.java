/*
 * Base for schema objects, holding the DOM element an object wraps, the schema document it belongs
 * to, and whether declaration lookups are limited to the internal subset. Read helpers take
 * attributes straight from the related element. Every mutating helper first calls registerChange,
 * which drops this document's DtdStringCache entry and clears its CachedDTDPool, so DTD data
 * derived from the schema is rebuilt after any edit. Names starting with "ext:" go in an extension
 * namespace and all others in the XML Schema namespace. The lookup helpers scan the document's
 * declarations for element or attribute declarations by name.
 */
package com.minetra.dom.as;

import com.minetra.dom.DomElement;
import com.minetra.dom.DomNameBaseUserNode;
import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base for the abstract schema implementations. Contains utility functions to set/gets attributes from a DOM node that represents the object that
 * the implementation of this class is wrapping around.
 */
public class ASBase {

    /**
     * May be null, in which case the attribute read helpers return null.
     */
    private Node relatedNode;

    private DomSchemaDocument asDoc;

    /**
     * Passed to getDeclarationIterator and to schema objects created from this one, so lookups
     * stay within the same scope.
     */
    protected boolean internalSubsetOnly;

    protected ASBase(Node relatedNode, DomSchemaDocument asDoc, boolean internalSubsetOnly) {
        this.relatedNode = relatedNode;
        this.asDoc = asDoc;
        this.internalSubsetOnly = internalSubsetOnly;
    }

    public static void throwUnsupportedException() {
        throw new MinetraException(MinetraException.AS_UNSUPPORTED_METHOD);
    }

    public Node getRelatedNode() {
        return relatedNode;
    }

    public DomSchemaDocument getRelatedDocument() {
        return asDoc;
    }

    protected DomSchemaDocument getASDoc() {
        return asDoc;
    }

    protected void setRelatedNode(Node relatedNode) {
        this.relatedNode = relatedNode;
    }

    protected void setRelatedDocument(DomSchemaDocument anAsDoc) {
        this.asDoc = anAsDoc;
    }

    protected void registerChange() {
        // Runs before each edit; the pool is optional and is cleared only when the document has
        // one.
        DtdStringCache.invalidate(asDoc);	
        CachedDTDPool pool = asDoc.getDTDPool();
        if (pool != null) {
        	pool.clear();
        }
    }

    protected String getRelatedAttribute(String name) {
        if (relatedNode != null) {
            // In DOM, getAttribute returns "" for a missing attribute, so the hasAttribute check
            // is what lets an absent attribute read as null instead of as an empty value.
            if (((Element) relatedNode).hasAttribute(name)) {
                return ((Element) relatedNode).getAttribute(name);
            } else {
                return null;
            }
        } else
            return null;
    }

    protected void setRelatedAttribute(String name, String value) {
        // Caches are invalidated before the write, even when there is no related node to write to.
        registerChange();
        if (relatedNode != null) {
            ((Element) relatedNode).setAttributeNS(determineNSURI(name), name, value);
        }
    }

    protected void removeRelatedAttribute(String name) {
        registerChange();
        removeElementAttribute((Element) getRelatedNode(), name);
    }

    public boolean equals(Object baseObj) {
        if (this == baseObj) {
            return true;
        }
        if (baseObj instanceof ASBase) {
            // Two wrappers are equal when they wrap the same node, which matches hashCode using
            // the node's hash.
            return relatedNode.equals(((ASBase) baseObj).getRelatedNode());
        }
        return false;
    }

    public int hashCode() {
        if (relatedNode != null) {
            return relatedNode.hashCode();
        }
        return super.hashCode();
    }

    private String determineNSURI(String qualifiedName) {
        // The prefix alone picks the namespace: "ext:element" goes to the extension namespace,
        // while "name" or "simpleType" goes to the XML Schema namespace.
        if (qualifiedName.startsWith("ext:")) {
            return "http://www.x-hive.com/ns/2001/schema-extension";
        } else {
            return "http://www.w3.org/2001/XMLSchema";
        }
    }

    protected Element createElement(String qualifiedName) {
        registerChange();
        return getRelatedDocument().createElementNS(determineNSURI(qualifiedName), qualifiedName);
    }

    protected Attr addElementAttribute(Element elt, String qualifiedName, String value) {
        registerChange();
        org.w3c.dom.Attr attribute = getRelatedDocument().createAttributeNS(determineNSURI(qualifiedName), qualifiedName);
        attribute.setValue(value);
        elt.setAttributeNodeNS(attribute);
        return attribute;
    }

    protected void removeElementAttribute(Element elt, String qualifiedName) {
        registerChange();
        // removeAttributeNS takes a namespace and a local name, so the qualified name is reduced
        // to its local part for the lookup.
        String localName = DomNameBaseUserNode.getLocalNameFromQName(qualifiedName);
        if (elt.hasAttributeNS(determineNSURI(qualifiedName), localName)) {
            elt.removeAttributeNS(determineNSURI(qualifiedName), localName);
        }
    }

    protected String getElementAttribute(Element elt, String qualifiedName) {
        // Tries the namespaced lookup first, then a plain attribute with that name; returns null
        // when neither exists.
        if (elt.hasAttributeNS(determineNSURI(qualifiedName), qualifiedName)) {
            return elt.getAttributeNS(determineNSURI(qualifiedName), qualifiedName);
        } else if (elt.hasAttribute(qualifiedName)) {
            return elt.getAttribute(qualifiedName);
        }
        return null;
    }

    protected Element getRelatedSchemaRoot() {
    	Document doc = getRelatedDocument();
        if (doc != null) {
        	return doc.getDocumentElement();
        }
        return null;
    }

    protected Element getElementDeclarationElement(String eltName) {
        // Returns the first matching declaration in iteration order, or null when none matches.
        Iterator<DomElement> declIterator = getDeclarationIterator();
        while (declIterator.hasNext()) {
            Element declaration = declIterator.next();
            if (declaration.getTagName().equals("element") && declaration.getAttribute("name").equals(eltName)) {
                return declaration;
            }
        }
        return null;
    }

    protected Iterator<DomElement> getAttributeDeclarationElements(String eltName) {
        List<DomElement> result = new ArrayList<DomElement>();
        // Matches are copied into a list, so the returned iterator keeps all matches in iteration
        // order and does not depend on the declaration iterator afterwards.
        Iterator<DomElement> declIterator = getDeclarationIterator();
        while (declIterator.hasNext()) {
        	DomElement declaration = declIterator.next();
            if (declaration.getTagName().equals("attribute") && declaration.getAttribute("ext:element").equals(eltName)) {
                result.add(declaration);
            }
        }
        return result.iterator();
    }

    protected Iterator<DomElement> getDeclarationIterator() {
        DomSchemaDocument schemaDoc = getRelatedDocument();
        return schemaDoc.getDeclarationIterator(internalSubsetOnly);
    }

    protected Iterator<Element> getAllChildElements(Element root) {
        List<Element> result = new ArrayList<Element>();
        if (root != null) {
            getAllChildElements(root, result);
        }
        return result.iterator();
    }

    /**
     * Depth-first pre-order with the root first: a root with children a (which contains b) and c
     * yields root, a, b, c.
     */
    private void getAllChildElements(Element root, List<Element> result) {
        result.add(root);
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                getAllChildElements((Element) child, result);
            }
        }
    }

    public String toString() {
        if (getRelatedNode() != null) {
            return this.getClass().getName() + ": [model " + getRelatedNode().toString() + "]";
        } else {
            return super.toString();
        }
    }

}
