/*
 * Sets the merge logging options for an external index of a segment. It hands the segment, the
 * index descriptor and the chosen MergeLoggingOptions to the session, and returns nothing.
 */
package com.minetra.kernel;

import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

final class ExternalIndexSetFinalMergeNoLoggingRequest extends RemoteSession.VoidRequest {

    final RemoteSession session;

    private final SegmentBase segment;

    private final ExternalIndexDescriptor liCtx;

    /**
     * Although named value, this holds the options constructor argument, stored unchanged and
     * forwarded as the last argument.
     */
    private final MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions value;

    ExternalIndexSetFinalMergeNoLoggingRequest(RemoteSession session, SegmentBase segment,
                                               ExternalIndexDescriptor liCtx, MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions options) {
        session.super();
        this.session = session;
        this.segment = segment;
        this.liCtx = liCtx;
        this.value = options;

    }

    @Override
    void executeVoid() throws IOException {
        session.requestExternalIndexSetFinalMergeNoLogging(segment, liCtx, value);
    }

}
