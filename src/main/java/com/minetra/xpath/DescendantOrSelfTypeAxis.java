package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;

/** Nodes on the descendant-or-self axis with a certain node type */
public class DescendantOrSelfTypeAxis extends TypeAxis
{
    /**
     * The type code is kept in mType and matched against each visited node's getNodeType.
     */
    public DescendantOrSelfTypeAxis(short type)
    {
        super(type);
    }


    public DomLocation getMin()
    {
        return getFirst();
    }


    /**
     * Restarts the walk; the context node itself is tested first, unless it is a range.
     */
    public DomLocation getFirst()
    {
        currentIndex = 0;
        currentNode = startNode();

        while (currentNode != null)
        {
            short cType = currentNode.getNodeType();
            // a text test also matches CDATA sections
            if (mType == Node.TEXT_NODE)
            {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE)
                {
                    currentIndex++;
                    break;
                }
            }
            else if (cType == mType)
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
            short cType = currentNode.getNodeType();
            // Same text/CDATA rule as getFirst; getFirst, getNext and getSize must stay in step.
            if (mType == Node.TEXT_NODE)
            {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE)
                {
                    currentIndex++;
                    break;
                }
            }
            else if (cType == mType)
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
        // Size is cached; -1 means not yet counted. A local cursor keeps the iteration state
        // untouched.
        if (size != -1)
        {
            return size;
        }
        size = 0;
        // Same start as getFirst, so the count and the iteration see the same nodes.
        DomLocation cNode = startNode();

        while (cNode != null)
        {
            short cType = cNode.getNodeType();
            if (mType == Node.TEXT_NODE)
            {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE)
                {
                    size++;
                }
            }
            else if (cType == mType)
            {
                size++;
            }

            cNode = getNext(cNode);
        }
        return size;
    }


    /**
     * The node the walk starts from and stops climbing at: for a range (302) its start point,
     * else contextNode.
     */
    private DomLocation startNode()
    {
        return contextNode.getNodeType() == 302 ? contextNode.getStart() : contextNode;
    }


    /**
     * Pre-order step within the subtree of startNode(): first child, else the next sibling of
     * the nearest ancestor, else null.
     */
    private DomLocation getNext(DomLocation node)
    {
        if (node.hasChildNodes() == true)
        {
            return (DomLocation) node.getFirstChild();
        }

        // Stops climbing at startNode(), so its own siblings are never visited.
        DomLocation stop = startNode();
        while (!node.equals(stop) == true)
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
        // Only the type is carried over; the copy needs setContextNode before use.
        return new DescendantOrSelfTypeAxis(mType);
    }

}
