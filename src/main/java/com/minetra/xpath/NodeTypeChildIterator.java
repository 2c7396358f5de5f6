/*
 * Returns, in document order, the siblings before the context node whose node type equals the one
 * given to the constructor, with CDATA sections also counted as text. restart moves to the
 * parent's first child and returns the first match, nextNode keeps following getNextSibling, and
 * both stop when they reach the context node itself. getSize counts matching siblings backwards
 * from the context and caches the count in size. restart copies that count into index, which each
 * later match lowers by one.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/**
 * Produces the preceding-sibling:: axis where the node test is a node type test
 * such as text() or comment()
 */
public class NodeTypeChildIterator extends TypedNodeSet {

    public NodeTypeChildIterator(short nodeType) {
        super(nodeType);
    }

    /** {@inheritDoc} */
    @Override
    public DomLocation firstNode() {
        return restart();
    }

    /** {@inheritDoc} */
    @Override
    public DomLocation restart() {
        index = 0;

        // Attributes, namespace nodes and types 301 and 302 have no siblings on this axis, so the
        // result is empty.
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE ||
            contextNode.getNodeType() == 301 ||
            contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE ||
            contextNode.getNodeType() == 302) {
            currentNode = null;
            return currentNode;
        }

        if (contextNode.equals(rootNode)) {
            currentNode = null;
            return currentNode;
        }

        // Starting from the parent's first child gives document order; the context node serves as
        // the end marker.
        currentNode = (DomLocation)contextNode.oneUp(rootNode).getFirstChild();

        while (!contextNode.equals(currentNode)) {
            short localType = currentNode.getNodeType();
            // Example: for siblings text, comment, CDATA section, then the context, a text test
            // returns the text node with index 2 and the CDATA section with index 1, while a
            // comment test returns only the comment with index 1.
            if (nodeType == Node.TEXT_NODE) {
                if (localType == Node.TEXT_NODE || localType == Node.CDATA_SECTION_NODE) {
                    index = getSize();
                    return currentNode;
                }
            }
            else
            if (localType == nodeType) {
                index = getSize();
                return currentNode;
            }
            currentNode = (DomLocation)currentNode.getNextSibling();
        }
        currentNode = null;
        return currentNode;
    }

    /** {@inheritDoc} */
    @Override
    public DomLocation nextNode() {
        // Call only after a non-null result, since currentNode is dereferenced here.
        currentNode = (DomLocation)currentNode.getNextSibling();
        while (!contextNode.equals(currentNode)) {
            short localType = currentNode.getNodeType();
            if (nodeType == Node.TEXT_NODE) {
                if (localType == Node.TEXT_NODE || localType == Node.CDATA_SECTION_NODE) {
                    index--;
                    return currentNode;
                }
            }
            else
            if (localType == nodeType) {
                index--;
                return currentNode;
            }
            currentNode = (DomLocation)currentNode.getNextSibling();
        }
        currentNode = null;
        return currentNode;
    }

    /** {@inheritDoc} */
    @Override
    public int getSize() {
        if (size != -1) {
            return size;
        }
        size = 0;

        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE ||
            contextNode.getNodeType() == 301 ||
            contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE ||
            contextNode.getNodeType() == 302) {
            return size;
        }

        if (contextNode.equals(rootNode)) {
            return size;
        }

        DomLocation node = (DomLocation)contextNode.getPreviousSibling();
        while (node != null) {
            short localType = node.getNodeType();
            // Must apply the same matching rule as restart and nextNode so that index ends at 1.
            if (nodeType == Node.TEXT_NODE) {
                if (localType == Node.TEXT_NODE || localType == Node.CDATA_SECTION_NODE) {
                    size++;
                }
            }
            else
            if (localType == nodeType) {
                size++;
            }
            node = (DomLocation)node.getPreviousSibling();
        }
        return size;
    }

    /** {@inheritDoc} */
    @Override
    public NodeSet copy() {
        // Keeps the node type test; nothing else from this instance passes to the copy.
        return new NodeTypeChildIterator(nodeType);
    }

}
