/*
 * Iterates the processing instructions among the context node's following siblings whose target
 * equals the name this set was built with, after that name has passed through
 * XPathUtil.stripQuotes. restart scans to the first match and sets index, and nextNode continues
 * from currentNode. getSize counts separately and caches the count in size. Attribute, namespace
 * and root contexts give none.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class ProcessingInstructionAxis2 extends NamedNodeTest {


    public ProcessingInstructionAxis2(String name) {
        super(name);
    }

    @Override
    public DomLocation firstNode() {
        return restart();
    }

    @Override
    public DomLocation restart() {

        index = 0;

        // Attribute and namespace contexts give an empty set.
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
            // The type check runs first, so the cast to ProcessingInstruction is reached only for
            // processing instruction nodes.
            if (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                && XPathUtil.stripQuotes(stringName).equals(((ProcessingInstruction) currentNode).getTarget())) {
                ++index;
                break;
            }
            currentNode = (DomLocation) currentNode.getNextSibling();
        }

        return currentNode;
    }

    @Override
    public DomLocation nextNode() {

        // Each step strips the name again and compares it with the next sibling's target.
        currentNode = (DomLocation) currentNode.getNextSibling();
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                && XPathUtil.stripQuotes(stringName).equals(((ProcessingInstruction) currentNode).getTarget())) {
                ++index;
                break;
            }
            currentNode = (DomLocation) currentNode.getNextSibling();
        }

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

        DomLocation cNode = (DomLocation) contextNode.getNextSibling();
        while (cNode != null) {
            // Uses the same test as restart, so getSize agrees with the number of nodes that
            // iteration returns.
            if (cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE 
                && XPathUtil.stripQuotes(stringName).equals(((ProcessingInstruction) cNode).getTarget())) {
                ++size;
            }
            cNode = (DomLocation) cNode.getNextSibling();
        }
        return size;
    }

    @Override
    public NodeSet copy() {
        // The copy keeps the unstripped name and strips it the same way when matching.
        return new ProcessingInstructionAxis2(stringName);
    }
}
