/*
 * Packages a request that asks the session to corrupt a segment of a database in a chosen way,
 * with an extra untyped parameter. Execution returns nothing and only forwards the four values.
 */
package com.minetra.kernel;

import java.io.IOException;

final class CorruptSegmentRequest extends RemoteSession.VoidRequest {

    final RemoteSession session;

    private final DatabaseImpl database;

    private final String segmId;

    private final Segment.SegmentCorruptionType corruptionType;

    private final Object param;

    CorruptSegmentRequest(RemoteSession session, DatabaseImpl database, String segmId, Segment.SegmentCorruptionType corruptionType, Object param) {
        session.super();
        this.session = session;
        this.database = database;
        this.segmId = segmId;
        this.corruptionType = corruptionType;
        this.param = param;
    }

    @Override
    void executeVoid() throws IOException {
        // param is a plain Object and gets no type check here before it is forwarded.
        session.requestCorruptSegment(database, segmId, corruptionType, param);
    }

}
