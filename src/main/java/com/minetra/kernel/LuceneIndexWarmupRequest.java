/*
 * Warms up a Lucene index named by an external index descriptor. It forwards the descriptor, a raw
 * collection of extensions and a PrintWriter to the session, and returns nothing to the caller.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;

final class LuceneIndexWarmupRequest extends RemoteSession.VoidRequest {

    final RemoteSession session;

    private final ExternalIndexDescriptor liCtx;

    private final Collection extensions;

    private final PrintWriter pw;

    LuceneIndexWarmupRequest(RemoteSession session, ExternalIndexDescriptor liCtx, Collection extensions, PrintWriter pw) {
        session.super();
        this.session = session;
        this.liCtx = liCtx;
        this.extensions = extensions;
        this.pw = pw;
    }

    @Override
    void executeVoid() throws IOException {
        session.requestLuceneIndexWarmup(liCtx, extensions, pw);
    }

}
