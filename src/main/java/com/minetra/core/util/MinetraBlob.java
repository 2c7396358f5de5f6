package com.minetra.core.util;

import com.minetra.core.StoredObject;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

/**
 * The MinetraBlob node should be used to store big blobs of binary data.
 */
public final class MinetraBlob extends MinetraBlobStore {

    /**
     * Package-private; callers obtain blobs through the static factories.
     */
    MinetraBlob(Page thePage, int theSlot) {
        super(thePage, theSlot);
    }

    public static MinetraBlob createMinetraBlob(StoredObject owner) {
        // Defaults to full logging.
        return createMinetraBlob(owner, Session.LoggingOptions.FULL_LOGGING);
    }

    public static MinetraBlob createMinetraBlob(StoredObject owner, Session.LoggingOptions logging) {

        MinetraBlob blob = MinetraBlobStore.createMinetraBlob(owner);
        blob.setLoggingOption(logging);
        // use ensurePagesCapacity to add the extra pages
        blob.ensurePagesCapacity(32);
        return blob;
    }

    /**
     * Returns the MinetraBlob for the given PS.
     * 
     * @param session
     * @param ps
     * @return The MinetraBlob for the given PS.
     */
    public static MinetraBlob newMinetraBlob(Session session, long ps) {
        // The page is resolved through the session, while the slot is taken from the PS value
        // alone.
        Page page = StoredObject.getPageFromPS(session, ps);
        int slot = StoredObject.getSlotFromPS(ps);
        return MinetraBlobStore.newMinetraBlob(page, slot);
    }

}
