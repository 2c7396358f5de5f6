/*
 * Turns each location of the argument's location set into its covering range. getFirst evaluates
 * the argument afresh and keeps the set in currentLocationSet for getNext, so getNext needs a
 * prior getFirst; getSize counts on a separate copy.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNodeComparator;
import com.minetra.dom.DomRange;

/**
* Represents a new DomRange object.
*/
public class Range extends NodeSet {
	private XPathEvaluator arg;
	private transient DomLocation currentDomLocation;
	private transient NodeSet currentLocationSet;
	
	/**
	* Range constructor, expects XPathEvaluator as argument.
	* 
	* @param arg The argument.
 	*/
	public Range(XPathEvaluator arg) {
		// Ranges come out in the argument's order, not document order, and may repeat.
		this.ordered=false;
		this.arg = arg;
	}

	/**
	* Get the DomRange cover the argument. 
	* 
	* @return the minimal covering DomRange.
	*/
	@Override
	public DomLocation getMin() {
		arg.setContextNode(context, contextNode, contextPosition,contextNodeSet, absoluteRoot);
		XPathResult result = arg.go();
		NodeSet locationSet = result.getNodeSetValue();
		locationSet.setContextNode(context, contextNode, contextPosition,contextNodeSet, absoluteRoot);
		DomLocation location=locationSet.getFirst();
		DomRange oldRange=null;
		while (location!=null){
			DomRange range=location.getCoveringRange();
			// Keeps whichever covering range compareOrder ranks before the one kept so far.
			if(DomNodeComparator.compareOrder(range,oldRange)==-1)
				oldRange=range;
			location=locationSet.getNext();
		}
		return oldRange;
	}

	/**
	* Get the first node of the range set.
	* 
	* @return Range node.
	*/
	@Override
	public DomLocation getFirst() {
		currentIndex=0;
		arg.setContextNode(context, contextNode, contextPosition,contextNodeSet, absoluteRoot);
		XPathResult result = arg.go();
		currentLocationSet = result.getNodeSetValue();
		currentLocationSet.setContextNode(context, contextNode, contextPosition,contextNodeSet, absoluteRoot);
		currentDomLocation=currentLocationSet.getFirst();
		while (currentDomLocation!=null){
			currentNode=currentDomLocation.getCoveringRange();
			// Locations without a covering range are skipped, so currentIndex counts only the
			// ranges returned.
			if(currentNode!=null) {
				currentIndex++;
				return currentNode;
			}
			currentDomLocation=currentLocationSet.getNext();
		}
		currentNode=null;
		return null;
	}

	/**
	* Get the next node of the range set.
	* 
	* @return Range node.
	*/
	@Override
	public DomLocation getNext() {
		currentDomLocation=currentLocationSet.getNext();
		while (currentDomLocation!=null){
			currentNode=currentDomLocation.getCoveringRange();
			if(currentNode!=null) {
				currentIndex++;
				return currentNode;
			}
			currentDomLocation=currentLocationSet.getNext();
		}
		currentNode=null;
		return null;
	}

	@Override
	public int getSize() {
		if (size!=-1)
			return size;
		// Counting runs on a copy so this iteration is untouched; OrderedUniqueNodeSet drops
		// duplicates, so two locations with the same covering range count once.
		Range mCopy=(Range)this.copy();
		mCopy.setContextNode(this.context, this.contextNode, this.contextPosition, this.contextNodeSet,this.absoluteRoot);
		OrderedUniqueNodeSet orderedUniqueNodeSet = new OrderedUniqueNodeSet(mCopy);
		orderedUniqueNodeSet.setContextNode(this.context, this.contextNode, this.contextPosition, this.contextNodeSet,this.absoluteRoot);
		size=orderedUniqueNodeSet.getSize();
		return size;
	}

	@Override
	public NodeSet copy() {
		return new Range(arg);
	}
}
