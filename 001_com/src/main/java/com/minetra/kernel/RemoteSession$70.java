/*
 * Request object that asks the session for the file name of a page id; the path flag is passed
 * unchanged to requestGetFileName.
 */
package com.minetra.kernel;

import java.io.IOException;

final class RemoteSession$70 extends RemoteSession.RemoteRequest<String>
{
    final RemoteSession session;
    private final long pageid;
    private final boolean path;

    RemoteSession$70( final RemoteSession session, final long pageid, final boolean path )
    {
        // The qualified super call binds the inner base class to this session.
        session.super();
        this.session = session;
        this.pageid = pageid;
        this.path = path;
    }
    
    @Override
    String execute() throws IOException
    {
        return session.requestGetFileName(pageid, path);
    }
}
