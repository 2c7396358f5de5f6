package com.minetra.xpath;

import com.minetra.dom.DomNodeLocation;

import org.w3c.dom.ProcessingInstruction;

/**
 * Processing instructions (type 7) in the context subtree, the context node included, whose target
 * equals stringName with its quotes stripped.
 */
public class DescendantOrSelfProcessingInstructionAxis extends NamedNodeTest {
	public DescendantOrSelfProcessingInstructionAxis(String name) {
		super(name);
	}

	@Override
	public DomNodeLocation firstNode() {
		return restart();
	}

	@Override
	public DomNodeLocation restart() {
		index = 0;
		currentNode = contextNode;
		while (currentNode != null) {
			// The type is checked before the cast, so no other kind of node is ever cast to
			// ProcessingInstruction.
			if (currentNode.getNodeType() == 7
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
	public DomNodeLocation nextNode() {
		// The walk advances before testing so the node returned last time is not matched again.
		currentNode = nextInDocumentOrder(currentNode);
		while (currentNode != null) {
			if (currentNode.getNodeType() == 7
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
		// A cached count, walked separately from the iteration position with the same match rule.
		if (size != -1) { return size; }
		size = 0;
		DomNodeLocation tmpNode = contextNode;
		while (tmpNode != null) {
			if (tmpNode.getNodeType() == 7
					&& XPathUtil.stripQuotes(stringName).equals(
							((ProcessingInstruction) tmpNode).getTarget())) {
				size++;
			}
			tmpNode = nextInDocumentOrder(tmpNode);
		}
		return size;
	}

	private DomNodeLocation nextInDocumentOrder(DomNodeLocation node) {
		if (node.hasChildNodes()) { return (DomNodeLocation) node.getFirstChild(); }

		while (!node.equals(contextNode)) {
			if (node.getNextSibling() != null) { return (DomNodeLocation) node.getNextSibling(); }
			node = node.getParent(rootNode);
		}

		return null;
	}

	@Override
	public NodeSet copy() {
		return new DescendantOrSelfProcessingInstructionAxis(stringName);
	}
}
