/*
 * Request that counts the keys in the concurrent index rooted at rootpage and returns the
 * session's Long; lockData is passed through.
 */
package com.minetra.kernel;

import java.io.IOException;

final class RemoteSession$91 extends RemoteSession.RemoteRequest<Long>
{
    final RemoteSession session;
    private final long rootpage;
    private final boolean lockData;

    RemoteSession$91( final RemoteSession session, final long rootpage, final boolean lockData )
    {
        // session.super() is required because the base is a non-static inner class of
        // RemoteSession.
        session.super();
        this.session = session;
        this.rootpage = rootpage;
        this.lockData = lockData;
    }
    
    @Override
    Long execute() throws IOException
    {
        return session.requestCountNumberOfKeysInConcurrentIndex(rootpage, lockData);
    }
}
