package com.minetra.xpath;

import java.util.Iterator;
import java.util.List;

/**
 * Enumerator for a <code>List</code>. This class is used for a List based
 * NodeSet, where all elements of the Collection a.k.a the List are known.
 */

public class SListIterator {

	/** A List */
	private List<Object> list;

	/** An iterator over this List */
	private Iterator<Object> i;

	/** Constructor */
	public SListIterator(List<Object> list) {
		this.list = list;
		i = list.iterator();
	}

	public Object nextElement() {
		// Returns null at the end instead of throwing, so a null element cannot be told apart from
		// exhaustion.
		if (i.hasNext())
			return i.next();
		return null;
	}

	public boolean hasMoreElements() {
		return i.hasNext();
	}

	/** Reset the iterator */
	public void reset() {
		// A fresh iterator starts again from the first element of the same list.
		i = list.iterator();
	}

}
