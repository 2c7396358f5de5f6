/*
 * Builds and caches per-session read views over a Lucene-backed external index, joining one
 * filtered reader per not-merged index entry, plus an optional local reader, into one
 * multi-reader. Subindex names queued through addPendingSubIndex are consumed by the next
 * createSnapshot, which takes locks and either returns the cached snapshot with one more reference
 * or builds a new one, reusing the previous snapshot's sub-readers when the black-list LSN has not
 * moved. Each entry reader hides documents black-listed up to the session's LSN, using per-entry
 * bitsets cached on the index that are reused, extended or trimmed. Snapshots are reference
 * counted and freed once unreferenced and no longer current.
 */
package com.minetra.lucene.executor;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.Loggers;
import com.minetra.core.index.ExternalIndex;
import com.minetra.error.MinetraException;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.merge.AsyncLuceneTask;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.lucene.store.LsnIndex;
import com.minetra.messages.LucenePluginLogTraces;
import com.minetra.util.Pair;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import com.minetra.xDB_10_5_11.LuceneWriterFactory;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.slf4j.Logger;

public class IndexSnapshotManager {
    public static final Logger LOGGER = Loggers.getQueryLogger();
    private final LuceneExternalIndex luceneIndex;
    private final LsnIndex blackLists;
    private final ExternalIndexInfoRecord infoRecord;
    private final TransactionSession session;
    //the cached snapshot of the index
    private IndexSnapshot currentSnapshot;
    //indicates if session operated subIndexes changed since the last time snapshot was refreshed
    private final Set<String> pendingSubIndexes = Sets.newHashSet();
    //the maximum blackList LSN of all already loaded subIndexes
    private long maxBlackListLsn;
    /**
     * Read once at construction from the index configuration for this session; passed to
     * getOldestUndoLsn and exposed by every snapshot.
     */
    private final boolean isConcurrent;

    public IndexSnapshotManager(LuceneExternalIndex luceneIndex, AbstractExternalIndexTransaction transactionIndex, LsnIndex blackListsRef, ExternalIndexInfoRecord infoRecord) {
        this.luceneIndex = luceneIndex;
        this.blackLists = blackListsRef;
        this.infoRecord = infoRecord;
        this.session = (TransactionSession)infoRecord.getSession();
        isConcurrent = luceneIndex.getIndexContext().getConfiguration(session).isConcurrent();
    }

    public void addPendingSubIndex(String subIndexName) {
        // The queue is guarded by the index's session read lock, the same lock buildSnapshot holds
        // while it copies and clears the queue.
        luceneIndex.acquireSessionReadLock(null);
        try {
            pendingSubIndexes.add(subIndexName);
        } finally {
            luceneIndex.releaseSessionReadLock();
        }
    }

    public IndexSnapshot createSnapshot(IndexReader localIndexReader, boolean hasLocalChanges) throws IOException {
        // The trace names the session, falling back to its transaction id when the session has no
        // name.
        LOGGER.debug("{}", LuceneWriterFactory.formatTrace(LucenePluginLogTraces.LogTraces.SNAPSHOT_START, session.getSessionName() == null ? session.getTransactionId() : session.getSessionName(), luceneIndex.getLIName()));
        boolean readOnly = infoRecord.getSession().getReadOnlyMode();
        try {
            // The read-only flag is read once, so the same value decides both the acquire here and
            // the release in finally, and the two always pair up.
            if(!readOnly) {
                luceneIndex.acquireReadLocks((AsyncLuceneTask)null);
            }
            return buildSnapshot(localIndexReader, hasLocalChanges);
        } finally {
            if(!readOnly) {
                luceneIndex.releaseReadLocks();
            }
        }
    }

