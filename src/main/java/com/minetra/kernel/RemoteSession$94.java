/*
 * Request that looks up a key in the concurrent index rooted at rootpage and returns the session's
 * IndexResults. The textlenght flag, the int lockType and lockData are captured with the key and
 * forwarded in that order to requestConcurrentIndexLookup.
 */
package com.minetra.kernel;

import com.minetra.core.index.IndexResults;

import java.io.IOException;

final class RemoteSession$94 extends RemoteSession.RemoteRequest<IndexResults>
{
    final RemoteSession session;
    private final long rootpage;
    /**
     * The key array is stored by reference, not copied.
     */
    private final byte[] key;
    private final boolean textlenght;
    private final int lockType;
    private final boolean lockData;

    RemoteSession$94( final RemoteSession session, final long rootpage, final byte[] key, final boolean textlenght, final int lockType, final boolean lockData )
    {
        session.super();
        this.session = session;
        this.rootpage = rootpage;
        this.key = key;
        this.textlenght = textlenght;
        this.lockType = lockType;
        this.lockData = lockData;
    }
    
    @Override
    IndexResults execute() throws IOException
    {
        return session.requestConcurrentIndexLookup(rootpage, key, textlenght, lockType, lockData);
    }
}
