/*
 * Gives a session a handle on a locally stored index that is still being built. That index keeps
 * two ordered indexes: a backlog of document changes keyed by LSN, and a set of documents still to
 * index. Writers call updateToBackLog to log changes. getNextBatch first replays backlog entries
 * older than the server's oldest undo LSN into that set or into the index itself, then claims
 * documents from the set for a builder. Every backlog and to-index mutation here runs under one
 * ReentrantLock that the server hands out per to-index root page, so all references to the same
 * index share it, and release drops that lock from the server's registry.
 */
package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.Loggers;
import com.minetra.core.StoredObject;
import com.minetra.core.index.InConstructionMultiPathModifier.ConstructionChange;
import com.minetra.core.index.IndexBase;
import com.minetra.core.index.OidIterator;
import com.minetra.core.index.OidWithLengthIterator;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.MinetraIndexInConstruction.MinetraIndexInConstructionLocal;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomCatalog;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomNode;
import com.minetra.error.MinetraLockNotGrantedException;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

/**
 * Cheap reference to local MinetraIndexInConstruction object.
 */
final class LocalIndexInConstructionRef implements IndexInConstructionRef {

    private static final Logger LOGGER = Loggers.getCoreLogger();

    private final TransactionSession session;
    /**
     * Local view of the stored index-in-construction, opened once in the constructor and used for
     * its backlog, its to-index set and the index being built.
     */
    private final MinetraIndexInConstructionLocal iic;

    /**
     * The page-slot argument packs a page and a slot together; both are split out here to locate
     * the stored object.
     */
    LocalIndexInConstructionRef(TransactionSession session, long iicPageSlot) {
        this.session = session;

        Page page = StoredObject.getPageFromPS(session, iicPageSlot);
        int slot = StoredObject.getSlotFromPS(iicPageSlot);
        iic = MinetraIndexInConstructionLocal.newMinetraIndexInConstructionLocal(page, slot);
    }

    @Override
    public Session getSession() {
        return session;
    }

    @Override
    public void release() {
        removeIndexInConstructionLock();
    }

    @Override
    public void updateToBackLog(long pageSlot, int change) {
        // This is the server-wide lock for this index, so concurrent loggers and batch readers on
        // other references are serialized with this one.
        final ReentrantLock lock = getIndexInConstructionLock();
        lock.lock();
        try {
            handleUpdateOnExistingChild(
                    pageSlot,
                    ConstructionChange.valueOf(change)
            );
        } finally {
            lock.unlock();
        }
    }

    /**
     * Nodes of type 201 are not logged themselves: a non-catalog one is expanded recursively, so
     * one call adds an entry for each descendant not of type 201, while a catalog adds nothing.
     */
    private void handleUpdateOnExistingChild(long pageSlot, ConstructionChange change) {
        DomNode node = DomNode.createNodeByCPS(session, pageSlot);
        if (node.getNodeType() == 201) {
            // A library: record changes for its children; a catalog is ignored.
            if (node instanceof DomCatalog) {
                // ignore
                return;
            }
            DomLibrary library = (DomLibrary) node;
            for (DomBasicLibraryChild child : library.getChildrenUnordered()) {
                handleUpdateOnExistingChild(child.getPageAndSlot(), change);
            }
            return;
        }

        // Each entry takes a fresh LSN, so backlog order is logging order and replay follows it.
        // The key also carries the page-slot and change code, which keeps it unique and lets
        // replay rebuild it exactly for deletion.
        final long nextLSN = getNextLSN(session);
        byte[] key = createBackLogSearchKey(
                nextLSN,
                pageSlot,
                MinetraIndexInConstructionLocal.encodeChangeTypeAsInt(change)
        );
        LOGGER.debug("Adding to backlog ps: {}, LSN: {}", pageSlot, nextLSN);
        iic.getBackLog().add(key);
    }

