package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.interfaces.IterableIterator;

import org.w3c.dom.Node;

public class LinkedResourceFinder extends LinkCollector<MinetraLocationIf> {

	/**
	 * Filled by test and drained by process, so process must follow a test that returned true for
	 * the same node.
	 */
	private IterableIterator<? extends MinetraLocationIf> pendingResources;

	// do we have linked resources
	@Override
	public boolean test(Node node) {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			DomElement element = (DomElement)node;
			
			// does the element have active resources?
			if (element.hasHRef()) {
				// obtain all resources refered to by link
				pendingResources = getResources(element);
	
				// hasNext does not consume, so process still receives every resource. An element
				// whose resources resolve to nothing is not selected.
				return pendingResources.hasNext();
			}
		}
		return false;
	}

	// store the resources of this element
	@Override
	public void process(Node node) {
		while (pendingResources.hasNext()) {
			addElement(pendingResources.next());
		}
	}

}
