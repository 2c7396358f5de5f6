package com.minetra.xpath;

import com.minetra.dom.DomNodeLocation;

import org.w3c.dom.ProcessingInstruction;

/**
 * Processing instructions below the context node whose target equals stringName with its quotes
 * stripped. The context node itself never matches.
 */
public class DescendantProcessingInstructionAxis extends NamedNodeTest {
	public DescendantProcessingInstructionAxis(String name) {
		super(name);
	}

	@Override
	public DomNodeLocation firstNode() {
		return restart();
	}

	@Override
	public DomNodeLocation restart() {
		index = 0;
		// The walk starts at the first descendant, so the context node is skipped even if it is a
		// matching instruction.
		currentNode = nextInDocumentOrder(contextNode);
		while (currentNode != null) {
			// The type is checked before the cast to ProcessingInstruction.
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
		// The walk advances before testing so the previous match is skipped.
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
		// Cached count, using its own walk so the iteration position is kept.
		if (size != -1) { return size; }
		size = 0;
		DomNodeLocation tmpNode = nextInDocumentOrder(contextNode);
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
		return new DescendantProcessingInstructionAxis(stringName);
	}
}
