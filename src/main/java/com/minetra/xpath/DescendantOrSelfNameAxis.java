package com.minetra.xpath;

import com.minetra.dom.DomElement;
import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraTreeWalkerIf;

import org.w3c.dom.Node;

/**
 * Provides a {@link NodeSet} that finds all (direct and indirect) children nodes of a context node
 * that have the same name as a specified node and includes the context node if it has the same name
 * as a specified node.
 * 
 */
public class DescendantOrSelfNameAxis extends NameAxis {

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
    public DescendantOrSelfNameAxis(QName nm) {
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

        // When the context node type is 301 or 302, the whole axis is empty, including the self
        // part.
        if ((contextNode.getNodeType() == 301)
                || (contextNode.getNodeType() == 302)) {
            currentNode = null;
            return currentNode;
        }

        currentNode = contextNode;

        // These codes come from the context node's name base and are used only to test whether the
        // context node itself matches.
        setCodes(currentNode.getNameBase());

        DomNode cNode = (DomNode) currentNode;
        currentWalker = cNode.getElementsByTagNameWalkerNS(name.getNamespaceUri(), name.getLocalPart());

        // The context node comes first when it is a type 1 element with the same local-name and
        // namespace codes. Otherwise the walker's first descendant comes first.
        if ((currentNode.getNodeType() == Node.ELEMENT_NODE)
                && (((DomElement) currentNode).getNameBasePostfixCode() == nameBasePostfixCode)
                && (((DomElement) currentNode).getNameBaseNamespaceURICode() == nameBaseNamespaceURICode)) {
            currentIndex++;
            return currentNode;
        }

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

        // Descendants always come from the walker set up in getFirst, so getFirst must have run.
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
        int npfCode = 0;
        int nnsCode = 0;

        size = 0;
        if ((contextNode.getNodeType() == 301)
                || (contextNode.getNodeType() == 302)) {
            return size;
        }

        DomLocation cNode = contextNode;
        // Local codes are used so the fields set by getFirst stay unchanged during counting.
        npfCode = cNode.getNameBase().get(name.getLocalPart());
        nnsCode = cNode.getNameBase().get(name.getNamespaceUri());

        DomNode nd = (DomNode) cNode;
        MinetraTreeWalkerIf walker = nd.getElementsByTagNameWalkerNS(name.getNamespaceUri(), name.getLocalPart());

        // The context node counts once if it matches. Descendants are then counted with a separate
        // walker, so a matching context with 3 matching descendants gives 4.
        if ((cNode.getNodeType() == Node.ELEMENT_NODE)
                && (((DomElement) cNode).getNameBasePostfixCode() == npfCode)
                && (((DomElement) cNode).getNameBaseNamespaceURICode() == nnsCode)) {
            size++;
        }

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
        return new DescendantOrSelfNameAxis(name);
    }
}
