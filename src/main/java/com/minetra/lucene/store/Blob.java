/*
 * Handle to a stored object addressed by page and slot, with factories that create one in a
 * segment or reopen an existing one in a session from a single packed page-and-slot value.
 */
package com.minetra.lucene.store;

import com.minetra.core.StoredObject;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;

public final class Blob extends LuceneStoreObject {

    Blob(Page page, int slot) {
        super(page, slot);
    }

    public static Blob createBlobInSegment(SegmentBase segment) {
        return create(segment, false);
    }

    /**
     * Unlike createBlobInSegment, this also sets logging options, a capacity of at least 32 and a
     * reference count of one.
     */
    public static Blob createLoggedBlob(SegmentBase segment, Session.LoggingOptions loggingOptions) {
        Blob blob = LuceneStoreObject.create(segment, false);
        blob.setLoggingOptions(loggingOptions);
        blob.ensureCapacity(32);
        blob.setRefCount(1);
        return blob;
    }

    public static Blob openBlob(Session session, long pageSlot) {
        // The page is resolved through the session, while the slot is taken from the packed value
        // alone.
        return LuceneStoreObject.forPage(StoredObject.getPageFromPS(session, pageSlot), StoredObject.getSlotFromPS(pageSlot));
    }
}
