/*
 * Base of every stored index kind, with a factory that builds the concrete subclass from a type
 * code read from the index's page slot. Key scans go through `createIterator` and are wrapped in a
 * cursor that can hand out the nodes for the key it last returned. Key lookups go through `lookup`
 * and are wrapped in a node iterator, chosen by the index's options bit 0x80. With that bit set,
 * the versioned iterator filters nodes against the date restriction held on the index itself, so
 * that restriction is shared state read while iteration advances. Serialization writes the segment
 * id and a configuration copy; deserialization reads them back in the same order and calls
 * `initialize` again.
 */
package com.minetra.core.index;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.core.index.external.SingleValuePosting;
import com.minetra.core.index.external.MinetraMultiPathConfiguration;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomNodeIterator;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Server;
import com.minetra.kernel.Session;
import com.minetra.util.BaseIterator;
import com.minetra.util.ComparableRange;
import com.minetra.util.ReportPrinter;
import com.minetra.util.interfaces.IterableIterator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public abstract class BaseIndex2 extends StoredObject implements NamedIndex,
		MinetraIndexIf {

	static final int TYPE_0 = 0;
	static final int TYPE_1 = 1;
	static final int TYPE_2 = 2;
	static final int TYPE_3 = 3;
	static final int TYPE_4 = 4;
	static final int TYPE_5 = 5;
	static final int TYPE_6 = 6;
	static final int TYPE_7 = 7;
	static final int TYPE_8 = 8;
	static final int TYPE_9 = 9;
	static final int TYPE_10 = 10;
	static final int TYPE_11 = 11;
	static final int TYPE_12 = 12;
	static final int TYPE_13 = 13;

	/**
	 * Only visible for subclasses.
	 */
	BaseIndex2(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Maps a type code to its subclass. Codes 1 and 2 share `FullTextIndex`, and codes 10 and 11
	 * share `MetadataFullTextIndex`. Any other value throws an internal error naming the page and
	 * slot, so a corrupt type byte fails here rather than producing a wrong index.
	 */
	public static BaseIndex2 createIndex(Page page, int slot, int type) {
		BaseIndex2 index;
		switch (type) {
		case TYPE_0:
			index = new ValueIndex(page, slot);
			break;
		case TYPE_1:
		case TYPE_2:
			index = new FullTextIndex(page, slot);
			break;
		case TYPE_3:
			index = new LibraryNameIndex(page, slot);
			break;
		case TYPE_4:
			index = new LibraryIdIndex(page, slot);
			break;
		case TYPE_5:
			index = new ElementNameIndex(page, slot);
			break;
		case TYPE_6:
			index = new SelectedElementNameIndex(page, slot);
			break;
		case TYPE_7:
			index = new CharacteristicIndex(page, slot);
			break;
		case TYPE_8:
			index = new IdAttributeIndex(page, slot);
			break;
		case TYPE_9:
			index = new MetadataValueIndex(page, slot);
			break;
		case TYPE_10:
		case TYPE_11:
			index = new MetadataFullTextIndex(page, slot);
			break;
		case TYPE_12:
			index = new PathValueIndex(page, slot);
			break;
		case TYPE_13:
			index = new MinetraMultiPathIndex(page, slot);
			break;

		default:
			throw new MinetraException(MinetraException.INTERNAL_ERROR,
					"Unknown index type " + type + " (page: " + page.getPageId()
							+ " slot: " + slot + ")");
		}
		return index;
	}

	/**
	 * Load an index from an existing page.
	 */
	public static BaseIndex2 loadIndex(Page page, int slot) {
		// The type code is read from the stored slot before the object exists, so the subclass can
		// be chosen before construction.
		int type = getTypeByte(page, slot);
		return createIndex(page, slot, type);
	}

	abstract void initialize(DomLibraryChild ownerNode, SegmentBase seg,
			MinetraExternalIndexConfigurationIf configuration, boolean doAdd);

	final void initializeWithConfig(DomLibraryChild ownerNode,
			MinetraExternalIndexConfigurationIf configuration) {
		// Passes `doAdd` as false, whereas `deserializePostProcess` passes true; the segment is
		// taken from the owner node.
		initialize(ownerNode, ownerNode.getSegmentRef(), configuration, false);
	}

	abstract String fetchName();

	abstract void storeName(String name);

	@Override
	public String getName() {
		return fetchName();
	}

	@Override
	public void setName(String value) {
		// Empty names are rejected before `storeName` is called, so nothing is stored on failure.
		Assert.paramNotEmpty(value, "name");
		storeName(value);
	}

	public abstract DomLibraryChild getOwnerDocument();

	abstract void attach(DomLibraryChild owner);

	public final IndexKeyCursor scan(Object lowerBound, Object upperBound,
			boolean prefixLowerBound, boolean prefixUpperBound,
			boolean exclusiveLower, boolean exclusiveUpper, boolean reverse) {

		IndexIterator indexIterator = createIterator(lowerBound, upperBound,
				prefixLowerBound, prefixUpperBound, exclusiveLower,
				exclusiveUpper, reverse);

		return new KeyIterator(indexIterator);

	}

	/**
	 * Create an IndexIterator for the given bounds.
	 */
	abstract IndexIterator createIterator(Object lowerBound, Object upperBound,
			boolean prefixLowerBound, boolean prefixUpperBound,
			boolean exclusiveLower, boolean exclusiveUpper, boolean reverse);

	/**
	 * Adapts an `IndexIterator` of keys into a cursor; `currentKey` records the key last returned
	 * by `next`, and node access uses that key. Before the first `next` the key is null.
	 */
	private final class KeyIterator extends BaseIterator<Object> implements
			IndexKeyCursor {
		private final IndexIterator iterator;
		private Object currentKey;

		KeyIterator(IndexIterator iterator) {
			this.iterator = iterator;
		}

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}

		@Override
		public Object next() {
			currentKey = iterator.next();
			return currentKey;
		}

		@Override
		public DomNodeIterator getFirstNode() {
			return getNodeAt(0);
		}

		@Override
		public DomNodeIterator getNodeAt(int lockId) {
			// Values come from the underlying key iterator for its current position, and
			// `currentKey` is passed to `wrapIterator` so the resulting node iterator's `size` can
			// look the same key up again.
			ValueIterator values = iterator.getValues(lockId);
			return wrapIterator(values, lockId, currentKey);
		}

		@Override
		public MinetraNodeIteratorIf getNodes(int lockType) {
			// The lock type is passed straight through as the lock id; the no-argument form uses
			// lock id 0.
			return getNodeAt(lockType);
		}

		@Override
		public MinetraNodeIteratorIf getNodes() {
			return getFirstNode();
		}

	}

	public final IndexKeyCursor allKeys() {
		// No bounds, no prefix matching, no exclusive ends, ascending order.
		return scan(null, null, false, false, false, false, false);
	}

	public final IndexKeyCursor keysFrom(Object keyInclusive) {
		// The given key becomes an inclusive lower bound because `exclusiveLower` is false; there
		// is no upper bound.
		return scan(keyInclusive, null, false, false, false, false, false);
	}

	public final IndexKeyCursor allKeysDescending() {
		return scan(null, null, false, false, false, false, true);
	}

	public final IndexKeyCursor keysDescendingFrom(Object keyInclusive) {
		return scan(keyInclusive, null, false, false, false, false, true);
	}

	/**
	 * The filter argument is not used here; the value is resolved only by persistent slot and lock
	 * id.
	 */
	public DomNode nodeForValue(long ps, int nodeLockId, short filter) {
		return getNode(ps, nodeLockId);
	}

	public abstract DomNode getNode(long persistentSlot, int nodeLockId);

	public abstract Iterator<DomNode> getNodes(long persistentSlot,
			int nodeLockId);

	public final DomNodeIterator nodesFor(Object key) {
		return nodesForLocked(key, 0);
	}

	public final DomNodeIterator nodesForLocked(
			Object key, int nodeLockId) {
		ValueIterator values = lookup(key, nodeLockId);

		return wrapIterator(values, nodeLockId, key);
	}

	protected DomNodeIterator wrapIterator(
			ValueIterator values, int nodeLockId, Object key) {
		// A null result from `lookup` becomes an empty iterator, so callers of `nodesFor` never
		// receive null.
		if (values == null)
			return new EmptyNodeIterator();
		// Indexes with version info get the iterator that applies `dateRestriction`; the others
		// get `NodeIterator2`, which returns every value's node.
		if (hasVersionInfo()) {
			return new VersionedNodeIterator(values, nodeLockId, key);
		} else {
			return new NodeIterator2(values, nodeLockId, key);
		}
	}

	/*
	 * Returns the first node for the key without taking the date restriction
	 * into account.
	 */
	public final DomNode nodeFor(Object key) {
		return lookupNode(key, 0);
	}

	public DomNode lookupNode(Object key, int nodeLockId) {
		// Only the first value is resolved; null is returned both when `lookup` returns null and
		// when it yields no values.
		ValueIterator values = lookup(key, nodeLockId);
		if (values != null && values.hasNextValue()) {
			return nodeForValue(values.nextValue(), nodeLockId, (short) 0);
		} else {
			return null;
		}
	}

	public static boolean isUnusable(long persistentSlot, Session session) {
		// The persistent slot is reduced to its page id and then to a file number. That number is
		// looked up in the session's unusable segments.
		final int fileNumber = Server.getFileNumber(getPageidFromPS(persistentSlot));
		return session.getUnusableSegments().get(fileNumber);
	}

	public abstract ValueIterator lookup(Object key, int nodeLockId);

	@Override
	public String getElementURI() {
		return null;
	}

	@Override
	public String getElementName() {
		return null;
	}

	@Override
	public String getAttributeURI() {
		return null;
	}

	@Override
	public String getAttributeName() {
		return null;
	}

	@Override
	public String[] getSelectedElementIndexNames() {
		return null;
	}

	@Override
	public String getMetadataKeyName() {
		return null;
	}

	@Override
	public String getAnalyzerClassName() {
		return null;
	}

	@Override
	public String getPathIndexPath() {
		return null;
	}

	@Override
	public final void rebuildIndex() {
		// Registers this index with the owner document's index adder, and `doAddIndexes` then
		// performs the rebuild; the two calls are needed in this order.
		DomLibraryChild owner = getOwnerDocument();
		MinetraIndexAdderIf indexAdder = owner.getIndexAdder();
		indexAdder.rebuildIndex(this);
		indexAdder.doAddIndexes();
	}

	abstract boolean needsRebuild();

	final static CompositePostingInternal createPostingWithFtIndex(Object key,
			int contextId) {
		// Builds a single-value posting that carries a context id as well as the key; `toPosting`
		// below carries the key only.
		return new SingleValuePosting(key, contextId);
	}

	public final static CompositePostingInternal toPosting(Object key) {
		return new SingleValuePosting(key);
	}

	@Override
	public void serializePostProcess(DataStreamWriter serializer)
			throws IOException {
		// The segment id is written first because `deserializePostProcess` reads it first.
		serializer.writeString(getSegment().getId());

		MinetraExternalIndexConfigurationIf configuration = getExternalIndexConfiguration();
		MinetraExternalIndexConfigurationIf toSerialize = null;
		if (configuration != null) {
			// Any configuration is copied into an MinetraMultiPathConfiguration before writing.
			// Without one, null is written.
			toSerialize = new MinetraMultiPathConfiguration(configuration.getAnalyzer(),
					configuration.getSubPaths(), configuration.getScoreCustomizer(),
					configuration.getAnalyzerOptions(),
					configuration.getTmpMergeFilesPath(),
					configuration.getIndexSegmentIds(),
					configuration.getFinalMergeSchedule(),
					configuration.getFinalMergeLoggingOption(),
					configuration.isStoreVersionInfo(),
					configuration.isConcurrent());
		}
		// With the default `getExternalIndexConfiguration`, which returns null, this writes null.
		serializer.writeSerialized(toSerialize);
	}

	static String serializeConfig(
			MinetraExternalIndexConfigurationIf pluginConfiguration) {

		if (pluginConfiguration == null) {
			return null;
		}

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(pluginConfiguration);
			oos.close();

			// Each serialized byte becomes one char in the range 0–255 via `& 0xff`. For example,
			// byte -1 becomes char 255, so the byte values can be recovered from the string.
			final char[] charArray = new char[baos.size()];
			// `ByteArrayOutputStream.writeTo` passes its whole buffer in one `write(byte[], int,
			// int)` call starting at offset 0. The single-byte `write` is therefore not expected
			// to run and throws if it does.
			baos.writeTo(new OutputStream() {
				@Override
				public void write(int b) {
					throw new UnsupportedOperationException();
				}

				@Override
				public void write(byte b[], int off, int len) {
					assert off == 0;
					for (int i = 0; i < len; i++)
						charArray[i] = (char) (b[i] & 0xff);
				}
			});
			return new String(charArray);

		} catch (IOException e) {
			// Serialization failures are rethrown as an unchecked internal error.
			throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
		}
	}

	abstract DomLibraryChild newDocumentNode();

	@Override
	public void deserializePostProcess(Deserializer deserializer)
			throws IOException {
		String segmentId = deserializer.readString();

		MinetraExternalIndexConfigurationIf configuration = null;

		// A boolean read after the segment id says whether a configuration object follows; without
		// one, `initialize` receives a null configuration.
		boolean hasConfig = deserializer.readBoolean();
		if (hasConfig)
			configuration = (MinetraExternalIndexConfigurationIf) deserializer
					.readObjectSerialization();

		// The segment is resolved by its id, and a fresh owner node is built before `initialize`
		// runs with `doAdd` set to true.
		SegmentBase targetSeg = deserializer.getNodeById(segmentId);
		DomLibraryChild ownerNode = newDocumentNode();
		initialize(ownerNode, targetSeg, configuration, true);
	}

	MinetraExternalIndexConfigurationIf getExternalIndexConfiguration() {
		return null;
	}

	void deleteIndex() {
		deletePersistentObject();
	}

	abstract long getNumberOfKeys();

	abstract long getNumberOfNodes();

	abstract long getNumberOfIndexedNodes();

	abstract void markIndexPagesList(BasicPagesList nodes);

	abstract boolean checkIndexPagesOwner(ReportPrinter pw);

	public Set<Integer> getDefaultNodeTypes() {
		// A new set holding only type 0 is built on every call, so callers may change it.
		Set<Integer> slots = new HashSet<Integer>(1);
		slots.add(0);
		return slots;
	}

	public abstract boolean isEnabled();

	/**
	 * @return the element resolver of a path value index. This object can
	 *         resolve an element in a document.
	 * 
	 *         The element resolver has a specific hashCode and equals method
	 *         and can be used as a key.
	 */
	public abstract ElementResolver getElementResolver();

	/**
	 * Returns one node per index value in stored order, with no version filtering. `pendingValue`
	 * uses -1 to mean that no value is buffered.
	 */
	public class NodeIterator2 extends BaseIterator<MinetraNodeIf> implements DomNodeIterator {
		private final ValueIterator values;
		private final int nodeLockId;
		private final Object key;
		private long pendingValue = -1;

		NodeIterator2(ValueIterator values, int nodeLockId, Object key) {
			this.values = values;
			this.nodeLockId = nodeLockId;
			this.key = key;
		}

		public short getNodeType() {
			return 0;
		}

		/**
		 * `next` reads directly from `values`, so a value already buffered by
		 * `hasNextSkipUnusable` is not seen by `next`.
		 */
		@Override
		public boolean hasNext() {
			return values.hasNextValue();
		}

		@Override
		public DomNode next() {
			long value = values.nextValue();
			return nodeForValue(value, nodeLockId, getNodeType());
		}

		/**
		 * Counts by running a fresh `lookup` for the same key and lock id, so the result covers
		 * all values whatever the current position, at the cost of a full pass.
		 */
		@Override
		public int size() {
			ValueIterator itr = lookup(key, nodeLockId);
			int res = 0;
			if (itr != null) {
				while (itr.hasNextValue()) {
					itr.nextValue();
					res++;
				}
			}
			return res;
		}

		@Override
		public boolean hasNextSkipUnusable() {
			if (pendingValue != -1)
				return true;

			while (values.hasNextValue()) {
				pendingValue = values.nextValue();
				if (isUnusable(pendingValue, BaseIndex2.this.getSession())) {
					pendingValue = -1;
				} else {
					assert pendingValue != -1;
					return true;
				}
			}
			assert pendingValue == -1;
			return false;
		}

		@Override
		public DomNode nextNodeSkipUnusable() {
			if (pendingValue == -1) {
				if (!hasNextSkipUnusable())
					throw new NoSuchElementException();
			}
			DomNode node = nodeForValue(pendingValue,
					nodeLockId, getNodeType());
			// Clearing the buffer after resolving lets the next `hasNextSkipUnusable` call fetch a
			// new value.
			pendingValue = -1;
			return node;
		}

		@Override
		public MinetraNodeIf nextSkipUnusable() {
			return nextNodeSkipUnusable();
		}
	}

	/**
	 * Applies the index's date restriction while iterating. `pendingNode` holds one looked-ahead
	 * node so that `hasNext` can be called repeatedly without skipping results.
	 */
	public class VersionedNodeIterator extends BaseIterator<MinetraNodeIf> implements
			DomNodeIterator {
		private final ValueIterator values;
		private IterableIterator<DomNode> childIterator;
		private final int nodeLockId;
		private final Object key;
		private DomNode pendingNode;

		VersionedNodeIterator(ValueIterator values, int nodeLockId, Object key) {
			this.values = values;
			this.nodeLockId = nodeLockId;
			this.key = key;
		}

		public short getNodeType() {
			return 0;
		}

		@Override
		public boolean hasNext() {
			if (pendingNode == null) {
				pendingNode = findNext();
			}
			return pendingNode != null;
		}

		private boolean hasChildNext() {
			return childIterator == null ? false : childIterator.hasNext();
		}

		/**
		 * Drains any child iterator of versions before taking the next value. The loop continues
		 * past versioned nodes that fall outside the range, and past multi-version nodes whose
		 * versions were just queued, until a node is found or values run out, in which case it
		 * returns null. `dateRestriction` is read from the index on each pass, so changing it
		 * mid-iteration affects the remaining nodes.
		 */
		private DomNode findNext() {
			boolean found = false;
			DomNode result = null;

			while (!found) {

				if (hasChildNext()) {

					found = true;
					result = childIterator.next();

				} else if (values.hasNextValue()) {

					long value = values.nextValue();
					DomNode node = nodeForValue(value, nodeLockId,
							getNodeType());

					// Nodes without versions are returned as they are, even when a restriction is
					// set.
					if (node.isVersionedNode()) {

						if (dateRestriction != null) {
							// A single-version node is returned only if it lies in the range; a
							// node with several versions is expanded into the versions in the
							// range, each returned in later rounds.
							if (node.isSingleVersion()) {

								if (node.isInDateRange(dateRestriction,
										true)) {
									found = true;
									result = node;
								}

							} else {

								childIterator = node.getVersionsInDateRange(
										dateRestriction, true);

								// its nodes are returned in the next rounds
							}
						} else {
							// Without a restriction, a versioned node itself is returned and its
							// versions are not expanded.
							found = true;
							result = node;
						}

					} else {
						found = true;
						result = node;
					}

				} else {
					// No more possible result nodes.
					found = true;
					result = null;
				}

			}
			return result;
		}

		@Override
		public DomNode next() {
			// Returns the node cached by `hasNext` if there is one; otherwise it searches now and
			// throws when nothing remains.
			DomNode oldNext = pendingNode;

			if (pendingNode != null) {
				pendingNode = null;
				return oldNext;
			} else {
				DomNode newNext = findNext();
				if (newNext == null) {
					throw new NoSuchElementException();
				}
				return newNext;
			}
		}

		@Override
		public int size() {
			// Counting goes through `nodesForLocked`, so it uses the date restriction in force at
			// the time of the call and walks a new iterator from the start.
			MinetraNodeIteratorIf itr = nodesForLocked(key, nodeLockId);
			int res = 0;
			if (itr != null) {
				while (itr.hasNext()) {
					itr.next();
					res++;
				}
			}
			return res;
		}

		@Override
		public boolean hasNextSkipUnusable() {
			// Skipping unusable values is unavailable here; both skip methods throw an internal
			// error.
			throw new MinetraException(MinetraException.INTERNAL_ERROR,
					"hasNextSkipUnusable not supported for indexes with version info");
		}

		@Override
		public DomNode nextNodeSkipUnusable() {
			throw new MinetraException(MinetraException.INTERNAL_ERROR,
					"nextSkipUnusable not supported for indexes with version info");

		}

		@Override
		public MinetraNodeIf nextSkipUnusable() {
			return nextNodeSkipUnusable();
		}
	}

	public static final boolean isCompositeType(BaseIndex2 index) {
		// Only type code 11 counts as composite, although code 10 builds the same subclass.
		return index.getType() == TYPE_11;
	}

	/**
	 * Two indexes are the same if they have the same name and the same owner.
	 */
	public boolean isSameIndex(BaseIndex2 index) {
		String oneName = this.getName();
		String otherName = index.getName();
		long oneOwnerId = this.getOwnerId();
		long otherOwnerId = index.getOwnerId();
		// Names are compared with `equals` and owner ids numerically; both must match.
		return oneName.equals(otherName) && oneOwnerId == otherOwnerId;
	}

	/**
	 * Shared by every `VersionedNodeIterator` of this index and read as they advance; null means
	 * no restriction.
	 */
	private ComparableRange<Date> dateRestriction;

	/**
	 * If a dateRestriction is set, nodesFor will use an iterator that skips the
	 * nodes that don't match the restriction.
	 */
	public void setDateRestriction(ComparableRange<Date> dateRestriction) {
		// Indexes without version info throw before anything changes, so the restriction can only
		// be set on versioned indexes.
		checkVersionInfo();
		this.dateRestriction = dateRestriction;
	}

	@Override
	public void setDateRestriction(Date lowerBound, Date upperBound) {
		checkVersionInfo();
		// Missing bounds are widened to the extreme `Date` values. For example, lower null and
		// upper D gives the range from `new Date(Long.MIN_VALUE)` to D, and two nulls clear the
		// restriction.
		if (lowerBound == null && upperBound == null) {
			setDateRestriction(null);
		} else if (lowerBound == null) {
			setDateRestriction(new ComparableRange<Date>(
					new Date(Long.MIN_VALUE), upperBound));
		} else if (upperBound == null) {
			setDateRestriction(new ComparableRange<Date>(lowerBound, new Date(
					Long.MAX_VALUE)));
		} else {
			setDateRestriction(new ComparableRange<Date>(lowerBound, upperBound));
		}

	}

	@Override
	public boolean hasVersionInfo() {
		// Version info is bit 0x80 of the stored options; it decides which iterator `wrapIterator`
		// builds.
		return (getOptions() & 0x80) != 0;
	}

	private void checkVersionInfo() {
		// Guards the date-restriction setters.
		if (!hasVersionInfo())
			throw new MinetraException(MinetraException.INTERNAL_ERROR,
					"attempted to perform an action that requires version info "
							+ "on an index that doesn't have version info");
	}

	public boolean isVersioned() {
		// This is true only while a date restriction is set, not whenever the index has version
		// info.
		return dateRestriction != null;
	}

	public ComparableRange<Date> getDateRestriction() {
		return dateRestriction;
	}

	@Override
	public MinetraNodeIf getNodeByKey(Object key, int lockType) {
		return lookupNode(key, lockType);
	}

	@Override
	public MinetraNodeIf getNodeByKey(Object key) {
		return nodeFor(key);
	}

	@Override
	public MinetraNodeIteratorIf getNodesByKey(Object key, int lockType) {
		return nodesForLocked(key, lockType);
	}

	@Override
	public MinetraNodeIteratorIf getNodesByKey(Object key) {
		return nodesFor(key);
	}

	@Override
	public MinetraIndexKeyIteratorIf getKeysDescendingFrom(Object key) {
		return keysDescendingFrom(key);
	}

	@Override
	public MinetraIndexKeyIteratorIf getKeysDescending() {
		return allKeysDescending();
	}

	@Override
	public MinetraIndexKeyIteratorIf getKeysFrom(Object key) {
		return keysFrom(key);
	}

	@Override
	public MinetraIndexKeyIteratorIf getKeys() {
		return allKeys();
	}

}
