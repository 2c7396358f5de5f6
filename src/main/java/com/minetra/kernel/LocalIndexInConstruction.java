/*
 * Keeps the change log for an index that is being built while documents change. Writers call
 * applyChange, which tags each change with a fresh LSN and stores it in the backlog, expanding
 * library containers to their children. The builder calls pendingChanges for each batch.
 * applyBacklog first moves settled entries, those below the oldest undo LSN of the transaction
 * set, into nodesToIndex or out of the index. Then nodes that lock without waiting and show no
 * newer activity are taken off nodesToIndex and returned. One ReentrantLock per index, kept in the
 * server's undo log table, serializes all of this, and release removes it.
 */
package com.minetra.kernel;

import com.minetra.core.Loggers;
import com.minetra.core.StoredObject;
import com.minetra.core.index.IndexBase;
import com.minetra.core.index.TextValueIterator;
import com.minetra.core.index.MinetraIndexInConstruction;
import com.minetra.core.index.MinetraIndexInConstruction.InConstructionChange;
import com.minetra.core.util.AbstractObjectId;
import com.minetra.core.util.LongObjectId;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraLockNotGrantedException;
import com.minetra.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

/**
 * Class which handles index construction backlog. The backlog contains two trees:
 * <ol>
 * <li>backlogTree - contains all changes that happened on indexed pages
 * <li>nodesToIndexTree - contains all nodes that were scanned and are pending to be indexed
 * </ol>
 *
 */
final class LocalIndexInConstruction implements IndexChangeLog {

    private static final Logger LOGGER = Loggers.getCoreLogger();

    /**
     * Supplies page access, LSNs, locks, the wait option and the server's transaction set for
     * every operation here.
     */
    private final TransactionSession session;
    /**
     * Wraps the stored record that holds the backlog and nodesToIndex trees, the index being
     * built, and the long values that scope node locks and key the shared lock.
     */
    private final MinetraIndexInConstruction indexInConstruction;

    /**
     * Identifies this index construction in the server's transaction set.
     */
    private final AbstractObjectId transactionId;

    /**
     * The set of slots already handled in the current batch. It is cleared at the start of every batch.
     */
    private final Set<Long> processedSlots;

    /**
     * Used to associate a backlog and a nodes to index trees with one transaction
     *
     * @param session session
     * @param iicPageSlot PS of index in construction page
     */
    LocalIndexInConstruction(TransactionSession session, long iicPageSlot) {
        this.session = session;
        // The packed page-slot names both the page that holds the record and the slot within it;
        // the two are split apart to wrap the record.
        Page page = StoredObject.getPageFromPS(session, iicPageSlot);
        int slot = StoredObject.getSlotFromPS(iicPageSlot);
        this.indexInConstruction = MinetraIndexInConstruction.createInConstruction(page, slot);
        // The same page-slot that locates the index in construction also serves as its transaction
        // id.
        this.transactionId = new LongObjectId(iicPageSlot);
        this.processedSlots = new HashSet<Long>();
    }

    @Override
    public void release() {
        // Releasing the backlog drops the per-index lock entry.
        unlockIndex();
    }

