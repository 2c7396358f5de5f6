/*
 * Stores an index's data outside the page-based tree and hands nearly every operation to Session
 * external-index calls, passing the segment reference and a descriptor rebuilt from the stored
 * structure ids. createIndex lays out storage segments, registers them with the nearest detachable
 * library above the owner, creates the side structures in the first segment, then builds the index
 * object and registers its descriptor with the session. Writes, deletes and sub-path changes first
 * lock the index's own page. Range scans, key lookup, id sequencing and single-key add/remove all
 * throw. The nested builder sends each build-time node through add and flushes when the build
 * finishes.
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
import com.minetra.core.index.fts.TokenSource2;
import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.executor.SubIndexEntry;
import com.minetra.lucene.interfaces.CompositePostingNode;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.lucene.interfaces.MinetraExternalIndexIf;
import com.minetra.lucene.store.BlackListStore;
import com.minetra.lucene.store.CompressionMap;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.lucene.store.IndexObjectStore;
import com.minetra.util.ReportPrinter;
import com.minetra.util.Pair;
import com.minetra.util.Quadruple;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import com.minetra.xDB_10_3_0.LuceneIndexUtils;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Each session call rebuilds its descriptor through getInfoRecord, so the structure ids are read
 * from the stored base on every call rather than cached here.
 */
public final class ExternalIndex extends ExternalIndexBase
{
   
    /**
     * Kinds of side structure the session can create; createExternalIndexStructures requests four
     * of them, one call each.
     */
    public static enum ExternalStructureType{BLACK_LIST, INFO_RECORD, COMPRESSION_MAPPING, LUCENE_INDEXES_LIST, CONFIG_DOC}
    /**
     * Binds to an existing stored object at this page and slot; new indexes are made through the
     * static createIndex.
     */
    ExternalIndex(Page page, int slot)
    {
        super(page, slot);
    }
    
    /**
     * The steps run in a fixed order: storage layout, segment creation, detachable registration,
     * then side structures in the first segment, and last the index object and its descriptor. A
     * null configuration is rejected with code 2 before anything is created.
     */
    static ExternalIndex createIndex(SegmentBackedNode owner, SegmentBase segment,
            int keytype, MinetraExternalIndexConfigurationIf config, MinetraIndex minetraIdx)
    {
        if ( config == null )
        {
            throw new MinetraException(2,
                    "a plugin configuration with value \"null\" should never get here");
        }
        
        final Session session = segment.getSession();

        // A fresh random UUID keeps the name unique; buildName turns it into "EI-" + uuid + "-" +
        // the index's page-and-slot value.
        final UUID liUUID = newUuid();
        final String liName = buildName(minetraIdx, liUUID);
        final String version = LuceneIndexUtils.getVersion();
        // When segment paths are configured they are copied into a new list; otherwise null is
        // passed on.
        Collection<String> paths = config.getIndexSegmentPaths();
        List<Pair<String, String>> segmentInfos = session.externalIndexCreateStorageLayout(segment, liName, config.getTmpMergeFilesPath(),
                (paths != null) ? Lists.newArrayList(paths) : null, -1);
        List<String> segmentIds = getSegmentIdsFromInfos(segmentInfos);
        // Computed once from the owning index's owner and used to mark every created segment as
        // DETACHABLE.
        boolean detachable = hasDetachableAncestor(minetraIdx.resolveOwner());
        createSegments(session.getDatabase(), segmentInfos, segment.getBindingNode(), detachable, false);
        // Adds the new segment ids to the innermost detachable library, updating its cache; if
        // there is no such library nothing is registered.
        updateSegments(segmentIds, minetraIdx, true, true);

        // Wraps the configuration together with the segment ids so the structures created below
        // are given both.
        MinetraExternalIndexConfigurationIf configWithSegmentIds = new MinetraMultiPathConfiguration(config, segmentIds);
        // The first segment of the layout holds the side structures, so the layout must return at
        // least one segment or get(0) fails.
        SegmentBase masterSegm = session.getSegmentRef(session.getDatabase(), segmentIds.get(0), false);
        final Quadruple<Long, Long, Long, Long> info = createExternalIndexStructures(masterSegm,
                configWithSegmentIds, liUUID);
        // The four structure ids are passed in quadruple order: info record, black lists,
        // compression mapping, config doc.
        ExternalIndex externalIndex = createIndex(
                segment,
                false,
                3,
                keytype,
                liName,
                info.first,
                info.second,
                info.third,
                info.fourth,
                version);
        // The list root of the owning segment sits between the compression mapping and the config
        // doc, the same position getInfoRecord uses.
        long indexesListRoot = session.getSegmentLIListId(segment);
        String rootSegmentId = owner.getDetachableId();
        final ExternalIndexDescriptor liCtx = new ExternalIndexDescriptor(
                info.first,
                info.second,
                info.third,
                indexesListRoot,
                info.fourth,
                liName,
                minetraIdx.getName(), 
                minetraIdx.getPageAndSlot(), minetraIdx.getOptions(), version);
        // Registered under the owner's detachable id and its page-and-slot.
        session.externalIndexCreate(liCtx, rootSegmentId, owner.getPageAndSlot());
        return externalIndex;
    }

