/*
 * Passes a single skip flag to the session's skip-writable-check call when executed. The request
 * holds no other state and returns nothing.
 */
package com.minetra.kernel;

import java.io.IOException;

final class SkipWritableCheckRequest extends RemoteSession.VoidRequest {

    final RemoteSession session;

    private final boolean skip;

    SkipWritableCheckRequest(RemoteSession session, boolean skip) {
        session.super();
        this.session = session;
        this.skip = skip;
    }

    @Override
    void executeVoid() throws IOException {
        session.requestSkipWritableCheck(skip);
    }

}
