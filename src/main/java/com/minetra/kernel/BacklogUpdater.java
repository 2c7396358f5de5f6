/*
 * Records changes to an index under construction in a backlog B-tree ordered by LSN. It replays
 * the entries older than the globally oldest undo LSN into the docs-to-index tree and the index
 * itself, and hands out batches of page slots taken from docs-to-index. markFree adds backlog
 * entries. flush replays the backlog, and allocatePages replays it and then hands slots out. All
 * backlog and docs-to-index changes happen while holding a ReentrantLock from the server's
 * PageLockTable, keyed by the construction context's root page. release removes that lock from the
 * table.
 */
package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.Loggers;
import com.minetra.core.StoredObject;
import com.minetra.core.index.ConstructionContext;
import com.minetra.core.index.ConstructionContext.ConstructionView;
import com.minetra.core.index.InConstructionMultiPathModifier.ConstructionChange;
import com.minetra.core.index.IndexBase;
import com.minetra.core.index.IndexCursor2;
import com.minetra.core.index.IndexResults;
import com.minetra.core.index.MinetraIndex;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomCatalog;
import com.minetra.error.MinetraLockNotGrantedException;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

/**
 * Updates the in-construction indexing using a backlog and hands out page slots that are not locked by other owners.
 * 
 */
final class BacklogUpdater implements PageAllocator {

    /**
     * Shared core logger; backlog activity is traced at debug level only.
     */
    private static final Logger LOGGER = Loggers.getCoreLogger();

    private final TransactionSession                                   session;
    /**
     * View of the construction context that supplies the backlog tree, the docs-to-index tree, the
     * index and the root page used for locking.
     */
    private final ConstructionView index;

    BacklogUpdater(TransactionSession session, long iicPageSlot) {
        this.session = session;
        // The constructor argument packs a page and a slot; both are split out to locate the
        // construction context.
        final Page constructionContextPage = StoredObject.getPageFromPS(session, iicPageSlot);
        final int constructionCtxSlot = StoredObject.getSlotFromPS(iicPageSlot);
        this.index = ConstructionContext.viewFromPageSlot(constructionContextPage, constructionCtxSlot);
    }

    @Override
    public void release() {
        releasePageLock();
    }

    @Override
    public void markFree(long pageSlot, int change) {
        // The page lock is held for the whole recursive propagation, so a container's children
        // enter the backlog without interleaving with a replay.
        ReentrantLock pageLock = getPageLock();
        pageLock.lock();
        try {
            final ConstructionChange constructionChange = ConstructionChange.fromIntValue(change);
            propagateChange(pageSlot, constructionChange);
        } finally {
            pageLock.unlock();
        }
    }

    /**
     * Only leaf nodes reach the backlog. A node of type 201 is expanded child by child,
     * recursively, so an empty one records nothing. A type 201 node that is a DomCatalog records
     * nothing at all.
     */
    private void propagateChange(long pageSlot, ConstructionChange change) {
        DomNode pageRoot = DomNode.createNodeByCPS(session, pageSlot);
        if (pageRoot.getNodeType() == 201) {
            if (!(pageRoot instanceof DomCatalog)) {
                // put each child into the backlog instead of the container node itself
                for (final DomBasicLibraryChild child : ((DomLibrary) pageRoot).getChildren()) {
                    // recursive call
                    propagateChange(child.getPageAndSlot(), change);
                }
            }
        } else {
            // now handle value
            long nextLSN = nextLSN(session);
            byte[] logEntryKey = backlogKey(nextLSN, pageSlot, ConstructionView.encodeChange(change));
            LOGGER.debug("Adding to backlog ps: {}, LSN: {}", pageSlot, nextLSN);
            BTreeIndex backLog = index.getBacklogTree();
            backLog.insertKey(logEntryKey);
        }
    }

