/*
 * Returns the processing instructions strictly below contextNode, in document order, whose target
 * equals stringName after XPathUtil.stripQuotes; the context itself is never tested. index counts
 * the matches returned, and getSize counts them once and caches the result in size.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class DescendantProcessingInstructionAxis extends NamedNodeTest {
	public DescendantProcessingInstructionAxis(String name) {
		super(name);
	}

	@Override
	public DomLocation firstNode() {
		return restart();
	}

	@Override
	public DomLocation restart() {
		index = 0;
		// Starts at the first descendant; a childless context gives null here and an empty result.
		currentNode = nextInDocumentOrder(contextNode);
		while (currentNode != null) {
			if (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
					&& XPathUtil.stripQuotes(stringName).equals(
							((ProcessingInstruction) currentNode).getTarget())) {
				index++;
				break;
			}
			currentNode = nextInDocumentOrder(currentNode);
		}
		return currentNode;
	}

	@Override
	public DomLocation nextNode() {
		// Resumes after the last match, so currentNode must be non-null from a previous call.
		currentNode = nextInDocumentOrder(currentNode);
		while (currentNode != null) {
			if (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
					&& XPathUtil.stripQuotes(stringName).equals(
							((ProcessingInstruction) currentNode).getTarget())) {
				index++;
				break;
			}
			currentNode = nextInDocumentOrder(currentNode);
		}
		return currentNode;
	}

	@Override
	public int getSize() {
		if (size != -1) { return size; }
		size = 0;
		// Same walk and test as the iterator, on a separate variable so currentNode and index are
		// not disturbed.
		DomLocation tmpNode = nextInDocumentOrder(contextNode);
		while (tmpNode != null) {
			if (tmpNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
					&& XPathUtil.stripQuotes(stringName).equals(
							((ProcessingInstruction) tmpNode).getTarget())) {
				size++;
			}
			tmpNode = nextInDocumentOrder(tmpNode);
		}
		return size;
	}

	private DomLocation nextInDocumentOrder(DomLocation node) {
		if (node.hasChildNodes()) { return (DomLocation) node.getFirstChild(); }

		// Climbing stops at contextNode, bounding the walk to its subtree.
		while (!node.equals(contextNode)) {
			if (node.getNextSibling() != null) { return (DomLocation) node.getNextSibling(); }
			node = node.oneUp(rootNode);
		}

		return null;
	}

	@Override
	public NodeSet copy() {
		return new DescendantProcessingInstructionAxis(stringName);
	}
}
