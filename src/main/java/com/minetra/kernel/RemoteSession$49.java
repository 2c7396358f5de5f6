/*
 * Request that fetches the next batch for an index-in-construction slot, passing n to the session
 * and returning its long array as the result.
 */
package com.minetra.kernel;

import java.io.IOException;

final class RemoteSession$49 extends RemoteSession.RemoteRequest<long[]>
{
    final RemoteSession session;
    private final long iicPageSlot;
    private final int n;

    RemoteSession$49( final RemoteSession session, final long iicPageSlot, final int n )
    {
        // Qualified super call on the enclosing session.
        session.super();
        this.session = session;
        this.iicPageSlot = iicPageSlot;
        this.n = n;
    }
    
    @Override
    long[] execute() throws IOException
    {
        return session.requestIndexInConstructionGetNextBatch(iicPageSlot, n);
    }
}
