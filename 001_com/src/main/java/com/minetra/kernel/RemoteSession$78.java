/*
 * Request that reports the current file size for a page id by delegating to the session.
 */
package com.minetra.kernel;

import java.io.IOException;

final class RemoteSession$78 extends RemoteSession.RemoteRequest<Long>
{
    final RemoteSession session;
    private final long pageid;

    RemoteSession$78( final RemoteSession session, final long pageid )
    {
        // The qualified super invocation binds the inner base to the supplied session.
        session.super();
        this.session = session;
        this.pageid = pageid;
    }
    
    @Override
    Long execute() throws IOException
    {
        return session.requestGetCurrentFileSize(pageid);
    }
}