    /**
     * Applies a change which affects an indexed node or container
     *
     * @param pageSlot PS of the node
     * @param change the type of change
     * @param nodeType node type
     */
    @Override
    public void applyChange(long pageSlot, InConstructionChange change, byte nodeType) {
        // Taken before the transaction-set check and held across the backlog write, so no part of
        // a change interleaves with a batch being chosen.
        ReentrantLock lock = getLock();
        lock.lock();
        // Joining the transaction set makes getOldestUndoLSNForSet account for this construction.
        // Only the first change in a session adds it.
        if (!session.isTransactionInSet(transactionId)) {
            session.addTransactionToSet(session.getServer().getNodeName(), transactionId);
        }
        try {
            // Container children are added by recursion inside this call, still under the same
            // lock hold.
            addToBacklog(pageSlot, change, nodeType);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Adds a change to the backlog
     *
     * @param pageSlot PS of the node
     * @param change the type of change
     * @param nodeType node type
     */
    private void addToBacklog(long pageSlot, InConstructionChange change, byte nodeType) {
        // Each change gets a fresh LSN from this server node. The backlog key starts with it,
        // which the LSN range scans depend on.
        long nextLSN = getNextLSN();
        // Besides the LSN, the key holds the page-slot, change and node type; applyBacklog later
        // rebuilds this exact key from the decoded parts to delete it.
        byte[] key = MinetraIndexInConstruction.createChangeKey(nextLSN, pageSlot, change, nodeType);
        LOGGER.debug("Adding to backlog PS: {}, LSN: {}, Change: {}, NodeType: {}", pageSlot, nextLSN, change,
                nodeType);
        indexInConstruction.getBacklogTree().putKeyBytes(key, 9);
        // The mask reads the signed byte as 0..255; without it a byte could never equal 201. For
        // such nodes that are containers, each child gets its own backlog entry with the same
        // change, and the recursion reaches nested containers too.
        if ( (nodeType & 0xff) == MinetraNodeIf.LIBRARY_NODE) {
            // The node is loaded from its page-slot to see whether it is a container.
            DomNode node = DomNode.createNodeByCPS(session, pageSlot);
            if (MinetraIndexInConstruction.isContainerNode(node)) {
                for (DomBasicLibraryChild child : ((DomLibrary) node).getChildren()) {
                    // Each child gets its own fresh LSN from getNextLSN, so a container with two
                    // children writes three backlog entries under three different LSNs.
                    addToBacklog(child.getPageAndSlot(), change, (byte) child.getNodeType());
                }
            }
        }
    }

    /**
     * Returns the list of all pending changes - a prefix of nodesToIndexTree tree up to a given number of nodes. Calls
     * {@link #applyBacklog} to populate the nodesToIndexTree tree based on backlog activity.
     *
     * @param num maximal number of returned results
     * @return the list of pending changes
     */
    @Override
    public List<Pair<Long, Byte>> pendingChanges(int num) {
        // This is the same lock applyChange takes, so no change is logged while a batch is being
        // chosen.
        ReentrantLock lock = getLock();
        lock.lock();
        try {
            // Cleared per batch, so nodes skipped in an earlier batch are tried again.
            processedSlots.clear();
            // Runs first so that nodesToIndex holds every settled change before nodes are picked.
            // Nodes it could not lock or had to defer go into processedSlots, which the loop below
            // also checks, so one set carries rejections across both steps.
            long nodesToIndexDelta = applyBacklog();
            AbstractIndex nodesToIndex = indexInConstruction.getNodesToIndexTree();
            List<Pair<Long, Byte>> resultList = new ArrayList<Pair<Long, Byte>>();
            // The first element is not a node: it carries the nodesToIndex size delta from
            // applyBacklog with type 0. Callers must skip it, so the list holds at most num + 1
            // elements.
            resultList.add(Pair.of(nodesToIndexDelta, (byte) 0));
            // remaining counts the free places in the batch; foundIndexValues starts at 1 only so
            // that the outer loop is entered once.
            int remaining = num;
            int foundIndexValues = 1;
            // find first nodes to index
            while (remaining > 0 && foundIndexValues > 0) {
                // Null bounds open the iterator over the whole tree.
                ConcurrentKeyIterator nodesToIndexIterator = nodesToIndex.openRangeIterator(null, null, true, true, false, false, false, null);
                if (!nodesToIndexIterator.hasNext()) {
                    break;
                }
                foundIndexValues = 0;
                while (remaining > 0 && nodesToIndexIterator.hasNext()) {
                    byte[] nodesToIndexKey = nodesToIndexIterator.advance();
                    TextValueIterator nodesToIndexValues = (TextValueIterator) nodesToIndexIterator.getValues();
                    // Keys with no values are passed over.
                    if (nodesToIndexValues.hasNextValue()) {
                        byte nodeType = 0;
                        long lsn = 0L;
                        long pageAndSlot;
                        byte[] keyToDelete;
                        // Two key layouts. Below the threshold the value is the page-slot.
                        // Otherwise the page-slot is in the key, the value holds the LSN, and the
                        // text length holds the node type.
                        if (indexInConstruction.getIntValue() < 9) {
                            pageAndSlot = nodesToIndexValues.nextValue();
                            keyToDelete = MinetraIndexInConstruction.createPageSearchKey(pageAndSlot);
                        } else {
                            pageAndSlot = ((Long) IndexBase.unpackKeyOfObject(nodesToIndexKey, 0, nodesToIndexKey.length, 2,
                                    session)).longValue();
                            lsn = nodesToIndexValues.nextValue();
                            nodeType = (byte) nodesToIndexValues.getTextLength();
                            keyToDelete = MinetraIndexInConstruction.createNodeKey(pageAndSlot, lsn, nodeType);
                        }
                        // processedSlots also holds nodes rejected by applyBacklog earlier in this
                        // call, so they are not offered in this batch.
                        if (!processedSlots.contains(pageAndSlot)) {
                            // A node whose lock is held elsewhere is not added to processedSlots,
                            // so a later pass of this same call may try it again.
                            if (tryLockNode(pageAndSlot)) {
                                foundIndexValues++;
                                // Whatever the outcome below, the node is not offered again in this batch.
                                processedSlots.add(pageAndSlot);
                                // Example for the activity check below: a node queued with LSN 100
                                // that has a backlog entry at LSN 120 is skipped and stays in
                                // nodesToIndex for a later batch.
                                LOGGER.debug("Get next batch - locked and testing: {}", pageAndSlot);
                                // lsn is the node's LSN in nodesToIndex, used as an exclusive
                                // start, so any backlog entry after it means the node changed
                                // since it was queued. With the older layout lsn stays 0, the
                                // begin key is null and the whole backlog is searched.
                                if (hasBacklogActivity(pageAndSlot, lsn, Long.MAX_VALUE, true, false)) {
                                    // the node has activity - cannot be indexed
                                } else if (tryLockOwner(pageAndSlot)) {
                                    // The node may have left nodesToIndex after the iterator read
                                    // it. It is returned only if its key is still present.
                                    if (nodesToIndex.remove(keyToDelete)) {
                                        // success, can be indexed
                                        resultList.add(Pair.of(pageAndSlot, nodeType));
                                        // Only a node actually removed from nodesToIndex takes a
                                        // place in the batch. With the older key layout its type
                                        // in the result is 0, the same as the header element's
                                        // type.
                                        remaining--;
                                        LOGGER.debug("Get next batch - adding: {}", pageAndSlot);
                                    } else {
                                        LOGGER.debug("Get next batch - ignoring (not in nodesToIndex anymore): {}", pageAndSlot);
                                        // node no longer in nodesToIndex - ignore
                                    }
                                } else {
                                    LOGGER.debug("Get next batch - ignoring (lock failed): {}", pageAndSlot);
                                    // skip nodes which lock failed for
                                }
                            }
                        }
                    }
                }
            }
            // Callers cannot change the returned list.
            return Collections.unmodifiableList(resultList);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Try to lock the page's owner
     *
     * @param pageAndSlot PS of page
     * @return true if lock was obtained
     */
    private boolean tryLockOwner(long pageAndSlot) {
        // Called only after the node lock succeeded and no newer activity was found, so a refused
        // owner lock is the last reason a node is skipped.
        LocalServer server = session.getServer();
        // An owner of 0 means there is nothing to lock, which counts as success.
        long owner = BTreeIndex.findPageOwner(pageAndSlot, server, session);
        if (owner == 0) {
            return true;
        }
        boolean result;
        try {
            // Lock refusal is the only failure caught here; any other exception from the lock
            // manager reaches pendingChanges, whose finally releases the index lock.
            LockManager lockManager = server.getLockManager();
            // A refused lock returns false, so the node is skipped for this batch instead of
            // failing it.
            lockManager.acquireById(session, owner, 0, 0);
            result = true;
        } catch (MinetraLockNotGrantedException e) {
            result = false;
        }
        LOGGER.debug("Try lock ps: {}, result: {}", pageAndSlot, result);
        return result;
    }

    /**
     * Returns true if there is backlog activity in a given LSN range for a particular page.
     *
     * @param pageAndSlot page to search for.
     * @param beginLSN LSN to start search
     * @param endLSN LSN to end search
     * @param beginExclusive if the search should be exclusive for the beginLSN boundary
     * @param endExclusive if the search should be exclusive for the endLSN boundary
     * @return true, if there is some backlog activity
     */
    private boolean hasBacklogActivity(long pageAndSlot, long beginLSN, long endLSN, boolean beginExclusive,
            boolean endExclusive) {
        // The three calls ask different questions. applyBacklog asks (0, entry LSN, end
        // exclusive), meaning any older entry, and (oldestLSN, Long.MAX_VALUE, inclusive), meaning
        // anything not yet settled. pendingChanges asks (queued LSN, Long.MAX_VALUE, begin
        // exclusive), meaning anything after the node was queued.
        byte[] beginKey = null;
        byte[] endKey = null;
        // An LSN of 0 leaves that side of the range open.
        if (beginLSN != 0) {
            beginKey = MinetraIndexInConstruction.createSlotSearchKey(beginLSN);
        }
        if (endLSN != 0) {
            endKey = MinetraIndexInConstruction.createSlotSearchKey(endLSN);
        }
        AbstractIndex backLog = indexInConstruction.getBacklogTree();
        // find in range
        ConcurrentKeyIterator backLogKeysIterator = backLog.openRangeIterator(beginKey, endKey, false, false,
                beginExclusive, endExclusive, false, null);
        // Every backlog key in the range is scanned and its values compared, so the cost grows
        // with the size of the range, not with the node's own entries.
        while (backLogKeysIterator.hasNext()) {
            byte[] backLoKey = backLogKeysIterator.advance();
            // The LSN is unpacked only for the debug message.
            long backLogLSN = ((Long) IndexBase.unpackKeyOfObject(backLoKey, 0, backLoKey.length, 2,
                    session)).longValue();
            TextValueIterator backLogValues = (TextValueIterator) backLogKeysIterator.getValues();
            // The first value matching the page-slot ends the search. Later matches are not
            // examined.
            while (backLogValues.hasNextValue()) {
                long backLogPageAndSlot = backLogValues.nextValue();
                if (backLogPageAndSlot == pageAndSlot) {
                    // The change is also decoded only for the debug message.
                    InConstructionChange change = MinetraIndexInConstruction.decodeChange(backLogValues.getTextLength());
                    LOGGER.debug("Found backlog activity from LSN: {} to LSN: {} for PS: {} with LSN: {}, activity: {}",
                            beginLSN, endLSN, pageAndSlot, backLogLSN, change);
                    return true;
                }
            }
        }
        LOGGER.debug("No backlog activity from LSN: {} to LSN: {} for PS: {}, ", beginLSN, endLSN, pageAndSlot);
        return false;
    }

    /**
     * Travels through backlog tree and applies all recorded changes on nodesToIndexTree. Returns a delta of the change
     * in nodes to index length.
     *
     * @return a delta of the change in nodesToIndexTree tree length
     */
    private long applyBacklog() {
        // The caller must hold the per-index lock from getLock; pendingChanges takes it before
        // calling.
        assert getLock().isHeldByCurrentThread();
        AbstractIndex backLog = indexInConstruction.getBacklogTree();
        AbstractIndex nodesToIndex = indexInConstruction.getNodesToIndexTree();
        // Only backlog entries below the oldest undo LSN of this index's transaction set are
        // applied; newer ones stay in the backlog.
        long oldestLSN = session.getServer().getOldestUndoLSNForSet(transactionId);
        LOGGER.debug("Updating from backlog, oldest LSN: {}", oldestLSN);
        // Used as an exclusive end bound, which matches the assertion below that every entry read
        // is older than oldestLSN.
        byte[] oldestLSNKey = MinetraIndexInConstruction.createSlotSearchKey(oldestLSN);
        // read and remove anything < oldestLSN
        ConcurrentKeyIterator backLogKeysIterator = backLog.openRangeIterator(null, oldestLSNKey, true, false, false,
                true, false, null);
        // Kept only for the closing log line; it stays Long.MAX_VALUE when nothing was read.
        long lastLSN = Long.MAX_VALUE;
        long nodesToIndexDelta = 0;
        while (backLogKeysIterator.hasNext()) {
            byte[] backLogKey = backLogKeysIterator.advance();
            long backLogLSN = ((Long) IndexBase.unpackKeyOfObject(backLogKey, 0, backLogKey.length, 2,
                    session)).longValue();
            assert backLogLSN < oldestLSN;
            lastLSN = backLogLSN;
            TextValueIterator backLogValues = (TextValueIterator) backLogKeysIterator.getValues();
            // Entries to drop are collected while this key's values are read, and removed only
            // after that loop ends.
            Collection<byte[]> keysToDelete = new ArrayList<byte[]>();
            while (backLogValues.hasNextValue()) {
                long nodePageAndSlot = backLogValues.nextValue();
                // A node rejected earlier in this batch is passed over and its entry kept, so all
                // of its later entries wait too and stay in LSN order.
                if (!processedSlots.contains(nodePageAndSlot)) {
                    // A failed lock means someone else holds the node; the entry stays for a later
                    // batch.
                    if (tryLockNode(nodePageAndSlot)) {
                        // try lock and don't update index in construction for nodes that are locked for modification
                        // if there was some backlog activity after oldestLSN, process record when that transaction commits
                        if (!hasBacklogActivity(nodePageAndSlot, 0, backLogLSN, false, true)) {
                            if (!hasBacklogActivity(nodePageAndSlot, oldestLSN, Long.MAX_VALUE, false, false)) {
                                // The text length packs both the change and the node type, and the
                                // two are decoded separately.
                                InConstructionChange change = MinetraIndexInConstruction.decodeChange(backLogValues.getTextLength());
                                byte nodeType = MinetraIndexInConstruction.decodeNodeType(backLogValues.getTextLength());
                                // Rebuilds the key this entry was stored under, so that it can be
                                // deleted once the value loop ends.
                                byte[] keyToDelete = MinetraIndexInConstruction.createChangeKey(backLogLSN, nodePageAndSlot, change, nodeType);
                                keysToDelete.add(keyToDelete);
                                switch (change) {
                                case ADD_TO_NODES_TO_INDEX: {
                                    byte[] addKey = MinetraIndexInConstruction.createNodeKey(nodePageAndSlot, backLogLSN, nodeType);
                                    LOGGER.debug("Adding node to nodesToIndex: {}, LSN: {}", nodePageAndSlot, backLogLSN);
                                    // The new key carries the backlog LSN, which pendingChanges
                                    // later uses as the exclusive start of its activity check.
                                    nodesToIndex.putKeyBytes(addKey, 9);
                                    // The delta counts each addition as +1 and each removal as -1.
                                    // For example, three additions and one removal return 2.
                                    nodesToIndexDelta++;
                                    break;
                                }
                                case REMOVE_FROM_NODES_TO_INDEX: {
                                    // The node's nodesToIndex entry is found by page-slot alone;
                                    // the LSN and type read from it rebuild the exact key to
                                    // remove.
                                    byte[] key = MinetraIndexInConstruction.createSlotSearchKey(nodePageAndSlot);
                                    // get LSN from nodes to index & delete
                                    TextValueIterator iterator = nodesToIndex.lookupWithTextLength(key, true, 1, null);
                                    // With no entry there is nothing to remove and the delta is
                                    // unchanged, yet the backlog entry is still deleted, since its
                                    // key was already collected.
                                    if (iterator.hasNextValue()) {
                                        long lsn = iterator.nextValue();
                                        byte type = (byte) iterator.getTextLength();
                                        byte[] deleteKey = MinetraIndexInConstruction.createNodeKey(nodePageAndSlot, lsn, type);
                                        LOGGER.debug("Removing node from nodesToIndex: {}, LSN: {}", nodePageAndSlot,
                                                lsn);
                                        boolean removed = nodesToIndex.remove(deleteKey);
                                        assert removed;
                                        nodesToIndexDelta--;
                                    }
                                    break;
                                }
                                case REMOVE_FROM_INDEX: {
                                    LOGGER.debug("Removing node from index: {}", nodePageAndSlot);
                                    // remove the node from the index
                                    indexInConstruction.getIndex().removeValue(null, nodePageAndSlot);
                                    break;
                                }
                                // An unknown change type aborts the whole apply; the caller's
                                // finally still releases the lock.
                                default: {
                                    // shouldn't happen
                                    throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unsupported change type value: " + change.intValue());
                                }
                                }
                            } else {
                                // Unsettled activity exists, so the node is skipped for the rest
                                // of the batch and its entry stays in the backlog.
                                processedSlots.add(nodePageAndSlot);
                            }
                        } else {
                            // An older entry is still pending, so this one waits as well.
                            processedSlots.add(nodePageAndSlot);
                        }
                    } else {
                        processedSlots.add(nodePageAndSlot);
                    }
                }
            }
            // delete processed records
            for (byte[] deleteKey : keysToDelete) {
                // Every collected key was just read from the backlog under the index lock, so each
                // removal is expected to succeed.
                boolean removed = backLog.remove(deleteKey);
                assert removed;
            }
        }
        LOGGER.debug("Update from backlog finished, last LSN processed: {}, delta: {}", lastLSN, nodesToIndexDelta);
        return nodesToIndexDelta;
    }

    /**
     * Counts the backlog entries.
     *
     * @param oldestOnly if true, counts only entries below the oldest undo LSN of the transaction set; if false,
     * the range is till Long.MAX_VALUE
     * @return the number of backlog entries in the range
     */
    @Override
    public long getBackLogCount(boolean oldestOnly) {
        // With oldestOnly false the bound is Long.MAX_VALUE, end exclusive, so nearly the whole
        // backlog is counted.
        long oldestLSN = Long.MAX_VALUE;
        // Example: with oldestOnly true and an oldest undo LSN of 50, only entries with LSN below
        // 50 are counted.
        if (oldestOnly) {
            oldestLSN = session.getServer().getOldestUndoLSNForSet(transactionId);
        }
        AbstractIndex backLog = indexInConstruction.getBacklogTree();
        // The bound is exclusive, so entries at exactly the bound are not counted, the same range
        // applyBacklog reads.
        byte[] oldestLSNKey = MinetraIndexInConstruction.createSlotSearchKey(oldestLSN);
        ConcurrentKeyIterator iterator = backLog.openRangeIterator(null, oldestLSNKey, true, false, false, true, false,
                null);
        return countEntries(iterator);
    }

    @Override
    public long getNodesToIndexCount() {
        // Counts every nodesToIndex key that has a value, whichever key layout it uses.
        AbstractIndex nodesToIndex = indexInConstruction.getNodesToIndexTree();
        ConcurrentKeyIterator iterator = nodesToIndex.openRangeIterator(null, null, true, true, false, false, false,
                null);
        return countEntries(iterator);
    }

    /**
     * Counts the number of values entries in an iterator
     *
     * @param iterator iterator walking through an index tree
     * @return number of values entries in an iterator
     */
    private long countEntries(ConcurrentKeyIterator iterator) {
        long count = 0;
        while (iterator.hasNext()) {
            iterator.advance();
            TextValueIterator values = (TextValueIterator) iterator.getValues();
            // Counts keys that have at least one value, not values: a key with three values counts
            // once.
            if (values.hasNextValue()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns true if the node was successfully locked without waiting.
     *
     * @return If the node was successfully locked.
     */
    private boolean tryLockNode(long pageAndSlot) {
        // The lock key is the page-slot packed into 8 bytes, scoped by this index's long value.
        byte[] key = new byte[8];
        IndexBase.packLong(key, 0, pageAndSlot);
        // The resource id combines the index's long value with the packed key.
        LockManager.ResourceId rid = session.getLockManager().createKeyId(indexInConstruction.getLongValue(), key);
        // The wait option is 0 only for this attempt, so a held lock fails at once. The finally
        // block restores the session's own setting on success and failure alike.
        int waitOption = session.getWaitOption();
        try {
            session.setWaitOption(0);
            session.lockResource(rid, 1);
        } catch (MinetraLockNotGrantedException e1) {
            return false;
        } finally {
            session.setWaitOption(waitOption);
        }
        return true;
    }

    /**
     * Return the next LSN.
     *
     * @return the next LSN
     */
    private long getNextLSN() {
        // LSNs come from the session for this server's node name, the same name applyChange
        // registers the transaction under.
        return session.getNextLSN(session.getServer().getNodeName());
    }

    /**
     * Looked up afresh on every call rather than kept in a field; unlockIndex removes the same
     * entry.
     */
    private ReentrantLock getLock() {
        LocalServer localServer = session.getServer();
        PageLockTable locks = localServer.getUndoLog();
        // All backlogs for the same index in construction share one lock, found through
        // getSecondLongValue.
        return locks.lockFor(indexInConstruction.getSecondLongValue());
    }

    /**
     * Called only from release.
     */
    private void unlockIndex() {
        LocalServer localServer = session.getServer();
        PageLockTable locks = localServer.getUndoLog();
        // Removes the shared lock entry for this index from the server's table.
        locks.removeLock(indexInConstruction.getSecondLongValue());
    }

}
