package com.minetra.xpath;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomNodeLocation;

import org.w3c.dom.Node;

/**
 * Following axis within the subtree of rootNode, filtered by node type; a TEXT_NODE filter also
 * accepts CDATA sections.
 */
public class NodeTypeFollowingAxis extends TypedNodeSet {

    public NodeTypeFollowingAxis(short nodeType) {
        super(nodeType);
    }

    @Override
    public DomNodeLocation firstNode() {
        return restart();
    }

    /**
     * Returns the first node after the context node in document order that is not its descendant,
     * or null when the root's subtree ends.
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
            short cType = currentNode.getNodeType();
            if (nodeType == Node.TEXT_NODE) {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
                    ++index;
                    break;
                }
            } else {
                if (cType == nodeType) {
                    ++index;
                    break;
                }
            }
            currentNode = nextInDocumentOrder(currentNode);
        }
        return currentNode;
    }

    @Override
    public DomNodeLocation nextNode() {

        currentNode = nextInDocumentOrder(currentNode);
        while (currentNode != null) {
            short cType = currentNode.getNodeType();
            if (nodeType == Node.TEXT_NODE) {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
                    ++index;
                    break;
                }
            } else {
                if (cType == nodeType) {
                    ++index;
                    break;
                }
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
            short cType = cNode.getNodeType();
            if (nodeType == Node.TEXT_NODE) {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
                    ++size;
                }
            } else {
                if (cType == nodeType) {
                    ++size;
                }
            }
            cNode = nextInDocumentOrder(cNode);
        }
        return size;
    }

    // implements the document order traversal
    private DomNodeLocation nextInDocumentOrder(DomNodeLocation aNode) {

        // Preorder step: first child, else the next sibling of the nearest ancestor-or-self below
        // rootNode. For r(a(b,c),d) with root r, c is followed by d, and d by null.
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
        return new NodeTypeFollowingAxis(nodeType);
    }
}