    /**
     * Creates the structures in the order black list, info record, compression mapping, config
     * doc, but returns them as (info record, black lists, compression mapping, config doc). Every
     * reader of first..fourth depends on that returned order.
     */
    private static Quadruple<Long, Long, Long, Long> createExternalIndexStructures(
            SegmentBase segment, MinetraExternalIndexConfigurationIf config, UUID uuid)
    {
        long blackLists = segment.getSession().createExternalIndexStructures(segment,
                ExternalStructureType.BLACK_LIST, config, uuid);
        long indexInfoRecord = segment.getSession().createExternalIndexStructures(segment,
                ExternalStructureType.INFO_RECORD, config, uuid);
        long compressionMapping = segment.getSession().createExternalIndexStructures(segment,
                ExternalStructureType.COMPRESSION_MAPPING, config, uuid);
        long configDoc = segment.getSession().createExternalIndexStructures(segment,
                ExternalStructureType.CONFIG_DOC, config, uuid);
        return new Quadruple<Long, Long, Long, Long>(indexInfoRecord, blackLists,
                compressionMapping, configDoc);
    }

    /**
     * Keeps only the first element of each pair, the segment id, in input order; an empty input
     * gives an empty list.
     */
    public static List<String> getSegmentIdsFromInfos(List<Pair<String, String>> infos)
    {
        List<String> result = Lists.newArrayList();
        for (Pair<String,String> info: infos)
        {
            result.add(info.first);
        }
        return result;
    }
    
    /**
     * Builds a new descriptor on each call from the stored structure ids, the owning segment's
     * list root and the containing index's name, position and options.
     */
    public ExternalIndexDescriptor getInfoRecord()
    {
        return new ExternalIndexDescriptor(getIndexInfoRecord(), getBlackLists(),
                getCompressionMapping(), getSession().getSegmentLIListId(getSegmentRef()), 
                getConfigDoc(), getNameOnPlugin(), getContainingIndex().getName(),
                getContainingIndex().getPageAndSlot(),
                getContainingIndex().getOptions(), getVersion());
    }

    /**
     * Walks from the index owner up through parent contexts to the first node of type 201 that is
     * a detachable DomLibrary, applies add or remove there for every id, and stops. Libraries that
     * are not detachable are passed over, so only the innermost detachable one changes; if none is
     * found nothing happens.
     */
    public static void updateSegments(Collection<String> segmIds, AbstractIndex idx, boolean add, boolean updateCache)
    {
        SegmentBackedNode context = idx.resolveOwner();
        while (context != null)
        {
            if (context.getNodeType() == 201)
            {
                DomLibrary lib = (DomLibrary) context;
                if (lib.isDetachable())
                {
                    for (String segmentId: segmIds)
                    {
                        if (add)
                        {
                            lib.addDetachableSegment(segmentId, updateCache);
                        }
                        else
                        {
                            lib.removeDetachableSegment(segmentId, updateCache);
                        }
                    }
                    return;
                }
            }
            context = context.getParentContext();
        }
    }

    /**
     * Same walk as updateSegments, but it also records each pair under that library's segment id,
     * for adds and removes alike. The multimap keeps insertion order, and it comes back empty when
     * no detachable library is found.
     */
    public static Multimap<String, Pair<String, String>> updateSegmentsTracked(List<Pair<String, String>> segmentInfos,
            AbstractIndex idx, boolean add, boolean updateCache)
    {

        SegmentBackedNode context = idx.resolveOwner();
        Multimap<String, Pair<String, String>> updates = LinkedHashMultimap.create();
        while (context != null)
        {
            if (context.getNodeType() == 201)
            {
                DomLibrary lib = (DomLibrary) context;
                if (lib.isDetachable())
                {
                    String key = lib.getSegment().getId();
                    for (Pair<String, String> segInfo : segmentInfos)
                    {
                        if (add)
                        {
                            lib.addDetachableSegment(segInfo.first, updateCache);
                        }
                        else
                        {
                            lib.removeDetachableSegment(segInfo.first, updateCache);
                        }
                        updates.put(key, segInfo);
                    }
                    return updates;
                }
            }
            context = context.getParentContext();
        }
        return updates;
    }

