/*
 * Builds the single range that runs from the start of the context location to the end of the one
 * location the argument yields. getFirst and getSize both reject an argument set whose size is not
 * exactly one, and getNext always ends the set after the first range.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomPoint;
import com.minetra.dom.DomRange;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

public class RangeTo extends NodeSet {
	private XPathEvaluator arg;
	
	public RangeTo(XPathEvaluator arg) {
		// At most one range is produced, so the set is in order.
		this.ordered=true;
		this.arg = arg;
	}

	@Override
	public DomLocation getMin() {
		return getFirst();
	}

	@Override
	public DomLocation getFirst() {
		currentIndex=0;
		//get end point
		arg.setContextNode(context, contextNode, contextPosition,contextNodeSet, absoluteRoot);
		XPathResult result = arg.go();
		NodeSet locationSet = result.getNodeSetValue();
		locationSet.setContextNode(context, contextNode, contextPosition,contextNodeSet, absoluteRoot);
		// Error 18 is raised for an empty set as well as for several locations.
		if (locationSet.getSize()!=1) 
			throw new XPathException(18,"ARGUMENT TO RANGE-TO MUST BE LOCATION SET WITH ONLY ONE ELEMENT");

		DomLocation to=locationSet.getFirst();
		//get start point
		DomPoint startPoint=getStart(contextNode);
		DomPoint endPoint=getEnd(to);
		currentNode=new DomRange(startPoint, endPoint);
		currentIndex++;
		return currentNode;
	}

	@Override
	public DomLocation getNext() {
		currentNode=null;
		return currentNode;
	}

	@Override
	public int getSize() {
		if (size != -1)
			return size;
		arg.setContextNode(context, contextNode, contextPosition,contextNodeSet, absoluteRoot);
		XPathResult result = arg.go();
		NodeSet locationSet = result.getNodeSetValue();
		locationSet.setContextNode(context, contextNode, contextPosition,contextNodeSet, absoluteRoot);
		if (locationSet.getSize()!=1) 
			throw new XPathException(18,"ARGUMENT TO RANGE-TO MUST BE LOCATION SET WITH ONLY ONE ELEMENT");
		// Size is fixed at 1 once the argument passes the same check as getFirst.
		size=1;
		return size;
	}

	@Override
	public NodeSet copy() {
		return new RangeTo(arg);
	}
	
	private DomPoint getStart(DomLocation location){
		
		switch(location.getNodeType()){
			case Node.ATTRIBUTE_NODE:
			case MinetraNodeIf.NAMESPACE_NODE:
				throw new XPathException(19,"START POINT OF WRONG LOCATION TYPE REQUESTED");
				
			case 301:
				return (DomPoint)location;
			
			case 302:
				return ((DomRange)location).getStart();
				
			default:
				// Other nodes start at offset 0.
				return new DomPoint((DomNode)location, 0);
		}
	}

	private DomPoint getEnd(DomLocation location){
		String value;
		switch(location.getNodeType()){
			case Node.ELEMENT_NODE:
			case Node.DOCUMENT_NODE:
				// Children are counted by walking siblings; an element with three children gives
				// an end point at offset 3, after its last child.
				Node child=location.getFirstChild();
				int numberOfChildren=0;
				while (child!=null) {
					numberOfChildren++;
					child=child.getNextSibling();
				}				
				return new DomPoint((DomNode)location,numberOfChildren);
			
			case Node.ATTRIBUTE_NODE:
			case MinetraNodeIf.NAMESPACE_NODE:
				throw new XPathException(19,"START POINT OF WRONG LOCATION TYPE REQUESTED");
				
			case 301:
				return (DomPoint)location;
			
			case 302:
				return ((DomRange)location).getEnd();
				
			default:
				// Other nodes end after their string value, e.g. offset 5 for "hello", or at 0
				// when it is null.
				value=location.getStringValue();
				if (value!=null)
					return new DomPoint((DomNode)location, value.length());
				else
					return new DomPoint((DomNode)location, 0);
		}
	}
}
