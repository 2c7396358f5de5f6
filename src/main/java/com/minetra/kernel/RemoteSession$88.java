/*
 * Void request that adds a search key to the concurrent index rooted at rootpage via
 * requestConcurrentIndexAdd, with lockData forwarded as given.
 */
package com.minetra.kernel;

import java.io.IOException;

final class RemoteSession$88 extends RemoteSession.VoidRequest
{
    final RemoteSession session;
    private final long rootpage;
    /**
     * The array is not copied, so later changes to it by the caller are visible to this request.
     */
    private final byte[] searchKey;
    private final boolean lockData;

    RemoteSession$88( final RemoteSession session, final long rootpage, final byte[] searchKey, final boolean lockData )
    {
        session.super();
        this.session = session;
        this.rootpage = rootpage;
        this.searchKey = searchKey;
        this.lockData = lockData;
    }
    
    @Override
    void executeVoid() throws IOException
    {
        session.requestConcurrentIndexAdd(rootpage, searchKey, lockData);
    }
}
