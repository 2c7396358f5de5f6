/*
 * Forwards a segment id, a page and an add flag to the session's set-segment-pages-map call, so
 * the pages map update runs when the request executes; nothing is returned.
 */
package com.minetra.kernel;

import java.io.IOException;

final class SetSegmentPagesMapRequest extends RemoteSession.VoidRequest {

    final RemoteSession session;

    private final String segId;

    private final Page p;

    private final boolean add;

    SetSegmentPagesMapRequest(RemoteSession session, String segId, Page p, boolean add) {
        session.super();
        this.session = session;
        this.segId = segId;
        this.p = p;
        this.add = add;
    }

    @Override
    void executeVoid() throws IOException {
        session.requestSetSegmentPagesMap(segId, p, add);
    }
}
