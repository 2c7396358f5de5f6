package com.minetra.dom;

import org.w3c.dom.Node;

/**
 * Every factory method here returns AttributeNode, whatever kind of node it creates.
 */
public interface DomNodeFactory extends NodeFactoryBase {
    AttributeNode createComment(String data);
    AttributeNode importNode(Node importedNode);
    AttributeNode createCDATASection(String data);
    AttributeNode getNodeAt(int offset);
    AttributeNode createElementNS(String namespaceURI, String qualifiedName);
    AttributeNode adoptNode(Node source);
    AttributeNode createAttributeNS(String namespaceURI, String qualifiedName);
}
