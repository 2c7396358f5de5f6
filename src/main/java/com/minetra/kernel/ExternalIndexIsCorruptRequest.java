/*
 * Pairs a segment with an external index descriptor and, when executed, returns the Boolean
 * corruption verdict the session reports for that index.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

final class ExternalIndexIsCorruptRequest extends RemoteSession.RemoteRequest<Boolean> {

    final RemoteSession session;

    /**
     * Named segmentRef, as in the consistency-check request, but passed the same way as the
     * segment fields elsewhere.
     */
    private final SegmentBase segmentRef;

    private final ExternalIndexDescriptor liCtx;

    ExternalIndexIsCorruptRequest(RemoteSession session, SegmentBase segmentRef, ExternalIndexDescriptor liCtx) {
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
