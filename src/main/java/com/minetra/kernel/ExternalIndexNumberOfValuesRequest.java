/*
 * Asks for the number of values in an external index. It sends the shared overloaded
 * external-index request with the NUMBER_OF_VALUES secondary code for one segment and index
 * descriptor, and returns the Long the session gives back.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

final class ExternalIndexNumberOfValuesRequest extends RemoteSession.RemoteRequest<Long> {

    final RemoteSession session;

    private final SegmentBase segment;

    private final ExternalIndexDescriptor liCtx;

    ExternalIndexNumberOfValuesRequest(RemoteSession session, SegmentBase segment, ExternalIndexDescriptor liCtx) {
        session.super();
        this.session = session;
        this.segment = segment;
        this.liCtx = liCtx;
    }


    @Override
    Long execute() throws IOException {
        return session.externalIndexOverloadedRequest(segment, LineProtocol.ExternalIndexSecondaryCode.NUMBER_OF_VALUES, liCtx);
    }


}
