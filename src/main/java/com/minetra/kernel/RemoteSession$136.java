/*
 * Defers setting the final merge schedule of an external index. The schedule string is kept as
 * given, with no parsing or checks here, and invokeVoid forwards the segment, schedule and
 * descriptor to the session.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

class RemoteSession$136 extends RemoteSession.VoidCall
{
    
    RemoteSession$136(final RemoteSession session, final SegmentBase segment,
        final String schedule, final ExternalIndexDescriptor descriptor)
    {
        session.super();
        this.session = session;
        this.segment = segment;
        this.schedule = schedule;
        this.descriptor = descriptor;
    }
    
    @Override
    void invokeVoid()
        throws IOException
    {
        this.session.requestExternalIndexSetFinalMergeSchedule(this.segment, this.schedule,
            this.descriptor);
    }

    final RemoteSession session;
    private final SegmentBase segment;
    private final String schedule;
    private final ExternalIndexDescriptor descriptor;
}
