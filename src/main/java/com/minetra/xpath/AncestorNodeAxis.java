/*
 * Yields every node reached by repeatedly calling oneUp from the context node's parent or content
 * node, ordered outermost first, with no name test. getFirst (or getMin) collects them, getNext
 * iterates, and getSize counts the same chain and caches the result.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import java.util.Iterator;
import java.util.Vector;

/**
 * Retrieves the ancestors of the context node.
 */

public class AncestorNodeAxis extends NodeSet 
{
    private transient Vector<DomLocation> ancestors;
    private transient Iterator<DomLocation> ancestorsIterator;



    /**
     * The no-argument constructor.
     *
     */
    public AncestorNodeAxis() 
    {
    }



    /**
     * reimplemented, currently the same as getFirst
     */
    @Override
    public DomLocation getMin() 
    {
        return getFirst();
    }



    @Override
    public DomLocation getFirst() 
    {
		DomLocation cNode;
        ancestors = new Vector<DomLocation>();
        
        // For type 301 the walk starts at getContNode(), for 302 at the getContNode() of its
        // start, otherwise at the parent, so the context node itself is excluded.
        if(contextNode.getNodeType() == 301){
        	cNode = contextNode.getContNode();
        }else{
        	if(contextNode.getNodeType() == 302){
	        	cNode = contextNode.getStart().getContNode();
	        }else{
	            cNode = contextNode.oneUp(absoluteRoot);
	        }
        }
		while (cNode != null) {
		    // Prepending puts the topmost node first; the loop ends when oneUp returns null.
		    ancestors.insertElementAt(cNode, 0);
			cNode = cNode.oneUp(absoluteRoot);
		}
		
		currentIndex=0;
		ancestorsIterator = ancestors.iterator();
		currentNode = null;
		if (ancestorsIterator.hasNext()) {
		    currentNode = ancestorsIterator.next();
		}
		if (currentNode != null) {
		    // Positions run downward from the list size: with four ancestors the first returned is
		    // 4 and the nearest ends at 1.
		    currentIndex = ancestors.size();
		}
		return currentNode;

    }



    @Override
    public DomLocation getNext() 
    {
        // Requires a prior getFirst; once the list is used up it returns null.
        if (ancestorsIterator.hasNext()) {
            currentNode = ancestorsIterator.next();
			currentIndex--;
			return currentNode;
		}
		currentNode = null;
		return currentNode;
    }



    /**
     * Returns the size of this NodeSet.
     *
     * @return the size
     */
    @Override
    public int getSize() 
    {
        // size holds -1 until counted, after which the cached value is returned.
        if (size!=-1) return size;

		size = 0;
		DomLocation  cNode;
		if(contextNode.getNodeType() == 301){
			cNode = contextNode.getContNode();
		}else{
			if(contextNode.getNodeType() == 302){
				cNode = contextNode.getStart().getContNode();
			}else{
				cNode = contextNode.oneUp(absoluteRoot);
			}
		}
		while (cNode != null) {
		    size++;
			cNode = cNode.oneUp(absoluteRoot);
		}
		return size;


    }



    /**
     * Returns a copy of this nodeset.
     *
     * @return the copy
     */
    @Override
    public NodeSet copy() 
    {
        return new AncestorNodeAxis();
    }

}
