/*
 * Collects the resolved targets of every element that has an href, in traversal order. test
 * resolves and stores the targets and process drains them, so process must follow a true test for
 * the same node.
 */
package com.minetra.dom.xlink;

import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.interfaces.IterableIterator;

import org.w3c.dom.Node;

/**
 * A class for retrieving the resources linked by elements in a DOM tree.
 * @minetra.intro The <b>XLinkedByFinder</b> class is an example of a DOM Traverser.
 * It retrieves all resources referenced by elements that have an href.
 * @minetra.threading This class is not thread-safe.
 */
public class XLinkedByFinder extends XLinkFinder<MinetraLocationIf> {

	private IterableIterator<? extends MinetraLocationIf> linkedLocations;

    @Override
	public boolean test(Node node) {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			DomElement element = (DomElement) node;
			if (element.hasHRef()) {
				// Each element is resolved only once. A link that cannot be resolved gives an
				// empty iterator, so the element is skipped.
				linkedLocations = resolveLinkedResources(element);
				return linkedLocations.hasNext();
			}
		}
		return false;
	}

    @Override
	public void process(Node node) {
		while (linkedLocations.hasNext()) {
			addElement(linkedLocations.next());
		}
	}

}
