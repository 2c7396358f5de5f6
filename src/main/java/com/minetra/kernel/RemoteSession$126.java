/*
 * Checked call that fetches the next value, with or without a score depending on needScore, for
 * the iterator identified by an int id, and returns the session's IndexQueryResults.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$126 extends RemoteSession.CheckedCall
{
    
    RemoteSession$126(final RemoteSession session, final int id, final boolean needScore)
    {
        // Enclosing session required by the inner CheckedCall constructor.
        session.super();
        this.session = session;
        this.id = id;
        this.needScore = needScore;
    }
    
    IndexQueryIterator.IndexQueryResults nextValueWithScore()
        throws IOException
    {
        return session.requestIndexNextValueWithScore(this.id, this.needScore);
    }
    
    @Override
    Object execute()
        throws IOException
    {
        return this.nextValueWithScore();
    }

    final RemoteSession session;
    private final int id;
    private final boolean needScore;
}
