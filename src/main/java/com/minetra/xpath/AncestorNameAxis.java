/*
 * Yields the element ancestors whose namebase postfix and namespace codes match the QName,
 * outermost first. getFirst (or getMin) collects all matches and getNext steps through them, while
 * getSize counts the same matches on its own and caches the total in size.
 */
package com.minetra.xpath;

import com.minetra.dom.DomElement;
import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Retrieves the ancestors of the context node that match the name, using the
 * namebase codes.
 */

public class AncestorNameAxis extends NameAxis 
{
    private transient Vector<DomLocation> ancestors;
    private transient Iterator<DomLocation> ancestorsIterator;



	/**
     * The only-argument constructor.
     *
     * @param name the qname (for the namebase)
     */
    public AncestorNameAxis(QName name) 
    {
        super(name);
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
        // Rebuilt on every getFirst call; getNext only advances the iterator made here, so it must
        // not run before getFirst.
        ancestors = new Vector<DomLocation>();
        DomLocation cNode=null;

        // For type 301 the walk starts at getContNode(), for 302 at the getContNode() of its
        // start, otherwise at the parent from oneUp, so the context node itself is never tested.
        if(contextNode.getNodeType() == 301){
        	cNode = contextNode.getContNode();
        }else{
        	if(contextNode.getNodeType() == 302){
	        	cNode = contextNode.getStart().getContNode();
	        }else{
	            cNode = contextNode.oneUp(absoluteRoot);
	        }
        }
		// With no starting node nothing is collected and getFirst returns null.
		if(cNode != null){
            setCodes(cNode.getNameBase());
	    }
		
		while (cNode != null) {
			if (cNode.getNodeType()==Node.ELEMENT_NODE 
				&& ((DomElement)cNode).getNameBasePostfixCode() == nameBasePostfixCode 
				&& ((DomElement)cNode).getNameBaseNamespaceURICode() == nameBaseNamespaceURICode) {
		    	// Inserting at index 0 reverses the upward walk, so the list runs from the
		    	// outermost match down to the nearest.
		    	ancestors.insertElementAt(cNode, 0);
			}
			DomLocation oldNode = cNode;
			cNode = cNode.oneUp(absoluteRoot);
            // After leaving a library child that does not lock with its parent, the codes are
            // resolved again from the parent's namebase before the next comparison.
            if(cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()){
                setCodes(cNode.getNameBase());
		    }
		}
		
		currentIndex=0;
		ancestorsIterator = ancestors.iterator();
		currentNode = null;
		if (ancestorsIterator.hasNext()) {
		    currentNode = ancestorsIterator.next();
		}
		if (currentNode != null) {
		    // Positions count from the nearest match: with three matches the outermost gets 3,
		    // then getNext lowers it to 2 and 1.
		    currentIndex = ancestors.size();
		}
		return currentNode;

    }



    @Override
    public DomLocation getNext() 
    {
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
        if (size!=-1) return size;

		size = 0;
		DomLocation cNode=null;
		int npfCode = 0;
		int nnsCode = 0;
		
		if(contextNode.getNodeType() == 301){
			cNode = contextNode.getContNode();
		}else{
			if(contextNode.getNodeType() == 302){
				cNode = contextNode.getStart().getContNode();
			}else{
				cNode = contextNode.oneUp(absoluteRoot);
			}
		}
		if(cNode != null){
		   	// Local codes leave the fields used by getFirst and getNext untouched.
		   	npfCode = cNode.getNameBase().get(name.getLocalPart());
		   	nnsCode = cNode.getNameBase().get(name.getNamespaceUri());
		}
		
		while (cNode != null) {
			if (cNode.getNodeType()==Node.ELEMENT_NODE 
				&& ((DomElement)cNode).getNameBasePostfixCode() == npfCode 
				&& ((DomElement)cNode).getNameBaseNamespaceURICode() == nnsCode) {
		    	size++;
		    }
			DomLocation oldNode = cNode;
			cNode = cNode.oneUp(absoluteRoot);
            if(cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()){
			   	npfCode = cNode.getNameBase().get(name.getLocalPart());
			   	nnsCode = cNode.getNameBase().get(name.getNamespaceUri());
		    }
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
        // Only the name is carried over; the copy has no collected ancestors.
        return new AncestorNameAxis(name);
    }

}
