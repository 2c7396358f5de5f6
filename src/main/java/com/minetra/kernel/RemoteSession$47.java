/*
 * Void request that records a change value against an index-in-construction slot and an lc page
 * slot by calling requestIndexInConstructionUpdateToBackLog with all three captured values.
 */
package com.minetra.kernel;

import java.io.IOException;

final class RemoteSession$47 extends RemoteSession.VoidRequest
{
    final RemoteSession session;
    private final long iicPageSlot;
    private final long lcPageSlot;
    private final int change;

    RemoteSession$47( final RemoteSession session, final long iicPageSlot, final long lcPageSlot, final int change )
    {
        // Binds the inner VoidRequest base to the given session.
        session.super();
        this.session = session;
        this.iicPageSlot = iicPageSlot;
        this.lcPageSlot = lcPageSlot;
        this.change = change;
    }
    
    @Override
    void executeVoid() throws IOException
    {
        session.requestIndexInConstructionUpdateToBackLog(iicPageSlot, lcPageSlot, change);
    }
}
