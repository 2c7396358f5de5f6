/*
 * Wraps one index-in-construction back-log update for the slot iicPageSlot as a void request that
 * forwards to the owning session.
 */
package com.minetra.kernel;

import java.io.IOException;

final class RemoteSession$48 extends RemoteSession.VoidRequest
{
    final RemoteSession session;
    private final long iicPageSlot;

    RemoteSession$48( final RemoteSession session, final long iicPageSlot )
    {
        // session.super() binds the inner VoidRequest superclass to this session instance.
        session.super();
        this.session = session;
        this.iicPageSlot = iicPageSlot;
    }
    
    @Override
    void executeVoid() throws IOException
    {
        session.requestIndexInConstructionUpdateFromBackLog(iicPageSlot);
    }
}
