/*
 * Request that collects statistics for the concurrent index rooted at rootpage and returns the
 * session's long array; lockData is forwarded unchanged.
 */
package com.minetra.kernel;

import java.io.IOException;

final class RemoteSession$99 extends RemoteSession.RemoteRequest<long[]>
{
    final RemoteSession session;
    private final long rootpage;
    private final boolean lockData;

    RemoteSession$99( final RemoteSession session, final long rootpage, final boolean lockData )
    {
        // The qualified super call binds the inner base to the enclosing session.
        session.super();
        this.session = session;
        this.rootpage = rootpage;
        this.lockData = lockData;
    }
    
    @Override
    long[] execute() throws IOException
    {
        return session.requestConcurrentIndexGetStatistics(rootpage, lockData);
    }
}
