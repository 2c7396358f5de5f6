/*
 * Removes one path from an external index of a segment. It forwards the path, the index descriptor
 * and a consistency-check flag to the session, and execution returns nothing.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

final class ExternalIndexRemoveSubpathRequest extends RemoteSession.VoidRequest {

    final RemoteSession session;

    private final SegmentBase segment;

    private final String path;

    private final ExternalIndexDescriptor liCtx;

    /**
     * checkConsistency is only passed through; the session method decides what it does.
     */
    private final boolean checkConsistency;

    ExternalIndexRemoveSubpathRequest(RemoteSession session, SegmentBase segment, String path, ExternalIndexDescriptor liCtx, boolean checkConsistency) {
        session.super();
        this.session = session;
        this.segment = segment;
        this.path = path;
        this.liCtx = liCtx;
        this.checkConsistency = checkConsistency;
    }

    @Override
    void executeVoid() throws IOException {
        session.requestExternalIndexRemoveSubpath(segment, path, liCtx, checkConsistency);
    }

}