    @Override
    public long[] getNextBatch(int n) {
        final List<Long> resultList = Lists.newArrayList();

        // Replay runs first so the to-index set reflects every change older than the oldest undo
        // LSN. lsn marks where replay stopped, and only backlog entries after it are checked for
        // pending removals.
        final long[] backLogResult = updateFromBackLogImpl();
        final long lsn = backLogResult[0];
        final long docsToIndexDelta = backLogResult[1];
        // Slot 0 of the result is always the delta, so the result holds at most n+1 values. For
        // example, n=3 with a delta of 1 and two documents claimed gives [1, ps1, ps2].
        resultList.add(docsToIndexDelta);

        int remaining = n;
        final Set<Long> ignoreSet = Sets.newHashSet();

        final ConcurrentIndexRef docsToIndex = iic.getDocsToIndex();

        int foundIndexValues = 1;
        // Each pass rescans the set from the start because claimed documents are removed from it.
        // The loop ends once a pass meets no page-slot outside the ignore set, once n documents
        // are claimed, or when the set is empty.
        while (remaining > 0 && foundIndexValues > 0) {
            final ConcurrentIndexRefKeyIterator iter = docsToIndex.getKeysInRange(null, null, true, true, false, false, false);
            if (!iter.hasNext()) {
                break;
            }

            foundIndexValues = 0;
            while (remaining > 0 && iter.hasNext()) {
                iter.next();
                OidIterator iterValues = iter.getValues();
                if (iterValues.hasNextValue()) {
                    final long pageSlot = iterValues.nextValue();
                    // Each to-index key holds exactly one page-slot.
                    assert !iterValues.hasNextValue();
                    // Ignored page-slots are not counted, so a pass that meets only ignored ones
                    // ends the outer loop instead of spinning.
                    if (ignoreSet.contains(pageSlot)) {
                        continue;
                    } else {
                        ++foundIndexValues;
                    }

                    LOGGER.debug("Get next batch - testing: {}", pageSlot);

                    final ReentrantLock lock = getIndexInConstructionLock();
                    lock.lock();
                    try {
                        // A later REMOVE_DOC_TO_INDEX still waiting in the backlog means this
                        // document is leaving the set, so it is skipped rather than handed out.
                        if (checkBackLogRemoveActivity(pageSlot, lsn)) {
                            ignoreSet.add(pageSlot);
                        } else if (tryReadLock(pageSlot)) {
                            final byte[] searchKey = MinetraIndexInConstructionLocal.createDocsToIndexSearchKey(pageSlot);
                            // Another session may have claimed or removed the document between the
                            // scan and taking the lock, in which case remove returns false.
                            if (docsToIndex.remove(searchKey)) {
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
                        lock.unlock();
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
     * Returns true when the page-slot has no owner or the lock manager grants a lock on that
     * owner, and false when the lock is refused.
     */
    private boolean tryReadLock(long ps) {
        final LocalServer server = session.getServer();
        final long owner = LocalConcurrentIndexRef.getValueOwnerFromPageAndSlot(ps, server, session);

        // No owner: nothing to lock
        if (owner == 0L) {
            return true;
        }

        boolean result;
        try {
            final LockManager lockManager = server.getLockManager();
            lockManager.lock(session, owner, 0, 0);
            result = true;
        } catch (MinetraLockNotGrantedException e) {
            result = false;
        }
        LOGGER.debug("Try lock ps: {}, result: {}", ps, result);
        return result;
    }

    /**
     * Scans backlog entries with LSN strictly above fromLSN. Only the first one naming this
     * page-slot decides: REMOVE_DOC_TO_INDEX gives true, any other change gives false, and no
     * match at all gives false.
     */
    private boolean checkBackLogRemoveActivity(final long pageSlot, final long fromLSN) {
        final byte[] fromLSNKey = createBackLogSearchKey(fromLSN);
        final ConcurrentIndexRef backLog = iic.getBackLog();

        final ConcurrentIndexRefKeyIterator iter = backLog.getKeysInRange(fromLSNKey, null, false, false, true, false, false);

        while (iter.hasNext()) {
            final byte[] key = iter.next();
            final long longKey = (Long) IndexBase.unpackKeyOfObject(key, 0, key.length, 2, session);
            assert longKey > fromLSN;
            final OidWithLengthIterator iterValues = (OidWithLengthIterator) iter.getValues();
            while (iterValues.hasNextValue()) {
                final long value = iterValues.nextValue();
                if (value == pageSlot) {
                    // The change code of each backlog value is stored as its text length.
                    final ConstructionChange c = ConstructionChange.valueOf(iterValues.getTextLength());
                    if (c == ConstructionChange.REMOVE_DOC_TO_INDEX) {
                        LOGGER.debug("Found backlog activity for ps: {}, from LSN: {}, LSN: {}, act: {}", pageSlot, fromLSN, longKey, c);
                        return true;
                    }
                    assert c != ConstructionChange.ADD_DOC_TO_INDEX;
                    LOGGER.debug("Found and ignoring backlog activity for ps: {}, from LSN: {}, LSN: {}, act: {}", pageSlot, fromLSN, longKey, c);
                    return false;
                }
            }
        }

        LOGGER.debug("No backlog activity for ps: {}, LSN: {}", pageSlot, fromLSN);

        return false;
    }

    @Override
    public void updateFromBackLog() {
        // Runs the replay for its side effects only; the LSN and delta it returns are dropped.
        updateFromBackLogImpl();
    }

    /**
     * Replays, then deletes, every backlog entry below the globally oldest undo LSN, and returns
     * the last replayed LSN and the net change in the to-index set size.
     */
    private long[] updateFromBackLogImpl() {
        final ReentrantLock lock = getIndexInConstructionLock();
        lock.lock();
        try {
            final MinetraIndex index = iic.getIndexImpl();
            final long oldestLSN = session.getServer().getGloballyOldestUndoLSN();

            LOGGER.debug("Updating from backlog, oldest LSN: {}", oldestLSN);

            final byte[] replayKey = createBackLogSearchKey(oldestLSN);
            final ConcurrentIndexRef backLog = iic.getBackLog();
            final ConcurrentIndexRef docsToIndex = iic.getDocsToIndex();

            // The upper bound excludes replayKey itself, so only entries strictly below oldestLSN
            // are replayed.
            final ConcurrentIndexRefKeyIterator iter = backLog.getKeysInRange(null, replayKey, true, false, false, true, false);

            // Stays just below oldestLSN when no entry is replayed, so the removal check still
            // covers every remaining entry.
            long lastLSN = oldestLSN - 1;
            long docsToIndexDelta = 0;

            while (iter.hasNext()) {
                final byte[] key = iter.next();
                final long longKey = (Long) IndexBase.unpackKeyOfObject(key, 0, key.length, 2, session);
                assert longKey < oldestLSN;
                lastLSN = longKey;
                // copy values to prevent ConcurrentModificationException
                final OidWithLengthIterator iterValues = (OidWithLengthIterator) iter.getValues();

                // Keys are rebuilt from LSN, value and change code and deleted only after all
                // values of this entry are read, so the backlog is not changed while its value
                // iterator is open.
                final Collection<byte[]> keys = Lists.newArrayList();
                while (iterValues.hasNextValue()) {
                    final long value = iterValues.nextValue();
                    final ConstructionChange c = ConstructionChange.valueOf(iterValues.getTextLength());
                    keys.add(createBackLogSearchKey(longKey, value, MinetraIndexInConstructionLocal.encodeChangeTypeAsInt(c)));
                    switch (c) {
                        case ADD_DOC_TO_INDEX: {
                            LOGGER.debug("Adding doc to index: {}", value);
                            final byte[] searchKey = MinetraIndexInConstructionLocal.createDocsToIndexSearchKey(value);
                            docsToIndex.add(searchKey);
                            // Each add raises the delta whether or not the key was already
                            // present, while a remove lowers it only when something was actually
                            // removed.
                            ++docsToIndexDelta;
                            break;
                        }
                        case REMOVE_DOC_TO_INDEX: {
                            LOGGER.debug("Removing doc to index: {}", value);
                            final byte[] searchKey = MinetraIndexInConstructionLocal.createDocsToIndexSearchKey(value);
                            final boolean removed = docsToIndex.remove(searchKey);
                            if (removed) {
                                --docsToIndexDelta;
                            }
                            break;
                        }
                        case REMOVE_FROM_INDEX: {
                            LOGGER.debug("Removing from index: {}", value);
                            index.remove(null, value);
                            break;
                        }
                    }
                }
                for (byte[] deleteKey : keys) {
                    final boolean removed = backLog.remove(deleteKey);
                    assert removed;
                }
            }
            LOGGER.debug("Update from backlog finished, last LSN processed: {}, delta: {}", lastLSN, docsToIndexDelta);
            return new long[]{lastLSN, docsToIndexDelta};

        } finally {
            lock.unlock();
        }
    }

    /**
     * The lock is keyed by the to-index root page, so every reference to the same index gets the
     * same lock object.
     */
    private ReentrantLock getIndexInConstructionLock() {
        final LocalServer localServer = session.getServer();
        final IndexInConstructionLocks locks = localServer.getIndexInConstructionLocks();
        return locks.getLock(iic.getDocsToIndexRootPage());
    }

    private void removeIndexInConstructionLock() {
        final LocalServer localServer = session.getServer();
        final IndexInConstructionLocks locks = localServer.getIndexInConstructionLocks();
        locks.removeLock(iic.getDocsToIndexRootPage());
    }

    private static long getNextLSN(Session session) {
        // The next LSN is drawn for this server's node name.
        return session.getNextLSN(session.getServer().getNodeName());
    }

    /**
     * The LSN-only key serves as a range bound on the backlog.
     */
    private static byte[] createBackLogSearchKey(long key) {
        byte[] searchKey = new byte[Long.SIZE / Byte.SIZE];
        IndexBase.packKeyOfObject(searchKey, 0, key, 2);
        return searchKey;
    }

    /**
     * The full key is 18 bytes: the packed LSN from offset 0, the page-slot at offset 9 and the
     * change code as one byte at offset 17.
     */
    private static byte[] createBackLogSearchKey(long key, long value, int change) {
        byte[] searchKey = new byte[18];
        IndexBase.packKeyOfObject(searchKey, 0, key, 2);
        Page.writeLong(searchKey, 9, value);
        Page.writeByte(searchKey, 17, change);
        return searchKey;
    }
}
