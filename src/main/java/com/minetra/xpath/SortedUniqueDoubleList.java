/*
 * Materialises a node set into a list held in document order so it can be walked repeatedly:
 * create fills the list once through addSet, getFirst and getNext walk it with a fresh iterator,
 * and iterator() gives a two-way MinetraLocationIteratorIf over the same list. copy returns this
 * object, so every copy shares the list and the single iteration cursor.
 */
package com.minetra.xpath;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.MinetraNodeSetSortFunction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A list of unique nodes in document order.
 */
public final class SortedUniqueDoubleList extends NodeSet {

	public static SortedUniqueDoubleList create(NodeSet nodeSet) {
		final SortedUniqueDoubleList sudl = new SortedUniqueDoubleList();
		sudl.addSet(nodeSet);
		return sudl;
	}

	/** A List */
	private ArrayList<DomLocation> tList = new ArrayList<DomLocation>();

	/** An Iterator over the List */
	private Iterator<DomLocation> currentIterator;

	private List<DomLocation> getList() {
		return tList;
	}

	private void add(DomLocation d) {
		tList.add(d);
	}

	public DomLocation getMin() {
		// The list is in document order, so its first entry is the minimum; an empty list gives
		// null.
		if (getSize() > 0)
			return getFirst();
		return null;
	}

	public DomLocation getFirst() {
		currentIndex = 0;
		currentIterator = getList().iterator();
		return getNext();
	}

	public DomLocation getNext() {
		// currentIterator is only created by getFirst, so getNext must not be called before it.
		if (currentIterator.hasNext()) {
			currentIndex++;
			return currentIterator.next();
		}
		return null;
	}

	public int getSize() {
		return getList().size();
	}

	public NodeSet copy() {
		// DoubleList should be used when a set must be used trice;
		// since a Double set is uses as basis for all the copies
		// setContextNode is responsible for updating the correct
		// pointers
		return this;
	}

	public MinetraLocationIteratorIf iterator() {
		return new SortedUniqueDoubleListIterator(listIterator());
	}

	private class SortedUniqueDoubleListIterator extends
			AbstractIterableIterator<MinetraLocationIf> implements MinetraLocationIteratorIf {

		private ListIterator<DomLocation> iterator;

		public SortedUniqueDoubleListIterator(ListIterator<DomLocation> iterator) {
			this.iterator = iterator;
		}

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}

		@Override
		public boolean hasPrevious() {
			return iterator.hasPrevious();
		}

		@Override
		public int size() {
			return SortedUniqueDoubleList.this.getSize();
		}

		@Override
		public MinetraLocationIf next() {
			return iterator.next();
		}

		@Override
		public MinetraLocationIf previous() {
			return iterator.previous();
		}

	}

	private void addSet(NodeSet nodeSet) {
		if (!nodeSet.isOrdered()) {
			// Ordering an unordered source is left to MinetraNodeSetSortFunction.sortSet, which
			// receives a list iterator over tList as its target.
			MinetraNodeSetSortFunction.sortSet(nodeSet, listIterator());
		} else {
			// An ordered source is appended in the order it is iterated, with no further duplicate
			// check.
			DomLocation node = nodeSet.getFirst();
			while (node != null) {
				add(node);
				node = nodeSet.getNext();
			}
		}
	}

	@Override
	public boolean isOrdered() {
		// Always true, whatever the source's own flag was.
		return true;
	}

	public ListIterator<DomLocation> listIterator() {
		return tList.listIterator();
	}
}
