/*
 * Drives an index under construction, identified by its page slot, through a RemoteSession. Every
 * method first calls flushWritablePages and only then makes its own call to the session.
 */
package com.minetra.kernel;

final class RemoteIndexInConstructionRef implements IndexInConstructionRef {

    private final RemoteSession session;

    private final long iicPageSlot;

    RemoteIndexInConstructionRef(RemoteSession session, long iicPageSlot) {
        this.session = session;
        this.iicPageSlot = iicPageSlot;
    }

    @Override
    public Session getSession() {
        return session;
    }

    public void updateToBackLog(long lcPageSlot, int change) {
        // The flush comes before the forwarded call in all four methods, so the session's writable
        // pages are pushed before the index-in-construction request.
        session.flushWritablePages();
        session.indexInConstructionUpdateToBackLog(iicPageSlot, lcPageSlot, change);
    }

    public void updateFromBackLog() {
        session.flushWritablePages();
        session.indexInConstructionUpdateFromBackLog(iicPageSlot);
    }

    public long[] getNextBatch(int n) {
        session.flushWritablePages();
        // Returns the session's array, asking for at most n entries by passing n through.
        return session.indexInConstructionGetNextBatch(iicPageSlot, n);
    }

    public void release() {
        session.flushWritablePages();
        session.indexInConstructionRelease(iicPageSlot);
    }
}
