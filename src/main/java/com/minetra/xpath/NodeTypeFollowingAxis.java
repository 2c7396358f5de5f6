/*
 * Walks the nodes that follow the context node in document order within rootNode, keeping those of
 * the type given to the constructor. findStartNode chooses where the walk starts and
 * nextInDocumentOrder steps depth first. restart, nextNode and getSize each apply the same type
 * test, and restart and nextNode share currentNode and index. A requested text type also accepts
 * CDATA sections.
 */
package com.minetra.xpath;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

public class NodeTypeFollowingAxis extends TypedNodeSet {

    public NodeTypeFollowingAxis(short nodeType) {
        super(nodeType);
    }

    @Override
    public DomLocation firstNode() {
        return restart();
    }

    /**
     * Returns null at rootNode itself. Otherwise types 301 and 302 start from their getContNode,
     * an attribute from its owner element's first child if it has one, and a namespace node from
     * its parent. The climb then takes the first next sibling found before rootNode.
     */
    private DomLocation findStartNode() {
        DomLocation cNode = contextNode;
        if (cNode.equals(rootNode)) {
            return null;
        }
        if (contextNode.getNodeType() == 301) {
            cNode = contextNode.getContNode();
        } else
        if (cNode.getNodeType() == 302) {
            cNode = contextNode.getStart().getContNode();
        } else
        if (cNode.getNodeType() == Node.ATTRIBUTE_NODE) {
            cNode = ((DomAttr) cNode).getOwnerElement();
            if (cNode.hasChildNodes()) {
                return (DomLocation) cNode.getFirstChild();
            }
        } else
        if (cNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
            cNode = (DomLocation) cNode.getParentNode();
        }

        // Moving to a next sibling rather than a first child leaves out the context node's own
        // descendants.
        while (!cNode.equals(rootNode)) {
            if (cNode.getNextSibling() != null) {
                return (DomLocation) cNode.getNextSibling();
            }
            cNode = cNode.oneUp(rootNode);
        }
        return null;
    }

    @Override
    public DomLocation restart() {

        index = 0;

        currentNode = findStartNode();
        while (currentNode != null) {
            short cType = currentNode.getNodeType();
            // Text requests also take CDATA, so text, CDATA, comment, text yields three nodes for
            // Node.TEXT_NODE.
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
    public DomLocation nextNode() {

        // Continues from the last match, so restart must have set currentNode first.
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
        // Counting follows the same path as restart but leaves currentNode and index unchanged.
        DomLocation cNode = findStartNode();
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
    private DomLocation nextInDocumentOrder(DomLocation aNode) {

        // Descending before moving on gives document order, and a null return marks the end of
        // rootNode's content.
        if (aNode.hasChildNodes()) {
            return (DomLocation) aNode.getFirstChild();
        }

        while (!aNode.equals(rootNode)) {
            if (aNode.getNextSibling() != null) {
                return (DomLocation) aNode.getNextSibling();
            }
            aNode = aNode.oneUp(rootNode);
        }

        return null;
    }

    @Override
    public NodeSet copy() {
        // Only the node type is carried over; the copy needs setContext before use.
        return new NodeTypeFollowingAxis(nodeType);
    }
}
