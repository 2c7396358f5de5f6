/*
 * Requests the next results for the index query known by an int id, optionally with scores, and
 * returns the session's IndexQueryResults.
 */
package com.minetra.kernel;

import java.io.IOException;

final class IndexNextValueRequest extends RemoteSession.RemoteRequest<IndexQueryIterator.IndexQueryResults> {

    final RemoteSession session;

    /**
     * A plain int handle that this class neither checks nor range-limits.
     */
    private final int id;

    private final boolean needScore;

    IndexNextValueRequest(RemoteSession session, int id, boolean needScore) {
        session.super();
        this.session = session;
        this.id = id;
        this.needScore = needScore;

    }

    @Override
    IndexQueryIterator.IndexQueryResults execute() throws IOException {
        // Asks for the next IndexIterator.Values for this id, with needScore forwarded as given.
        return session.requestIndexNextValueWithScore(id, needScore);
    }

}