    private IndexSnapshot buildSnapshot(IndexReader localIndexReader, boolean hasLocalChanges) throws IOException {
        LOGGER.debug("start to construct the index view");
        IndexSnapshot liSnapshot = new IndexSnapshot();
        Set<String> snapshotNewSubIndexes = Sets.newHashSet();  //the difference between session view and my view
        long sessionBlackListMaxLsn;  //the LSN of blackList that session wants

        luceneIndex.acquireSessionReadLock(session);
        try {
            // The cached snapshot is handed back only when nothing is queued, it exists, it has no
            // invisible nodes, the caller has no local changes and the server is not a replica.
            if(pendingSubIndexes.isEmpty() && currentSnapshot != null && !currentSnapshot.hasInvisibleNodes() && !hasLocalChanges && !session.getServer().isReplica()) {  //if no session changed since last snapshot
                currentSnapshot.acquire();
                return currentSnapshot;
            }

            // A first snapshot, or one with invisible nodes, rereads the highest LSN from the
            // black lists; otherwise the LSN already applied is kept, which lets the incremental
            // path below match.
            if(currentSnapshot == null || currentSnapshot.hasInvisibleNodes()) {
                sessionBlackListMaxLsn = blackLists.findMaxLsn();
            } else {
                sessionBlackListMaxLsn = maxBlackListLsn;
            }
            if(!pendingSubIndexes.isEmpty()) {
                snapshotNewSubIndexes.addAll(pendingSubIndexes);
            }
            if(!session.getReadOnlyMode()) {
                // Registration happens under the session lock and before any reader is opened;
                // read-only sessions skip it.
                luceneIndex.getTaskCoordinator().registerSnapshot(session, liSnapshot);
            }
            // Clearing under the lock means names queued after this point wait for the next build.
            pendingSubIndexes.clear();
        } finally {
            luceneIndex.releaseSessionReadLock();
        }

        List<IndexReader> indexReaders;
        // Incremental path: only queued subindexes are opened and the previous snapshot's
        // sub-readers are appended, which is valid only because they were filtered at this same
        // LSN. Example: maxBlackListLsn 500, session LSN 500, queue {a} gives one new reader for a
        // plus all old ones; the local reader argument is not added here.
        if(sessionBlackListMaxLsn == maxBlackListLsn && currentSnapshot != null && !hasLocalChanges && !session.getServer().isReplica()) {
            indexReaders = openEntryReaders(snapshotNewSubIndexes, sessionBlackListMaxLsn); //snapshotNewSubIndexes is changed in previous sync block
            for(IndexReader ir : currentSnapshot.getSubReaders())
                indexReaders.add(ir);
        } else {
            // Full rebuild: every not-merged entry is reopened and filtered at the session LSN,
            // and the local reader, if given, goes last.
            indexReaders = openEntryReaders(null, sessionBlackListMaxLsn);
            if(localIndexReader != null) {
                indexReaders.add(localIndexReader);
            }
        }
        // Keeps maxBlackListLsn from moving backwards when the session LSN is lower.
        maxBlackListLsn = Math.max(maxBlackListLsn, sessionBlackListMaxLsn);

        IndexReader[] indexReaderArray = indexReaders.toArray(new IndexReader[indexReaders.size()]);
        liSnapshot.open(indexReaderArray);
        // The previous snapshot is freed only if nobody holds it any more. The replacement is
        // assigned before the release call.
        IndexSnapshot previousSnapshot = currentSnapshot;
        // close frees a snapshot only when it is no longer currentSnapshot, so swapping first is
        // what lets the old one be freed below.
        currentSnapshot = liSnapshot;
        if(previousSnapshot != null) {
            previousSnapshot.releaseIfUnused();
        }
        LOGGER.debug("{}", LuceneWriterFactory.formatTrace(LucenePluginLogTraces.LogTraces.SNAPSHOT_DONE, session.getSessionName() == null ? session.getTransactionId() : session.getSessionName(), luceneIndex.getLIName(), indexReaderArray.length, indexReaderArray.length));
        // The new snapshot carries the reference count of 1 set at construction, which belongs to
        // the caller.
        return currentSnapshot;
    }

