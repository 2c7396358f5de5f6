/*
 * Yields the element ancestors whose namebase namespace code matches the QName's namespace,
 * ignoring the local name, outermost first. getFirst (or getMin) builds the full match list,
 * getNext walks it, and getSize counts the same matches with a local code and caches the total.
 */
package com.minetra.xpath;

import com.minetra.dom.DomElement;
import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Retrieves the ancestors of the context node that match the namespace, using
 * the namebase codes.
 */

public class AncestorNameSpaceAxis extends NameAxis 
{
	private transient Vector<DomLocation> ancestors;
	private transient Iterator<DomLocation> ancestorsIterator;
	
	
	/**
	 * The only-argument constructor.
	 * 
	 * @param name
	 *            the qname (for the namebase)
	 */
	public AncestorNameSpaceAxis(QName name) 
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
		// Rebuilt on each getFirst; getNext depends on the iterator created here.
		ancestors = new Vector<DomLocation>();
		DomLocation cNode=null;
    
		// For type 301 the start is getContNode(), for 302 the getContNode() of its start,
		// otherwise the parent from oneUp, so the context node is not itself a candidate.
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
			setCodes(cNode.getNameBase());
		}
		
		while (cNode != null) {
			// Only the namespace code is compared, so elements of any local name in that namespace
			// match.
			if (cNode.getNodeType() == Node.ELEMENT_NODE 
				&& ((DomElement)cNode).getNameBaseNamespaceURICode() == nameBaseNamespaceURICode) {
				// Prepending turns the upward walk into outermost-first order.
				ancestors.insertElementAt(cNode, 0);
			}
			DomLocation oldNode = cNode;
			cNode = cNode.oneUp(absoluteRoot);
			// When a library child does not lock with its parent, the codes are looked up again in
			// the parent's namebase.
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
			// With two matches the outermost gets position 2 and getNext lowers it to 1 for the
			// nearest.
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
		// A value other than -1 is the count cached by an earlier call.
		if (size!=-1) return size;
		
		size = 0;
		DomLocation cNode=null;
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
		   	nnsCode = cNode.getNameBase().get(name.getNamespaceUri());
		}
		
		while (cNode != null) {
			if (cNode.getNodeType()==Node.ELEMENT_NODE
				&& ((DomElement)cNode).getNameBaseNamespaceURICode() == nnsCode) {
				size++;
			}  
			DomLocation oldNode = cNode;
			cNode = cNode.oneUp(absoluteRoot);
			if(cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()){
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
		return new AncestorNameSpaceAxis(name);
	}
	
}
