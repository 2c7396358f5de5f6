/*
 * Checked call that runs a consistency check on an external index through the session and returns
 * its Boolean result. The segment, accepted node types, ReportPrinter, index options, basicCheck
 * flag and descriptor are stored unchanged and forwarded in that order. The printer is passed by
 * reference, so any output the session writes to it reaches the caller's printer.
 */
package com.minetra.kernel;

import com.minetra.util.ReportPrinter;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;
import java.util.Set;

class RemoteSession$148 extends RemoteSession.CheckedCall
{
    
    RemoteSession$148(final RemoteSession session, final SegmentBase segmentRef,
        final Set acceptedNodeTypes, final ReportPrinter pw, final int indexOptions,
        final boolean basicCheck, final ExternalIndexDescriptor descriptor)
    {
        session.super();
        this.session = session;
        this.segmentRef = segmentRef;
        this.acceptedNodeTypes = acceptedNodeTypes;
        this.pw = pw;
        this.indexOptions = indexOptions;
        this.basicCheck = basicCheck;
        this.descriptor = descriptor;
    }
    
    Boolean checkConsistency()
        throws IOException
    {
        return session.requestExternalIndexCheckConsistency(this.segmentRef, this.acceptedNodeTypes,
            this.pw, this.indexOptions, this.basicCheck, this.descriptor);
    }
    
    @Override
    Object execute()
        throws IOException
    {
        return this.checkConsistency();
    }

    final RemoteSession session;
    private final SegmentBase segmentRef;
    private final Set acceptedNodeTypes;
    private final ReportPrinter pw;
    private final int indexOptions;
    private final boolean basicCheck;
    private final ExternalIndexDescriptor descriptor;
}
