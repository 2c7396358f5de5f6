package com.minetra.xpath;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomNodeLocation;

import org.w3c.dom.Node;

/**
 * Following axis within the subtree of rootNode that selects element nodes only.
 */
public class ElementFollowingAxis extends NodeSet {

    @Override
    public DomNodeLocation firstNode() {
        return restart();
    }

    /**
     * First node after the context node in document order that is not its descendant, or null at
     * the end of the root's subtree.
     */
    private DomNodeLocation findStartNode() {
        DomNodeLocation cNode = contextNode;
        if (cNode.equals(rootNode)) {
            return null;
        }
        // Nodes of type 301 and 302, attributes and nodes of type 202 first move to their owner,
        // container owner, owner element or parent.
        if (contextNode.getNodeType() == 301) {
            cNode = contextNode.getOwner();
        } else
        if (cNode.getNodeType() == 302) {
            cNode = contextNode.getContainer().getOwner();
        } else
        if (cNode.getNodeType() == Node.ATTRIBUTE_NODE) {
            cNode = ((DomAttr) cNode).getOwnerElementNode();
        } else
        if (cNode.getNodeType() == 202) {
            cNode = (DomNodeLocation) cNode.getParentNode();
        }

        // Climbs until an ancestor-or-self has a next sibling; the root's own siblings are never
        // taken.
        while (!cNode.equals(rootNode)) {
            if (cNode.getNextSibling() != null) {
                return (DomNodeLocation) cNode.getNextSibling();
            }
            cNode = cNode.getParentWithin(rootNode);
        }
        return null;
    }

    @Override
    public DomNodeLocation restart() {

        index = 0;

        currentNode = findStartNode();
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                ++index;
                break;
            }
            currentNode = nextInDocumentOrder(currentNode);
        }
        return currentNode;
    }

    @Override
    public DomNodeLocation nextNode() {

        currentNode = nextInDocumentOrder(currentNode);
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                ++index;
                break;
            }
            currentNode = nextInDocumentOrder(currentNode);
        }

        return currentNode;
    }

    @Override
    public int getSize() {
        if (size != -1) {
            return size;
        }

        size = 0;
        // Same start and step as restart, so the size equals the number of nodes iterated.
        DomNodeLocation cNode = findStartNode();
        while (cNode != null) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                ++size;
            }
            cNode = nextInDocumentOrder(cNode);
        }
        return size;
    }

    // implements the document order traversal
    private DomNodeLocation nextInDocumentOrder(DomNodeLocation aNode) {

        // Preorder: the children of a node come before its next sibling, and the walk never leaves
        // rootNode.
        if (aNode.hasChildNodes()) {
            return (DomNodeLocation) aNode.getFirstChild();
        }

        while (!aNode.equals(rootNode)) {
            if (aNode.getNextSibling() != null) {
                return (DomNodeLocation) aNode.getNextSibling();
            }
            aNode = aNode.getParentWithin(rootNode);
        }

        return null;
    }

    @Override
    public NodeSet copy() {
        return new ElementFollowingAxis();
    }
}
