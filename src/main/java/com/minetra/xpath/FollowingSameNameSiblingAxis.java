/*
 * Iterates the element siblings following the context node, keeping only those whose namespace
 * code equals uriCode. restart resolves the codes from the context node's name base before
 * anything else and then scans the siblings, and nextNode continues from currentNode. getSize
 * looks up its own code and caches its count in size. Attribute, namespace and root contexts give
 * an empty set.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/**
 * Following-sibling axis that selects the elements in the namespace of the given name.
 */
public class FollowingSameNameSiblingAxis extends NamedNodeTest {

    public FollowingSameNameSiblingAxis(QName2 name) {
        super(name);
    }

    @Override
    public DomLocation firstNode() {
        return restart();
    }

    @Override
    public DomLocation restart() {

        // Codes are resolved before the checks below, even when the context turns out to be an
        // attribute or the root.
        resolveCodes(contextNode.getNameBase());
        index = 0;
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE
            || contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
            currentNode = null;
            return currentNode;
        }
        if (contextNode.equals(rootNode)) {
            currentNode = null;
            return currentNode;
        }
        currentNode = (DomLocation) contextNode.getNextSibling();
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                // Only the namespace code is compared, so an element with the same namespace but a
                // different local name still matches.
                if (((DomElement) currentNode).getNameBaseNamespaceURICode() == uriCode) {
                    ++index;
                    break;
                }
            }
            currentNode = (DomLocation) currentNode.getNextSibling();
        }

        return currentNode;
    }

    @Override
    public DomLocation nextNode() {

        // Continues from the last match returned by restart or nextNode.
        currentNode = (DomLocation) currentNode.getNextSibling();
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                if (((DomElement) currentNode).getNameBaseNamespaceURICode() == uriCode) {
                    ++index;
                    break;
                }
            }
            currentNode = (DomLocation) currentNode.getNextSibling();
        }

        return currentNode;
    }

    @Override
    public int getSize() {
        int nnsCode;

        if (size != -1) {
            return size;
        }
        size = 0;

        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE
            || contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
            return size;
        }
        if (contextNode.equals(rootNode)) {
            return size;
        }

        // Looked up directly from the context's name base, so getSize does not depend on restart
        // having run.
        nnsCode = contextNode.getNameBase().get(expandedName.getNamespaceUri());

        DomLocation cNode = (DomLocation) contextNode.getNextSibling();
        while (cNode != null) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                if (((DomElement) cNode).getNameBaseNamespaceURICode() == nnsCode) {
                    ++size;
                }
            }
            cNode = (DomLocation) cNode.getNextSibling();
        }
        return size;
    }

    @Override
    public NodeSet copy() {
        return new FollowingSameNameSiblingAxis(expandedName);
    }

}
