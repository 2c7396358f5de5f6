package com.minetra.xpath;

import com.minetra.dom.DomNodeLocation;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraTreeWalkerIf;

/**
 * Descendant-or-self for a name test. The context node is tested by its codes first, then the tree
 * walker supplies the descendants.
 */
public class DescendantOrSelfWalkerAxis extends NamedNodeTest {
	private transient MinetraTreeWalkerIf walker;

	public DescendantOrSelfWalkerAxis(QName2 name) {
		super(name);
	}

	@Override
	public DomNodeLocation firstNode() {
		return restart();
	}

	@Override
	public DomNodeLocation restart() {
		index = 0;

		// document (301) and version (302) nodes give an empty result
		if (contextNode.getNodeType() == 301
				|| contextNode.getNodeType() == 302) {
			currentNode = null;
		}
		else {
			currentNode = contextNode;
			// Codes must be resolved before the self test, which compares both the local-name and
			// the namespace code.
			resolveCodes(currentNode.getNameCodes());

			walker = ((DomNode) currentNode).createTreeWalker(expandedName.getNamespaceUri(),
					expandedName.getLocalPart());

			if (currentNode.getNodeType() == 1
					&& ((DomElement) currentNode).getLocalNameCode() == localNameCode
					&& ((DomElement) currentNode).getNamespaceCode() == uriCode) {
				index++;
				// The walker was created above, before this return, so nextNode() has a walker to
				// continue from.
				return currentNode;
			}

			currentNode = (DomNodeLocation) walker.firstNode();
			if (currentNode != null) {
				index++;
			}
		}
		return currentNode;
	}

	@Override
	public DomNodeLocation nextNode() {
		currentNode = (DomNodeLocation) walker.nextNode();
		if (currentNode != null) {
			index++;
		}
		return currentNode;
	}

	@Override
	public int getSize() {
		if (size != -1) { return size; }
		size = 0;

		// document (301) and version (302) nodes give an empty result
		if (contextNode.getNodeType() == 301
				|| contextNode.getNodeType() == 302) {
			return size;
		}

		DomNodeLocation current = contextNode;

		// Local codes keep the uriCode and localNameCode used by iteration unchanged. Document and
		// version contexts count 0, matching restart().
		int localCode = current.getNameCodes().get(expandedName.getLocalPart());
		int namespaceCode = current.getNameCodes().get(expandedName.getNamespaceUri());

		MinetraTreeWalkerIf currentWalker = ((DomNode) current).createTreeWalker(expandedName
				.getNamespaceUri(), expandedName.getLocalPart());
		if (current.getNodeType() == 1
				&& ((DomElement) current).getLocalNameCode() == localCode
				&& ((DomElement) current).getNamespaceCode() == namespaceCode) {
			size++;
		}
		for (current = (DomNodeLocation) currentWalker.firstNode(); current != null; current = (DomNodeLocation) currentWalker
				.nextNode()) {
			size++;
		}

		return size;
	}

	@Override
	public NodeSet copy() {
		return new DescendantOrSelfWalkerAxis(expandedName);
	}
}
