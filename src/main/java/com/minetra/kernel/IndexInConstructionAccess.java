/*
 * Gives index-building code access to an index under construction that lives on the remote side.
 * The index is identified by a page slot fixed at construction. Every operation first flushes the
 * session's writable pages, then forwards the slot and its arguments to the matching session call,
 * so the remote backlog is read or updated after local page changes have been pushed.
 */
package com.minetra.kernel;

import com.minetra.core.index.MinetraIndexInConstruction;
import com.minetra.util.Pair;

import java.util.List;

final class IndexInConstructionAccess implements IndexChangeLog {
    private final RemoteSession session;
    /**
     * Passed as the first argument of every session call, so one instance always addresses the
     * same index under construction.
     */
    private final long indexInConstructionPageSlot;

    IndexInConstructionAccess(RemoteSession session, long indexInConstructionPageSlot) {
        this.session = session;
        this.indexInConstructionPageSlot = indexInConstructionPageSlot;
    }

    public void applyChange(long lcPageSlot, MinetraIndexInConstruction.InConstructionChange change, byte nodeType) {
        session.flushWritablePages();
        session.indexInConstructionUpdateToBackLog(indexInConstructionPageSlot, lcPageSlot, change, nodeType);
    }

    public long getBackLogCount(boolean oldestOnly) {
        session.flushWritablePages();
        return session.indexInConstructionGetBackLogCount(indexInConstructionPageSlot, oldestOnly);
    }

    public long getNodesToIndexCount() {
        session.flushWritablePages();
        return session.indexInConstructionGetNodesToIndexCount(indexInConstructionPageSlot);
    }

    public List<Pair<Long, Byte>> pendingChanges(int count) {
        session.flushWritablePages();
        return session.indexInConstructionGetNextBatch(indexInConstructionPageSlot, count);
    }

    public void release() {
        session.flushWritablePages();
        session.indexInConstructionRelease(indexInConstructionPageSlot);
    }
}
