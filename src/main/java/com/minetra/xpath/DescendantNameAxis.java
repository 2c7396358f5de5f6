package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraTreeWalkerIf;

/**
 * Provides a {@link NodeSet} that finds all (direct and indirect) children nodes of a context node
 * that have the same name as a specified node.
 * 
 */
public class DescendantNameAxis extends NameAxis {

    /**
     * Walker is transient so NodeSet can be serialized safely knowing the walker need not persist
     * as well.
     */
    private transient MinetraTreeWalkerIf currentWalker;

    /**
     * Constructs an axis given the name to search on.
     * 
     * @param nm
     *            name upon which to search
     */
    public DescendantNameAxis(QName nm) {
        super(nm);
    }

    /**
     * Retrieve the node that comes first in the document order.
     * 
     * @return first node in the nodeset or null
     */
    @Override
    public DomLocation getMin() {
        return getFirst();
    }

    /**
     * Returns the node that comes first in the document order.
     * 
     * @return first node in the nodeset or null
     */
    @Override
    public DomLocation getFirst() {
        currentIndex = 0;
        // When the context node type is 301 or 302, the axis is empty.
        if ((contextNode.getNodeType() == 301)
                || (contextNode.getNodeType() == 302)) {
            currentNode = null;
            return currentNode;
        }

        currentNode = contextNode;
        DomNode cNode = (DomNode) currentNode;
        // The walker matches by namespace URI and local name. It is kept in a field because
        // getNext continues from it, so getNext requires a prior getFirst.
        currentWalker = cNode.getElementsByTagNameWalkerNS(name.getNamespaceUri(), name.getLocalPart());
        currentNode = (DomLocation) currentWalker.firstNode();
        if (currentNode != null) {
            currentIndex++;
        }
        return currentNode;

    }

    /**
     * Returns the next node if available, null if not.
     * 
     * @return next node in nodeset or null
     */
    @Override
    public DomLocation getNext() {
        currentNode = (DomLocation) currentWalker.nextNode();
        if (currentNode != null) {
            currentIndex++;
        }
        return currentNode;
    }

    /**
     * Returns the size of the node set.
     * 
     * @return nummer of nodes in the nodeset
     */
    @Override
    public int getSize() {
        if (size != -1) {
            return size;
        }

        // Counting uses its own walker, so the walker used for iteration is untouched. The count
        // is cached in size.
        size = 0;
        if ((contextNode.getNodeType() == 301)
                || (contextNode.getNodeType() == 302)) {
            return size;
        }

        DomLocation cNode = contextNode;
        DomNode nd = (DomNode) cNode;
        MinetraTreeWalkerIf walker = nd.getElementsByTagNameWalkerNS(name.getNamespaceUri(), name.getLocalPart());

        for (cNode = (DomLocation) walker.firstNode(); cNode != null; cNode = (DomLocation) walker.nextNode()) {
            size++;
        }
        return size;

    }

    /**
     * Returns a new instance that is a copy of this nodeset.
     * 
     * @return identical nodeset
     */
    @Override
    public NodeSet copy() {
        // A copy carries only the name; the context and walker are set again before use.
        return new DescendantNameAxis(name);
    }
}
