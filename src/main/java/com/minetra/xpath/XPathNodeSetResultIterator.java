/*
 * Adapts a NodeSet to the forward-only location iterator that user functions receive, turning an
 * XPathException from the set into the end of iteration, a null element or a size of 0.
 */
package com.minetra.xpath;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.AbstractIterableIterator;

/**
 * An iterator that wraps a {@link NodeSet}.
 */
public class XPathNodeSetResultIterator extends AbstractIterableIterator<MinetraLocationIf> implements MinetraLocationIteratorIf {

	NodeSet nodeSet;
	/**
	 * The cursor lives in the NodeSet; this flag only makes the first next call use getFirst and
	 * every later call use getNext.
	 */
	boolean begin;
	
	public XPathNodeSetResultIterator(NodeSet nodeSet) {
		this.nodeSet = nodeSet;
		begin = true;
	}
	
	public boolean hasPrevious() {
		//not supported
		return false;	
	}
	
	public boolean hasNext() {
		try {
			return nodeSet.getIndex() < nodeSet.getSize();
		} catch (XPathException xpe) {
			return false;
		}
	}
	
	public MinetraLocationIf previous() {
		//not supported
		return null;
	}
	
	public MinetraLocationIf next() {
		try {
			if (begin) {
				begin = false;
				return nodeSet.getFirst();
			} else {
			    return nodeSet.getNext();
			}			
		} catch (XPathException xpe) {
			return null;
		}
	}
	
	public int size() {
		try {
			return nodeSet.getSize();
		} catch (XPathException xpe) {
			return 0;
		}
	}
};
