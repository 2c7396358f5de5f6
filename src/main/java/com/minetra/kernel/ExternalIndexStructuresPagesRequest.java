/*
 * Fetches the structures pages of an external index as a list of longs. execute writes the request
 * code and the index context, calls status, then reads a count and that many longs into an
 * ArrayListLong.
 */
package com.minetra.kernel;

import com.minetra.core.util.ArrayListLong;
import com.minetra.trace.RPCMethod;
import com.minetra.xDB_10_3_0.IndexContext;

import java.io.IOException;
import java.util.List;

final class ExternalIndexStructuresPagesRequest extends RemoteSession.RemoteRequest<List<Long>> {

    final RemoteSession session;

    private final IndexContext liCtx;

    ExternalIndexStructuresPagesRequest(RemoteSession session, IndexContext liCtx) {
        session.super();
        this.session = session;
        this.liCtx = liCtx;
    }

    @Override
    @RPCMethod("REQUEST_EXTERNAL_INDEX_STRUCTURES_PAGES")
    List<Long> execute() throws IOException {
        List<Long> result = new ArrayListLong();
        session.sendRequest(126);
        liCtx.writeTo(session.connection);
        session.status();
        // For example, a count of 3 reads three longs, while zero or a negative count leaves the
        // list empty.
        int num = session.connection.readInt();
        for (int i = 0; i < num; i++) {
            result.add(session.connection.readLong());
        }
        return result;
    }

}
