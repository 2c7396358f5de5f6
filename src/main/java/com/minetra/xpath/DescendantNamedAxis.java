/*
 * Walks the descendants of contextNode in document order and returns the elements whose namespace
 * URI code equals uriCode, the code resolveCodes derives for expandedName from a node's name base.
 * Codes are first resolved from the first descendant's name base. They are resolved again, from
 * the next node's name base, whenever the walk leaves a MinetraLibraryChildIf node whose
 * locksWithParent() is false. getSize counts the same matches with a local code and caches the
 * result in size.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import org.w3c.dom.Node;

public class DescendantNamedAxis extends NamedNodeTest {
	public DescendantNamedAxis(QName2 name) {
		super(name);
	}

	@Override
	public DomLocation firstNode() {
		return restart();
	}

	@Override
	public DomLocation restart() {
		index = 0;
		currentNode = nextInDocumentOrder(contextNode);
		// No descendant means there is no name base to resolve against; the loop below then
		// returns null.
		if (currentNode != null) {
			resolveCodes(currentNode.getNameBase());
		}
		while (currentNode != null) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE
					&& ((DomElement) currentNode).getNameBaseNamespaceURICode() == uriCode) {
				index++;
				break;
			}
			DomLocation tmpNode = currentNode;
			currentNode = nextInDocumentOrder(currentNode);
			// Codes are refreshed only after leaving an MinetraLibraryChildIf whose
			// locksWithParent() is false. Otherwise the previous codes stay in effect.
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
		// tmpNode keeps the previous match so the code refresh below can check whether that node
		// was an unlocked MinetraLibraryChildIf.
		DomLocation tmpNode = currentNode;
		currentNode = nextInDocumentOrder(currentNode);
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
		// Kept local so counting leaves uriCode, and with it an iteration in progress, untouched;
		// it stays 0 when there are no descendants, but then nothing is counted.
		int namespaceCode = 0;
		size = 0;
		DomLocation tmpNode = nextInDocumentOrder(contextNode);

		if (tmpNode != null) {
			namespaceCode = tmpNode.getNameBase().get(expandedName.getNamespaceUri());
		}

		while (tmpNode != null) {
			if (tmpNode.getNodeType() == Node.ELEMENT_NODE
					&& ((DomElement) tmpNode).getNameBaseNamespaceURICode() == namespaceCode) {
				size++;
			}
			DomLocation next = tmpNode;
			tmpNode = nextInDocumentOrder(tmpNode);
			// Same refresh rule as the iterator: only leaving an unlocked MinetraLibraryChildIf
			// re-reads the namespace code.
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
		return new DescendantNamedAxis(expandedName);
	}
}
