/*
 * Walks every node after the context node in document order, staying inside rootNode and applying
 * no node test. findFirstCandidate picks the start past the context node's own subtree, and
 * nextInDocumentOrder then goes child first, then sibling, then up through ancestors. restart,
 * nextNode and getSize all follow this one sequence.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomRange;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/**
 * AllNodesAxis returns every node following the context node in document
 * order, without any node test.
 * 
 * 
 */
public class AllNodesAxis extends NodeSet {

    @Override
    public DomLocation firstNode() {
        return restart();
    }

	/**
	 * Attribute contexts start at the owner's first child, so the owner's descendants are
	 * included; namespace-node contexts step to the parent, whose subtree is then skipped.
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
			cNode = ((com.minetra.dom.DomAttr) cNode).getOwnerNode();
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
        if (currentNode != null) {
            index++;
        }
        return currentNode;
    }

    @Override
    public DomLocation nextNode() {
        // Needs restart to have run and the previous call to have returned a node, since
        // nextInDocumentOrder reads currentNode.
        currentNode = nextInDocumentOrder(currentNode);
        if (currentNode != null) {
            index++;
        }
        return currentNode;
    }

    @Override
    public int getSize() {
        if (size != -1) {
            return size;
        }
        size = 0;
        // Counts by walking the same sequence with a local cursor, so currentNode and index are
        // unchanged.
        DomLocation cNode = findFirstCandidate();

        while (cNode != null) {
            size++;
            cNode = nextInDocumentOrder(cNode);
        }
        return size;
    }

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
        return new AllNodesAxis();
    }

}
