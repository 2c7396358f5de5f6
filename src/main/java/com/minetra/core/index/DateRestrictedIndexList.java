/*
 * Wraps a MinetraIndexList and narrows what callers read from it to indexes reporting version
 * info, while all creation, XML and removal calls reach the underlying list directly. Reads follow
 * one path: the underlying iterator is filtered by isVersioned, then lazily mapped through
 * setDateRestriction with the shared range. listIterator, size, entryIterator and
 * hasXQueryUsableIndexes are all built on that iterator. getIndex and getElementNameIndex apply
 * the same filter and restriction to a single index. Every read therefore mutates the index
 * objects it returns.
 */
package com.minetra.core.index;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.index.interfaces.MinetraCCIndexIf;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.util.ComparableRange;
import com.minetra.util.IteratorView;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Date;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * View of a library index list that exposes only versioned indexes, each with this date
 * restriction set. Add, remove and XML methods pass straight through to the underlying list
 * unfiltered.
 */
public class DateRestrictedIndexList implements IndexListView {
	/**
	 * Both arguments are stored as given with no null checks, so a null range would reach
	 * setDateRestriction unchanged.
	 */
	public DateRestrictedIndexList(MinetraIndexList indexList, ComparableRange<Date> dateRange) {
		this.indexList = indexList;
		this.dateRange = dateRange;
	}

	/**
	 * Source of every index this view returns and target of every add and remove call.
	 */
	private final MinetraIndexList indexList;
	/**
	 * One range object is handed to every index this view returns, so they all share it.
	 */
	private final ComparableRange<Date> dateRange;

	/**
	 * Created indexes come back unfiltered and without the date restriction, even if they carry no
	 * version info.
	 */
	@Override
	public MinetraIndexIf addElementNameIndex(final String name, final int options) {
		return indexList.addElementNameIndex(name, options);
	}

	@Override
	public MinetraIndexIf addElementNameIndex(final String name, final String[] names, final int options) {
		return indexList.addElementNameIndex(name, names, options);
	}

	@Override
	public MinetraIndexIf addElementNameIndex(final String name, final String[] names) {
		return indexList.addElementNameIndex(name, names);
	}

	@Override
	public MinetraIndexIf addElementNameIndex(final String name) {
		return indexList.addElementNameIndex(name);
	}

	@Override
	public void addFromXml(final MinetraDocumentIf definitions) {
		indexList.addFromXml(definitions);
	}

	@Override
	public MinetraIndexIf addFullTextIndex(final String name, final String elementURI, final String elementName, final String attributeURI, final String attributeName, final String analyzerClassName,
			final int options) {
		return indexList.addFullTextIndex(name, elementURI, elementName, attributeURI, attributeName, analyzerClassName, options);
	}

	@Override
	public MinetraIndexIf addIdAttributeIndex(final String name, final int options) {
		return indexList.addIdAttributeIndex(name, options);
	}

	@Override
	public MinetraIndexIf addIdAttributeIndex(final String name) {
		return indexList.addIdAttributeIndex(name);
	}

	@Override
	public MinetraIndexIf addLibraryIdIndex(final String name, final int options) {
		return indexList.addLibraryIdIndex(name, options);
	}

	@Override
	public MinetraIndexIf addLibraryIdIndex(final String name) {
		return indexList.addLibraryIdIndex(name);
	}

	@Override
	public MinetraIndexIf addLibraryNameIndex(final String name, final int options) {
		return indexList.addLibraryNameIndex(name, options);
	}

	@Override
	public MinetraIndexIf addLibraryNameIndex(final String name) {
		return indexList.addLibraryNameIndex(name);
	}

	@Override
	public MinetraIndexIf addMetadataFullTextIndex(final String name, final String keyName, final String analyzerClassName, final int options) {
		return indexList.addMetadataFullTextIndex(name, keyName, analyzerClassName, options);
	}

	@Override
	public MinetraIndexIf addMetadataValueIndex(final String name, final String keyName, final int options) {
		return indexList.addMetadataValueIndex(name, keyName, options);
	}

	@Override
	public MinetraIndexIf addMultiPathIndex(final String name, final String path, final MinetraMultiPathIndexConfigurationIf configuration) {
		return indexList.addMultiPathIndex(name, path, configuration);
	}

	@Override
	public MinetraCCIndexIf addNodeFilterIndex(final String nodeFilter, final String name, final int options) {
		return indexList.addNodeFilterIndex(nodeFilter, name, options);
	}

	@Override
	public MinetraCCIndexIf addNodeFilterIndex(final String nodeFilter, final String name) {
		return indexList.addNodeFilterIndex(nodeFilter, name);
	}

	@Override
	public MinetraIndexIf addPathValueIndex(final String name, final String path, final int options) {
		return indexList.addPathValueIndex(name, path, options);
	}

