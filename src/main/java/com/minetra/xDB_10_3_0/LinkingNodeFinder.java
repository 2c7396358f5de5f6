package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.interfaces.IterableIterator;

import org.w3c.dom.Node;

public class LinkingNodeFinder extends LinkCollector<DomElement> {

	private final Node linkedNode;

	// searching for
	public LinkingNodeFinder(Node linkedNode) {
		this.linkedNode = linkedNode;
	}

	@Override
	public boolean test(Node node) {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			DomElement element = (DomElement)node;

			// does element have active resources?
			if (element.hasHRef()) {
				
				// obtain all resources refered to by link
				IterableIterator<? extends MinetraLocationIf> iter = getResources(element);
	
				// test if any resources is linkedNode
				while(iter.hasNext()) {
					MinetraLocationIf resource = iter.next();
					// Null resources are skipped; a match is decided by equals with linkedNode.
					if (resource != null && resource.equals(linkedNode)) {
						return true;
					}
				}
				
			}
		}
		
		return false;
	}

	// store the links to the node 
	@Override
	public void process(Node node) {
		// Collects the linking element itself, not the resource it points to.
		addElement((DomElement)node);
	}

}
