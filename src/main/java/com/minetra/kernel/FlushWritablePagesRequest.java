/*
 * Asks the session to flush a segment's writable pages to disk. The request carries only the
 * segment and returns nothing; the annotation on executeVoid gives its RPC name.
 */
package com.minetra.kernel;

import com.minetra.trace.RPCMethod;

import java.io.IOException;

final class FlushWritablePagesRequest extends RemoteSession.VoidRequest {

    final RemoteSession session;

    private final SegmentBase segment;

    FlushWritablePagesRequest(RemoteSession session, SegmentBase segment) {
        session.super();
        this.session = session;
        this.segment = segment;
    }

    @Override
    @RPCMethod("REQUEST_FLUSH_WRITABLE_PAGES_ON_DISK")
    void executeVoid() throws IOException {
        session.requestFlushWritablePagesOnDisk(segment);
    }

}