	@Override
	public MinetraIndexIf addValueIndex(final String name, final String elementURI, final String elementName, final String attributeURI, final String attributeName, final int options) {
		return indexList.addValueIndex(name, elementURI, elementName, attributeURI, attributeName, options);
	}

	@Override
	public MinetraIndexIf addValueIndex(final String name, final String elementURI, final String elementName, final String attributeURI, final String attributeName) {
		return indexList.addValueIndex(name, elementURI, elementName, attributeURI, attributeName);
	}

	@Override
	public MinetraExternalIndexConfigurationIf createExternalIndexConfiguration() {
		return indexList.createExternalIndexConfiguration();
	}

	/**
	 * The XML covers every definition in the underlying list, including non-versioned indexes this
	 * view hides.
	 */
	@Override
	public MinetraDocumentIf definitionsToXml() {
		return indexList.definitionsToXml();
	}

	@Override
	public MinetraIndexIf getIndex(final String name) {
		final BaseIndex2 index = indexList.getIndex(name);
		if (isVersioned(index)) {
			// The restriction is set on the index object itself before it is returned. A
			// non-versioned index is reported as absent.
			index.setDateRestriction(dateRange);
			return index;
		} else {
			return null;
		}
	}

	/**
	 * The session is the underlying list's own; the view adds no state to it.
	 */
	@Override
	public MinetraSessionIf getSession() {
		return indexList.getSession();
	}

	@Override
	public IterableIterator<? extends BaseIndex2> iterator() {
		// Filtering runs first, so the restriction is only ever set on versioned indexes.
		return restrictDates(filterVersioned(indexList.iterator()));
	}

	/**
	 * The function returns the same object it was given, so callers receive the underlying index
	 * objects rather than wrappers.
	 */
	private IterableIterator<? extends BaseIndex2> restrictDates(IterableIterator<? extends BaseIndex2> iterableIterator) {
		// The transform is lazy, so the restriction is applied as each element is fetched.
		return IteratorView.transform(iterableIterator, new Function<BaseIndex2, BaseIndex2>() {
			@Override
			public BaseIndex2 apply(BaseIndex2 from) {
				from.setDateRestriction(dateRange);
				return from;
			}
		});
	}

	/**
	 * Indexes failing hasVersionInfo are dropped here and never reach the restricting transform.
	 */
	private IterableIterator<? extends BaseIndex2> filterVersioned(IterableIterator<? extends BaseIndex2> iterableIterator) {
		return IteratorView.filter(iterableIterator, new Predicate<BaseIndex2>() {
			@Override
			public boolean apply(BaseIndex2 input) {
				return isVersioned(input);
			}
		});
	}

	/**
	 * The cast picks the Iterator overload of copyOf. Because the list is immutable, set, add and
	 * remove on the returned ListIterator throw UnsupportedOperationException.
	 */
	@Override
	public ListIterator<? extends MinetraIndexIf> listIterator() {
		// The list is a snapshot of the iteration at call time.
		final ImmutableList<? extends MinetraIndexIf> all = ImmutableList.copyOf((Iterator<? extends BaseIndex2>) iterator());
		return all.listIterator();
	}

	/**
	 * Removal is not checked against the filter, so an index this view hides can still be removed
	 * through it.
	 */
	@Override
	public void removeIndex(final MinetraIndexIf index) {
		indexList.removeIndex(index);
	}

	/**
	 * Iterators.size drains a fresh iterator, so counting also sets the restriction on every
	 * versioned index.
	 */
	@Override
	public int size() {
		// Each call walks the whole filtered iteration, so the cost grows with the number of
		// indexes.
		return Iterators.size(iterator());
	}
	/**
	 * Shared by getIndex and filterVersioned; it calls hasVersionInfo directly, so a null index
	 * throws NullPointerException.
	 */
	static boolean isVersioned(MinetraIndexIf index) {
		return index.hasVersionInfo();
	}
	@Override
	public ElementNameIndex getElementNameIndex() {
		// A null from the underlying list is returned as null here instead of being tested.
		final ElementNameIndex index = indexList.getElementNameIndex();
		// The index is returned only when it carries version info, and then with the restriction
		// applied.
		if (index != null && index.hasVersionInfo()) {
			index.setDateRestriction(dateRange);
			return index;
		} else {
			return null;
		}
	}

	@Override
	public Iterator<? extends MinetraIndexIf> entryIterator() {
		// Only versioned indexes that LibraryIndexList counts as an extended type.
		return IteratorView.filter(iterator(), new Predicate<MinetraIndexIf>(){
			@Override
			public boolean apply(final MinetraIndexIf input) {
				// Each index reaching this predicate has already had its date restriction set by
				// iterator().
				return MinetraIndexList.isIndexUsableInXQuery(input);
			}});
	}

	/**
	 * The search stops at the first match, but every versioned index passed on the way has already
	 * had the restriction set.
	 */
	@Override
	public boolean hasXQueryUsableIndexes() {
		// True as soon as one such extended-type index exists.
		return entryIterator().hasNext();
	}
}
