/*
 * Request that removes a search key from the concurrent index rooted at rootpage and returns the
 * session's Boolean answer; lockData is forwarded unchanged.
 */
package com.minetra.kernel;

import java.io.IOException;

final class RemoteSession$90 extends RemoteSession.RemoteRequest<Boolean>
{
    final RemoteSession session;
    private final long rootpage;
    /**
     * Only the array reference is stored, not a copy, so changes the caller makes before execute()
     * runs are seen by the request.
     */
    private final byte[] searchKey;
    private final boolean lockData;

    RemoteSession$90( final RemoteSession session, final long rootpage, final byte[] searchKey, final boolean lockData )
    {
        session.super();
        this.session = session;
        this.rootpage = rootpage;
        this.searchKey = searchKey;
        this.lockData = lockData;
    }
    
    @Override
    Boolean execute() throws IOException
    {
        return session.requestConcurrentIndexRemove(rootpage, searchKey, lockData);
    }
}
