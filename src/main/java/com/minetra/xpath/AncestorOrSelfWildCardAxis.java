/*
 * Selects the element nodes on the path from the context node, itself included, up to the root, in
 * root-first order. getFirst collects them by walking oneUp and opens the iterator that getNext
 * advances, so getFirst must come first. getSize walks the same path again to count elements,
 * caching the number in size.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

public class AncestorOrSelfWildCardAxis
    extends NodeSet
{
    private transient Vector<DomLocation> ancestors;
    private transient Iterator<DomLocation> ancestorsIterator;

    public AncestorOrSelfWildCardAxis()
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
        // A 301 or 302 context is not itself a candidate; the walk begins at its container node.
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
            // Only element nodes pass the wildcard; nodes of other types are stepped over, but the
            // walk continues through them.
            if(cNode.getNodeType() == Node.ELEMENT_NODE){
                ancestors.insertElementAt(cNode, 0);
            }
            cNode = cNode.oneUp(absoluteRoot);
        }
        currentIndex = 0;
        ancestorsIterator = ancestors.iterator();
        currentNode = null;
        if(ancestorsIterator.hasNext()){
            currentNode = ancestorsIterator.next();
        }
        if(currentNode != null){
            // currentIndex starts at the match count and getNext lowers it, so 2 elements read 2,
            // then 1.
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
        // A cached count other than -1 is returned without walking.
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
            if(cNode.getNodeType() == Node.ELEMENT_NODE){
                size++;
            }
            cNode = cNode.oneUp(absoluteRoot);
        }
        return size;
    }


    public NodeSet copy()
    {
        return new AncestorOrSelfWildCardAxis();
    }
}
