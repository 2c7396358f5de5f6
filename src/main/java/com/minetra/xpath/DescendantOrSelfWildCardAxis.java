/*
 * Yields, in document pre-order, every element in the subtree rooted at contextNode, contextNode
 * included when it is an element. getFirst restarts from contextNode and getNext continues from
 * currentNode through the private bounded pre-order step, so getNext is only meaningful after
 * getFirst. getSize counts with its own cursor, leaving the iteration untouched, and caches the
 * result in size (-1 = not counted).
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;

/** All element nodes on the descendant-or-self axis */
public class DescendantOrSelfWildCardAxis extends NodeSet
{
    public DescendantOrSelfWildCardAxis()
    {
        super();
    }


    public DomLocation getMin()
    {
        return getFirst();
    }


    public DomLocation getFirst()
    {
        currentIndex = 0;
        currentNode = contextNode;
        while (currentNode != null)
        {
            // 1 = element
            if (currentNode.getNodeType() == Node.ELEMENT_NODE)
            {
                currentIndex++;
                break;
            }
            currentNode = getNext(currentNode);
        }
        return currentNode;
    }


    public DomLocation getNext()
    {
        currentNode = getNext(currentNode);
        while (currentNode != null)
        {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE)
            {
                currentIndex++;
                break;
            }
            currentNode = getNext(currentNode);
        }
        return currentNode;
    }


    public int getSize()
    {
        if (size != -1)
        {
            return size;
        }
        size = 0;
        DomLocation cNode = contextNode;
        while (cNode != null)
        {
            if (cNode.getNodeType() == Node.ELEMENT_NODE)
            {
                size++;
            }
            cNode = getNext(cNode);
        }
        return size;
    }


    /**
     * Returns the first child, else the next sibling of the node or of its nearest ancestor below
     * contextNode; reaching contextNode ends the walk with null, so its own siblings are never
     * visited.
     */
    private DomLocation getNext(DomLocation node)
    {
        if (node.hasChildNodes() == true)
        {
            return (DomLocation) node.getFirstChild();
        }

        while (!node.equals(contextNode) == true)
        {
            if (node.getNextSibling() != null)
            {
                return (DomLocation) node.getNextSibling();
            }
            node = node.oneUp(absoluteRoot);
        }
        return null;
    }


    public NodeSet copy()
    {
        return new DescendantOrSelfWildCardAxis();
    }

}
