/*
 * Yields, in document pre-order, the nodes strictly below contextNode whose node type equals
 * mType, where a text-type test also accepts CDATA sections. getFirst and getSize both begin at
 * getNext(contextNode), so contextNode is never included, and getNext resumes from currentNode
 * after getFirst. getSize counts on its own cursor without moving the iteration and caches the
 * count in size, -1 meaning uncounted.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;

/** Nodes on the descendant axis with a certain node type */
public class DescendantTypeAxis extends TypeAxis
{
    public DescendantTypeAxis(short type)
    {
        super(type);
    }


    public DomLocation getMin()
    {
        return getFirst();
    }


    public DomLocation getFirst()
    {
        currentIndex = 0;
        currentNode = getNext(contextNode);
        while (currentNode != null)
        {
            short cType = currentNode.getNodeType();
            // a text test also matches CDATA sections
            if (mType == Node.TEXT_NODE)
            {
                // With mType TEXT_NODE, children "a", a CDATA section and a comment give two
                // matches; with mType COMMENT_NODE only the comment matches.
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
        if (size != -1)
        {
            return size;
        }
        size = 0;
        DomLocation cNode = getNext(contextNode);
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
     * First child, else the next sibling of the node or of the nearest ancestor below contextNode;
     * the climb stops at contextNode and returns null, so nodes outside its subtree are never
     * reached.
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
        // The copy keeps only mType; context is supplied by a later setContextNode.
        return new DescendantTypeAxis(mType);
    }

}
