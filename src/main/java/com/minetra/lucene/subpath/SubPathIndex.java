/*
 * Tracks, for one index id, the configured subpaths and three tries of PathStep paths: matched
 * paths carrying a FieldConfig, a cache of paths that matched no subpath, and paths taken out of
 * the matched trie. The tries are immutable, so every change stores a new trie in the field. The
 * subPaths map and liNames set are copied before each change, so a withId copy shares them without
 * later changes on one side showing in the other. mergeFrom pulls another instance's state in step
 * by step. Only insert, addPath and mergeTrie take the write lock, and equals and hashCode compare
 * only id.
 */
package com.minetra.lucene.subpath;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.util.ImmutableTrie;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Holds the configured subpaths of an index together with the trie of matched paths.
 */
public final class SubPathIndex {

	/**
	 * The only value used by equals and hashCode. hashCode folds its high and low 32 bits with
	 * xor.
	 */
	private final long id;

	private Map<PathInfo, MinetraSubPathIf> subPaths;

	private ImmutableTrie<PathStep, FieldConfig> matchTrie;
	/**
	 * Cache read by matchSubPath. putSubPath empties it when a new or changed subpath could make
	 * these paths match.
	 */
	private ImmutableTrie<PathStep, Void> unmatchedTrie;
	/**
	 * Set here rather than in a constructor, so a withId copy starts with an empty removed trie
	 * instead of sharing the baseline's.
	 */
	private ImmutableTrie<PathStep, Void> removedTrie = new ImmutableTrie<PathStep, Void>(SubPathUtils.EMPTY_STEP);

	private Set<String> liNames;
	private boolean sortable;

	/**
	 * Set by putSubPath. When another instance merges from this one, copyUnmatched then takes this
	 * instance's unmatched cache as it is instead of merging it in.
	 */
	private boolean modified;

	private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

	SubPathIndex(final long id) {
		this.id = id;
		this.subPaths = Maps.newHashMap();
		this.matchTrie = new ImmutableTrie<PathStep, FieldConfig>(SubPathUtils.EMPTY_STEP);
		this.unmatchedTrie = new ImmutableTrie<PathStep, Void>(SubPathUtils.EMPTY_STEP);
		this.liNames = Sets.newHashSet();
	}

	/**
	 * Shares every reference with baseline. removedTrie starts empty and modified starts false.
	 */
	private SubPathIndex(final SubPathIndex baseline, final long id) {
		this.id = id;
		this.subPaths = baseline.subPaths;
		this.matchTrie = baseline.matchTrie;
		this.unmatchedTrie = baseline.unmatchedTrie;
		this.sortable = baseline.sortable;
		this.liNames = baseline.liNames;
	}

	ImmutableTrie<PathStep, FieldConfig> find(final Comparator<? super PathStep> comparator, final Iterable<PathStep> path) {
		return this.matchTrie.findNodeWithComparator(comparator, path);
	}

	/**
	 * returnInsertedNode selects what is returned: the node found for path in the new trie, or the
	 * new root.
	 */
	ImmutableTrie<PathStep, FieldConfig> insert(final Comparator<? super PathStep> comparator, final Iterable<PathStep> path,
			final FieldConfig config, final boolean returnInsertedNode) {
		final Lock lock = this.rwLock.writeLock();
		lock.lock();
		try {
			this.matchTrie = insertInto(this.matchTrie, comparator, path, config);
			return returnInsertedNode ? this.matchTrie.findNodeWithComparator(comparator, path) : this.matchTrie;
		} finally {
			lock.unlock();
		}
	}

	private static <O> ImmutableTrie<PathStep, O> insertInto(final ImmutableTrie<PathStep, O> trie,
			final Comparator<? super PathStep> comparator, final Iterable<PathStep> path, final O config) {
		return trie.insertPathWithComparatorAndUserObject(comparator, path, config);
	}

	/**
	 * Removes the path from the matched paths, records it as removed, and
	 * returns true if no matched paths remain
	 */
	boolean addPath(final Iterable<PathStep> path) {
		final Lock lock = this.rwLock.writeLock();
		lock.lock();
		try {
			// An empty matched trie returns true at once and records nothing in removedTrie.
			if (this.matchTrie.isLeaf(true)) {
				// Index is empty, don't do anything
				return true;
			}
			final ImmutableTrie<PathStep, FieldConfig> newFields = this.matchTrie.removePathWithComparator(SubPathMatcher.positionalComparator, path);
			// The identity check means the path was present. Only then is it recorded in
			// removedTrie, after first removing any earlier entry for it.
			if (newFields != this.matchTrie) { // Path was removed
				this.matchTrie = newFields;
				this.removedTrie = this.removedTrie.removePathWithComparator(SubPathMatcher.positionalComparator, path);
				this.removedTrie = this.removedTrie.insertPathWithComparator(SubPathMatcher.positionalComparator, path);
			}
			return this.matchTrie.isLeaf(true);
		} finally {
			lock.unlock();
		}
	}

