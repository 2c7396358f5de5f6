/*
 * Returns, in document order, the siblings that come before the context node. restart moves to the
 * parent's first child, and nextNode follows getNextSibling until it reaches the context node,
 * which ends the walk. getSize counts the same siblings backwards with getPreviousSibling and
 * caches the count. restart stores that count in index, so positions count down to 1 at the
 * sibling just before the context.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/**
 * Produces the preceding-sibling:: axis where the node test is node()
 */
public class ChildIterator extends NodeSet {


    /** {@inheritDoc} */
    @Override
    public DomLocation firstNode() {
        return restart();
    }

    /** {@inheritDoc} */
    @Override
    public DomLocation restart() {
        index = 0;
        // Attributes, namespace nodes and types 301 and 302 are not in a sibling list, so the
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
        currentNode = (DomLocation)contextNode.oneUp(rootNode).getFirstChild();
        // If the context is its parent's first child there are no preceding siblings. Example:
        // with children x, y, z and context z, restart returns x with index 2, nextNode returns y
        // with index 1, then stops at z.
        if (contextNode.equals(currentNode)) {
            currentNode = null;
        }
        else
            index = getSize();
        return currentNode;
    }

    /** {@inheritDoc} */
    @Override
    public DomLocation nextNode() {
        // Call only after a non-null result, since currentNode is dereferenced here.
        currentNode = (DomLocation)currentNode.getNextSibling();
        if (contextNode.equals(currentNode)) {
           currentNode = null;
        }
        else
            index--;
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
        // Counting backwards from the context covers the same set that restart walks forwards.
        DomLocation node = (DomLocation)contextNode.getPreviousSibling();
        while (node != null) {
            size++;
            node = (DomLocation)node.getPreviousSibling();
        }

        return size;
    }

    /** {@inheritDoc} */
    @Override
    public NodeSet copy() {
        return new ChildIterator();
    }

}
