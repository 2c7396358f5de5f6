/*
 * Selects linking elements during a traversal and stores them in the inherited result list. An
 * element passes when its link type is simple or extended and, if a key was given, its attribute
 * of that local name in the XLink namespace equals the given value.
 */
package com.minetra.dom.xlink;

import com.minetra.dom.DomElement;

import org.w3c.dom.Node;

/**
 * A class for retrieving linking elements in a DOM tree.
 * @minetra.intro The <b>XLinkElementFinder</b> class is an example of a DOM Traverser.
 * It retrieves all elements that are simple or extended XLinks.
 * @minetra.threading This class is not thread-safe.
 */
public class XLinkElementFinder extends XLinkFinder<DomElement> {

	// this is the name and value of the XLink attribute that defines the
	// elements to find. e.g. xlink:type = "simple".
	private final String key;

	private final String value;

	/**
	 * Creates an XLinkElementFinder that matches all elements that are
	 * simple or extended XLinks.
	 */
	public XLinkElementFinder() {
		this(null, null);
	}

	/**
	 * Creates an XLinkElementFinder that matches all linking elements that have an
	 * XLink attribute with the given name and value.
	 */
	public XLinkElementFinder(String key, String value) {
		this.key = key;
		this.value = value;
	}

    @Override
	public boolean test(Node node) {
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			return false;
		}
		DomElement element = (DomElement) node;
		// With no key, every element goes straight to the link-type check. With key "type" and
		// value "simple", an element must carry xlink:type="simple" and must then still pass the
		// superclass check.
		if (key == null
			|| element
				.getAttributeNS("http://www.w3.org/1999/xlink", key)
				.equals(value)) {
			return super.test(node);
		}
		return false;
	}

    @Override
	public void process(Node node) {
		addElement((DomElement) node);
	}
}