    /**
     * {@inheritDoc} Note there is currently a restriction - may return less than n even if more available
     */
    @Override
    public long[] allocatePages(int n) {
        // Element 0 of the result is the docs-to-index delta from the replay, followed by at most
        // n page slots. Example: n=3, delta 2, two slots granted gives [2, s1, s2].
        final List<Long> resultList = Lists.newArrayList();

        {
            // lsn1 is just below the oldest undo LSN when nothing was replayed. The removal check
            // then covers every remaining entry.
            final long[] backLogResult = updateFromBacklog();
            final long lsn1 = backLogResult[0];
            final long docsToIndexDelta = backLogResult[1];
            resultList.add(docsToIndexDelta);
            int remaining = n;
            // Slots rejected during this call, so that later passes over the tree skip them.
            final Set<Long> ignoreSet = Sets.newHashSet();
            final BTreeIndex docsToIndex = index.getDocsToIndexTree();
            // Starts at 1 only so the outer loop runs at least once.
            int foundIndexValues = 1;
            // continue searching while the previous pass still found values
            while (remaining > 0 && foundIndexValues > 0) {
                // Each pass restarts from the beginning of the tree; passes stop when the tree is
                // empty, n slots are granted or a whole pass met only ignored slots.
                final ConcurrentKeyIterator iter = docsToIndex.getKeyIterator(null, null, true, true, false, false, false);
                if (!iter.hasNext()) {
                    break;
                }
                foundIndexValues = 0;
                while (remaining > 0 && iter.hasNext()) {
                    iter.next();
                    final IndexCursor2 iterValues = iter.getValues();
                    if (iterValues.hasNextValue()) {
                        final long pageSlot = iterValues.nextValue();
                        // Each docs-to-index key is expected to carry exactly one page slot.
                        assert !iterValues.hasNextValue();
                        if (ignoreSet.contains(pageSlot)) {
                            continue;
                        } else {
                            ++foundIndexValues; // found at least 1 value
                        }
                        LOGGER.debug("Get next batch - testing: {}", pageSlot);
                        final ReentrantLock pageLock = getPageLock();
                        pageLock.lock();
                        try {
                            // Checked under the page lock, so no replay can change the backlog or
                            // docs-to-index between this check and the removal below.
                            if (hasRemovalInBacklog(pageSlot, lsn1)) {
                                ignoreSet.add(pageSlot);
                            } else if (tryLockPage(pageSlot)) {
                                final byte[] searchKey = ConstructionView.searchKeyFor(pageSlot);
                                // A false result means the key is already gone from the tree, so
                                // the slot is skipped for the rest of this call.
                                if (docsToIndex.removeKey(searchKey)) {
                                    resultList.add(pageSlot);
                                    --remaining;
                                    LOGGER.debug("Get next batch - adding: {}", pageSlot);
                                } else {
                                    LOGGER.debug("Get next batch - ignoring (not in docsToIndex anymore): {}", pageSlot);
                                    ignoreSet.add(pageSlot);
                                }
                            } else {
                                LOGGER.debug("Get next batch - ignoring (lock failed): {}", pageSlot);
                                ignoreSet.add(pageSlot);
                            }
                        } finally {
                            pageLock.unlock();
                        }
                    }
                }
            }
        }
        long[] result = new long[resultList.size()];
        int i = 0;
        for (long val : resultList) {
            result[i++] = val;
        }
        return result;
    }

    /**
     * Returns true without locking when no owner is found (owner 0); otherwise it tries the lock
     * manager, and a MinetraLockNotGrantedException turns into false instead of propagating.
     */
    private boolean tryLockPage(long value) {
        final FederationServer server = session.getServer();
        final long owner = LockOwners.findOwner(value, server, session);
        // no owner means nothing to lock
        if (owner == 0) {
            return true;
        }
        boolean result;
        try {
            final PageLockManager lockManager = server.getLockManager();
            lockManager.lock(session, owner, 0, 0);
            result = true;
        } catch (MinetraLockNotGrantedException e) {
            result = false;
        }
        LOGGER.debug("Try lock ps: {}, result: {}", value, result);
        return result;
    }

    /**
     * Scans backlog keys strictly after fromLSN; the first entry found for pageSlot decides the
     * result: REMOVE_DOC_TO_INDEX gives true and any other kind gives false. No entry at all also
     * gives false.
     */
    private boolean hasRemovalInBacklog(long pageSlot, long fromLSN) {
        byte[] fromLSNKey = lsnKey(fromLSN);
        BTreeIndex backLog = index.getBacklogTree();
        final ConcurrentKeyIterator iter = backLog.getKeyIterator(fromLSNKey, null, false, false, true, false, false);
        while (iter.hasNext()) {
            byte[] key = iter.next();
            long longKey = (Long) IndexBase.unpackKeyOfObject(key, 0, key.length, 2, session);
            assert longKey > fromLSN;
            final IndexResults iterValues = (IndexResults) iter.getValues();
            while (iterValues.hasNextValue()) {
                final long value = iterValues.nextValue();
                if (value == pageSlot) {
                    // The change kind is read from the value's text length, matching the change
                    // code stored in the key.
                    ConstructionChange changeKind = ConstructionChange.fromIntValue(iterValues.getTextLength());
                    if (changeKind == ConstructionChange.REMOVE_DOC_TO_INDEX) {
                        LOGGER.debug("Found backlog activity for ps: {}, from LSN: {}, LSN: {}, act: {}", pageSlot, fromLSN, longKey, changeKind);
                        return true;
                    } else {
                        assert changeKind != ConstructionChange.ADD_DOC_TO_INDEX;
                        LOGGER.debug("Found and ignoring backlog activity for ps: {}, from LSN: {}, LSN: {}, act: {}", pageSlot, fromLSN, longKey, changeKind);
                        return false;
                    }
                }
            }
        }
        LOGGER.debug("No backlog activity for ps: {}, LSN: {}", pageSlot, fromLSN);
        return false;
    }

    @Override
    public void flush() {
        updateFromBacklog();
    }

