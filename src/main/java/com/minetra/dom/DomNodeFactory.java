package com.minetra.dom;

import org.w3c.dom.Node;

/**
 * Every factory method here returns DomAttr, whatever kind of node it creates.
 */
public interface DomNodeFactory extends DomNamedNodeMap {
    DomAttr createComment(String data);
    DomAttr importNode(Node importedNode);
    DomAttr createCDATASection(String data);
    DomAttr getNodeAt(int offset);
    DomAttr createElementNS(String namespaceURI, String qualifiedName);
    DomAttr adoptNode(Node source);
    DomAttr createAttributeNS(String namespaceURI, String qualifiedName);
}
