/*
 * Returns the processing instructions among contextNode and its descendants, in document order,
 * whose target equals stringName after XPathUtil.stripQuotes. index counts the matches returned,
 * and getSize counts them once and caches the result in size.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class DescendantOrSelfProcessingInstructionAxis extends NamedNodeTest {
	public DescendantOrSelfProcessingInstructionAxis(String name) {
		super(name);
	}

	@Override
	public DomLocation firstNode() {
		return restart();
	}

	@Override
	public DomLocation restart() {
		index = 0;
		currentNode = contextNode;
		// The context is tested first, so a matching processing-instruction context is returned
		// before any descendant.
		while (currentNode != null) {
			// stripQuotes runs again for every candidate node, and the comparison is a
			// case-sensitive String.equals.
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
		DomLocation tmpNode = contextNode;
		// Every node of the subtree, the context included, is visited, so the first call costs a
		// full walk of it.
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

		// Climbing stops at contextNode, so the walk ends with its subtree.
		while (!node.equals(contextNode)) {
			if (node.getNextSibling() != null) { return (DomLocation) node.getNextSibling(); }
			node = node.oneUp(rootNode);
		}

		return null;
	}

	@Override
	public NodeSet copy() {
		return new DescendantOrSelfProcessingInstructionAxis(stringName);
	}
}
