/*
 * Void request that forwards a page id and a new maximum size to the session's
 * requestSetMaxFileSize.
 */
package com.minetra.kernel;

import java.io.IOException;

final class RemoteSession$72 extends RemoteSession.VoidRequest
{
    final RemoteSession session;
    private final long pageid;
    private final long maxSize;

    RemoteSession$72( final RemoteSession session, final long pageid, final long maxSize )
    {
        // session.super() is required because VoidRequest is an inner class of RemoteSession and
        // needs an enclosing instance.
        session.super();
        this.session = session;
        this.pageid = pageid;
        this.maxSize = maxSize;
    }
    
    @Override
    void executeVoid() throws IOException
    {
        session.requestSetMaxFileSize(pageid, maxSize);
    }
}
