/*
 * Selects the element nodes above the context node, root-first. getFirst follows oneUp from the
 * start node, prepending each element, and opens the iterator that getNext advances. getSize
 * performs the same walk to count, and caches the count in size.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

public class AncestorWildCardAxis
    extends NodeSet
{
    private transient Vector<DomLocation> ancestors;
    private transient Iterator<DomLocation> ancestorsIterator;

    public AncestorWildCardAxis()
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
        // A 301 or 302 context starts the walk at its container node, which is itself a candidate;
        // other contexts start at their parent, which leaves the context node out.
        if(contextNode.getNodeType() == 301){
            cNode = contextNode.getContNode();
        }
        else if(contextNode.getNodeType() == 302){
            cNode = contextNode.getStart().getContNode();
        }
        else{
            cNode = contextNode.oneUp(absoluteRoot);
        }
        while(cNode != null){
            if(cNode.getNodeType() == Node.ELEMENT_NODE){
                // Prepending puts the outermost element first: a parent p under a root element r
                // gives [r, p].
                ancestors.insertElementAt(cNode, 0);
            }
            cNode = cNode.oneUp(absoluteRoot);
        }
        currentIndex = 0;
        currentNode = null;
        ancestorsIterator = ancestors.iterator();
        if(ancestorsIterator.hasNext()){
            currentNode = ancestorsIterator.next();
        }
        if(currentNode != null){
            // currentIndex holds the element count and falls by one with each getNext call.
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
        else{
            currentNode = null;
            return currentNode;
        }
    }

    public int getSize()
    {
        // The cached count is returned unless size is -1.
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
            cNode = contextNode.oneUp(absoluteRoot);
        }
        while(cNode != null){
            if(cNode.getNodeType() == Node.ELEMENT_NODE){
                size++;
            }
            cNode = cNode.oneUp(absoluteRoot);
        }
        return size;
    }


    public NodeSet copy()
    {
        return new AncestorWildCardAxis();
    }
}
