/*
 * Abstract base for XPath node sets. It holds the evaluation context that setContext installs, and
 * subclasses read that context while iterating with restart, firstNode and nextNode. setContext
 * also clears the per-evaluation caches for size, string value and boolean value, so it is called
 * before each evaluation. The string and boolean values come from the first node and stay cached
 * until the next setContext.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.xDB_10_5_11.QueryContext;

public abstract class NodeSet extends XPathOperators{
	
	protected transient DomLocation contextNode;
	protected transient int contextPosition = -1;
	protected transient NodeSet contextNodeSet;
	protected transient DomLocation currentNode;
	protected transient int index;
	/**
	 * -1 means not yet computed; subclasses cache getSize here and setContext resets it.
	 */
	protected transient int size = -1;
	protected transient String stringCache = "";
	protected transient boolean booleanCached;
	protected transient boolean booleanCache;
	protected transient DomLocation rootNode;
	protected transient QueryContext context;
	
	/**
	 * true if this node set is in document order
	 */
	protected boolean ordered = true;
	
	/**
	 * set the context needed for evaluation
	 */
	public void setContext(QueryContext context, DomLocation contextNode, 
			int contextPosition, NodeSet contextNodeSet, DomLocation root){
		currentNode = null;
		index = 0;
		size = -1;
		stringCache = "";
		booleanCached = false;
		this.contextNode = contextNode;
		this.contextPosition = contextPosition;
		this.contextNodeSet = contextNodeSet;
		this.rootNode = root;
		this.context = context;
	}
	
	public abstract DomLocation firstNode();
	public abstract DomLocation restart();
	public abstract DomLocation nextNode();
	
	/**
	 * gives the index of the current node.
	 */
	public int getIndex(){
		return index;
	}
	
	public abstract int getSize();

	public String getStringValue(){
		// An empty cached string counts as unset, so a first node whose string value is empty is
		// looked up again on every call.
		if ((stringCache == null) || (stringCache.equals("")))
		{
			DomLocation firstNode = firstNode();
			if( firstNode != null) {
				stringCache = firstNode.getStringValue();
			} else {
				stringCache = "";
			}
		}
		return stringCache; 
	}

	public boolean getBooleanValue(){
		if(booleanCached) {
			return booleanCache;
		}
		// restart fetches only the first node, so the set is true exactly when it has at least one
		// node; this also rewinds iteration.
		DomLocation first = restart();
		if(first != null) {
			booleanCached = true;
			booleanCache = true;
			return true;
		} else {
			booleanCached = true;
			booleanCache = false;
			return false;
		}
	}
	
	public abstract NodeSet copy();
	
	public org.w3c.dom.Node getFirstDomNode(){
		return (org.w3c.dom.Node)restart();
	}

	/**
	 * Retrieve next node in the NodeList
	 */
	public org.w3c.dom.Node getNextDomNode(){
		// currentNode is null after setContext, and in subclasses such as AttributeAxisNodeSet it
		// is null once iteration runs past the end, so calling this then throws.
		if(currentNode == null){
			throw new XPathException(7, "INVALID REQUEST FOR NEXT NODE");
		}
		return (org.w3c.dom.Node)nextNode();
	}
	
	
	public boolean isOrdered() {
		return ordered;
	}

	
}
