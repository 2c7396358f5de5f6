package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/**
 * Implementation of the XPath extension 'here()'.
 * Returns a node set that contains at 
 * most one node, the current application context, or an empty node
 * set.
 */
public class Here extends NodeSet {
	public Here(){}
	
	public DomLocation getMin() {
		return getFirst();
	}

	public DomLocation getFirst(){
		currentIndex = 0;
		currentNode = (DomLocation) (context.getHere());
		if (currentNode != null){
			currentIndex++;
		}
		return currentNode;
	}
	
	/**
	 * The set holds at most one node, so iteration always ends after getFirst.
	 */
	public DomLocation getNext(){
		currentNode = null;
		return currentNode;
	}

	/**
	 * Not cached, so the context is asked on every call.
	 */
	public int getSize() {	
		size = 0;
		if (context.getHere() != null){
			size = 1;
		}
		return size;
	}
	public NodeSet copy() {
		return new Here ();
	}
}
