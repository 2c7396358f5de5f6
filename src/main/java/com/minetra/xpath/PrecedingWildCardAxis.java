/*
 * Yields the elements that come before the context location in document order but are not its
 * ancestors, numbered as on a reverse axis. getFirst builds the root-first ancestor chain of the
 * starting node and, at each level, walks in pre-order from the previous ancestor's first child up
 * to the next ancestor. getNext resumes from the iterator and sentinel that getFirst stores, so it
 * must be called after getFirst. getSize repeats the same walk with locals and caches the count in
 * size, which getFirst reads to set the first position.
 */
package com.minetra.xpath;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Same walk as PrecedingTypeAxis, except that only nodes of type 1 match.
 */
public class PrecedingWildCardAxis extends NodeSet {
	/**
	 * Iteration state for getFirst and getNext; transient, so it is not serialized.
	 */
	private transient Vector ancestors;
	private transient Iterator ancestorsIterator;
	private transient DomLocation currentSentinel;

	public PrecedingWildCardAxis(){
	}
	
	@Override
	public DomLocation getMin(){
		return getFirst();
	}
	
	@Override
	public DomLocation getFirst(){
		// A context equal to absoluteRoot has nothing before it, so the set is empty.
		if(contextNode.equals(absoluteRoot)){
			currentNode=null;
			return currentNode;
		}	
		// The walk starts from the container of a point or range, from an attribute's owner
		// element, or from the parent of a type 202 node.
		DomLocation sentinel;
		if(contextNode.getNodeType()==301)
			sentinel = contextNode.getContNode();
		else if(contextNode.getNodeType()==302)
			sentinel = contextNode.getStart().getContNode();
		else if(contextNode.getNodeType()==Node.ATTRIBUTE_NODE)
			sentinel = ((DomAttr)contextNode).getOwnerElement();
		else if(contextNode.getNodeType()==MinetraNodeIf.NAMESPACE_NODE)
			sentinel = (DomLocation)contextNode.getParentNode();
		else
			sentinel = contextNode;
		// A starting node at absoluteRoot gives a one-entry chain with no level to walk, so it
		// returns early.
		if(sentinel.equals(absoluteRoot)){
			currentNode = null;
			return currentNode;
		}
		currentNode=sentinel;		
		// Root-first chain of ancestors ending with the sentinel.
		ancestors=new Vector();
		while(currentNode!=null){
			ancestors.insertElementAt(currentNode,0);
			// The loop ends once oneUp yields null.
			currentNode=currentNode.oneUp(absoluteRoot);
		}
		currentIndex=0;
		ancestorsIterator = ancestors.iterator();
		if (ancestorsIterator.hasNext())
			currentNode = (DomLocation)ancestorsIterator.next();
		while (ancestorsIterator.hasNext()) {
			currentSentinel = (DomLocation)ancestorsIterator.next();
			currentNode = (DomLocation)currentNode.getFirstChild();
			// The sentinel is a descendant of currentNode, so the pre-order walk from the first
			// child reaches it before running out.
			while (!currentSentinel.equals(currentNode)) {
				if (currentNode.getNodeType()==Node.ELEMENT_NODE) {
					// Positions count down: with 4 matches the first node returned is at 4.
					currentIndex=getSize();
					return currentNode;
				}
				currentNode = getNext(currentNode);
			}
			// The walk stops at each ancestor and then descends into it, so ancestors are never
			// returned.
			currentNode = currentSentinel;
		}
		currentNode=null;
		return currentNode;
	}
	
	@Override
	public DomLocation getNext(){
		// Resumes after the last match, entering that match's children first.
		currentNode = getNext(currentNode);
		while (!currentSentinel.equals(currentNode)) {
			if (currentNode.getNodeType()==Node.ELEMENT_NODE) {
				// Each later match is one position lower, reaching 1 at the last match.
				currentIndex--;
				return currentNode;
			}
			currentNode = getNext(currentNode);
		}
		currentNode = currentSentinel;
		while (ancestorsIterator.hasNext()){
			currentSentinel = (DomLocation)ancestorsIterator.next();
			currentNode= (DomLocation)currentNode.getFirstChild();
			while (!currentSentinel.equals(currentNode)) {
				if (currentNode.getNodeType()==Node.ELEMENT_NODE) {
					currentIndex--;
					return currentNode;
				}
				currentNode = getNext(currentNode);
			}
			currentNode = currentSentinel;
		}
		currentNode=null;
		return currentNode;
	}
	
	@Override
	public int getSize(){
		// A cached count is reused, including when getFirst calls this during iteration.
		if (size != -1)
			return size;
		if(contextNode.equals(absoluteRoot)){
			size=0;
			return size;
		}	
		size=0;
		DomLocation cNode;
		DomLocation sentinel;
		if(contextNode.getNodeType()==301)
			sentinel = contextNode.getContNode();
		else if(contextNode.getNodeType()==302)
			sentinel = contextNode.getStart().getContNode();
		else if(contextNode.getNodeType()==Node.ATTRIBUTE_NODE)		
			sentinel = (DomLocation)((DomAttr)contextNode).getOwnerElement();
		else if(contextNode.getNodeType()==MinetraNodeIf.NAMESPACE_NODE)
			sentinel = (DomLocation)contextNode.getParentNode();
		else
			sentinel = contextNode;
		if(sentinel.equals(absoluteRoot)){
			size=0;
			return size;
		}	
		cNode=sentinel;		
		Vector ancestorList=new Vector();
		while(cNode!=null){
			ancestorList.insertElementAt(cNode,0);
			cNode=cNode.oneUp(absoluteRoot);
		}
		Iterator ancestorsIter = ancestorList.iterator();
		if (ancestorsIter.hasNext())
			cNode = (DomLocation)ancestorsIter.next();
		while (ancestorsIter.hasNext()) {
			DomLocation cSentinel = (DomLocation)ancestorsIter.next();
			cNode = (DomLocation)cNode.getFirstChild();
			// The test matches the one in getFirst and getNext, so the count equals the number of
			// nodes they return.
			while (!cSentinel.equals(cNode)) {
				if (cNode.getNodeType()==Node.ELEMENT_NODE) 
					size++;
				cNode = getNext(cNode);
			}
			cNode = cSentinel;
		}
		return size;
	}

	/**
	 * Next node in pre-order, bounded by absoluteRoot.
	 */
	private DomLocation getNext(DomLocation aNode) {
		// Children come before siblings, which gives pre-order; a leaf moves to its next sibling
		// or to that of its nearest ancestor that has one.
		if (aNode.hasChildNodes())
			return (DomLocation)aNode.getFirstChild();
		// The climb stops at absoluteRoot, so the walk never leaves the tree under it, and null
		// ends the walk.
		while (!aNode.equals(absoluteRoot)){
			if (aNode.getNextSibling()!=null)
				return (DomLocation)aNode.getNextSibling();
			aNode= aNode.oneUp(absoluteRoot);
		}
		return null;
	}

	@Override
	public NodeSet copy() {
		// The copy has no context or iteration state.
		return new PrecedingWildCardAxis();
	}
}
