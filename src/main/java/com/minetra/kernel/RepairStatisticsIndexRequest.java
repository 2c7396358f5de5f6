/*
 * Calls the same session repair method as the action variant and holds the same six inputs, but
 * sends false as the fourth argument. Nothing is returned.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import com.minetra.util.ReportPrinter;

import java.io.IOException;
import java.util.Map;

final class RepairStatisticsIndexRequest extends RemoteSession.VoidRequest {

    final RemoteSession session;

    /**
     * Typed as Object, so any value compiles here. What it means is left to the session method.
     */
    private final Object option;

    private final long blackLists;

    /**
     * A raw Map, forwarded by reference without being copied or checked.
     */
    private final Map params;

    private final ReportPrinter pw;

    private final ExternalIndexDescriptor liCtx;

    RepairStatisticsIndexRequest(RemoteSession session, Object option, long blackLists, Map params, ReportPrinter pw, ExternalIndexDescriptor liCtx) {
        session.super();
        this.session = session;
        this.option = option;
        this.blackLists = blackLists;
        this.params = params;
        this.pw = pw;
        this.liCtx = liCtx;
    }

    @Override
    void executeVoid() throws IOException {
        // Differs from RepairStatisticsIndexActionRequest only in passing false where that class
        // passes true. Everything else is forwarded unchanged.
        session.requestRepairStatisticsIndexAction(option, blackLists, params, false, pw, liCtx);
    }


}
