/*
 * Creates persistent blobs backed by LIBlobStore, and reopens them from a packed page-and-slot
 * value.
 */
package com.minetra.lucene.store;

import com.minetra.core.StoredObject;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;

/**
 * Persistent blob storage.
 */
public final class LIBlob extends LIBlobStore
{
    LIBlob(Page page, int slot)
    {
        super(page, slot);
    }

    public static LIBlob createLIBlob(SegmentBase segment)
    {
        // The boolean argument selects the inherited LIBlobStore factory, so this variant skips
        // the logging option, page capacity and reference count that the other overload sets.
        return createLIBlob(segment, false);
    }

    public static LIBlob createLIBlob(SegmentBase segment, Session.LoggingOptions loggingOptions)
    {
        LIBlob blob = LIBlobStore.createLIBlob(segment, false);
        blob.setLoggingOption(loggingOptions);
        blob.ensurePagesCapacity(32);
        blob.setRefCount(1);
        return blob;
    }
    
    public static LIBlob newLIBlob(Session session, long ps)
    {
        // The packed ps value is split into its page and slot to rebuild the reference.
        return LIBlobStore.newLIBlob(StoredObject.getPageFromPS(session, ps), StoredObject.getSlotFromPS(ps));
    }

}
