/*
 * Maps keys to library children, storing each child as its page-and-slot value; when option bit
 * 0x40 is set, the low two bits of that value also carry a node-type flag. Writes go through
 * addLibraryChild, removeLibraryChild and the creation modifier, and all of them derive the stored
 * value with getIndexValueWithType. Reads come back through OidWithTypeIterator, which strips the
 * flag bits from each value and reports the type decoded from them. Subclasses supply the key for
 * a child through getKeyValue.
 */
package com.minetra.core.index;

import com.google.common.collect.ImmutableSet;
import com.minetra.core.index.external.PostingSimple;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomCatalog;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomMinetraNodeIteratorIf;
import com.minetra.dom.as.DomSchemaDocument;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.util.Pair;

import java.util.Set;

import org.w3c.dom.Node;

public abstract class MinetraLibraryIndex extends MinetraIndex {

	/**
	 * Returned as is by getReferencedObjectsPossibleTypes; because the set is immutable, callers
	 * cannot change it.
	 */
	private static final Set<Integer> POSSIBLE_VALUES = ImmutableSet.of(Integer.valueOf(5), Integer.valueOf(9), Integer.valueOf(10));

	private static final int FLAG_DOCUMENT = 1;
	private static final int FLAG_LIBRARY = 2;
	private static final int FLAG_BLOB = 3;
	/**
	 * The number of low bits reserved for the type flag.
	 */
	private static final int N = 2;
	/**
	 * (1 << 2) - 1 = 3, binary 11, which is enough to hold flags 1 to 3; a masked result of 0
	 * means the value carries no flag.
	 */
	private static final long FLAG_MASK = (1 << N) - 1;

	MinetraLibraryIndex(Page p, int s) {
		super(p, s);
	}

	/**
	 * Type flags are encoded and decoded only when this bit is set; createMinetraLibraryNameIndex
	 * always sets it.
	 */
	public boolean hasTypeInfo() {
		return (getOptions() & 0x40) != 0;
	}

	@Override
	public String toString() {
		return "Library index";
	}

	/**
	 * Strips the type flag bits from an index value.
	 */
	public final static long valueToId(long value) {
		// The right shift followed by the left shift clears the two flag bits, for example 22
		// (10110) becomes 20 (10100).
		return value >> N << N;
	}

	/**
	 * Reads the low two bits: 1 gives DOCUMENT_NODE, 2 gives LIBRARY_NODE and 3 gives BLOB_NODE.
	 * An untagged value yields 0; for example 22 & 3 = 2 gives LIBRARY_NODE.
	 */
	protected static short getNodeTypeFromId(long value) {
		int flag = (int) (value & FLAG_MASK);
		switch (flag) {
		case FLAG_DOCUMENT:
			return Node.DOCUMENT_NODE;
		case FLAG_LIBRARY:
			return MinetraNodeIf.LIBRARY_NODE;
		case FLAG_BLOB:
			return MinetraNodeIf.BLOB_NODE;
		}
		return 0;
	}

	/**
	 * Produces the marker that createValueWithTypeEncoded ORs into the page-and-slot. Schema
	 * documents and catalogs get 0, so they decode as type 0. Other children map node type 9 to 1,
	 * 201 to 2 and 203 to 3, the same numbers as the FLAG constants; any other type throws.
	 */
	private static long getDocumentTypeMarker(DomBasicLibraryChild libChild) {
		if (libChild instanceof DomSchemaDocument) {
			/* schemas get no type marker */
			return 0;
		}
		if (libChild instanceof DomCatalog) {
			/* catalogs get no type marker */
			return 0;
		}
		switch (libChild.getNodeType()) {
		case 9:
			return 1;
		case 201:
			return 2;
		case 203:
			return 3;
		}
		throw new MinetraException(2, "unexpected type " + libChild.getNodeType());
	}

	/**
	 * Always the plain page-and-slot with no marker, whatever the options say.
	 */
	static long getIndexValue(DomBasicLibraryChild libChild) {
		return libChild.getPageAndSlot();
	}

	/**
	 * Add and remove must derive the value the same way, so that a removal matches the stored
	 * entry bit for bit.
	 */
	long getIndexValueWithType(DomBasicLibraryChild libChild) {
		if (hasTypeInfo()) {
			return createValueWithTypeEncoded(libChild);
		} else {
			return libChild.getPageAndSlot();
		}
	}

	protected long createValueWithTypeEncoded(DomBasicLibraryChild libChild) {
		// For example, page-and-slot 20 for a child of node type 9 gives 20 | 1 = 21.
		return libChild.getPageAndSlot() | getDocumentTypeMarker(libChild);
	}

	@Override
	public DomNode createNodeFromValue(long id, int lockMode, short type) {
		return DomNode.createNodeForLibraryIndex(getSession(), id, lockMode, type);
	}

	@Override
	public DomNode getNodeByKey(Object key, int lockType) {
		OidWithTypeIterator iterator = lookup(key, lockType);
		if (iterator != null && iterator.hasNextValue()) {
			// The type decoded from the value just read is passed on, so the node is built with
			// the right kind.
			return createNodeFromValue(iterator.nextValue(), lockType, iterator.getType());
		}
		return null;
	}

	@Override
	public DomNode createNodeFromValue(long value, int lockType) {
		throw new MinetraException(2, "should not get called");
	}

	/**
	 * The key under which a child is indexed; the creation modifier skips a child when this
	 * returns null.
	 */
	abstract Object getKeyValue(DomBasicLibraryChild lc);