    /**
     * Returns wether the given node has a detachable itself or an ancestor that is detachable.
     */
    public static boolean hasDetachableAncestor(SegmentBackedNode child)
    {
        SegmentBackedNode context = child;
        
        while (context != null)
        {
            if (context.getNodeType() == 201)
            {
                DomLibrary lib = (DomLibrary)context;
                if (lib.isDetachable())
                {
                    return true;
                }
            }
            context = context.getParentContext();
        }
        
        return false;
    }
    
    /**
     * Creates the given segments on the node. An existing empty segment is replaced,
     * an existing segment that is not empty is an error.
     */
    public static void createSegments(DatabaseImpl db, List<Pair<String, String>> segmentInfos,
            String nodeName, boolean detachable, boolean forceCreateOnPrimary)
    {
        for (Pair<String, String> info: segmentInfos)
        {
            String segmId = info.first;
            String path = info.second;
            if (db.hasSegment(segmId))
            {
                // An existing segment that is not empty stops creation with code 2; an empty one
                // is deleted so it can be recreated from the pair's path.
                SegmentBase existingSegm = db.getSegment(segmId);
                if (!existingSegm.isEmpty())
                {
                    throw new MinetraException(2, "there is a not emty segment: " + segmId);
                }
                existingSegm.delete();
            }
            SegmentBase segmRef = (SegmentBase) db.createSegmentOnNode(
                    nodeName, segmId, path, 0L, forceCreateOnPrimary, true);
            // Marking is per segment, so every segment made in one call gets the same usage.
            if (detachable)
            {
                segmRef.setUsage(MinetraSegmentIf.SegmentUsage.DETACHABLE);
            }
         
        }
    }
    
    /**
     * No separate counting pass; the count comes from the session's key total.
     */
    @Override
    long countNumberOfKeys()
    {
        return getNumberOfKeys();
    }


    @Override
    long getNumberOfKeys()
    {
        // The key count comes from the external storage, not from pages of this object.
        return getSession().getExternalIndexNumberOfKeys(getSegmentRef(), getInfoRecord());
    }

    @Override
    long getNumberOfNodes()
    {
        return getSession().getExternalIndexNumberOfValues(getSegmentRef(), getInfoRecord());
    }

    @Override
    FullTextResults fullTextSearch(TokenSource2 query, List<?> fixedKeys, int ftiIndex,
            Predicate<Object> filter, List<List<PathStep>> indexPathsValues, int resultsWindowSize)
    {
        // Full-text search through this path is unsupported; queries reach the storage through
        // executeExternally.
        throw new UnsupportedOperationException("no can't do!");
    }

    /**
     * Preparing a rebuild removes all keys from the external storage; the options argument is not
     * used.
     */
    @Override
    void prepareForRebuild(int options)
    {
        getSession().externalIndexRemoveAllKeys(getSegmentRef(), getInfoRecord());
    }

    @Override
    void add(CompositePostingInternal tree, long value, int textLength, boolean unique, boolean noLogging)
    {
        // Both composite add paths reduce the tree to its value entries and share addEntries.
        addEntries(getEntries(tree), value, noLogging);
    }

    @Override
    void externalIndexAddCompositeKeys(CompositePostingImpl tree, long value, boolean noLogging)
    {
        addEntries(getEntries(tree), value, noLogging);
    }

    private void addEntries(Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree, long value, boolean noLogging)
    {
        // The index page is locked before the write, and the containing index's options are sent
        // along with the entries.
        lockIndex();
        final int indexOptions = getContainingIndex().getOptions();
        getSession().externalIndexAddEntry(getSegmentRef(), tree, value, noLogging, indexOptions, getInfoRecord());
    }

    @Override
    void remove(CompositePostingInternal tree, long value, int textLength)
    {
        // A null tree gives null entries, and these are passed to the session unchanged.
        removeEntries(getEntries(tree), value);
    }

