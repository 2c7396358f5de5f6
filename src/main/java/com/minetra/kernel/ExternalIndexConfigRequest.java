/*
 * Wraps a single index descriptor in a request whose execute asks the session for that external
 * index's configuration and returns the MinetraExternalIndexConfigurationIf it gets back.
 */
package com.minetra.kernel;

import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

final class ExternalIndexConfigRequest extends RemoteSession.RemoteRequest<MinetraExternalIndexConfigurationIf> {

    final RemoteSession session;

    /**
     * This descriptor is the only input, so unlike the segment-scoped requests no segment is
     * involved.
     */
    private final ExternalIndexDescriptor liCtx;

    ExternalIndexConfigRequest(RemoteSession session, ExternalIndexDescriptor liCtx) {
        session.super();
        this.session = session;
        this.liCtx = liCtx;
    }


    @Override
    MinetraExternalIndexConfigurationIf execute() throws IOException {
        // Only the index context is passed. The configuration object comes straight from the
        // session call.
        return session.requestExternalIndexConfig(liCtx);
    }
}
