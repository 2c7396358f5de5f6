/*
 * Lists every node from the context node up to the root, with no filter, in root-first order.
 * getFirst builds the list by following oneUp and opens the iterator that getNext walks, so
 * getNext is only valid after getFirst. getSize counts the same chain without storing it and
 * caches the count in size.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import java.util.Iterator;
import java.util.Vector;

public class AncestorOrSelfNodeAxis
    extends NodeSet
{
    private transient Vector<DomLocation> ancestors;
    private transient Iterator<DomLocation> ancestorsIterator;

    public AncestorOrSelfNodeAxis()
    {
    }

    public DomLocation getMin()
    {
        return getFirst();
    }

    public DomLocation getFirst()
    {
        ancestors = new Vector<DomLocation>();

        DomLocation cNode = null;
        // For context types 301 and 302 the walk starts at the container node rather than at the
        // context itself.
        if(contextNode.getNodeType() == 301){
            cNode = contextNode.getContNode();
        }
        else if(contextNode.getNodeType() == 302){
            cNode = contextNode.getStart().getContNode();
        }
        else{
            cNode = contextNode;
        }

        while(cNode != null){
            // Prepending gives root-first order: a chain of self, parent, root becomes [root,
            // parent, self].
            ancestors.insertElementAt(cNode, 0);
            cNode = cNode.oneUp(absoluteRoot);
        }
        currentIndex = 0;
        ancestorsIterator = ancestors.iterator();
        if(ancestorsIterator.hasNext()){
            currentNode = ancestorsIterator.next();
        }
        if(currentNode != null){
            // currentIndex starts at the chain length and counts down as getNext advances.
            currentIndex = ancestors.size();
        }
        return currentNode;
    }

    public DomLocation getNext()
    {
        if(ancestorsIterator.hasNext())
        {
            currentNode = ancestorsIterator.next();
            currentIndex--;
            return currentNode;
        }
        else
        {
            currentNode = null;
            return currentNode;
        }
    }

    public int getSize()
    {
        if(size != -1){
            return size;
        }
        size = 0;
        DomLocation cNode = null;
        if(contextNode.getNodeType() == 301){
            cNode = contextNode.getContNode();
        }
        else if(contextNode.getNodeType() == 302){
            cNode = contextNode.getStart().getContNode();
        }
        else{
            cNode = contextNode;
        }
        while(cNode != null){
            // Every node counts, so the size is the number of nodes from the start node up to
            // where oneUp returns null.
            size++;
            cNode = cNode.oneUp(absoluteRoot);
        }
        return size;
    }


    public NodeSet copy()
    {
        return new AncestorOrSelfNodeAxis();
    }
}