    private List<IndexReader> openEntryReaders(Set<String> subIndexes, long sessionBlackListMaxLsn) throws IOException {
        // A null set selects all not-merged entries; otherwise only entries named in the set.
        IterableIterator<LuceneIndexEntry> iterator = subIndexes == null ? infoRecord.iterateNotMerged() : infoRecord.iterateNotMergedNamed(subIndexes);
        List<LuceneIndexEntry> entries = Lists.newArrayList();
        for(LuceneIndexEntry e : iterator) {
            entries.add(e);
        }
        // Entries are put in random order, so reader order inside a snapshot can differ between
        // builds.
        Collections.shuffle(entries);
        List<IndexReader> indexReaders = Lists.newArrayList();
        for(LuceneIndexEntry fromEntry : entries) {
            LOGGER.debug("select index entry: {}", fromEntry);
            IndexReader filteredIR = filterEntryReader(sessionBlackListMaxLsn, fromEntry);
            indexReaders.add(filteredIR);
        }
        return indexReaders;
    }

    /**
     * Returns the field as is; no reference is taken.
     */
    IndexSnapshot getCurrentSnapshot() {
        return currentSnapshot;
    }

    private IndexReader filterEntryReader(long sessionBlackListMaxLsn, LuceneIndexEntry fromEntry) throws IOException {
        long entryCachedLsn;
        BitSet entryCachedBitSet = null;
        // The cache maps an entry name to a deletion bitset and the black-list LSN it covers.
        Pair<BitSet, Long> cache = luceneIndex.getCache(fromEntry.getEntryName());
        //1. find where to start
        if(cache == null) {
            // With no cache the start is the entry's own max LSN and the bitset stays null; since
            // the outer test then needs a higher session LSN, only the last branch below can run.
            entryCachedLsn = fromEntry.getMaxLSN();
        } else {
            entryCachedLsn = cache.second;
            entryCachedBitSet = cache.first;
            LOGGER.debug("index entry: {} reuse BitSet {} with cachedLsn {}", fromEntry, entryCachedBitSet.cardinality(), entryCachedLsn);
            LOGGER.trace("detailed index entry: {} reuse BitSet {} with cachedLsn {}", fromEntry, entryCachedBitSet, entryCachedLsn);
        }
        //2. prepare the reader and where to end
        IndexReader ir = fromEntry.openReader(session, luceneIndex);
        String entryName = fromEntry.getEntryName();
        // Passed to computeBlackListBits, whose second result is the part that may be written back
        // to the cache.
        long cacheMaxSafeLSN = luceneIndex.getOldestUndoLsn(session, isConcurrent);
        IndexReader filterIR;
        //3. set bitset of IR with union of what is cached and current delta .. if any
        if(sessionBlackListMaxLsn != 0 && sessionBlackListMaxLsn > fromEntry.getMaxLSN()) {
            // Session behind cache, e.g. session 120 and cache 150: nodes black-listed in 121..150
            // are loaded and their bits taken out of the cached set, giving the view at 120; the
            // cache is left as it is.
            if(sessionBlackListMaxLsn < entryCachedLsn) { //entryCachedLsn is cached by the previous query
                /** entry       minLSN---------------------------maxLSN
                 *  bl          minLSN------------------maxLSN   ------'to' happened after maxLSN of the entry
                 *                          ---starting point of invisible nodes
                 */
                LsnIndex.BufferedNodeCursor invisibleCacheNodes = loadInvisibleNodes(luceneIndex.getIndexContext(), fromEntry, luceneIndex.getDatabaseName(), sessionBlackListMaxLsn + 1, entryCachedLsn);
                Pair<BitSet, Pair<Long, BitSet>> pair = FilteredCompositeReader.computeBlackListBits(ir, invisibleCacheNodes, cacheMaxSafeLSN, sessionBlackListMaxLsn, entryName);
                BitSet invisibleBs = pair.first;
                BitSet irBs = FilteredCompositeReader.subtractBitSets(ir, entryCachedBitSet, invisibleBs);
                filterIR = FilteredCompositeReader.wrapWithDeletions(ir, irBs, entryName);
            } else if(sessionBlackListMaxLsn == entryCachedLsn) {
                //we can use the entry cached bitset directly as no new deletion happened
                filterIR =  FilteredCompositeReader.wrapWithDeletions(ir, entryCachedBitSet, entryName);
            } else {
                //STEP 2 - new bits to add to cache
                LsnIndex.IndexNodeCursor delta = blackLists.nodesBetween(entryCachedLsn + 1, sessionBlackListMaxLsn); //we only pull the nodes that are not yet taken into account
                Pair<BitSet,Pair<Long, BitSet>> pair = FilteredCompositeReader.computeBlackListBits(ir,delta, cacheMaxSafeLSN, sessionBlackListMaxLsn, entryName);
                //STEP 3 - modify bitsets
                BitSet fullDeltaBitSet = pair.first;
                long safeDeltaMaxLSN = pair.second.first;
                BitSet safeDeltaBitSet = pair.second.second;
                BitSet irBs = FilteredCompositeReader.unionBitSets(entryCachedBitSet,fullDeltaBitSet);
                filterIR = FilteredCompositeReader.wrapWithDeletions(ir, irBs, entryName);
                // The cache moves only when the safe part passes the cached LSN; e.g. safe LSN 180
                // stores cached bits plus safe delta at 180, so a later build at 200 reads only
                // 181..200.
                if(safeDeltaMaxLSN > entryCachedLsn) {  //we give the fully computed bitset for query, we cache only a safe subset
                    BitSet newCacheBitSet = FilteredCompositeReader.unionBitSets(entryCachedBitSet, safeDeltaBitSet);
                    Pair<BitSet, Long> newCache = Pair.of(newCacheBitSet, safeDeltaMaxLSN);
                    luceneIndex.putCache(entryName, newCache);
                    LOGGER.debug("set index entry: {} new BitSet {} old entryCachedLsn {} new entryCachedLsn {} session maxLsn {}, RO {}",
                            entryName, newCacheBitSet.cardinality(), entryCachedLsn, safeDeltaMaxLSN, sessionBlackListMaxLsn, session.getReadOnlyMode());
                }
            }
        } else {
            filterIR = ir;
        }
        BitSet set = null;
        if(filterIR instanceof FilteredCompositeReader) {
            set = ((FilteredCompositeReader) filterIR).getDeletedDocs();
        }
        // A count is logged only when the result is a FilteredCompositeReader; an unfiltered
        // reader logs 0.
        LOGGER.debug("Index {} working maxLSN {} working bitset count is: {}", fromEntry, sessionBlackListMaxLsn, set != null ? set.cardinality() : 0);
        return filterIR;
    }

