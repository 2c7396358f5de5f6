package com.minetra.kernel;

import java.io.IOException;

final class SetAllocationExtentSizeRequest extends RemoteSession.VoidRequest {

    final RemoteSession session;

    private final String segId;

    private final int size;

    SetAllocationExtentSizeRequest(RemoteSession session, String segId, int size) {
        session.super();
        this.session = session;
        this.segId = segId;
        this.size = size;
    }

    @Override
    void executeVoid() throws IOException {
        // The segment is named by an id string rather than an SegmentBase. size is forwarded
        // without a range check.
        session.requestSetAllocationExtentSize(segId, size);
    }
}