    private void removeEntries(Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree, long value)
    {
        lockIndex();
        final int indexOptions = getContainingIndex().getOptions();
        getSession().externalIndexRemoveEntry(getSegmentRef(), tree, value, indexOptions, getInfoRecord());

    }
    
    /**
     * A null tree gives null rather than an empty collection.
     */
    private Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> getEntries(CompositePostingNode tree)
    {
        if (tree == null)
        {
            return null;
        }
        Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> values = tree.getValues();
        return values;
    }

    @Override
    void deleteIndexBase(AbstractIndex minetraIdx)
    {
        // The session reports which segments it deleted; those ids are removed from the detachable
        // library before the owner object is deleted.
        lockIndex();
        Collection<String> deletedSegmIds = getSession().externalIndexDelete(
                getSegmentRef(), getInfoRecord());
        updateSegments(deletedSegmIds, minetraIdx, false, true);
        deleteOwnerObject();
    }

    @Override
    void markIndexBasePagesList(BasicPagesList dbPagesList, String ownerName)
    {
        // Marks the external structures' pages under the owner name, then the owner object's own
        // data pages under this index's description.
        markPages(dbPagesList, ownerName);
        markOwnerObjectDataPages(dbPagesList, describe());
    }

    private void markPages(BasicPagesList dbPagesList, String ownerName)
    {
        // Every page the session lists is checked and recorded against ownerName.
        final List<Long> pages = getSession().getExternalIndexStructuresAllPages(
                                getInfoRecord());
        for (Long pageid: pages)
        {
            StoredObject.checkAndSetDbPagesList(dbPagesList, pageid, ownerName, getSession());
        }
    }
    
    private String describe()
    {
        return "external index name='" + getContainingIndex().getName() + "'";
    }

    @Override
    boolean checkIndexBasePagesOwner(ReportPrinter pw, String ownerName)
    {
        return checkOwnerPagesOwner(getPageid(),  pw, ownerName);
    }

    /**
     * Locks with type 1 on the same page id that getLockingContextId returns.
     */
    private void lockIndex()
    {
        getSession().lock(getPageid(), 1);
    }

    @Override
    long getLockingContextId()
    {
        return getPageid();
    }

    @Override
    MinetraAuthorityIf getAuthority()
    {
        return this;
    }

    @Override
    int getMaxLength(int pagesize)
    {
        // Keys have no length limit for any page size.
        return Integer.MAX_VALUE;
    }

    @Override
    long getStoragePages()
    {
        // Integer division rounds down: 10000 bytes with 4096-byte pages gives 2 pages.
        final long storageSizeInBytes = getSession().externalIndexGetStorageSize(getSegmentRef(),
                getInfoRecord());
        return storageSizeInBytes / getSession().getPageSize();
    }

    @Override
    long waitForFirstNode(int lockType, long timeout)
    {
        throw new MinetraException(2, "Only applicable to concurrent indexes");
    }

    /**
     * Key type list nodes are LeafIndex, and setKeyTypeListHeadBase casts back to LeafIndex, so
     * the two must agree.
     */
    @Override
    IndexNode createKeyTypeListNode(int keytype)
    {
        return LeafIndex.create(this, keytype);
    }

    @Override
    void setKeyTypeListHeadBase(IndexNode node)
    {
        setKeyTypeListHead((LeafIndex) node);
    }

    @Override
    IndexIterator getKeysInRange(Object start, Object end, boolean startPrefix, boolean endPrefix,
            boolean startExclusive, boolean endExclusive, boolean descending)
    {
        throw new UnsupportedOperationException("Lucene plugin does not support keysInRange()");
    }
    
    
    @Override
    public FullTextResults executeExternally(
            List<ExternallyOptimizableConditionIf> conditions, List<OrderByClauseIf> clauses,
            List<List<PathStep>> indexPathsValues,
            ExternalOptimizerDebugIf debug, int resultsWindowSize, boolean needParallelism,
            boolean orderByScore)
    {
        // Conditions, order-by clauses, window size, parallelism and the score-ordering flag are
        // passed to the session together with the descriptor; the results come back unchanged.
        FullTextResults results = getSession().externalIndexExecute(
                getSegmentRef(), 
                orderByScore,
                conditions, clauses, 
                indexPathsValues, resultsWindowSize, debug, needParallelism, getInfoRecord());
        return results;
    }

