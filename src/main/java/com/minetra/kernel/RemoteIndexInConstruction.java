package com.minetra.kernel;

/**
 * Index in construction of a RemoteSession. Each call first flushes the session's writable pages
 * and is then delegated to the session.
 */
final class RemoteIndexInConstruction implements PageAllocator {

	private final RemoteSession session;
	private final long indexPageSlot;

	RemoteIndexInConstruction(RemoteSession session, long iicPageSlot) {
		this.session = session;
		indexPageSlot = iicPageSlot;
	}

	@Override
    public void markFree(long lcPageSlot, int change) {
		// Flushing first lets the session see pending page writes before the index-in-construction
		// call.
		session.flushWritablePages();
		session.indexInConstructionUpdateToBackLog(indexPageSlot, lcPageSlot, change);
	}

	@Override
    public void flush() {
		session.flushWritablePages();
		session.indexInConstructionUpdateFromBackLog(indexPageSlot);
	}

	@Override
    public long[] allocatePages(int n) {
		session.flushWritablePages();
		return session.indexInConstructionGetNextBatch(indexPageSlot, n);
	}

	@Override
    public void release() {
		session.flushWritablePages();
		session.indexInConstructionRelease(indexPageSlot);
	}
}
