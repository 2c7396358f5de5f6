/*
 * Yields the context node and its element ancestors whose namebase postfix and namespace codes
 * match the QName, outermost first. getFirst (or getMin) collects all matches, getNext walks them,
 * and getSize counts the same matches with local codes and caches the total in size.
 */
package com.minetra.xpath;

import com.minetra.dom.DomElement;
import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Retrieves the context node and its ancestors that match the name, using the
 * namebase codes.
 */

public class AncestorOrSelfNameAxis extends NameAxis 
{
    private transient Vector<DomLocation> ancestors;
    private transient Iterator<DomLocation> ancestorsIterator;



	/**
     * The only-argument constructor.
     *
     * @param name the qname (for the namebase)
     */
    public AncestorOrSelfNameAxis(QName name) 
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
        // A new list is built on each getFirst; getNext must only follow getFirst.
        ancestors = new Vector<DomLocation>();
        DomLocation cNode=null;

        // Unlike the plain ancestor axis, the otherwise branch starts at the context node, so it
        // is tested too; types 301 and 302 start at getContNode() or at that of its start.
        if(contextNode.getNodeType() == 301){
        	cNode = contextNode.getContNode();
        }else{
        	if(contextNode.getNodeType() == 302){
	        	cNode = contextNode.getStart().getContNode();
	        }else{
	            cNode = contextNode;
	        }
        }
		// Codes come from the namebase of the first node tested; with no start node nothing is
		// collected.
		if(cNode != null){
            setCodes(cNode.getNameBase());
	    }
		
		while (cNode != null) {
			if (cNode.getNodeType()==Node.ELEMENT_NODE 
				&& ((DomElement)cNode).getNameBasePostfixCode() == nameBasePostfixCode 
				&& ((DomElement)cNode).getNameBaseNamespaceURICode() == nameBaseNamespaceURICode) {
		    	// Prepending reverses the upward walk so the outermost match comes first.
		    	ancestors.insertElementAt(cNode, 0);
			}
			DomLocation oldNode = cNode;
			cNode = cNode.oneUp(absoluteRoot);
            // After leaving a library child that does not lock with its parent, codes are resolved
            // again in the parent's namebase.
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
		    // With three matches the first returned gets position 3; getNext lowers it to 2 and
		    // then 1 for the nearest.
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
        // A value other than -1 is a count cached by an earlier call.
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
				cNode = contextNode;
			}
		}
		// Local codes keep the fields used by getFirst and getNext unchanged; with no start node
		// the count stays 0.
		if(cNode != null){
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
        // Only the name is copied; the new instance holds no iteration state.
        return new AncestorOrSelfNameAxis(name);
    }

}
