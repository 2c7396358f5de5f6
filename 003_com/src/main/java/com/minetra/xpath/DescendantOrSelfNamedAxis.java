package com.minetra.xpath;

import com.minetra.dom.DomNodeLocation;
import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

/**
 * Descendant-or-self elements whose namespace code equals uriCode. The walk starts at the context
 * node itself, and document and version nodes are not excluded.
 */
public class DescendantOrSelfNamedAxis extends NamedNodeTest {
	public DescendantOrSelfNamedAxis(QName2 name) {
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
		// Codes come from the context node's table until the walk leaves a library child that does
		// not lock with its parent.
		resolveCodes(currentNode.getNameCodes());

		while (currentNode != null) {
			if (currentNode.getNodeType() == 1
					&& ((DomElement) currentNode).getNamespaceCode() == uriCode) {
				index++;
				break;
			}
			DomNodeLocation tmpNode = currentNode;
			currentNode = nextInDocumentOrder(currentNode);
			if (currentNode == null || !(tmpNode instanceof MinetraLibraryChildIf)
					|| (((MinetraLibraryChildIf) tmpNode).locksWithParent())) {
				continue;
			}
			resolveCodes(currentNode.getNameCodes());
		}
		return currentNode;
	}

	@Override
	public DomNodeLocation nextNode() {
		DomNodeLocation tmpNode = currentNode;
		currentNode = nextInDocumentOrder(currentNode);
		// The walk moves first so the node just returned is not matched again. Codes are refreshed
		// only when leaving a non-locking library child.
		if (currentNode != null
				&& (tmpNode instanceof MinetraLibraryChildIf)
				&& !(((MinetraLibraryChildIf) tmpNode).locksWithParent())) {
			resolveCodes(currentNode.getNameCodes());
		}
		while (currentNode != null) {
			if (currentNode.getNodeType() == 1
					&& ((DomElement) currentNode).getNamespaceCode() == uriCode) {
				index++;
				break;
			}
			tmpNode = currentNode;
			currentNode = nextInDocumentOrder(currentNode);
			if (currentNode == null || !(tmpNode instanceof MinetraLibraryChildIf)
					|| (((MinetraLibraryChildIf) tmpNode).locksWithParent())) {
				continue;
			}
			resolveCodes(currentNode.getNameCodes());
		}
		return currentNode;
	}

	@Override
	public int getSize() {
		if (size != -1) { return size; }
		size = 0;
		DomNodeLocation tmpNode = contextNode;
		// A local namespace code leaves the uriCode used by iteration unchanged. It is re-read at
		// the same points where iteration re-resolves.
		int namespaceCode = tmpNode.getNameCodes().get(expandedName.getNamespaceUri());

		while (tmpNode != null) {
			if (tmpNode.getNodeType() == 1
					&& ((DomElement) tmpNode).getNamespaceCode() == namespaceCode) {
				size++;
			}
			DomNodeLocation next = tmpNode;
			tmpNode = nextInDocumentOrder(tmpNode);
			if (tmpNode == null || !(next instanceof MinetraLibraryChildIf)
					|| (((MinetraLibraryChildIf) next).locksWithParent())) {
				continue;
			}
			namespaceCode = tmpNode.getNameCodes().get(expandedName.getNamespaceUri());
		}

		return size;
	}

	/**
	 * Successor in preorder, limited to the context subtree. It returns null when climbing back to
	 * contextNode.
	 */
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
		return new DescendantOrSelfNamedAxis(expandedName);
	}
}
