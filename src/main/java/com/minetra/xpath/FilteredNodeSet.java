/*
 * Evaluates locationPath once for each node of nodeSet, using that node as context node, its index
 * as context position and nodeSet as context set, and yields the concatenated results. getFirst
 * restarts nodeSet and moves to the first context node with a non-empty path result; getNext
 * drains locationPath and then moves on, so the two fields share iteration state and getNext must
 * follow getFirst. getMin restarts both, so calling it between getFirst and getNext changes where
 * getNext continues.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNodeComparator;

/** expression with more than one context nodes */
public class FilteredNodeSet extends NodeSet
{
    private NodeSet nodeSet;
    private NodeSet locationPath;


    public FilteredNodeSet(NodeSet nodes, NodeSet path)
    {
        super();
        nodeSet = nodes;
        locationPath = path;
        // The result counts as ordered only when nodeSet is ordered and the path selects nothing
        // but children or attributes of its context; a RelativeLocationPath answers this itself
        // through justChildren.
        boolean justChildren = false;
        if (path instanceof RelativeLocationPath)
        {
            RelativeLocationPath rp = (RelativeLocationPath) path;
            justChildren = rp.justChildren();
        }
        else
        {
            if ((path instanceof ChildNameAxis || path instanceof ChildNameSpaceAxis || path instanceof ChildNodeAxis || path instanceof ChildPIAxis || path instanceof ChildTypeAxis
                 || path instanceof ChildWildCardAxis || path instanceof AttributeNameAxis || path instanceof AttributeNameSpaceAxis || path instanceof AttributeNodeAxis
                 || path instanceof AttributePIAxis || path instanceof AttributeTypeAxis || path instanceof AttributeWildCardAxis))
            {
                justChildren = true;
            }
        }
        ordered = (nodes.isOrdered() && justChildren);
    }


    public DomLocation getMin()
    {
        DomLocation currentFilterNode;
        DomLocation cNode;
        DomLocation oldNode = null;

        nodeSet.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        currentFilterNode = nodeSet.getFirst();
        while (currentFilterNode != null)
        {
            locationPath.setContextNode(context, currentFilterNode, nodeSet.getIndex(), nodeSet, absoluteRoot);
            cNode = locationPath.getMin();
            // The per-context minimum replaces the kept node when compareOrder(oldNode, cNode)
            // returns 1; oldNode starts as null.
            if (DomNodeComparator.compareOrder(oldNode, cNode) == 1)
            {
                oldNode = cNode;
            }
            currentFilterNode = nodeSet.getNext();
        }
        return oldNode;
    }


    public DomLocation getFirst()
    {
        DomLocation currentFilterNode;
        currentIndex = 0;
        nodeSet.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        currentFilterNode = nodeSet.getFirst();
        while (currentFilterNode != null)
        {
            locationPath.setContextNode(context, currentFilterNode, nodeSet.getIndex(), nodeSet, absoluteRoot);
            currentNode = locationPath.getFirst();
            // Context nodes whose path selects nothing are skipped: for nodeSet {p1, p2} where
            // only p2 has matches, the first result comes from p2.
            if (currentNode != null)
            {
                currentIndex++;
                return currentNode;
            }
            currentFilterNode = nodeSet.getNext();
        }
        currentNode = null;
        return currentNode;
    }


    public DomLocation getNext()
    {
        // Continue within the current context node before advancing nodeSet.
        currentNode = locationPath.getNext();
        if (currentNode != null)
        {
            currentIndex++;
            return currentNode;
        }

        DomLocation currentFilterNode = nodeSet.getNext();
        while (currentFilterNode != null)
        {
            locationPath.setContextNode(context, currentFilterNode, nodeSet.getIndex(), nodeSet, absoluteRoot);
            currentNode = locationPath.getFirst();
            if (currentNode != null)
            {
                currentIndex++;
                return currentNode;
            }
            currentFilterNode = nodeSet.getNext();
        }
        currentNode = null;
        return currentNode;
    }


    public int getSize()
    {
        if (size != -1)
        {
            return size;
        }
        size = 0;
        // Counting runs on a copy so this instance's cursor and locationPath binding stay as they
        // were.
        FilteredNodeSet mCopy = (FilteredNodeSet) copy();
        mCopy.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        if (!ordered)
        {
            // Without the ordered flag the count goes through an OrderedUniqueNodeSet wrapper;
            // with it, every yielded node is counted as is.
            OrderedUniqueNodeSet orderedUniqueNodeSet;
            orderedUniqueNodeSet = new OrderedUniqueNodeSet(mCopy);

            orderedUniqueNodeSet.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
            size = orderedUniqueNodeSet.getSize();
        }
        else
        {
            DomLocation cNode = mCopy.getFirst();
            while (cNode != null)
            {
                size++;
                cNode = mCopy.getNext();
            }
        }
        return size;
    }


    public NodeSet copy()
    {
        // Both parts are copied so the copy iterates independently of this instance.
        return new FilteredNodeSet(nodeSet.copy(), locationPath.copy());
    }

}
