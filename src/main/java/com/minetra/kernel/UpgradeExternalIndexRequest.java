/*
 * Upgrades an external index over the session's connection. executeVoid writes the request code,
 * then the index context, then the segment, and calls status; the reply carries no payload.
 */
package com.minetra.kernel;

import com.minetra.trace.RPCMethod;
import com.minetra.xDB_10_3_0.IndexContext;

import java.io.IOException;

final class UpgradeExternalIndexRequest extends RemoteSession.VoidRequest {

    final RemoteSession session;

    private final IndexContext liCtx;

    private final SegmentBase segment;

    UpgradeExternalIndexRequest(RemoteSession session, IndexContext liCtx, SegmentBase segment) {
        session.super();
        this.session = session;
        this.liCtx = liCtx;
        this.segment = segment;
    }

    @Override
    @RPCMethod("REQUEST_EXTERNAL_INDEX_UPGRADE")
    void executeVoid() throws IOException {
        session.sendRequest(127);
        liCtx.writeTo(session.connection);
        segment.write(session.connection);
        // There is no reply data to read, so status is the last step of the exchange.
        session.status();
    }

}
