/*
 * Deletes an external index over the session's connection and returns the segment ids the reply
 * lists. execute writes the request code, the index context and the segment, then calls status,
 * then reads a count and that many strings.
 */
package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.minetra.trace.RPCMethod;
import com.minetra.xDB_10_3_0.IndexContext;

import java.io.IOException;
import java.util.Collection;

final class DeleteExternalIndexRequest extends RemoteSession.RemoteRequest<Collection<String>> {

    final RemoteSession session;

    private final IndexContext liCtx;

    private final SegmentBase segment;

    DeleteExternalIndexRequest(RemoteSession session, IndexContext liCtx, SegmentBase segment) {
        session.super();
        this.session = session;
        this.liCtx = liCtx;
        this.segment = segment;
    }

    @Override
    @RPCMethod("REQUEST_DELETE_EXTERNAL_INDEX")
    Collection<String> execute() throws IOException {
        session.sendRequest(125);
        liCtx.writeTo(session.connection);
        segment.write(session.connection);
        session.status();
        // For example, a count of 2 makes the loop read two UTF strings, while a count of 0 or
        // less reads none and gives an empty list.
        int deletedSegmentIdsSize = session.connection.readInt();
        Collection<String> deletedSegmIds = Lists.newArrayList();
        for (int i = 0; i < deletedSegmentIdsSize; i++) {
            deletedSegmIds.add(session.connection.readUTF());
        }
        // Each id goes to addLuceneSegmentDelete only after the whole reply has been read.
        for (String id : deletedSegmIds) {
            session.addLuceneSegmentDelete(id);
        }
        return deletedSegmIds;
    }

}
