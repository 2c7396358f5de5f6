/*
 * Asks the session for the number of keys in one segment's external index and returns that count
 * as a Long. It goes through the session's shared overloaded external index call.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

final class ExternalIndexNumberOfKeysRequest extends RemoteSession.RemoteRequest<Long> {

    final RemoteSession session;

    private final SegmentBase segment;

    /**
     * Passed last to the overloaded call, after the secondary code. The constructor takes it after
     * the segment.
     */
    private final ExternalIndexDescriptor liCtx;

    ExternalIndexNumberOfKeysRequest(RemoteSession session, SegmentBase segment, ExternalIndexDescriptor liCtx) {
        session.super();
        this.session = session;
        this.segment = segment;
        this.liCtx = liCtx;
    }

    @Override
    Long execute() throws IOException {
        // The key-count, value-count, storage-size and remove-all requests share
        // externalIndexOverloadedRequest. Only the secondary code selects the operation.
        return session.externalIndexOverloadedRequest(segment, LineProtocol.ExternalIndexSecondaryCode.NUMBER_OF_KEYS, liCtx);
    }

}