    @Override
    public IndexCursor2 lookup(Object key, int lockType)
    {
        throw new UnsupportedOperationException("no can't do!");
    }

    /**
     * Nothing to update; statistics are kept by the external storage.
     */
    @Override
    void updateStatistics()
    {
    }

    @Override
    long peekNextId()
    {
        // Id sequencing belongs only to concurrent indexes, so peek, poke and get all throw with
        // code 2.
        throw new MinetraException(2, "Can only peek next id from concurrent index");
    }

    @Override
    void pokeNextId(long id)
    {
        throw new MinetraException(2, "Can only poke next id from concurrent index");
        
    }

    @Override
    long getNextId()
    {
        throw new MinetraException(2, "Can only get next id from concurrent index");
    }

    @Override
    IndexBuilder getCreator(MemoryBudgetCache cache, boolean unique, boolean noLogging)
    {
        // The builder gets the flags given here and applies them to every node it adds.
        return new ExternalIndexCreator(cache, this, unique, noLogging);
    }

    /**
     * Sends each build node straight to ExternalIndex.add, so nothing is buffered and flushNodes
     * and resetNodes have no work.
     */
    private static final class ExternalIndexCreator extends IndexBuilder
    {
        private final boolean unique;
        private final boolean noLogging;
        private final ExternalIndex index;

        ExternalIndexCreator(MemoryBudgetCache cache, ExternalIndex index, boolean unique, boolean noLogging)
        {
            super(cache);
            this.index = index;
            this.unique = unique;
            this.noLogging = noLogging;
        }

        @Override
        IndexBase getIndexBase() { return index; }

        @Override
        void processNode(CompositePostingInternal tree, long value, int textLength)
        {
            index.add(tree, value, textLength, unique, noLogging);
        }

        @Override
        void flushNodes()
        {
        }

        @Override
        void finishNodes()
        {
            // flushIndexes runs first; in no-logging mode the writable pages are then flushed
            // before the segment's bindings are cleared.
            flushIndexes();
            if ( noLogging )
            {
                getSession().flushWritablePages();
                index.getSegmentRef().clearBindings();
            }
        }

        @Override
        void resetNodes()
        { }

        @Override
        Session getSession() { return index.getSession(); }
    };
    
    @Override
    long getNumberOfIndexedNodes()
    {
        // Same count as getNumberOfNodes, taken from the external storage.
        return getNumberOfNodes();
    }
    
    @Override
    public void addIndex(AbstractIndex index0)
    {
        assert index0 instanceof MinetraIndex;
        assert ((MinetraIndex)index0).getIndexBase() instanceof ExternalIndex;
        
        // The cast needs the argument's base to be an ExternalIndex; the asserts check this only
        // when assertions are enabled.
        ExternalIndex ei = (ExternalIndex)((MinetraIndex)index0).getIndexBase();
        
        // Merges the other index's storage into this one, with both segments and both descriptors
        // passed.
        getSession().externalIndexAddIndex(getSegmentRef(), ei.getSegmentRef(), 
                getInfoRecord(), ei.getInfoRecord());
    }

    @Override
    public MinetraExternalIndexIf.OrderedBy getOrdering()
    {
        // Results are always ordered by descending score.
        return MinetraExternalIndexIf.OrderedBy.DESCENDING_SCORE;
    }

    @Override
    public void add(Object key, long nodeID, int textLength, int position, boolean unique)
    {
        // Single-key adds and removes are rejected; entries come in only through the composite
        // tree methods.
        throw new MinetraException(2, "Should never be called.");
    }

    @Override
    public void remove(Object key, long nodeID, int textLength, int position)
    {
        throw new MinetraException(2, "Should never be called.");
    }

    @Override
    void decrementNumberOfIndexedNodes()
    {
        // do nothing
    }

    @Override
    void incrementNumberOfIndexedNodes()
    {
        // do nothing
    }

    @Override
    void addSubPathToExternalIndex(String path, MinetraSubPathIf config, boolean checkConsistency)
    {
        // Changing sub-paths locks the index page first, as entry writes do.
        lockIndex();
        getSession().externalIndexAddSubPath(getSegmentRef(), path, config, getInfoRecord(), checkConsistency);
    }

    @Override
    void removeSubPathFromExternalIndex(String path, boolean checkConsistency)
    {
        lockIndex();
        getSession().externalIndexRemoveSubPath(getSegmentRef(), path, getInfoRecord(), checkConsistency);
    }

