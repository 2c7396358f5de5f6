/*
 * Returns the elements among contextNode and its descendants, in document order, whose namespace
 * URI code equals uriCode. Codes are first resolved against the context node's name base. They are
 * resolved again, from the next node's name base, each time the walk leaves a
 * MinetraLibraryChildIf node whose locksWithParent() is false. getSize repeats the walk with a
 * local code, caches the count in size and does not touch the iterator's codes.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import org.w3c.dom.Node;

public class DescendantOrSelfNamedAxis extends NamedNodeTest {
	public DescendantOrSelfNamedAxis(QName2 name) {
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
		// Resolving against the context itself, before any step, lets the context be tested as the
		// first candidate.
		resolveCodes(currentNode.getNameBase());

		while (currentNode != null) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE
					&& ((DomElement) currentNode).getNameBaseNamespaceURICode() == uriCode) {
				index++;
				break;
			}
			DomLocation tmpNode = currentNode;
			currentNode = nextInDocumentOrder(currentNode);
			if (currentNode == null || !(tmpNode instanceof MinetraLibraryChildIf)
					|| (((MinetraLibraryChildIf) tmpNode).locksWithParent())) {
				continue;
			}
			resolveCodes(currentNode.getNameBase());
		}
		return currentNode;
	}

	@Override
	public DomLocation nextNode() {
		DomLocation tmpNode = currentNode;
		currentNode = nextInDocumentOrder(currentNode);
		// Leaving the previous match counts too: if it was an unlocked MinetraLibraryChildIf, the
		// codes are refreshed before the next node is tested.
		if (currentNode != null
				&& (tmpNode instanceof MinetraLibraryChildIf)
				&& !(((MinetraLibraryChildIf) tmpNode).locksWithParent())) {
			resolveCodes(currentNode.getNameBase());
		}
		while (currentNode != null) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE
					&& ((DomElement) currentNode).getNameBaseNamespaceURICode() == uriCode) {
				index++;
				break;
			}
			tmpNode = currentNode;
			currentNode = nextInDocumentOrder(currentNode);
			if (currentNode == null || !(tmpNode instanceof MinetraLibraryChildIf)
					|| (((MinetraLibraryChildIf) tmpNode).locksWithParent())) {
				continue;
			}
			resolveCodes(currentNode.getNameBase());
		}
		return currentNode;
	}

	@Override
	public int getSize() {
		if (size != -1) { return size; }
		size = 0;
		DomLocation tmpNode = contextNode;
		// A local code rather than uriCode, so calling getSize during an iteration does not change
		// which nodes the iterator matches.
		int namespaceCode = tmpNode.getNameBase().get(expandedName.getNamespaceUri());

		while (tmpNode != null) {
			if (tmpNode.getNodeType() == Node.ELEMENT_NODE
					&& ((DomElement) tmpNode).getNameBaseNamespaceURICode() == namespaceCode) {
				size++;
			}
			DomLocation next = tmpNode;
			tmpNode = nextInDocumentOrder(tmpNode);
			// next holds the node just left; only leaving an unlocked MinetraLibraryChildIf
			// re-reads the code.
			if (tmpNode == null || !(next instanceof MinetraLibraryChildIf)
					|| (((MinetraLibraryChildIf) next).locksWithParent())) {
				continue;
			}
			namespaceCode = tmpNode.getNameBase().get(expandedName.getNamespaceUri());
		}

		return size;
	}

	private DomLocation nextInDocumentOrder(DomLocation node) {
		if (node.hasChildNodes()) { return (DomLocation) node.getFirstChild(); }

		while (!node.equals(contextNode)) {
			if (node.getNextSibling() != null) { return (DomLocation) node.getNextSibling(); }
			node = node.oneUp(rootNode);
		}

		return null;
	}

	@Override
	public NodeSet copy() {
		return new DescendantOrSelfNamedAxis(expandedName);
	}
}
