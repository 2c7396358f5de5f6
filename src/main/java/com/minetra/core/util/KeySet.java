/*
 * Presents the keys of a navigable map as a navigable set, holding no state beyond that map. Size,
 * membership, the nearest-key searches and polling all call the map's own key methods. Iteration
 * walks the map's entry set and yields each key. Range and descending views come from the map's
 * sub-map and reversed-set methods, and range views are wrapped in new KeySet instances. The
 * untyped SortedSet and NavigableSet overloads cast their arguments to E and route to the typed
 * range methods.
 */
package com.minetra.core.util;

import com.minetra.util.BaseIterator;
import com.minetra.util.interfaces.IterableIterator;

import java.util.AbstractSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.SortedSet;

/**
 * Key set view of a navigable map. The content of this set reflects the changes of the map that produced it.
 */
final class KeySet<E> extends AbstractSet<E> implements IterableNavigableSet<E> {
	private final NavigableView<E,?> map;
	
	KeySet(NavigableView<E,?> map) {
		this.map = map;
	}
	
	public IterableIterator<E> iterator() {

		return new BaseIterator<E>() {
			// Built once per iterator() call, so each iterator keeps its own position in the map's
			// entries.
			private final Iterator<? extends Map.Entry<E,?>> entryIterator = map.entrySet().iterator();

			public boolean hasNext() {
				return entryIterator.hasNext();
			}

			public E next() {
				return entryIterator.next().getKey();
			}
		};

	}
	
	public int size() {
		return map.size();
	}
	
	public boolean isEmpty() {
		return map.isEmpty();
	}
	
	public boolean contains(Object o) {
		return map.containsKey(o);
	}
	
	public Comparator<? super E> comparator() {
		return map.comparator();
	}
	
	public E lower(E e) {
		return map.lowerKey(e);
	}
	
	public E floor(E e) {
		return map.floorKey(e);
	}
	
	public E ceiling(E e) {
		return map.ceilingKey(e);
	}
	
	public E higher(E e) {
		return map.higherKey(e);
	}
	
	public E first() {
		return map.firstKey();
	}
	
	public E last() {
		return map.lastKey();
	}
	
	public E pollFirst() {
		// Polling removes the entry from the map itself; an empty map gives null, which this
		// returns instead of a key.
		Map.Entry<? extends E,?> entry = map.pollFirstEntry();
		return entry == null ? null : entry.getKey();
	}
	
	public E pollLast() {
		Map.Entry<? extends E,?> entry = map.pollLastEntry();
		return entry == null ? null : entry.getKey();
	}
	
	public IterableNavigableSet<E> reversedView() {
		// The descending view comes from the map's keySet2, and reverseIterator simply iterates
		// that view.
		return map.keySet2();
	}
	
	public IterableIterator<E> reverseIterator() {
		return reversedView().iterator();
	}
	
	public IterableNavigableSet<E> boundedRange(E fromElement,boolean fromInclusive,E toElement,boolean toInclusive) {
		return new KeySet<E>(map.subMap3(fromElement,fromInclusive,toElement,toInclusive));
	}
	
	public IterableNavigableSet<E> headRange(E toElement,boolean inclusive) {
		return new KeySet<E>(map.headMap3(toElement,inclusive));
	}
	
	public IterableNavigableSet<E> tailRange(E fromElement,boolean inclusive) {
		return new KeySet<E>(map.tailMap3(fromElement,inclusive));
	}
	
	public IterableNavigableSet<E> subRange(E fromElement,E toElement) {
		// Uses the SortedSet convention of inclusive start and exclusive end, so subRange(2,5)
		// over keys 1 to 6 gives 2, 3 and 4.
		return boundedRange(fromElement,true,toElement,false);
	}
	
	public IterableNavigableSet<E> headBelow(E toElement) {
		// The head range excludes toElement, and tailAbove includes fromElement, which matches
		// headSet and tailSet.
		return headRange(toElement,false);
	}
	
	public IterableNavigableSet<E> tailAbove(E fromElement) {
		return tailRange(fromElement,true);
	}
	
	public SortedSet tailSet(Object fromElement) {
		// The casts to E are unchecked, so no type check happens here.
		return tailAbove((E) fromElement);
	}
	
	public SortedSet headSet(Object toElement) {
		return headBelow((E) toElement);
	}
	
	public SortedSet subSet(Object fromElement,Object toElement) {
		return subRange((E) fromElement,(E) toElement);
	}
	
	public NavigableSet tailSet(Object fromElement,boolean inclusive) {
		return tailRange((E) fromElement,inclusive);
	}
	
	public NavigableSet headSet(Object toElement,boolean inclusive) {
		return headRange((E) toElement,inclusive);
	}
	
	public NavigableSet subSet(Object fromElement,boolean fromInclusive,Object toElement,boolean toInclusive) {
		return boundedRange((E) fromElement,fromInclusive,(E) toElement,toInclusive);
	}
	
	public Iterator descendingIterator() {
		return reverseIterator();
	}
	
	public NavigableSet descendingSet() {
		return reversedView();
	}
}
