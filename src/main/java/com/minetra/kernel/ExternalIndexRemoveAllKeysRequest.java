/*
 * Clears every key from an external index of a segment. executeVoid sends the overloaded
 * external-index request with the REMOVE_ALL_KEYS secondary code and ignores the value that call
 * returns, since this request has no result.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

final class ExternalIndexRemoveAllKeysRequest extends RemoteSession.VoidRequest {

    final RemoteSession session;

    private final SegmentBase segment;

    private final ExternalIndexDescriptor liCtx;

    ExternalIndexRemoveAllKeysRequest(RemoteSession session, SegmentBase segment, ExternalIndexDescriptor liCtx) {
        session.super();
        this.session = session;
        this.segment = segment;
        this.liCtx = liCtx;
    }

    @Override
    void executeVoid() throws IOException {
        session.externalIndexOverloadedRequest(segment, LineProtocol.ExternalIndexSecondaryCode.REMOVE_ALL_KEYS, liCtx);
    }

}