	boolean hasPaths() {
		return this.matchTrie.isLeaf(true);
	}

	<S, T extends PathStep> Iterator<S> matchPaths(final Iterable<PathStep> path,
			final Comparator<? super PathStep> matchComparator, final SubPathMatcher.PathSerializer<FieldConfig, S> serializer,
			boolean prefixMatch) {
		// Reads the current matchTrie without taking the lock and passes prefixMatch through
		// unchanged.
		return SubPathMatcher.matchSteps(path, this.matchTrie, matchComparator, serializer, prefixMatch);
	}

	boolean isSortable() {
		return this.sortable;
	}

	/**
	 * Scans every subpath because a removal may drop the last SORTABLE one; putSubPath only ever
	 * needs to set the flag to true.
	 */
	private void updateSortable() {
		for (Map.Entry<PathInfo, MinetraSubPathIf> entry : this.subPaths.entrySet()) {
			if (entry.getValue().getOptions().contains(MinetraSubPathIf.SubPathOptions.SORTABLE)) {
				this.sortable = true;
				return;
			}
		}
		this.sortable = false;
	}

	/**
	 * Storing a subpath equal to the one already under pathInfo changes nothing. Otherwise the map
	 * is copied and then updated, and the unmatched cache is reset.
	 */
	void putSubPath(final PathInfo pathInfo, final MinetraSubPathIf subPath) {
		final MinetraSubPathIf existing = this.subPaths.get(pathInfo);
		if (existing == null || !existing.equals(subPath)) {
			this.subPaths = new HashMap<PathInfo, MinetraSubPathIf>(this.subPaths);
			this.subPaths.put(pathInfo, subPath);
			if (subPath.getOptions().contains(MinetraSubPathIf.SubPathOptions.SORTABLE)) {
				this.sortable = true;
			}
			if (!this.unmatchedTrie.isLeaf(true)) {
				// Reset the cache of unmatched paths
				this.unmatchedTrie = new ImmutableTrie<PathStep, Void>(SubPathUtils.EMPTY_STEP);
			}
			this.modified = true;
		}
	}

	void removeSubPath(final PathInfo pathInfo) {
		this.subPaths = new HashMap<PathInfo, MinetraSubPathIf>(this.subPaths);
		this.subPaths.remove(pathInfo);
		updateSortable();
	}

	MinetraSubPathIf getSubPath(final PathInfo pathInfo) {
		return this.subPaths.get(pathInfo);
	}

	Iterable<PathInfo> subPathKeys() {
		return this.subPaths.keySet();
	}

	/**
	 * A path that ends at a node of the unmatched cache returns null without searching the keys.
	 * When selectMostSpecific yields nothing, the path is added to that cache, so the next call
	 * for it returns null early.
	 */
	PathInfo matchSubPath(final Iterable<PathStep> path) {
		final ImmutableTrie<PathStep, Void> unmatched = this.unmatchedTrie.findNodeWithComparator(SubPathMatcher.positionalComparator, path);
		if (unmatched != null && unmatched.isPathEnd())
			return null;

		final Iterable<PathInfo> match = SubPathUtils.selectMostSpecific(path, subPathKeys(), false);
		final Iterator<PathInfo> mIt = match == null ? null : match.iterator();
		if (mIt != null && mIt.hasNext())
			return mIt.next();
		this.unmatchedTrie = this.unmatchedTrie.insertPathWithComparator(SubPathMatcher.positionalComparator, path);
		return null;
	}

	/**
	 * Copies the set first, so a set shared with a withId copy is left unchanged.
	 */
	public void addLiName(final String liName) {
		this.liNames = Sets.newHashSet(this.liNames);
		this.liNames.add(liName);
	}

	public boolean hasLiName(final String liName) {
		return this.liNames.contains(liName);
	}

	@Override
	public String toString() {
		return this.matchTrie.toString();
	}