    /**
     * returns a collection with all invisible nodes in the given time frame
     */
    private LsnIndex.BufferedNodeCursor loadInvisibleNodes(ExternalIndexDescriptor liCtx, LuceneIndexEntry fromEntry, String dbName, long minLSN, long maxLSN) {
        // Black-list nodes are read through a separate short-lived session on the index's
        // database, leaving the caller's transaction untouched.
        LocalServer server = luceneIndex.getServer();
        //only use temporary transactions!!
        TransactionSession sessionToReadBL = server.createSession();
        sessionToReadBL.setSessionName("get invisible black nodes");
        long dbPage = server.getDatabasePageByDbName(dbName);
        LsnIndex.BufferedNodeCursor nodesFromArray;
        try {
            sessionToReadBL.setPrimaryDatabaseAndUser(dbPage, 0, null, true, false);
            sessionToReadBL.begin();
            nodesFromArray = ExternalIndex.getCompressionMappingStore(sessionToReadBL, liCtx.getBlackListsId()).bufferedNodesBetween(minLSN, maxLSN);
            // If anything throws before commit, the finally rolls the still-open session back;
            // terminate runs in every case.
            sessionToReadBL.commit();
        } finally {
            try {
                if(sessionToReadBL.isOpen()) {
                    sessionToReadBL.rollback();
                }
            } finally {
                sessionToReadBL.terminate();
            }
        }

        // drop nodes already black-listed after the entry's max LSN
        LsnIndex.IndexNodeCursor blackListNodes = blackLists.nodesFrom(fromEntry.getMaxLSN() + 1);
        long nodeId;
        // The cursor reports its end with node id 0; the loop also stops early once the buffer is
        // empty, since nothing more can be removed.
        while((nodeId = blackListNodes.next()) != 0) {
            nodesFromArray.remove(nodeId);
            if(nodesFromArray.size() == 0) {
                break;
            }
        }
        return nodesFromArray;
    }

