/*
 * Presents a caller-supplied list as a node set with a single iterator: getFirst restarts it and
 * getNext advances it, so interleaved walks over one adaptor interfere. The list is held by
 * reference, and copies share it.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import java.util.Iterator;
import java.util.List;

/**
 * Node set based on a List collection and
 * support for a single iterator. 
 ***/


public class ListAdaptor extends NodeSet {

	/**
	 * isOrdered reports this flag, not an inherited one.
	 */
	private boolean ordered1 = true ;
	private transient List<DomLocation> list;
	private transient Iterator<DomLocation> currentIterator;
		
	public ListAdaptor( List<DomLocation> list) {
		this (list, true) ;
	}
	
	public ListAdaptor( List<DomLocation> list, boolean ordered) {
		this.list = list;
		ordered1 = ordered ;
	}
	
	public boolean isOrdered() {
		return ordered1 ;
	}
	
	public DomLocation getMin(){
		return getFirst();
	} 
	
	public DomLocation getFirst(){
		currentIterator = list.listIterator();
		return getNext();
	}
	public DomLocation getNext(){
		// Returns null once the list is exhausted; currentIndex is not updated here.
		return currentIterator.hasNext() ? currentIterator.next() : null;
	}
	
	public int getSize(){
		return list.size();
	}
	
	public NodeSet copy(){
		return new ListAdaptor(list, ordered1);
	}

	public void delete(){
		
	}	

}
