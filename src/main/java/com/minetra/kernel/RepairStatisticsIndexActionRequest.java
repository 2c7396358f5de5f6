/*
 * Runs the statistics index repair action through session.requestRepairStatisticsIndexAction with
 * the fourth argument fixed to true. Option, blackLists, params, the ReportPrinter and the
 * descriptor are forwarded unchanged.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import com.minetra.util.ReportPrinter;

import java.io.IOException;
import java.util.Map;

final class RepairStatisticsIndexActionRequest extends RemoteSession.VoidRequest {

    final RemoteSession session;

    private final Object option;

    private final long blackLists;

    private final Map params;

    private final ReportPrinter pw;

    private final ExternalIndexDescriptor  liCtx;

    RepairStatisticsIndexActionRequest(RemoteSession session, Object option, long blackLists, Map params, ReportPrinter pw, ExternalIndexDescriptor liCtx) {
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
        // Keep the literal true here, because it selects this variant. The other five arguments
        // follow constructor order.
        session.requestRepairStatisticsIndexAction(option, blackLists, params, true, pw, liCtx);
    }


}
