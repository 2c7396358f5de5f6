/*
 * Bridges the page-slot index machinery to an index whose data is kept and searched through
 * Session calls rather than in index pages: nearly every method builds an ExternalIndexDescriptor
 * from the structure ids stored in the slot and passes it, with the owning segment, to a Session
 * method. Creation makes the storage segments, registers their ids with the nearest detachable
 * library, and builds the structures on the first segment. It then records their ids in the slot
 * and registers the descriptor with the session. Adds and removes take the index page lock only
 * when the index is configured as not concurrent, while rebuild, deletion, sub-path and
 * concurrency changes always lock. Key-range lookup, plain key add/remove and id sequencing throw
 * instead of working.
 */
package com.minetra.core.index;

import com.google.common.base.Predicate;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.minetra.core.StoredObject;
import com.minetra.core.index.external.CompositePostingImpl;
import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.core.index.external.MinetraMultiPathConfiguration;
import com.minetra.core.index.fts.FtsIndexAccess;
import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.kernel.AbstractIndex;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.executor.SegmentBasedLuceneIndexEntry;
import com.minetra.lucene.interfaces.CompositePostingNode;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.lucene.interfaces.MinetraExternalIndexIf;
import com.minetra.lucene.store.CompressionMapping;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.lucene.store.FileTable;
import com.minetra.lucene.store.LsnIndex;
import com.minetra.util.ComparableRange;
import com.minetra.util.Pair;
import com.minetra.util.Quadruple;
import com.minetra.util.ReportPrinter;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import com.minetra.xDB_10_5_11.LuceneWriterFactory;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The slot stores the ids of the info record, black lists, compression mapping and config
 * document, read back through getIndexInfoRecord, getBlackLists, getCompressionMapping and
 * getConfigDoc each time a descriptor is built.
 */
public final class ExternalIndex extends PagedSlotIndex {

	/**
	 * Wraps an existing slot only; new indexes come from createExternalIndex, which calls
	 * createIndex.
	 */
	ExternalIndex(Page p, int slot) {
		super(p, slot);
	}

	/*
	 * This enum is used to identify the structures of a multi path index at
	 * the segment level.
	 */
	public enum ExternalStructureType {BLACK_LIST, INFO_RECORD, COMPRESSION_MAPPING, LUCENE_INDEXES_LIST, CONFIG_DOC}

