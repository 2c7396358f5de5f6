package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import com.minetra.util.ReportPrinter;

import java.io.IOException;
import java.util.Set;

final class ExternalIndexCheckConsistencyRequest extends RemoteSession.RemoteRequest<Boolean> {

    final RemoteSession session;

    private final SegmentBase segmentRef;

    private final Set acceptedNodeTypes;

    private final ReportPrinter pw;

    private final int indexOptions;

    private final boolean basicCheck;

    private final ExternalIndexDescriptor liCtx;

    ExternalIndexCheckConsistencyRequest(RemoteSession session, SegmentBase segmentRef, Set acceptedNodeTypes, ReportPrinter pw, int indexOptions, boolean basicCheck, ExternalIndexDescriptor liCtx) {
        session.super();
        this.session = session;
        this.segmentRef = segmentRef;
        this.acceptedNodeTypes = acceptedNodeTypes;
        this.pw = pw;
        this.indexOptions = indexOptions;
        this.basicCheck = basicCheck;
        this.liCtx = liCtx;
    }


    @Override
    Boolean execute() throws IOException {
        // acceptedNodeTypes is a raw Set and gets no element type check. The ReportPrinter,
        // indexOptions and basicCheck follow it in constructor order, with the index context last.
        return session.requestExternalIndexCheckConsistency(segmentRef, acceptedNodeTypes, pw, indexOptions, basicCheck, liCtx);
    }

}
