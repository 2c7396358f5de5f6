/*
 * Matches the following siblings of the context node that are elements with the QName's local name
 * and namespace. restart scans siblings for the first match, and after that nextNode and getSize
 * step with getNextSiblingElementBySameName. Attribute, namespace and root contexts give an empty
 * set.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/**
 * Axis that matches the following sibling elements with a given name.
 */
public class FollowingSiblingAxis extends NamedNodeTest {

    /**
     * Constructor taking a QName2, specifying the QName to match.
     * 
     * @param name
     *            the name of the sibling nodes to match.
     */
    public FollowingSiblingAxis(QName2 name) {
        super(name);
    }

    @Override
    public DomLocation firstNode() {
        return restart();
    }

    @Override
    public DomLocation restart() {
        // resolveCodes is given the context node's name base, the same table getSize looks the
        // name up in.
        resolveCodes(contextNode.getNameBase());

        index = 0;
        // Attribute and namespace nodes have no siblings on this axis, so the set is empty for
        // them.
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
            // A match needs an element node whose local-name code and namespace code both equal
            // the resolved codes.
            if (currentNode.getNodeType() == Node.ELEMENT_NODE
                    && ((com.minetra.dom.DomElement)currentNode).getNameBasePostfixCode() == localNameCode
                    && ((com.minetra.dom.DomElement)currentNode).getNameBaseNamespaceURICode() == uriCode) {
                index++;
                break;
            }
            currentNode = (DomLocation) currentNode.getNextSibling();
        }
        return currentNode;
    }

    @Override
    public DomLocation nextNode() {
        // After the first match, steps with getNextSiblingElementBySameName, as getSize does; restart must run
        // first.
        currentNode = (DomLocation) currentNode.getNextSiblingElementBySameName();
        if (currentNode != null)
            index++;
        return currentNode;
    }

    @Override
    public int getSize() {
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

        // Codes are looked up as numbers in the context node's name base so that elements are
        // compared by code rather than by string.
        int npfCode = contextNode.getNameBase().get(
                expandedName.getLocalPart());
        int nnsCode = contextNode.getNameBase().get(
                expandedName.getNamespaceUri());

        DomLocation cNode = (DomLocation) contextNode.getNextSibling();
        // Finds the first match by scanning, then counts each getNextSiblingElementBySameName step.
        while (cNode != null
                && (cNode.getNodeType() != Node.ELEMENT_NODE
                        || ((com.minetra.dom.DomElement)cNode).getNameBasePostfixCode() != npfCode || ((com.minetra.dom.DomElement)cNode)
                        .getNameBaseNamespaceURICode() != nnsCode)) {
            cNode = (DomLocation) cNode.getNextSibling();
        }
        while (cNode != null) {
            size++;
            cNode = (DomLocation) cNode.getNextSiblingElementBySameName();
        }
        return size;
    }

    @Override
    public NodeSet copy() {
        // The copy has no context until setContext is called.
        return new FollowingSiblingAxis(expandedName);
    }
}
