/*
 * Request that returns the maximum file size for a page id, as reported by requestMaxFileSize.
 */
package com.minetra.kernel;

import java.io.IOException;

final class RemoteSession$71 extends RemoteSession.RemoteRequest<Long>
{
    final RemoteSession session;
    private final long pageid;

    RemoteSession$71( final RemoteSession session, final long pageid )
    {
        // session.super() gives the inner base class its enclosing session.
        session.super();
        this.session = session;
        this.pageid = pageid;
    }
    
    @Override
    Long execute() throws IOException
    {
        return session.requestMaxFileSize(pageid);
    }
}
