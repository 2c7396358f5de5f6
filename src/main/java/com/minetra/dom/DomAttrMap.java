package com.minetra.dom;

import org.w3c.dom.Node;

/**
 * Internally used NamedNodeMap extension.
 */
public interface DomAttrMap extends DomNamedNodeMap {

    /**
     * {@inheritDoc}
     * 
     * @see DomAttr
     */
    DomAttr getNamedItem(String name);

    /**
     * {@inheritDoc}
     * 
     * @see DomAttr
     */
    DomAttr setNamedItem(Node arg);

    /**
     * {@inheritDoc}
     * 
     * @see DomAttr
     */
    DomAttr removeNamedItem(String name);

    /**
     * {@inheritDoc}
     * 
     * @see DomAttr
     */
    DomAttr item(int index);

    /**
     * {@inheritDoc}
     * 
     * @see DomAttr
     */
    DomAttr getNamedItemNS(String namespaceURI, String localName);

    /**
     * {@inheritDoc}
     * 
     * @see DomAttr
     */
    DomAttr setNamedItemNS(Node arg);

    /**
     * {@inheritDoc}
     * 
     * @see DomAttr
     */
    DomAttr removeNamedItemNS(String namespaceURI, String localName);

}
