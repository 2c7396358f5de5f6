package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomRange;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Axis that matches the processing instructions following the context node
 * that have a given target.
 */
public class ProcessingInstructionAxis extends NamedNodeTest {

    /**
     * Constructor taking a String, specifying the name of the PI to match.
     * 
     * @param name
     *            the name of the processing instructions to match.
     */
    public ProcessingInstructionAxis(String name) {
        super(name);
    }

    @Override
    public DomLocation firstNode() {
        return restart();
    }

	/**
	 * Start of the walk: the node after the context node in document order, skipping its
	 * descendants. Types 301 and 302 start from a base node, attributes from their owner's first
	 * child (or after the owner when it has none) and type
	 * 202 from its parent. Returns null at the root or when nothing follows.
	 */
	private DomLocation findFirstCandidate() {
		DomLocation cNode = contextNode;
		if (cNode.equals(rootNode))
			return null;
		short type = contextNode.getNodeType();
		if (type == 301)
			cNode = contextNode.getContNode();
		else if (cNode.getNodeType() == 302)
			cNode = ((DomRange) contextNode).getEnd().getContNode();
		else if (cNode.getNodeType() == Node.ATTRIBUTE_NODE) {
			cNode = ((com.minetra.dom.DomAttr) cNode)
					.getOwnerNode();
			if (cNode.hasChildNodes())
				return (DomLocation) cNode.getFirstChild();
		}
		else if (cNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE)
			cNode = (DomLocation) cNode.getParentNode();

		while (!cNode.equals(rootNode)) {
			if (cNode.getNextSibling() != null)
				return (DomLocation) cNode.getNextSibling();

			cNode = cNode.oneUp(rootNode);
		}
		return null;
	}

    @Override
    public DomLocation restart() {
        index = 0;
        currentNode = findFirstCandidate();
        while (currentNode != null) {
            // The target is compared as a string after stripQuotes, with no name codes; the
            // stripping is repeated for every candidate.
            if (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                    && XPathUtil.stripQuotes(stringName).equals(
                            ((ProcessingInstruction)currentNode).getTarget())) {
                index++;
                break;
            }
            currentNode = nextInDocumentOrder(currentNode);
        }
        return currentNode;
    }

    @Override
    public DomLocation nextNode() {
        // Resumes from the last match, so restart must run first.
        currentNode = nextInDocumentOrder(currentNode);

        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                    && XPathUtil.stripQuotes(stringName).equals(
                            ((ProcessingInstruction)currentNode).getTarget())) {
                index++;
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
        // Walks from the first candidate, so counting leaves the current position unchanged.
        size = 0;
        DomLocation cNode = findFirstCandidate();

        while (cNode != null) {
            if (cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                    && XPathUtil.stripQuotes(stringName).equals(
                            ((ProcessingInstruction)cNode).getTarget()))
                size++;
            cNode = nextInDocumentOrder(cNode);
        }
        return size;
    }

    /**
     * Preorder step: first child, else the next sibling of the nearest ancestor that has one.
     * Returns null at rootNode.
     */
    private DomLocation nextInDocumentOrder(DomLocation node) {
        if (node.hasChildNodes())
            return (DomLocation) node.getFirstChild();

        while (!node.equals(rootNode)) {
            if (node.getNextSibling() != null)
                return (DomLocation) node.getNextSibling();
            node = node.oneUp(rootNode);
        }
        return null;
    }

    @Override
    public NodeSet copy() {
        return new ProcessingInstructionAxis(stringName);
    }
}
