/*
 * Holds a segment, a path string, a MinetraSubPathIf, an index descriptor and a consistency flag.
 * When run as a void request, it hands all of them to session.requestExternalIndexAskRequest and
 * returns nothing.
 */
package com.minetra.kernel;

import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

final class ExternalIndexAskRequest extends RemoteSession.VoidRequest {

    /**
     * Unlike the private fields, this field is package-visible. It holds the same session object
     * that serves as the enclosing instance.
     */
    final RemoteSession session;

    private final SegmentBase segment;

    private final String path;

    private final MinetraSubPathIf request;

    private final ExternalIndexDescriptor liCtx;

    private final boolean checkConsistency;

    ExternalIndexAskRequest(RemoteSession session, SegmentBase segment, String path, MinetraSubPathIf request, ExternalIndexDescriptor liCtx, boolean checkConsistency) {
        session.super();
        this.session = session;
        this.segment = segment;
        this.path = path;
        this.request = request;
        this.liCtx = liCtx;
        this.checkConsistency = checkConsistency;
    }

    @Override
    void executeVoid() throws IOException {
        // Forwards path together with the MinetraSubPathIf request. checkConsistency comes after the
        // index context, in the session method's order.
        session.requestExternalIndexAskRequest(segment, path, request, liCtx, checkConsistency);
    }

}