    /**
     * Replays every backlog entry whose LSN is below the globally oldest undo LSN, then returns
     * {last LSN replayed, docs-to-index delta}. Example: oldest 100 with entries at 90 and 95
     * returns 95; with none it returns 99. Entries at 100 or above stay in the backlog.
     */
    private long[] updateFromBacklog() {
        ReentrantLock pageLock = getPageLock();
        pageLock.lock();
        try {
            final MinetraIndex minetraIndex = index.getIndex();
            final long oldestUndoLSN = session.getServer().getGloballyOldestUndoLSN();
            LOGGER.debug("Updating from backlog, oldest LSN: {}", oldestUndoLSN);
            final byte[] replayKey2 = lsnKey(oldestUndoLSN);
            final BTreeIndex backLog = index.getBacklogTree();
            final BTreeIndex docsToIndex = index.getDocsToIndexTree();
            final ConcurrentKeyIterator iter = backLog.getKeyIterator(null, replayKey2, true, false, false, true, false);
            long lastLSNProcessed = oldestUndoLSN - 1;
            // Each add counts +1; a remove counts -1 only when the key was really present.
            long docsToIndexDelta = 0;
            while (iter.hasNext()) {
                final byte[] key = iter.next();
                final long longKey = (Long) IndexBase.unpackKeyOfObject(key, 0, key.length, 2, session);
                assert longKey < oldestUndoLSN;
                lastLSNProcessed = longKey;
                final IndexResults iterValues = (IndexResults) iter.getValues();
                // first process all from the current LSN, remember them and then remove them in the next phase
                final Collection<byte[]> keys = Lists.newArrayList();
                while (iterValues.hasNextValue()) {
                    final long logEntryPageSlot = iterValues.nextValue();
                    final ConstructionChange changeKind = ConstructionChange.fromIntValue(iterValues.getTextLength());
                    keys.add(backlogKey(longKey, logEntryPageSlot, ConstructionView.encodeChange(changeKind)));
                    switch (changeKind) {
                    case ADD_DOC_TO_INDEX:
                        LOGGER.debug("Adding doc to index: {}", logEntryPageSlot);
                        byte[] addSearchKey = ConstructionView.searchKeyFor(logEntryPageSlot);
                        docsToIndex.insertKey(addSearchKey);
                        ++docsToIndexDelta;
                        break;
                    case REMOVE_DOC_TO_INDEX:
                        LOGGER.debug("Removing doc to index: {}", logEntryPageSlot);
                        byte[] removeSearchKey = ConstructionView.searchKeyFor(logEntryPageSlot);
                        boolean removed = docsToIndex.removeKey(removeSearchKey);
                        if (removed) {
                            --docsToIndexDelta;
                        }
                        break;
                    case REMOVE_FROM_INDEX:
                        // remove from mutable index
                        LOGGER.debug("Removing from index: {}", logEntryPageSlot);
                        minetraIndex.removeEntry(null, logEntryPageSlot);
                        break;
                    }
                }
                for (byte[] iterKey : keys) {
                    final boolean removed = backLog.removeKey(iterKey);
                    assert removed;
                }
            }
            LOGGER.debug("Update from backlog finished, last LSN processed: {}, delta: {}", lastLSNProcessed, docsToIndexDelta);
            return new long[] { lastLSNProcessed, docsToIndexDelta };
        } finally {
            pageLock.unlock();
        }
    }

    private ReentrantLock getPageLock() {
        final FederationServer localServer1 = session.getServer();
        final PageLockTable lockTable = localServer1.getPageLockTable();
        // The lock is keyed by the construction context's root page, the same key that release
        // removes.
        return lockTable.lockFor(index.getRootPage());
    }

    private void releasePageLock() {
        final FederationServer localServer2 = session.getServer();
        final PageLockTable lockTable = localServer2.getPageLockTable();
        lockTable.removeLock(index.getRootPage());
    }

    private static long nextLSN(Session session) {
        final String nodeName = session.getServer().getNodeName();
        // LSNs are drawn per node, using the server's node name.
        return session.getNextLSN(nodeName);
    }

    private static byte[] lsnKey(long key) {
        byte[] searchKey = new byte[8];
        // Packs the LSN with the same encoding as the first eight bytes of a backlog key, so it
        // can bound iterations over the backlog.
        IndexBase.packKeyOfObject(searchKey, 0, key, 2);
        return searchKey;
    }

    private static byte[] backlogKey(long key, long value, int change) {
        // Layout of 18 bytes: bytes 0 to 7 hold the packed LSN, 9 to 16 the page slot and 17 the
        // change code; byte 8 is left zero.
        byte[] searchKey = new byte[8 + 8 + 2];
        IndexBase.packKeyOfObject(searchKey, 0, key, 2);
        Page.writeLong(searchKey, 8 + 1, value);
        Page.writeByte(searchKey, 8 + 8 + 1, change);
        return searchKey;
    }
}
