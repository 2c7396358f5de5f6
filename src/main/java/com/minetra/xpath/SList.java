/*
 * Extends ArrayList with a constructor that stores one first element and with begin(), which hands
 * this list to a new SListIterator on each call.
 */
package com.minetra.xpath;

import java.util.ArrayList;

/**
 * A simple list of objects, as the XPath parser collects them (operands,
 * operators, arguments, names). begin() gives an SListIterator over it.
 */
public class SList extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	public SList() {
		super();
	}

	/**
	 * A list that holds first as its only element.
	 */
	public SList(Object first) {
		super();
		add(first);
	}

	public SListIterator begin() {
		return new SListIterator(this);
	}
}
