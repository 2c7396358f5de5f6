package com.minetra.dom.interfaces;

import org.apache.xerces.xs.ElementPSVI;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.ElementTraversal;

/**
 * Minetra-specific extensions of an element.
 *
 * This interface also gives access to the post-schema-validation
 * information of the element through ElementPSVI.
 *
 */
public interface MinetraElementIf extends com.minetra.dom.interfaces.MinetraNodeIf, ElementPSVI,
        Element, ElementTraversal {

    /**
     * Retrieves an attribute node by name.
     * To retrieve an attribute node by qualified name and namespace URI,
     * use the <code>getAttributeNodeNS</code> method.
     * @param name The name (nodeName) of the attribute to retrieve.
     * @return The <code>MinetraAttrIf</code> node with the specified
     *   name (nodeName) or <code>null</code> if there is no such
     *   attribute.
     */
    MinetraAttrIf getAttributeNode( String name );

    /**
     * Adds a new attribute.
     * If an attribute with that name (nodeName) is already present in the
     * element, it is replaced by the new one.
     * To add a new attribute node with a qualified name
     * and namespace URI, use the <code>setAttributeNodeNS</code>
     * method.
     * @param newAttr The <code>Attr</code> node to add to the
     *   attribute list.
     * @return If the <code>newAttr</code> attribute replaces an
     *   existing attribute, the replaced <code>MinetraAttrIf</code> node is
     *   returned, otherwise <code>null</code> is returned.
     */
    MinetraAttrIf setAttributeNode( Attr newAttr );

    /**
     * Removes the specified attribute.
     * Use the <code>removeAttributeNS</code> method
     * to remove an attribute by qualified name and namespace URI.
     * @param oldAttr The <code>Attr</code> node to remove from the
     * attribute list.
     * @return The <code>MinetraAttrIf</code> node that was removed.
     */
    MinetraAttrIf removeAttributeNode( Attr oldAttr );

    /**
     * Returns a <code>NodeList</code> of all descendant
     * <code>Elements</code> with a given tag name,
     * in document order.
     * @param tagName The name of the elements to match.
     * @return A list of matching <code>Element</code> nodes.
     */
    MinetraNodeListIf getElementsByTagName( String tagName );

    /**
     * Retrieves an attribute node by local name and namespace URI.
     * @param namespaceURI The namespace URI of the attribute to
     *   retrieve.
     * @param localName The local name of the attribute to
     *   retrieve.
     * @return The <code>MinetraAttrIf</code> node with the specified
     *   attribute local name and namespace URI or <code>null</code> if
     *   there is no such attribute.
     */
    MinetraAttrIf getAttributeNodeNS( String namespaceURI, String localName );

    /**
     * Adds a new attribute.
     * If an attribute with that local name and that namespace URI is
     * already present in the element, it is replaced by the new
     * one.
     * @param newAttr The <code>Attr</code> node to add to the
     *   attribute list.
     * @return If the <code>newAttr</code> attribute replaces an
     *  existing attribute with the same local name and namespace
     *  URI, the replaced <code>MinetraAttrIf</code> node is returned,
     *  otherwise <code>null</code> is returned.
     */
    MinetraAttrIf setAttributeNodeNS( Attr newAttr );

    /**
     * Returns a <code>NodeList</code> of all the descendant
     * <code>Elements</code> with a given local name and
     * namespace URI in document order.
     * @param namespaceURI The namespace URI of the elements to match on.
     *   The special value "*" matches all namespaces.
     * @param localName The local name of the elements to match on.
     *   The special value "*" matches all local names.
     * @return A new <code>NodeList</code> object containing all the
     *   matched <code>Elements</code>.
     */
    MinetraNodeListIf getElementsByTagNameNS( String namespaceURI, String localName );

    /**
     * Returns the first child that is an element as an Element
     * @return the first child element or null if no such node exists
     */
    MinetraElementIf getFirstElementChild();

    /**
     * Returns the last child that is an element as an Element
     * @return the last child element or null if no such node exists
     */
    MinetraElementIf getLastElementChild();

    /**
     * Returns the sibling before this that is an element as an Element
     * @return the previous element sibling or null if no such node exists
     */
    MinetraElementIf getPreviousElementSibling();

    /**
     * Returns the sibling after this that is an element as an Element
     * @return the next element sibling or null if no such node exists
     */
    MinetraElementIf getNextElementSibling();

    /**
     * Sets the text content of this element.
     * @param textContent the content to be set
     */
    @Override
    void setTextContent( String textContent );

}
