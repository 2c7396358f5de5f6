package com.minetra.kernel;

import com.minetra.xDB_10_3_0.IndexContext;

import java.io.IOException;

final class ExternalIndexIsCorruptRequest extends RemoteSession.RemoteRequest<Boolean> {

    final RemoteSession session;

    private final SegmentBase segmentRef;

    private final IndexContext liCtx;

    ExternalIndexIsCorruptRequest(RemoteSession session, SegmentBase segmentRef, IndexContext liCtx) {
        session.super();
        this.session = session;
        this.segmentRef = segmentRef;
        this.liCtx = liCtx;
    }

    @Override
    Boolean execute() throws IOException {
        // The session's Boolean is returned as is, without being unboxed here.
        return session.requestExternalIndexIsCorrupt(segmentRef, liCtx);
    }
}