    /**
     * index snapshot consists of reader and invisible nodes
     * we guarantee that the snapshot is unchanged in a transaction
     * since we will not refresh it until a new lucene change is made in the transaction
     */
    public class IndexSnapshot {
        private SnapshotReader reader;
        /**
         * Node ids a lookup must treat as invisible; a non-empty set also blocks the fast path and
         * forces an LSN reread in buildSnapshot.
         */
        private final LongOpenHashSet invisibleNodes = new LongOpenHashSet();
        private boolean closed;
        /**
         * Starts at 1 for the code that built the snapshot.
         */
        private int refCount = 1;

        IndexSnapshot() {
        }

        void open(IndexReader[] indexReaders) {
            reader = new SnapshotReader(indexReaders, false);
        }

        public MultiReader getReader() {
            assert reader != null;
            return reader;
        }

        IndexReader[] getSubReaders() {
            return reader.getSubReaders();
        }

        public boolean isInvisible(long nodeid) {
            assert luceneIndex.isSessionReadLocked();
            // Once closed, by the cap in addInvisibleNode or by close, lookups throw instead of
            // answering from an incomplete or cleared set.
            if(closed) {
                throw new MinetraException(MinetraException.LUCENE_SNAP_SHOT_TOO_OLD_ERROR, "snapshot closed");
            }
            return invisibleNodes.contains(nodeid);
        }

        public boolean hasInvisibleNodes() {
            return !invisibleNodes.isEmpty();
        }

        private static final int MAX_INVISIBLE_NODES = 1048576;

        public void addInvisibleNode(long nodeid) {
            assert luceneIndex.isSessionWriteLocked();
            //work for concurrent write. Once we add too much invisible nodes, close the snapshot
            if(invisibleNodes.size() >= MAX_INVISIBLE_NODES) {
                closed = true;
                return;
            }
            invisibleNodes.add(nodeid);
        }

        public LuceneExternalIndex getIndex() {
            return luceneIndex;
        }

        /**
         * acquire and release only move the count; freeing is decided in close.
         */
        public void acquire() {
            refCount++;
        }

        public void release() {
            refCount--;
        }

        public int numDocs() {
            return reader.numDocs();
        }

        public void close() {
            release();
            // Freed only when no references remain and another snapshot has replaced it as
            // current; freeing marks it closed and clears its invisible nodes.
            if(refCount <= 0 && this != currentSnapshot) {
                closed = true;
                invisibleNodes.clear();
            }
        }

        /**
         * Called on the replaced snapshot; with a count above zero, freeing is left to the
         * holder's last close, whose check then passes because it is no longer current.
         */
        void releaseIfUnused() {
            // Closes only at exactly zero references. The reference taken here is the one close drops.
            if(refCount == 0) {
                acquire();
                close();
            }
        }

        public boolean isConcurrent() {
            return isConcurrent;
        }

        /**
         * subclass to get accesses of snapshot's subreaders
         */
        private class SnapshotReader extends MultiReader {
            /**
             * The false argument is Lucene's closeSubReaders flag, so closing this reader leaves
             * the sub-readers open; the incremental path carries them into the next snapshot.
             */
            public SnapshotReader(IndexReader[] indexReaders, boolean b) {
                super(indexReaders, b);
            }

            IndexReader[] getSubReaders() {
                // Copies the sequential sub-readers into a new array, which buildSnapshot appends
                // to its own list.
                return getSequentialSubReaders().toArray(new IndexReader[getSequentialSubReaders().size()]);
            }
        }
    }
}