	@Override
	public int hashCode() {
		return (int)(this.id ^ (this.id >>> 32));
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this)
			return true;
		if (!(o instanceof SubPathIndex))
			return false;
		final SubPathIndex other = (SubPathIndex)o;
		return other.id == this.id;
	}

	public SubPathIndex withId(final long newId) {
		return new SubPathIndex(this, newId);
	}

	/**
	 * The order matters: removals recorded by from are replayed through addPath before from's
	 * matched paths are merged in, so a path that from removed and later re-added ends up present
	 * again.
	 */
	public void mergeFrom(final SubPathIndex from) {
		if (from == this)
			return;
		copySubPaths(from);
		copyRemovals(from);
		copyUnmatched(from);
		mergeTrie(from);
	}

	public void mergeTrie(final SubPathIndex from) {
		if (from == this)
			return;
		final Lock lock = this.rwLock.writeLock();
		lock.lock();
		try {
			this.matchTrie = mergeTries(from.matchTrie, this.matchTrie);
		} finally {
			lock.unlock();
		}
	}

	private void copySubPaths(final SubPathIndex from) {
		assert from != this;
		// sortable is copied only together with a new map, since it was derived from that map.
		if (this.subPaths != from.subPaths) {
			this.subPaths = from.subPaths;
			this.sortable = from.sortable;
		}
	}

	private void copyRemovals(final SubPathIndex from) {
		assert from != this;
		traverse(from.removedTrie, new NodeVisitor<PathStep, Void>() {
			@Override
			public void visit(final ImmutableTrie<PathStep, Void> node, final Iterable<PathStep> path) {
				if (node.isPathEnd()) {
					addPath(path);
				}
			}
		});
	}

	private void copyUnmatched(final SubPathIndex from) {
		assert from != this;
		// A modified source has had its cache reset for new subpaths, so this side's older entries
		// are dropped rather than merged.
		if (from.modified) {
			this.unmatchedTrie = from.unmatchedTrie;
		} else {
			this.unmatchedTrie = mergeTries(from.unmatchedTrie, this.unmatchedTrie);
		}
	}

	/**
	 * Inserts every path end of from, with its user object, into to. Example: from holds a/b with
	 * config X and to holds a; the result holds a and a/b, with a/b carrying X.
	 */
	private static <O> ImmutableTrie<PathStep, O> mergeTries(final ImmutableTrie<PathStep, O> from,
			final ImmutableTrie<PathStep, O> to) {
		if (to == from)
			return to;
		if (from == null)
			return to;
		if (to == null)
			return from;
		final TrieMerger<O> handler = new TrieMerger<O>(to);
		traverse(from, handler);
		return handler.result;
	}

	/**
	 * Depth-first walk using two stacks pushed and popped in step, one for nodes and one for each
	 * node's path from the root. The root gets an empty path and its own value is never added. A
	 * child's path is its parent's path followed by the child's value, and children are popped in
	 * reverse order of index.
	 */
	private static <T, O> void traverse(final ImmutableTrie<T, O> trie, final NodeVisitor<T, O> handler) {
		final LinkedList<ImmutableTrie<T, O>> stack = new LinkedList<ImmutableTrie<T, O>>();
		final LinkedList<Iterable<T>> paths = new LinkedList<Iterable<T>>();
		stack.push(trie);
		paths.push(Collections.<T> emptyList());
		while (!stack.isEmpty()) {
			final ImmutableTrie<T, O> node = stack.pop();
			final Iterable<T> path = paths.pop();
			handler.visit(node, path);
			final int cnt = node.getChildCount();
			for (int i = 0; i < cnt; i++) {
				final ImmutableTrie<T, O> child = node.getChild(i);
				stack.push(child);
				paths.push(new SubPathUtils.ConcatIterable<T>(path, child.getValue()));
			}
		}
	}

	private static final class TrieMerger<O> implements NodeVisitor<PathStep, O> {
		private ImmutableTrie<PathStep, O> result;

		TrieMerger(final ImmutableTrie<PathStep, O> to) {
			this.result = to;
		}

		@Override
		public void visit(final ImmutableTrie<PathStep, O> node, final Iterable<PathStep> path) {
			if (node.isPathEnd())
				this.result = insertInto(this.result, SubPathMatcher.positionalComparator, path, node.getUserObject());
		}
	}

	private static interface NodeVisitor<T, O> {
		void visit(ImmutableTrie<T, O> node, Iterable<T> path);
	}

	/**
	 * Returns the current trie. Later changes store a new trie in the field and do not alter the
	 * one returned.
	 */
	public ImmutableTrie<PathStep, FieldConfig> getMatchTrie() {
		return this.matchTrie;
	}

	public Map<PathInfo, MinetraSubPathIf> getSubPaths() {
		return this.subPaths;
	}

}
