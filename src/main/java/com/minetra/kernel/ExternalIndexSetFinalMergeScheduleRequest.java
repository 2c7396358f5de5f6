/*
 * Sets the final merge schedule of one segment's external index. As a void request, it forwards
 * the segment, the schedule string and the descriptor to the session and expects no reply value.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

final class ExternalIndexSetFinalMergeScheduleRequest extends RemoteSession.VoidRequest {

    final RemoteSession session;

    private final SegmentBase segment;

    /**
     * Passed between the segment and the descriptor, matching the constructor's parameter order.
     */
    private final String schedule;

    private final ExternalIndexDescriptor liCtx;

    ExternalIndexSetFinalMergeScheduleRequest(RemoteSession session, SegmentBase segment, String schedule, ExternalIndexDescriptor liCtx) {
        session.super();
        this.session = session;
        this.segment = segment;
        this.schedule = schedule;
        this.liCtx = liCtx;
    }

    @Override
    void executeVoid() throws IOException {
        // This class does no parsing or validation of the schedule string; it is forwarded as
        // given.
        session.requestExternalIndexSetFinalMergeSchedule(segment, schedule, liCtx);
    }


}
