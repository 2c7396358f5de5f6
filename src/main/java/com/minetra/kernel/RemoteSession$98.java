/*
 * Request that passes the root page, lock type, timeout and lockData to
 * requestConcurrentIndexWaitForFirstNode and returns its Long.
 */
package com.minetra.kernel;

import java.io.IOException;

final class RemoteSession$98 extends RemoteSession.RemoteRequest<Long>
{
    final RemoteSession session;
    private final long rootpage;
    private final int lockType;
    private final long timeout;
    private final boolean lockData;

    RemoteSession$98( final RemoteSession session, final long rootpage, final int lockType, final long timeout, final boolean lockData )
    {
        session.super();
        this.session = session;
        this.rootpage = rootpage;
        this.lockType = lockType;
        this.timeout = timeout;
        this.lockData = lockData;
    }
    
    @Override
    Long execute() throws IOException
    {
        // This request always passes null as the fifth argument.
        return session.requestConcurrentIndexWaitForFirstNode(rootpage, lockType, timeout, lockData, null);
    }
}