	/**
	 * Creates the external index together with its storage segments and structures.
	 * @param owner the DomLibraryChild that owns the external index.
	 * @param segment the Segment in which the external index will be created.
	 */
	static ExternalIndex createExternalIndex(DomLibraryChild owner, SegmentBase segment, int keytype,
			MinetraExternalIndexConfigurationIf config, MinetraIndex xIndex) {
		// A null configuration is an internal error, raised before any segment or structure
		// exists, so nothing needs undoing.
		if (config == null) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR,
					"a plugin configuration with value \"null\" should never get here");
		}
		Session session = segment.getSession();
		UUID liUUID = ExternalIndex.generateUuid();
		// The name joins a random UUID with the owner's page-and-slot, e.g. page-and-slot 4097
		// gives "EI-<uuid>-4097", so two indexes with the same owner still get distinct names.
		String liName = ExternalIndex.buildIndexName(xIndex, liUUID);
		String version = LuceneWriterFactory.getLuceneVersion();

		// A null path collection is passed on as null; otherwise the paths are copied into a new
		// list before the session lays out storage.
		Collection<String> paths = config.getIndexSegmentPaths();
		List<Pair<String, String>> segmentInfos = session
				.externalIndexCreateStorageLayout(segment, liName, config.getTmpMergeFilesPath(),
					paths != null ? Lists.newArrayList(paths) : null, -1);
		// Ids keep the order of the returned infos, and the first one becomes the master segment
		// below; an empty layout makes get(0) throw.
		List<String> segmentIds = ExternalIndex.getSegmentIdsFromInfos(segmentInfos);
		// Whether the new segments are detachable is decided by walking up from a fresh document
		// node of the owning index.
		boolean detachable = ExternalIndex.hasDetachableLibrary(xIndex.newDocumentNode());
		// Existing segments with the same ids are deleted first if empty; a non-empty one aborts
		// creation with an internal error.
		ExternalIndex.createStorageSegments(session.getDatabase(), segmentInfos, segment.getBindingNode(), detachable, false);
		ExternalIndex.updateDetachableSegments(segmentIds, xIndex, true, true);
		// The wrapped configuration carries the new segment ids, so the structures created next
		// know which segments belong to the index.
		MinetraExternalIndexConfigurationIf configWithSegmentIds = new MinetraMultiPathConfiguration(config, segmentIds);
		SegmentBase masterSegm = session.getSegmentRef(session.getDatabase(), segmentIds.get(0), false);

		// A zero list id means the segment's internal structures are missing; they must exist
		// before getSegmentLIListId is read again below.
		if (session.getSegmentLIListId(segment) == 0L) {
			session.createSegmentInternalStructures(segment, false, true);
		}

		/* create the black lists and information record at the master segment */
		Quadruple<Long, Long, Long, Long> info = ExternalIndex.createExternalIndexStructures(masterSegm, configWithSegmentIds, liUUID);

		// The four structure ids are passed in tuple order: info record, black lists, compression
		// mapping, config doc.
		ExternalIndex externalIndex = ExternalIndex.createIndex(segment, false, 3, keytype, liName,
			info.first.longValue(), info.second.longValue(), info.third.longValue(), info.fourth.longValue(), version);

		long indexesListRoot = session.getSegmentLIListId(segment);
		// Null when no detachable library sits at or above the owner.
		String rootSegmentId = getDetachableSegmentId(owner);
		// Same argument order as getIndexContext, so the descriptor registered here matches the
		// ones built later from the slot.
		ExternalIndexDescriptor liCtx = new ExternalIndexDescriptor(info.first.longValue(),
			info.second.longValue(), info.third.longValue(), indexesListRoot, info.fourth
				.longValue(), liName, xIndex.getName(), xIndex.getPageAndSlot(), xIndex.getOptions(), version);
		session.externalIndexCreate(liCtx, rootSegmentId, owner.getPageAndSlot());
		return externalIndex;
	}

	/**
	 * Creates one structure per requested type on the given segment; LUCENE_INDEXES_LIST is not
	 * requested here, its root comes from getSegmentLIListId.
	 */
	private static Quadruple<Long, Long, Long, Long> createExternalIndexStructures(SegmentBase segment,
			MinetraExternalIndexConfigurationIf config, UUID uuid) {
		long blackLists = segment.getSession().createExternalIndexStructures(segment, ExternalStructureType.BLACK_LIST, config, uuid);
		long indexInfoRecord = segment.getSession().createExternalIndexStructures(segment, ExternalStructureType.INFO_RECORD, config, uuid);
		long compressionMapping = segment.getSession().createExternalIndexStructures(segment, ExternalStructureType.COMPRESSION_MAPPING, config, uuid);
		long configDoc = segment.getSession().createExternalIndexStructures(segment, ExternalStructureType.CONFIG_DOC, config, uuid);
		// The tuple order differs from the creation order above: info record, black lists,
		// compression mapping, config doc. loadIndexBase and ExternalIndexDescriptor read the
		// fields in this order, so a reordering must change every reader of first to fourth.
		return new Quadruple<Long, Long, Long, Long>(Long.valueOf(indexInfoRecord), Long.valueOf(blackLists), Long.valueOf(compressionMapping), Long.valueOf(configDoc));
	}

	/**
	 * Keeps only the segment id of each pair, in input order; an empty list gives an empty result.
	 */
	public static List<String> getSegmentIdsFromInfos(List<Pair<String, String>> infos) {
		List<String> result = Lists.newArrayList();
		for (Pair<String, String> info : infos) {
			result.add(info.first);
		}
		return result;
	}

	/**
	 * Built anew on every call, with the segment's indexes list root read at call time rather than
	 * stored in the slot.
	 */
	public ExternalIndexDescriptor getIndexContext() {
		return new ExternalIndexDescriptor(getIndexInfoRecord(), getBlackLists(), getCompressionMapping(),
				getSession().getSegmentLIListId(getSegmentRef()), getConfigDoc(), getNameOnPlugin(),
				getOwnerIndex().getName(), getOwnerIndex().getPageAndSlot(), getOwnerIndex().getOptions(), getVersion());
	}

	/** Adds or removes the segment ids at the nearest detachable library above the index. */
	public static void updateDetachableSegments(Collection<String> segmIds, BaseIndex2 idx, boolean add,
			boolean updateCache) {
		// The walk starts at the index's document node and climbs parents until a detachable
		// library or the root is reached.
		DomLibraryChild context = idx.newDocumentNode();
		while (context != null) {
			// 201: library node
			if (context.getNodeType() == MinetraNodeIf.LIBRARY_NODE) {
				final DomLibrary lib = (DomLibrary)context;
				if (lib.isDetachable()) {
					for (String segmentId : segmIds) {
						if (add) {
							lib.addToSegmentIds(segmentId, updateCache);
						} else {
							lib.removeFromSegmentIds(segmentId, updateCache);
						}
					}
					// Only the nearest detachable library is updated; if none is found the call
					// changes nothing and reports nothing.
					return;
				}
			}
			context = context.getParentNode();
		}
	}

	/**
	 * Adds or removes the segment ids at the nearest detachable library above the index
	 * and returns the changed segment infos keyed by that library's segment id.
	 */
	public static Multimap<String, Pair<String, String>> updateDetachableSegmentsWithInfos(
			List<Pair<String, String>> segmentInfos, BaseIndex2 idx,
			boolean add, boolean updateCache) {
		DomLibraryChild context = idx.newDocumentNode();
		// A LinkedHashMultimap keeps insertion order and stores a repeated key and pair only once,
		// so duplicate infos appear once in the result.
		Multimap<String, Pair<String, String>> updates = LinkedHashMultimap.create();
		while (context != null) {
			if (context.getNodeType() == MinetraNodeIf.LIBRARY_NODE) {
				final DomLibrary lib = (DomLibrary)context;
				if (lib.isDetachable()) {
					// Every update is keyed by the detachable library's own segment id, not by the
					// ids being added or removed.
					String key = lib.getSegment().getId();
					for (Pair<String, String> segInfo : segmentInfos) {
						if (add) {
							lib.addToSegmentIds(segInfo.first, updateCache);
						} else {
							lib.removeFromSegmentIds(segInfo.first, updateCache);
						}
						updates.put(key, segInfo);
					}
					return updates;
				}
			}
			context = context.getParentNode();
		}
		// Empty when no detachable library lies above the index.
		return updates;
	}

	/** The segment id of the nearest detachable library at or above the child, or null if there is none. */
	private static String getDetachableSegmentId(DomLibraryChild child) {
		// Starts at the child itself, so a detachable library passed in returns its own segment
		// id.
		DomLibraryChild context = child;
		while (context != null) {
			if (context.getNodeType() == MinetraNodeIf.LIBRARY_NODE && ((DomLibrary)context).isDetachable()) {
				return context.getSegment().getId();
			}
			context = context.getParentNode();
		}
		return null;
	}

	/**
	 * Same upward walk as getDetachableSegmentId, answering only whether such a library exists.
	 */
	public static boolean hasDetachableLibrary(DomLibraryChild child) {
		DomLibraryChild context = child;
		while (context != null) {
			if (context.getNodeType() == MinetraNodeIf.LIBRARY_NODE) {
				final DomLibrary lib = (DomLibrary)context;
				if (lib.isDetachable())
				{
					return true;
				}
			}
			context = context.getParentNode();
		}
		return false;
	}

	public static void createStorageSegments(DatabaseImpl db, List<Pair<String, String>> segmentsInfo, String nodeName, boolean detachable, boolean forceCreateOnPrimary) {
		// All clashing segments are checked and deleted before any is created, so a non-empty
		// clash stops the call before a new segment exists.
		deleteExistingSegments(db, segmentsInfo);
		for(Pair<String, String> info : segmentsInfo) {
			String segmId = info.first;
			String path = info.second;
			SegmentBase segmRef = (SegmentBase) db.createSegmentWithOptions(nodeName, segmId, path, 0, forceCreateOnPrimary, true);
			// Every new segment gets the same usage, chosen by the detachable flag.
			segmRef.setUsage(detachable ? MinetraSegmentIf.SegmentUsage.DETACHABLE : MinetraSegmentIf.SegmentUsage.NON_DETACHABLE);
		}
	}
	
	/**
	 * Runs in list order; an earlier empty segment is already deleted when a later non-empty one
	 * throws.
	 */
	private static void deleteExistingSegments(DatabaseImpl db, List<Pair<String, String>> segmentsInfo) {
		for(Pair<String, String> info : segmentsInfo) {
			String segmId = info.first;
			if (db.hasSegment(segmId)) {
				final SegmentBase existingSegm = db.getExistingSegment(segmId);
				if (existingSegm.isEmptyAfterCleanup()) {
					existingSegm.delete();
				} else {
					throw new MinetraException(MinetraException.INTERNAL_ERROR, "there is a not empty segment: " + segmId);
				}
			}
			
		}
	}

	public void updateName() {
		getSession().externalIndexUpdateName(getSegmentRef(), getIndexContext());
	}

	/**
	 * Delegates the call to the plugin for the MPI.
	 */
	@Override
	long countNumberOfKeys() {
		// No separate count is made; the key count comes straight from the session.
		return getNumberOfKeys();
	}

	@Override
	long getNumberOfKeys() {
		return getSession().getExternalIndexNumberOfKeys(this.getSegmentRef(), getIndexContext());
	}

	@Override
	long getNumberOfNodes() {
		return getSession().getExternalIndexNumberOfValues(this.getSegmentRef(), getIndexContext());
	}

	@Override
	ScoredValueIterator fullTextSearch(FtsIndexAccess query, List<?> fixedKeys, int ftiIndex,
		Predicate<Object> filter, List<List<PathStep>> indexPathsValues, int resultsWindowSize) {
		throw new UnsupportedOperationException("no can't do!");
	}

	@Override
	void prepareForRebuild(int options) {
		// The lock is taken before all keys are removed, so no writer interleaves with the wipe.
		lockIndex();
		getSession().externalIndexRemoveAllKeys(getSegmentRef(), getIndexContext());
	}

	@Override
	void add(CompositePostingInternal tree, long value, int textLength, boolean unique,
			boolean noLogging, ComparableRange<Date> dateRange) {
		// textLength and unique are not forwarded; only the entries, value, date range and logging
		// flag reach the session.
		addEntries(getTreeValues(tree), value, dateRange, noLogging);
	}

	@Override
	void externalIndexAddCompositeKeys(CompositePostingImpl tree, long value,
			ComparableRange<Date> dateRange, boolean noLogging) {
		addEntries(getTreeValues(tree), value, dateRange, noLogging);
	}

	/** Delegates the call to the plugin to add values to the index. */
	private void addEntries(Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree, long value,
			ComparableRange<Date> dateRange, boolean noLogging) {
		// Concurrent indexes skip the page lock; non-concurrent ones serialise writers on it.
		lockIfNotConcurrent();
		int indexOptions = getOwnerIndex().getOptions();
		getSession().externalIndexAddEntry(getSegmentRef(), tree, value, dateRange, noLogging,
			indexOptions, getIndexContext());
	}

	@Override
	void remove(CompositePostingInternal tree, long value, int textLength,
			ComparableRange<Date> dateRange) {
		// textLength and dateRange are not forwarded on removal.
		removeEntries(getTreeValues(tree), value);
	}

	public void removeCompositeKeys(CompositePostingImpl tree, long value) {
		removeEntries(getTreeValues(tree), value);
	}

	/** Delegates the call to the plugin to remove values from the index. */
	private void removeEntries(Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree, long value) {
		lockIfNotConcurrent();
		int indexOptions = getOwnerIndex().getOptions();
		getSession().externalIndexRemoveEntry(getSegmentRef(), tree, value, indexOptions, getIndexContext());
	}

	/** Returns the element entries of the given tree, or null if there is no tree. */
	private Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> getTreeValues(CompositePostingNode tree) {
		// A null tree yields a null entry collection, which is passed to the session as is.
		if (tree == null) {
			return null;
		} else {
			// Unchecked cast: the tree's values are assumed to be element entries.
			return (Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry>) tree.getValues();
		}
	}

	@Override
	void deleteIndexBase(BaseIndex2 minetraIdx) {
		// Order matters: lock, drop the external structures, unregister the returned segment ids
		// from the detachable library, and only then delete the slot's owner object.
		lockIndex();
		Collection<String> deletedSegmIds = getSession().externalIndexDelete(getSegmentRef(), getIndexContext());
		updateDetachableSegments(deletedSegmIds, minetraIdx, false, true);
		deleteOwnerObject();
	}

	/**
	 * Unlike deleteIndexBase, only the owner object is removed; the session is not asked to delete
	 * structures and no detachable library is updated.
	 */
	public void deleteIndex() {
		lockIndex();
		deleteOwnerObject();
	}

	@Override
	void markIndexBasePagesList(BasicPagesList dbPagesList, String ownerName) {
		// External structure pages are marked under the caller's owner name, the owner object's
		// own data pages under "external index name='...'".
		markExternalIndexPages(dbPagesList, ownerName);
		markOwnerObjectDataPages(dbPagesList, getOwnerDescription());
	}

	private void markExternalIndexPages(BasicPagesList dbPagesList, String ownerName) {
		List<Long> pages = getSession().getExternalIndexStructuresAllPages(getIndexContext());
		for (Iterator<Long> pageid = pages.iterator(); pageid.hasNext();) {
			StoredObject.checkAndSetDbPagesList(dbPagesList, pageid.next().longValue(), ownerName, getSession());
		}
	}

	private String getOwnerDescription() {
		return "external index name='" + getOwnerIndex().getName() + "'";
	}

	@Override
	boolean checkIndexBasePagesOwner(ReportPrinter pw, String ownerName) {
		// Checks only the owner pages of this slot's page, not the external structure pages.
		return checkOwnerPagesOwner(getPageid(), pw, ownerName);
	}

	private void lockIndex() {
		// Locks the page holding the slot, the same id getLockingContextId reports.
		getSession().lock(getPageid(), 1);
	}

	public void lockIfNotConcurrent() {
		// The per-session cache returns null when unknown; the stored configuration is then read
		// once and cached for later calls.
		Boolean concurrent = getSession().isMPIConcurrentFromCache(getIndexContext());
		if (concurrent == null) {
			concurrent = getSession().externalIndexGetConfig(getIndexContext()).isConcurrent();
			getSession().setMPIConcurrentInCache(getIndexContext(), concurrent);
		}
		if (!concurrent) {
			lockIndex();
		}
	}

	@Override
	long getLockingContextId() {
		return this.getPageid();
	}

	@Override
	MinetraAuthorityIf getAuthority() {
		return this;
	}

	/**
	 * @return Integer.MAX_VALUE, external indexes impose no maximum key length.
	 */
	@Override
	int getMaxLength(int pagesize) {
		return Integer.MAX_VALUE;
	}

	@Override
	long getStoragePages() {
		// Integer division drops a partial page, e.g. 10000 bytes with a 4096-byte page size gives
		// 2 pages.
		long storageSizeInBytes = getSession().externalIndexGetStorageSize(getSegmentRef(), getIndexContext());
		return storageSizeInBytes / getSession().getPageSize();
	}

	@Override
	long waitForFirstNode(int lockType, long timeout) {
		throw new MinetraException(MinetraException.INTERNAL_ERROR,"Only applicable to concurrent indexes");
	}

	@Override
	KeyNode createKeyTypeListNode(int keytype) {
		// Key type list nodes are ElementIndexLeaf entries bound to this index.
		return ElementIndexLeaf.newEntry(this, keytype);
	}

	@Override
	void setKeyTypeListHeadBase(KeyNode node) {
		// Any KeyNode that is not an ElementIndexLeaf fails this cast with ClassCastException.
		setIndexEntry((ElementIndexLeaf)node);
	}
	@Override
	IndexIterator getKeysInRange(Object start, Object end, boolean startPrefix, boolean endPrefix,
			boolean startExclusive, boolean endExclusive, boolean descending) {
		throw new UnsupportedOperationException("Lucene plugin does not support keysInRange()");
	}

	@Override
	public ClosableIterator executeExternally(List<ExternallyOptimizableConditionIf> conditions,
			List<OrderByClauseIf> clauses, List<List<PathStep>> documentSourcePath,
			ExternalOptimizerDebugIf debug, int resultsWindowSize, boolean needParallelism,
			boolean requiresScore, boolean orderByScore) {
		// Conditions, ordering and result window all run inside the session, with this index's
		// normalised date restriction applied.
		return getSession().externalIndexExecute(getSegmentRef(), requiresScore, orderByScore,
			conditions, clauses, documentSourcePath, resultsWindowSize, debug, needParallelism,
			getIndexContext(), getNormalizedDateRestriction());
	}

	@Override
	public ValueIterator lookup(Object key, int lockType) {
		throw new UnsupportedOperationException("no can't do!");
	}

	@Override
	void updateStatistics() {
		// nothing to do for external indexes
	}
	
	@Override
	long peekNextId() {
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "Can only peek next id from concurrent index");
	}

	@Override
	void pokeNextId(long id) {
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "Can only poke next id from concurrent index");
	}

	@Override
	long getNextId() {
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "Can only get next id from concurrent index");
	}

	// -- index create fast interface
	@Override
	IndexCreator getCreator(IndexCache cache, boolean unique, boolean noLogging) {
		// Bulk creation writes straight through to this index; the cache is handed to the base
		// creator only.
		return new ExternalIndexCacheWriter(cache, this, unique, noLogging);
	}

	/**
	 * Nothing is buffered here: each insert goes to the index at once, so flushCache and
	 * resetAfterFlush have no work.
	 */
	private final static class ExternalIndexCacheWriter extends IndexCreator {
		private final boolean unique;
		private final boolean noLogging;
		private final ExternalIndex index;

		ExternalIndexCacheWriter(IndexCache cache, ExternalIndex index, boolean unique,
				boolean noLogging) {
			super(cache);
			this.index = index;
			this.unique = unique;
			this.noLogging = noLogging;
		}

		@Override
		final IndexBase getIndex() {
			return index;
		}

		@Override
		final void insertKeyWithLengthAndDate(CompositePostingInternal tree, long value,
				int textLength, ComparableRange<Date> dateRange) {
			// unique and noLogging come from construction time, not from each call.
			index.add(tree, value, textLength, unique, noLogging, dateRange);
		}

		@Override
		final void insertExternalKey(CompositePostingImpl tree, long value) {
			// External composite keys are always added without a date range.
			index.externalIndexAddCompositeKeys(tree, value, null, noLogging);
		}

		@Override
		final void flushCache() {
			// for external MPI indexes: nothing to do
		}

		@Override
		final void finishCreation() {
			// Pending indexes are added before any flush, so their writes are included in what
			// gets flushed.
			addPendingIndexes();
			// With logging off, written pages are flushed and the segment's writable pages forced
			// to disk once pending indexes are added. With logging on, nothing is flushed here.
			if (noLogging) {
				getSession().flushWritablePages();
				index.getSegmentRef().flushWritablePagesOnDisk();
			}
		}

		@Override
		final void resetAfterFlush() {
			// for external MPI indexes: nothing to do
		}

		@Override
		final Session getSession() {
			return index.getSession();
		}
	}

	@Override
	long getNumberOfIndexedNodes() {
		// The indexed node count is the value count reported by the session, not a counter kept
		// here.
		return this.getNumberOfNodes();
	}

	@Override
	public void addIndex(BaseIndex2 index0) {

		// These asserts run only with assertions enabled; otherwise a wrong argument fails with
		// ClassCastException at the cast below.
		assert (index0 instanceof MinetraIndex);
		assert (((MinetraIndex)index0).getIndexBase() instanceof ExternalIndex);

		ExternalIndex ei = (ExternalIndex)((MinetraIndex)index0).getIndexBase();
		// Only this target index is locked; the source index ei is read without taking its lock
		// here.
		lockIndex();

		getSession().externalIndexAddIndex(getSegmentRef(), ei.getSegmentRef(), getIndexContext(), ei.getIndexContext());
	}

	@Override
	public MinetraExternalIndexIf.OrderedBy getOrdering() {

		// Results are always reported as ordered by descending score.
		return MinetraExternalIndexIf.OrderedBy.DESCENDING_SCORE;
	}

	// --- -- -- -- -- -- -- -- Plain indexing: not used -- -- -- -- -- -- -- -- --

	@Override
	public void add(Object key, long nodeID, int textLength, int position,
			ComparableRange<Date> dateRange, boolean unique) {
		// Plain key indexing does not apply; entries arrive through the composite-posting add
		// instead.
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "Should never be called.");
	}

	@Override
	public boolean remove(Object key, long nodeID, int textLength, int position,
			ComparableRange<Date> dateRange) {
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "Should never be called.");
	}

	@Override
	void decrementNumberOfIndexedNodes() {
		// nothing needs to be done here
	};

	@Override
	void incrementNumberOfIndexedNodes() {
		// nothing needs to be done here
	}

	@Override
	void addSubPathToExternalIndex(String path, MinetraSubPathIf config, boolean checkConsistency) {
		// Sub-path changes always take the lock, whatever the concurrency setting.
		lockIndex();
		getSession().externalIndexAddSubPath(getSegmentRef(), path, config, getIndexContext(), checkConsistency);
	}

	@Override
	void removeSubPathFromExternalIndex(String path, boolean checkConsistency) {
		lockIndex();
		getSession().externalIndexRemoveSubPath(getSegmentRef(), path, getIndexContext(), checkConsistency);
	}

	@Override
	void setConcurrent(boolean concurrent) {
		// The cache is updated only after the session call returns, so a failed change leaves the
		// cached flag as it was.
		lockIndex();
		getSession().externalIndexSetConcurrent(getSegmentRef(), getIndexContext(), concurrent);
		// update the cache info
		getSession().setMPIConcurrentInCache(getIndexContext(), concurrent);

	}

	@Override
	boolean isCorrupt() {
		// Corruption is judged by the session from the descriptor, not from pages of this slot.
		return getSession().externalIndexIsCorrupt(getSegmentRef(), getIndexContext());
	}

	@Override
	public boolean checkIndexConsistency(Set<Integer> acceptedNodeTypes, ReportPrinter pw,
			String indexName, int indexOptions, boolean checkIndexNodeidValuesInOneCall,
			boolean basicCheck) {
		// indexName and checkIndexNodeidValuesInOneCall are not forwarded to the session.
		return getSession().externalIndexCheckConsistency(getSegmentRef(), acceptedNodeTypes, pw,
			indexOptions, basicCheck, getIndexContext());
	}

	@Override
	void corruptLeafPageNextLink(boolean checkNextLink) {
		throw new MinetraException(MinetraException.NOT_SUPPORTED, "corruption of leaf pages of external indexes not implemented yet");
	}

	@Override
	void corruptPositionsInfo() {
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "corruption of positions info for ixternal indexes does not supported");
	}

	/**
	 * Test only: writes a wrong owner id into every page of the Lucene files of this index.
	 */
	public void corruptIndexSegment(int ownerId) {
		// Pages are gathered only from segment-based Lucene entries; other sub-index types
		// contribute none.
		List<Long> pages = Lists.newArrayList();
		for (LuceneIndexEntry entry : getExternalIndexInfoRecord(getSession(), getIndexInfoRecord()).iterateAll()) {
			if (entry.getSubIndexType() == LuceneIndexEntry.SubIndexType.SEGMENT_BASED) {
				((SegmentBasedLuceneIndexEntry)entry).getDirObj(getSession()).collectPages(pages);
			}
		}
		for (Long pageid : pages) {
			// Each page is opened read-write to overwrite its owner id.
			Page.setOwnerId(getSession().getPage(pageid.longValue()).getDataReadWrite(), ownerId);
		}
	}

	/**
	 * Test only: writes a wrong owner id into the pages of the configuration document.
	 */
	public void corruptConfigDocument(int ownerId) {
		// Only the config document's owner pages are changed; the Lucene files stay intact.
		for (Long pageid : getIndexContext().getConfigDocument(getSession()).getAllOwnerPages()) {
			Page.setOwnerId(getSession().getPage(pageid.longValue()).getDataReadWrite(), ownerId);
		}
	}

	/**
	 * Both lookups fetch a concurrent index by id through the same session call.
	 */
	public static AbstractIndex getInfoRecordIndex(Session session, long infoRecord) {
		return session.getConcurrentIndex(infoRecord, false);
	}

	public static AbstractIndex getBlackListIndex(Session session, long blackLists) {
		return session.getConcurrentIndex(blackLists, false);
	}

	public static ExternalIndexInfoRecord getExternalIndexInfoRecord(Session session, long id) {
		// A zero id is rejected before any store object is built from it.
		checkIdNotZero(id);
		return new ExternalIndexInfoRecord(session, id);
	}

	public static LsnIndex getCompressionMappingStore(Session session, long id) {
		checkIdNotZero(id);
		return new LsnIndex(session, id);
	}

	public static Collection<String> deleteStructuresAndGetSegmentIds(ExternalIndexDescriptor liCtx, Session session) {
		// The info record, black lists and compression map are removed first; the config document
		// is deleted last, after its segment ids have been copied.
		liCtx.getIndexInfoRecord(session).destroy();
		liCtx.getBlackLists(session).destroy();
		liCtx.getCompressMap(session).delete();
		// The ids go into a new list that the caller receives after the config document is gone.
		Collection<String> ids = Lists.newArrayList(); 
		for (String id : liCtx.getConfiguration(session).getIndexSegmentIds()) {
			ids.add(id);
		}
		liCtx.getConfigDocument(session).deleteBasicLibraryChild();
		return ids;
	}

	private static void checkIdNotZero(long id) {
		// Zero is the only id this check rejects.
		if (id == 0L) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR, "id is 0L");
		}
	}

	/**
	 * Produces "EI-" followed by the UUID, a dash and the decimal page-and-slot of the owning
	 * index.
	 */
	private static String buildIndexName(MinetraIndex idx, UUID uuid) { return "EI-" + uuid + "-" + Long.toString(idx.getPageAndSlot()); }

	private static UUID generateUuid() { return UUID.randomUUID(); }

	@Override
	protected void addNonXodObjectReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
		// Get Info Record
		long indexInfoId = getIndexInfoRecord();
		// A zero info record id throws here before any references are gathered.
		ExternalIndexInfoRecord infoRecord = ExternalIndex.getExternalIndexInfoRecord(getSession(), indexInfoId);
		// Get all Lucene Indexes
		for (LuceneIndexEntry entry : infoRecord.iterateAll()) {
			// Only segment-based entries own a file table; each one is added and then its own
			// references are followed.
			if (entry.getSubIndexType() == LuceneIndexEntry.SubIndexType.SEGMENT_BASED) {
				FileTable obj = ((SegmentBasedLuceneIndexEntry)entry).getDirObj(getSession());
				StoredObject.addReference(seen, objectsToProcess, obj);
				obj.addAllReferences(seen, objectsToProcess);
			}
		}
		// Get Compression Mapping
		long mapRefid = getCompressionMapping();
		// The compression mapping and the config document contribute their references after the
		// Lucene files.
		CompressionMapping compresMap = CompressionMapping.open(getSession(), mapRefid);
		compresMap.addAllReferences(seen, objectsToProcess);
		// Get Config Doc
		getIndexContext().getConfigDocument(getSession()).addAllReferences(seen, objectsToProcess);
	}

	public void warmup(Collection<String> extensions, PrintWriter pw) {
		// The extensions are handed to the session unchanged, with progress written to pw.
		getSession().externalIndexWarmup(getIndexContext(), extensions, pw);
	}

	/**
	 * Returns if the Compression Mapping index of this External Index is mergeable or not.
	 */
	public boolean isCompressionMappingMergeable() {
		// The question is answered from the compression mapping id alone, not the full descriptor.
		return getSession().externalIndexIsCompressionMappingMergeable(getSegmentRef(), getCompressionMapping());
	}

	public MinetraMultiPathIndexIf.TaskOpCode controlTask(MinetraMultiPathIndexIf.TaskType type, boolean blocking) {
		// The same session call serves control and kill; true selects control and blocking decides
		// whether it waits.
		return getSession().externalIndexControlTask(type, getSegmentRef(), getIndexContext(), true, blocking);
	}

	public MinetraMultiPathIndexIf.TaskOpCode killTask(MinetraMultiPathIndexIf.TaskType type) {
		// false selects kill, and a kill never blocks.
		return getSession().externalIndexControlTask(type, getSegmentRef(), getIndexContext(), false, false);
	}

	public Collection<MinetraMultiPathIndexTaskStatsIf> getTaskStats(MinetraMultiPathIndexIf.TaskType type) {
		// Stats for the given task type come straight from the session.
		return getSession().externalIndexGetTaskStats(getSegmentRef(), getIndexContext(), type);
	}
}
