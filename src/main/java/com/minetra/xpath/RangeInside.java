/*
 * Maps each location of the argument's set to a range over its content, passing points and ranges
 * through unchanged. getFirst evaluates the argument and stores the set in currentLocationSet,
 * which getNext advances, so getNext needs a prior getFirst. getSize counts distinct results on a
 * copy.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomNodeComparator;
import com.minetra.dom.DomPoint;
import com.minetra.dom.DomRange;

public class RangeInside extends NodeSet {
	private XPathEvaluator arg;
	private transient NodeSet currentLocationSet;
	
	public RangeInside(XPathEvaluator arg) {
		// Results follow the argument's order and are not sorted.
		this.ordered=false;
		this.arg = arg;
	}

	@Override
	public DomLocation getMin() {
		arg.setContextNode(context, contextNode, contextPosition,contextNodeSet, absoluteRoot);
		XPathResult result = arg.go();
		NodeSet locationSet = result.getNodeSetValue();
		locationSet.setContextNode(context, contextNode, contextPosition,contextNodeSet, absoluteRoot);
		DomLocation location=locationSet.getFirst();
		DomLocation oldLocation=null;
		while (location!=null){
			// points and ranges are kept, other locations become a range over their content
			if (location.getNodeType()!=301 && location.getNodeType()!=302 ){
				DomPoint startPoint = new DomPoint((DomNode)location, 0);
				int endIndex;
				
				// A start point of type 0 measures offsets in characters of the string value,
				// otherwise in children: such a node with value "abc" gives offsets 0 to 3,
				// another node with two children gives 0 to 2.
				if (startPoint.getPointType() == 0) {
					endIndex = location.getStringValue().length();
				} else {
					endIndex=((DomNode)location).getNumberOfChildren();
				}
				DomPoint endPoint=new DomPoint((DomNode)location, endIndex);
				location = new DomRange(startPoint, endPoint);
			}
			// Keeps the location that compareOrder ranks earlier than the one kept so far.
			if(DomNodeComparator.compareOrder(location,oldLocation)==-1)
				oldLocation=location;
			location=locationSet.getNext();
		}
		return oldLocation;
	}

	@Override
	public DomLocation getFirst() {
		currentIndex=0;
		arg.setContextNode(context, contextNode, contextPosition,contextNodeSet, absoluteRoot);
		XPathResult result = arg.go();
		currentLocationSet = result.getNodeSetValue();
		currentLocationSet.setContextNode(context, contextNode, contextPosition,contextNodeSet, absoluteRoot);
		// Only the current location is converted, so nothing is built ahead of the iteration.
		currentNode=currentLocationSet.getFirst();
		if (currentNode!=null){
			if (currentNode.getNodeType()!=301 && currentNode.getNodeType()!=302 ){
				DomPoint startPoint = new DomPoint((DomNode)currentNode, 0);
				int endIndex;
				
				if (startPoint.getPointType() == 0) {
					endIndex = currentNode.getStringValue().length();
				} else {
					endIndex=((DomNode)currentNode).getNumberOfChildren();
				}
				DomPoint endPoint=new DomPoint((DomNode)currentNode, endIndex);
				currentNode = new DomRange(startPoint, endPoint);
			}
			currentIndex++;
			return currentNode;
		
		}
		currentNode=null;
		return null;
	}

	@Override
	public DomLocation getNext() {
		// Same conversion as getFirst; a null from the location set ends the iteration.
		currentNode=currentLocationSet.getNext();
		if (currentNode!=null){
			if (currentNode.getNodeType()!=301 && currentNode.getNodeType()!=302){
				DomPoint startPoint = new DomPoint((DomNode)currentNode, 0);
				int endIndex;

				if (startPoint.getPointType() == 0) {
					endIndex = currentNode.getStringValue().length();
				} else {
					endIndex=((DomNode)currentNode).getNumberOfChildren();
				}
				DomPoint endPoint=new DomPoint((DomNode)currentNode, endIndex);
				currentNode = new DomRange(startPoint, endPoint);
			}
			currentIndex++;
			return currentNode;
		}
		currentNode=null;
		return null;
	}

	@Override
	public int getSize() {
		if (size != -1)
			return size;
		// A copy is counted so this iteration's state is untouched, and OrderedUniqueNodeSet
		// removes duplicate ranges from the count.
		RangeInside mCopy=(RangeInside)this.copy();
		mCopy.setContextNode(this.context, this.contextNode, this.contextPosition, this.contextNodeSet,this.absoluteRoot);
		OrderedUniqueNodeSet orderedUniqueNodeSet = new OrderedUniqueNodeSet(mCopy);
		orderedUniqueNodeSet.setContextNode(this.context, this.contextNode, this.contextPosition, this.contextNodeSet,this.absoluteRoot);
		size=orderedUniqueNodeSet.getSize();
		return size;
	}

	@Override
	public NodeSet copy() {
		return new RangeInside(arg);
	}
}
