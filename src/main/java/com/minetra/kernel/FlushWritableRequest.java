/*
 * Forwards one cached page and an updated flag to the session's flush-writable call, so the flush
 * waits until the request executes; it returns nothing.
 */
package com.minetra.kernel;

import java.io.IOException;

final class FlushWritableRequest extends RemoteSession.VoidRequest {

    final RemoteSession session;

    private final CachedPage pageImpl;

    private final boolean updated;

    FlushWritableRequest(RemoteSession session, CachedPage pageImpl, boolean updated) {
        session.super();
        this.session = session;
        this.pageImpl = pageImpl;
        this.updated = updated;
    }

    @Override
    void executeVoid() throws IOException {
        session.requestFlushWritable(pageImpl, updated);
    }

}
