/*
 * Defers closing the iterator with the given int id, which invokeVoid passes to the session's
 * close request.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$128 extends RemoteSession.VoidCall
{
    
    RemoteSession$128(final RemoteSession session, final int id)
    {
        session.super();
        this.session = session;
        this.id = id;
    }
    
    @Override
    void invokeVoid()
        throws IOException
    {
        session.requestCloseIterator(this.id);
    }

    final RemoteSession session;
    private final int id;
}