    @Override
    boolean isCorrupt()
    {
        return getSession().externalIndexIsCorrupt(getSegmentRef(), getInfoRecord());
    }

    @Override
    public boolean checkIndexConsistency(Set<Integer> acceptedNodeTypes, ReportPrinter pw,
            String indexName, int indexOptions, boolean checkIndexNodeidValuesInOneCall, boolean basicCheck)
    {
        return getSession().externalIndexCheckConsistency(getSegmentRef(), acceptedNodeTypes,
                pw, indexOptions, basicCheck, getInfoRecord());
    }

    @Override
    void corruptLeafPageNextLink(boolean checkNextLink)
    {
        // Corrupting leaf links is rejected with code 9120, and corrupting positions info with
        // code 2.
        throw new MinetraException(9120, "corruption of leaf pages of external indexes not implemented yet");
    }

    @Override
    void corruptPositionsInfo()
    {
        throw new MinetraException(2, "corruption of positions info for ixternal indexes does not supported");
    }
    
    /**
     * A zero id is rejected with code 2 before the record is opened.
     */
    public static ExternalIndexInfoRecord openInfoRecord(Session session, long id)
    {
        checkIdNotZero(id);
        return new ExternalIndexInfoRecord(session, id);
    }

    public static BlackListStore openCompressionMapping(Session session, long id)
    {
        checkIdNotZero(id);
        return new BlackListStore(session, id);
    }

    private static void checkIdNotZero(long id)
    {
        if (id == 0L)
        {
            throw new MinetraException(2, "id is 0L");
        }
    }
    
    private static String buildName(MinetraIndex idx, UUID uuid)
    {
        // Example: uuid U with page-and-slot 42 gives "EI-U-42".
        return "EI-" + uuid + "-" + Long.toString(idx.getPageAndSlot());
    }

    private static UUID newUuid()
    {
        return UUID.randomUUID();
    }

    /**
     * Adds references from info-record entries of sub-index type OS (each object store and its own
     * references), then the compression map's and the config document's references. The casts
     * through raw List and Object turn the entry types into LuceneIndexEntry and SubIndexEntry.
     */
    @Override
    protected void addNonXodObjectReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
    {
        long indexInfoId = getIndexInfoRecord();
        ExternalIndexInfoRecord infoRecord = openInfoRecord(getSession(), indexInfoId);
        for (LuceneIndexEntry entry: (List<LuceneIndexEntry>) (List) infoRecord.getIndexEntries())
        {
            if (entry.getSubIndexType() == LuceneIndexEntry.SubIndexType.OS)
            {
                IndexObjectStore obj = ((SubIndexEntry) (Object) entry).getObjectStore(getSession());
                StoredObject.addReference(seen, objectsToProcess, obj);
                obj.addAllReferences(seen, objectsToProcess);
            }
        }
        long mapRefid = getCompressionMapping();
        CompressionMap compresMap = CompressionMap.open(getSession(), mapRefid);
        compresMap.addAllReferences(seen, objectsToProcess);
        getInfoRecord().getConfigDocument(getSession()).addAllReferences(seen, objectsToProcess);
    }

    public void warmup(Collection<String> extensions, PrintWriter pw)
    {
        // The extensions and the writer go to the session together with the descriptor.
        getSession().externalIndexWarmup(getInfoRecord(), extensions, pw);
    }
    
    public boolean isCompressionMappingMergeable()
    {
        return getSession().externalIndexIsCompressionMappingMergeable(getSegmentRef(), getCompressionMapping());
    }

    public MinetraMultiPathIndexIf.TaskOpCode controlTask(MinetraMultiPathIndexIf.TaskType type, boolean blocking)
    {
        // controlTask and killTask make the same session call; controlTask passes true and the
        // caller's blocking flag, while killTask passes false and false.
        return getSession().externalIndexControlTask(type, getSegmentRef(), getInfoRecord(), true, blocking);
    }

    public MinetraMultiPathIndexIf.TaskOpCode killTask(MinetraMultiPathIndexIf.TaskType type)
    {
        return getSession().externalIndexControlTask(type, getSegmentRef(), getInfoRecord(), false, false);
    }

    public Collection<MinetraMultiPathIndexTaskStatsIf> getTaskStats(MinetraMultiPathIndexIf.TaskType type)
    {
        // Stats are fetched for the given task type only.
        return getSession().externalIndexGetTaskStats(getSegmentRef(), getInfoRecord(), type);
    }

}
