/*
 * Restricts full-text term enumeration and lookup on a composite index to keys that match a master
 * key. The component at ftiIndex holds the text term. Each later component is either fixed by a
 * non-null master value or left free, and an optional external predicate can filter further. Two
 * key lists are reused and overwritten on every call, one for prefix scans and one for term
 * lookups, so calls on one instance share them. The value iterators of matching keys are merged
 * and wrapped together with the owner's indexed-node count.
 */
package com.minetra.core.index;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Defines a "lookup view" on a composite index, where the keys part in one position is filtered (using a {@link
 * Predicate}) or fixed by only looking up specific values.
 */
public final class CompositeIndexFilter implements FullTextIndexLookup
{
	private final CompositeIndexProxy owner;
	private final List<?> masterKey;
	private final int ftiIndex;

	private final List<Object> patchedKey1;
	private final List<Object> patchedKey2;

	private final int keysFixed;
	private final Predicate<Object> filter;

	public CompositeIndexFilter(CompositeIndexProxy index, List<?> masterKey, int ftiIndex, Predicate<Object> filter)
	{
		this.owner = index;
		this.masterKey = masterKey;
		this.ftiIndex = ftiIndex;
		this.filter = filter;

		// Keeps the master components before ftiIndex plus a slot for the term: master [a, t, c]
		// with ftiIndex 1 gives [a, null].
		patchedKey1 = new ArrayList<Object>(masterKey.subList(0, ftiIndex));
		patchedKey1.add(null);

		patchedKey2 = new ArrayList<Object>(masterKey);

		final List<?> keysAfterFullTextIndex = masterKey.subList(ftiIndex + 1, masterKey.size());
		// For components after the term, [c, d] gives 2, [null, d] gives 1 and [null, null] gives
		// 0; no components at all also gives 2, because all() holds on an empty list.
		if (Iterables.all(keysAfterFullTextIndex, Predicates.notNull())) keysFixed = 2;
		else if (Iterables.any(keysAfterFullTextIndex, Predicates.notNull())) keysFixed = 1;
		else keysFixed = 0;
	}

	@Override public FullTextIndexKeyIterator getKeyIteratorStartingWith(String key)
	{
		// The shared prefix key is overwritten with the requested text, and the same list is
		// passed as both bounds with the prefix flags set.
		patchedKey1.set(ftiIndex, key);
		final IndexKeyWithPositionsIterator iterator = owner.getKeysInRange(patchedKey1, patchedKey1, true, true, false, false, false);
		return new FilteredKeyIterator(iterator);
	}

	@Override public IndexValueWithMetricsIterator lookup(String term)
	{
		patchedKey2.set(ftiIndex, term);
		List<IndexValueIterator> iterators = Lists.newArrayList();
		// With every later component fixed the key is exact, so one direct lookup replaces the
		// scan; the external filter is applied to that exact key.
		if (keysFixed == 2)
		{
			IndexValueIterator values = filterAppliesToKey(patchedKey2) ? owner.lookup(patchedKey2, 0) : null;
			if (values != null)
			{
				iterators.add(values);
			}
		}
		else
		{
			// With free components left, every key in the prefix range is scanned and checked
			// against the filters one by one.
			IndexKeyWithPositionsIterator keyIterator = owner.getKeysInRange(patchedKey2, patchedKey2, true, true, false, false, false);
			while (keyIterator.hasNext())
			{
				List<?> key = (List<?>) keyIterator.next();
				if (filterAppliesToKey(key))
				{
					IndexValueIterator values = keyIterator.getValues();
					if (values != null)
					{
						iterators.add(values);
					}
				}
			}
		}
		return createFullTextIndexValueIterator(iterators);
	}

	private boolean filterAppliesToKey(List<?> key)
	{
		// apply external filter
		if (filter != null && !filter.apply(key)) return false;

		// if no internal filter, then everything applies
		if (keysFixed == 0) return true;

		// now apply internal filter
		int size = masterKey.size();
		// Only the components after the term are compared, and a null in the master key matches
		// anything.
		for (int i = ftiIndex + 1; i < size; ++i)
		{
			Object masterKeyComponent = masterKey.get(i);
			if (masterKeyComponent != null && !masterKeyComponent.equals(key.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	private IndexValueWithMetricsIterator createFullTextIndexValueIterator(List<IndexValueIterator> iterators)
	{
		IndexValueIterator totalIterator = MergingIndexValueIterator.create(iterators);
		return new FullTextIndexValueIterator(totalIterator, owner.getNumberOfIndexedNodes());
	}

	/**
	 * Iterator that keeps track of the underlying index and applies the filter.
	 */
	private final class FilteredKeyIterator implements FullTextIndexKeyIterator
	{
		private final IndexKeyWithPositionsIterator iterator;
		private boolean hasNext;
		private List<?> indexKeys;
		private Object lastFullTextComponent;

		private FilteredKeyIterator(IndexKeyWithPositionsIterator iterator)
		{
			this.iterator = iterator;
		}

		public boolean hasNext()
		{
			// A key found by an earlier hasNext call stays buffered until next() consumes it.
			if (hasNext)
			{
				return true;
			}

			while(iterator.hasNext())
			{
				final List<?> nextIndexKeys = (List<?>) iterator.next();
				if (filterAppliesToKey(nextIndexKeys))
				{
					final Object fullTextComponent = nextIndexKeys.get(ftiIndex);
					// Matching keys with the same term as the last one returned are skipped, so
					// each term in a consecutive run is reported once.
					if (!fullTextComponent.equals(lastFullTextComponent))
					{
						hasNext = true;
						indexKeys = nextIndexKeys;
						return true;
					}
				}
			}
			return false;
		}

		public Object next()
		{
			if (!hasNext())
			{
				throw new NoSuchElementException();
			}
			hasNext = false;
			lastFullTextComponent = indexKeys.get(ftiIndex);
			return lastFullTextComponent;
		}

		public IndexValueWithMetricsIterator getValues()
		{
			// Must follow next() before any hasNext(); once a key is buffered, its values can no
			// longer be paired with the returned term.
			if (hasNext)
			{
				throw new IllegalStateException();
			}

			List<IndexValueIterator> iteratorList = Lists.newArrayList();
			iteratorList.add(iterator.getValues());

			// Gathers values from the current key and from each following matching key with the
			// same term; the first key with a different term is buffered for the next hasNext and
			// ends the loop.
			while(iterator.hasNext())
			{
				final List<?> nextIndexKeys = (List<?>) iterator.next();
				if (filterAppliesToKey(nextIndexKeys))
				{
					final Object fullTextComponent = nextIndexKeys.get(ftiIndex);
					if (!fullTextComponent.equals(lastFullTextComponent))
					{
						hasNext = true;
						indexKeys = nextIndexKeys;
						break;
					}
					iteratorList.add(iterator.getValues());
				}
			}
			return createFullTextIndexValueIterator(iteratorList);
		}
	}
}