	public final void addLibraryChild(Object key, DomBasicLibraryChild lc) {
		add(postingFromKey(key), getIndexValueWithType(lc));
	}

	public final void removeLibraryChild(Object key, DomBasicLibraryChild lc) {
		remove(postingFromKey(key), getIndexValueWithType(lc));
	}

	/**
	 * Works without a child object: when typed, FLAG_LIBRARY is ORed in, which is the same tagging
	 * a child of node type 201 receives when it is added.
	 */
	public final void removeLibrary(Object key, long oid) {
		final long value;
		if (hasTypeInfo()) {
			value = oid | FLAG_LIBRARY;
		} else {
			value = oid;
		}

		remove(postingFromKey(key), value);
	}

	public final void removeReferencesToSegment(SegmentBase segment) {
		// The values are passed back unchanged, flag bits included, so no re-encoding is needed to
		// match the stored entries.
		for (Pair<Long, Object> pair : getReferencesToSegment(segment)) {
			Long value = pair.first;
			Object key = pair.second;
			remove(postingFromKey(key), value.longValue());
		}
	}

	@Override
	public OidWithTypeIterator lookup(Object key, int lockType) {
		// Wrapping lets callers decode types; a null result from the base becomes an empty
		// iterator.
		return new OidWithTypeIterator(super.lookup(key, lockType));
	}

	@Override
	KeyIterator getKeyIteratorInRange(Object start, Object end, boolean startPrefix, boolean endPrefix, boolean startExclusive, boolean endExclusive, boolean descending) {
		// Each key's values are wrapped when getValues is called, so range scans also decode
		// types.
		return new KeyIterator(super.getKeyIteratorInRange(start, end, startPrefix, endPrefix, startExclusive, endExclusive, descending));
	}

	/**
	 * Keeps the typed iterator so that getNodeType can report the type of the value most recently
	 * returned.
	 */
	private final class NodeIteratorWrapper2 extends MinetraIndexBase.NodeIteratorWrapper {

		private final OidWithTypeIterator iterWithType;

		NodeIteratorWrapper2(OidWithTypeIterator iterator, int lockMode, Object lastKey) {
			super(iterator, lockMode, lastKey);
			iterWithType = iterator;
		}

		@Override
		public short getNodeType() {
			return iterWithType.getType();
		}

	}

	@Override
	protected DomMinetraNodeIteratorIf wrapNodeIterator(OidIterator iterator, int lockMode, Object lastKey) {
		// Only typed iterators get the type-aware wrapper; any other iterator falls back to the
		// base wrapper.
		if (iterator instanceof OidWithTypeIterator) {
			return new NodeIteratorWrapper2((OidWithTypeIterator) iterator, lockMode, lastKey);
		} else {
			return super.wrapNodeIterator(iterator, lockMode, lastKey);
		}
	}

	private static final class KeyIterator implements IndexKeyIterator {

		private final IndexKeyIterator iterator;

		private KeyIterator(IndexKeyIterator indexKeyIterator) {
			// A null source is replaced with an empty iterator, so callers never have to check for
			// null.
			iterator = indexKeyIterator != null ? indexKeyIterator : EmptyIterators.EMPTY_INDEX_KEY_ITERATOR;
		}

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}

		@Override
		public Object next() {
			return iterator.next();
		}

		@Override
		public OidIterator getValues() {
			return new OidWithTypeIterator(iterator.getValues());
		}
	}

	/**
	 * The call order must be hasNextValue, then nextValue, then optionally getType or
	 * getIndexValue. A lastValue of -1 means there is no current value: hasNextValue resets it,
	 * and the assertions enforce this order.
	 */
	public static final class OidWithTypeIterator implements OidIterator {

		private final OidIterator iter;
		private long lastValue = -1;

		public OidWithTypeIterator(OidIterator iterator) {
			iter = iterator != null ? iterator : EmptyIterators.EMPTY_OID_WITH_SCORE;
		}

		@Override
		public boolean hasNextValue() {
			lastValue = -1;
			return iter.hasNextValue();
		}

		@Override
		public long nextValue() {
			assert lastValue == -1;
			lastValue = iter.nextValue();
			// Keeps the raw value and returns it stripped: for a raw value of 21 this returns 20,
			// and getType then gives DOCUMENT_NODE.
			return valueToId(lastValue);
		}

		public short getType() {
			assert (lastValue != -1);
			return getNodeTypeFromId(lastValue);
		}

		public long getIndexValue() {
			assert (lastValue != -1);
			return lastValue;
		}
	}

	/**
	 * Used for bulk builds; every child is written through one IndexCreator, fetched once when the
	 * modifier is made.
	 */
	final LibraryIndexModifier getCreationModifier(IndexCreatorCache indexCreators) {
		return new LibraryIndexModifier() {

			private final IndexCreator creator = getCreator(indexCreators);

			@Override
			void updateLibraryChild(DomBasicLibraryChild lc) {
				final Object key = getKeyValue(lc);
				if (key == null) {
					return;
				}

				final long value = getIndexValueWithType(lc);
				// Uses the same typed value as addLibraryChild, so entries built here can later be
				// removed by removeLibraryChild.
				creator.add(PostingSimple.newWrappedPosting(key), value);
			}

		};
	}

	@Override
	public Set<Integer> getReferencedObjectsPossibleTypes() {
		return POSSIBLE_VALUES;
	}

	@Override
	public boolean isMergeable() {
		return false;
	}

}
