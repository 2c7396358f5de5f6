/*
 * Enumerates the nodes of one node type that come before the context node in document order,
 * leaving out its ancestors. getFirst builds the ancestor path of an anchor node and scans the
 * document level by level, stopping at each path entry. getNext resumes that scan from the shared
 * fields ancestorsIterator, currentSentinel and currentNode, so it needs a prior getFirst that
 * returned a node. getSize repeats the scan and caches the count, which numbers positions from the
 * far end.
 */
package com.minetra.xpath;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

public class PrecedingTypeAxis extends TypeAxis {
	/**
	 * Path from the topmost ancestor down to the anchor node, in that order.
	 */
	private transient Vector ancestors;
	private transient Iterator ancestorsIterator;
	/**
	 * Path entry the current scan stops at; it is an ancestor or the anchor itself, so it is never
	 * returned.
	 */
	private transient DomLocation currentSentinel;

	public PrecedingTypeAxis(short type){
		super(type);
	}
	
	@Override
	public DomLocation getMin(){
		// The scan yields nodes in document order, so its first node is the minimum; this restarts
		// the iteration.
		return getFirst();
	}
	
	@Override
	public DomLocation getFirst(){
		if(contextNode.equals(absoluteRoot)){
			currentNode=null;
			return currentNode;
		}	
		DomLocation sentinel;
		// Picks the anchor: a point's container node, a range's start container, an attribute's
		// owner element, a namespace node's parent, or the node itself.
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
		if(sentinel.equals(absoluteRoot)){
			currentNode = null;
			return currentNode;
		}
		currentNode=sentinel;		
		ancestors=new Vector();
		while(currentNode!=null){
			// Inserting at index 0 while climbing leaves the list top-down, ending with the
			// anchor; the climb stops when oneUp returns null.
			ancestors.insertElementAt(currentNode,0);
			currentNode=currentNode.oneUp(absoluteRoot);
		}
		currentIndex=0;
		ancestorsIterator = ancestors.iterator();
		if (ancestorsIterator.hasNext())
			currentNode = (DomLocation)ancestorsIterator.next();
		while (ancestorsIterator.hasNext()) {
			currentSentinel = (DomLocation)ancestorsIterator.next();
			// Scans from the first child of the previous entry up to the next entry, covering that
			// entry's earlier siblings and all their descendants.
			currentNode = (DomLocation)currentNode.getFirstChild();
			while (!currentSentinel.equals(currentNode)) {
				short cType = currentNode.getNodeType();
				// A text test also matches CDATA sections.
				if (mType==Node.TEXT_NODE) {
					if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
						// Positions count down from the size: with three matches, the first
						// returned (farthest from the context) gets 3, then getNext gives 2 and 1
						// for the nearest.
						currentIndex=getSize();
						return currentNode;
					}
				} else if (cType == mType) {
					currentIndex=getSize();
					return currentNode;
				}
				currentNode = getNext(currentNode);
			}
			// Moves down one level; the next scan starts at this entry's first child.
			currentNode = currentSentinel;
		}
		currentNode=null;
		return currentNode;
	}
	
	@Override
	public DomLocation getNext(){
		// Continues from the node last returned, lowering the index by one per match, then goes on
		// to deeper levels as getFirst does.
		currentNode = getNext(currentNode);
		while (!currentSentinel.equals(currentNode)) {
			short cType = currentNode.getNodeType();
			if (mType==Node.TEXT_NODE) {
				if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
					currentIndex--;
					return currentNode;
				}
			} else if (cType == mType){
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
				short cType = currentNode.getNodeType();
				if (mType==Node.TEXT_NODE) { 
					if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
						currentIndex--;
						return currentNode;
					}
				} else if (cType == mType){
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
		// -1 marks a size not yet computed.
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
		// Local list and iterator keep this count from disturbing the fields getFirst is still
		// using when it calls getSize.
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
			while (!cSentinel.equals(cNode)) {
				short cType = cNode.getNodeType();
				if (mType==Node.TEXT_NODE) {
					if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE)
						size++;
				} else if (cType == mType)
					size++;
				cNode = getNext(cNode);
			}
			cNode = cSentinel;
		}
		return size;
	}

	/**
	 * Preorder successor: the first child, else the next sibling of aNode or of the nearest
	 * ancestor that has one, climbing no higher than absoluteRoot; null when none is left.
	 */
	private DomLocation getNext(DomLocation aNode) {
		if (aNode.hasChildNodes())
			return (DomLocation)aNode.getFirstChild();
		while (!aNode.equals(absoluteRoot)){
			if (aNode.getNextSibling()!=null)
				return (DomLocation)aNode.getNextSibling();
			aNode= aNode.oneUp(absoluteRoot);
		}
		return null;
	}

	@Override
	public NodeSet copy() {
		return new PrecedingTypeAxis(mType);
	}
}
