/*
 * Request that fetches the full-text index mapping for an int id and returns the session's pair of
 * a long array and an int array; hasTextlength is forwarded unchanged.
 */
package com.minetra.kernel;

import com.minetra.util.Pair;

import java.io.IOException;

final class RemoteSession$97 extends RemoteSession.RemoteRequest<Pair<long[], int[]>>
{
    final RemoteSession session;
    private final int id;
    private final boolean hasTextlength;

    RemoteSession$97( final RemoteSession session, final int id, final boolean hasTextlength )
    {
        // Binds the inner RemoteRequest base to this session.
        session.super();
        this.session = session;
        this.id = id;
        this.hasTextlength = hasTextlength;
    }
    
    @Override
    Pair<long[], int[]> execute() throws IOException
    {
        return session.requestFullTextIndexGetMapping(id, hasTextlength);
    }
}
