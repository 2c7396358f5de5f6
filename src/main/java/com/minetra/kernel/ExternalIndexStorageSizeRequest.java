/*
 * Reads the storage size of a segment's external index. It sends the shared overloaded
 * external-index request with the STORAGE_SIZE secondary code and passes back the Long the session
 * returns unchanged.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

final class ExternalIndexStorageSizeRequest extends RemoteSession.RemoteRequest<Long> {

    final RemoteSession session;

    private final SegmentBase segment;

    private final ExternalIndexDescriptor liCtx;

    ExternalIndexStorageSizeRequest(RemoteSession session, SegmentBase segment, ExternalIndexDescriptor liCtx) {
        session.super();
        this.session = session;
        this.segment = segment;
        this.liCtx = liCtx;
    }


    @Override
    Long execute() throws IOException {
        return session.externalIndexOverloadedRequest(segment, LineProtocol.ExternalIndexSecondaryCode.STORAGE_SIZE, liCtx);
    }

}
