/*
 * Defers a Lucene index warm-up request, holding the descriptor, the extensions collection and the
 * PrintWriter until invokeVoid hands them to the session. The collection and writer are stored by
 * reference, not copied, so the session receives them in their state at call time.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;

class RemoteSession$122 extends RemoteSession.VoidCall
{
    
    RemoteSession$122(final RemoteSession session, final ExternalIndexDescriptor descriptor,
        final Collection extensions, final PrintWriter writer)
    {
        session.super();
        this.session = session;
        this.descriptor = descriptor;
        this.extensions = extensions;
        this.writer = writer;
    }
    
    @Override
    void invokeVoid()
        throws IOException
    {
        session.requestLuceneIndexWarmup(this.descriptor, this.extensions, this.writer);
    }

    final RemoteSession session;
    private final ExternalIndexDescriptor descriptor;
    private final Collection extensions;
    private final PrintWriter writer;
}
