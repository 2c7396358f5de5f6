package com.minetra.dom.interfaces;

import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.as.DocumentAS;

/**
 * Minetra-specific extensions of a document.
 *
 * Minetra-specific operations are:
 * <ul>
 *   <li>Create ID attributes</li>
 *   <li>Create compressed text nodes and CDATA sections</li>
 * </ul>
 *
 */
public interface MinetraDocumentIf extends com.minetra.dom.interfaces.MinetraLibraryChildIf, DocumentAS {

    /**
     * Creates an ID attribute.
     * @param a_name The ID attribute name
     * @return The created ID attribute.
     */
    MinetraAttrIf createIDAttribute( String a_name );

    /**
     * Creates an ID attribute with a namespace.
     * @param a_namespaceURI The ID attribute namespace
     * @param a_name The ID attribute name
     * @return The created ID attribute.
     */
    MinetraAttrIf createIDAttributeNS( String a_namespaceURI, String a_name );

    /**
     * Fixes up the ID attributes of this document according to its document type.
     * @param id The ID of the model.
     */
    boolean fixupDoctypeIds( String id );

    /**
     * Returns the encoding of this document.
     */
    @Override
    String getXmlEncoding();

    /**
     * Returns the encoding of this document.
     * @deprecated use <code>getXmlEncoding</code>
     */
    @Deprecated
    String getEncoding();

    /**
     * Sets the encoding of this document.
     * @param xmlEncoding The XML encoding of the document.
     */
    void setXmlEncoding( String xmlEncoding );

    /**
     * Sets the encoding of this document.
     * @param encodingString The XML encoding of the document.
     * @deprecated use <code>setXmlEncoding</code>
     */
    @Deprecated
    void setEncoding( String encodingString );

    /**
     * Sets an error handler on this document.
     * @param a_errorHandler The DOMErrorHandler for this document.
     * @deprecated use getDomConfig().
     */
    @Deprecated
    void setErrorHandler( DOMErrorHandler a_errorHandler );

    /**
     * Returns the DOMConfiguration for this document.
     */
    @Override
    DOMConfiguration getDomConfig();

    /**
     * Returns the DOMConfiguration for this document.
     * @return The configuration of this document.
     * @deprecated use getDomConfig()
     */
    @Deprecated
    DOMConfiguration getConfig();

    /**
     * Normalizes this document.
     */
    @Override
    void normalizeDocument();

    /**
     * Returns the XML version of this document.
     */
    @Override
    String getXmlVersion();

    /**
     * Sets the XML version of this document.
     */
    @Override
    void setXmlVersion( String xmlVersionString );

    /**
     * Validates this document.
     * @return true if the document is valid
     * @deprecated
     */
    @Deprecated
    boolean validateDocument();

    /*
    * Standard document methods
    */

    /**
     * The DocumentType of a document.
     * @return The DocumentType
     */
    MinetraDocumentTypeIf getDoctype();

    /**
     * The document's root element.
     * @return The root element of the document.
     */
    MinetraElementIf getDocumentElement();

    /**
     * Creates an element.
     * @param tagName Name of the element to create
     * @return The created element
     */
    MinetraElementIf createElement( String tagName );

    /**
     * Creates an attribute.
     * @param name Name of attribute to create
     * @return The created attribute.
     */
    MinetraAttrIf createAttribute( String name );

    /**
     * Returns all elements with the given tag name.
     * @param tagname The name of the elements to return.
     */
    MinetraNodeListIf getElementsByTagName( String tagname );

    /**
     * Imports the given node into this document.
     * @param importedNode to be imported
     * @param deep whether children are imported too
     * @return the imported node
     */
    MinetraNodeIf importNode( Node importedNode, boolean deep );

    /**
     * Creates a new element with a qualified name and namespace.
     * @param namespaceURI namespace of the element
     * @param qualifiedName name of the element, including namespace info
     * @return The created element
     */
    MinetraElementIf createElementNS( String namespaceURI, String qualifiedName );

    /**
     * Creates a new attribute with a qualified name and namespace.
     * @param namespaceURI namespace of the attribute
     * @param qualifiedName name of the attribute, including namespace info
     * @return The created attribute
     */
    MinetraAttrIf createAttributeNS( String namespaceURI, String qualifiedName );

    /**
     * Returns all elements with the given namespace and local name.
     * @param namespaceURI namespace of the element
     * @param tagname the name without namespace info
     * @return a list with elements with the given name
     */
    MinetraNodeListIf getElementsByTagNameNS( String namespaceURI, String tagname );

    /**
     * Returns the element with this id.
     * @param string id to search for
     * @return the element with the id or null if not found
     */
    MinetraElementIf getElementById( String string );

    /**
     * Adopts the given node into this document.
     * @param imported Node to be adopted.
     * @return the adopted node
     */
    MinetraNodeIf adoptNode( Node imported );

    /**
     * Renames the given node.
     * @param n node to rename
     * @param namespaceURI to change the namespace to
     * @param qualifiedName to change the qualified name to
     * @return the renamed node
     */
    MinetraNodeIf renameNode( Node n, String namespaceURI, String qualifiedName );

    /**
     * Creates a compressed text node.
     * @param data for the text node
     * @return The created Text node
     */
    Text createCompressedTextNode( String data );

    /**
     * Creates a compressed CDATASection.
     * @param data for the CDATASection
     * @return The created CDATASection
     */
    CDATASection createCompressedCDATASection( String data );

}
