/*
 * Defers a release request for a long id and forwards the id unchanged to the session when
 * invokeVoid runs.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$13 extends RemoteSession.VoidCall
{
    
    RemoteSession$13(final RemoteSession session, final long id)
    {
        session.super();
        this.session = session;
        this.id = id;
    }
    
    @Override
    void invokeVoid()
        throws IOException
    {
        this.session.requestRelease(this.id);
    }

    final RemoteSession session;
    private final long id;
}
