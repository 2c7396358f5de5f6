/*
 * Returns, in document order, the processing instructions among the siblings before the context
 * node whose target equals the name given to the constructor after XPathUtil.stripQuotes. restart
 * starts at the parent's first child, nextNode follows getNextSibling, and both end at the context
 * node. getSize counts the same matches backwards from the context and caches the count. restart
 * puts that count in index, so later matches count down to 1.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Produces the preceding-sibling:: axis where the node test has the form
 * processing-instruction("target")
 */
public class PiTargetIterator extends NamedNodeTest {


    public PiTargetIterator(String stringName) {
        super(stringName);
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

        currentNode = (DomLocation)contextNode.oneUp(rootNode).getFirstChild();

        while (!contextNode.equals(currentNode)) {
            // The type check comes first, so the cast to ProcessingInstruction happens only for
            // processing instructions; the name is passed through stripQuotes again for each
            // sibling tested.
            if (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE &&
                XPathUtil.stripQuotes(stringName).equals(((ProcessingInstruction) currentNode).getTarget())) {
                // Example: with siblings whose targets are a, b and a before the context, and a
                // test for a, the first is returned with index 2, and nextNode skips b and returns
                // the third with index 1.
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
            if (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE &&
                XPathUtil.stripQuotes(stringName).equals(((ProcessingInstruction) currentNode).getTarget())) {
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
            // Uses the same match rule as restart and nextNode, so the count agrees with the
            // positions handed out.
            if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE &&
                XPathUtil.stripQuotes(stringName).equals(((ProcessingInstruction) node).getTarget())) {
                size++;
            }
            node = (DomLocation)node.getPreviousSibling();
        }
        return size;
    }

    /** {@inheritDoc} */
    @Override
    public NodeSet copy() {
        // Keeps the target name; nothing else from this instance passes to the copy.
        return new PiTargetIterator(stringName);
    }

}
