/*
 * Defers a request to add keys to an external index. The constructor stores all seven arguments
 * unchanged in final fields, and invokeVoid later passes them to the session in the same order.
 * Nothing is validated or copied here, and the tree collection is held only by reference, so any
 * change made to it before invokeVoid runs is what the session receives.
 */
package com.minetra.kernel;

import com.minetra.util.ComparableRange;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;
import java.util.Collection;

class RemoteSession$105 extends RemoteSession.VoidCall
{
    
    RemoteSession$105(final RemoteSession session, final SegmentBase segment,
        final Collection tree, final long nodeID, final ComparableRange dateRange,
        final boolean noLogging, final int indexOptions, final ExternalIndexDescriptor descriptor)
    {
        // Binds the enclosing session that the inner VoidCall superclass requires.
        session.super();
        this.session = session;
        this.segment = segment;
        this.tree = tree;
        this.nodeID = nodeID;
        this.dateRange = dateRange;
        this.noLogging = noLogging;
        this.indexOptions = indexOptions;
        this.descriptor = descriptor;
    }
    
    @Override
    void invokeVoid()
        throws IOException
    {
        session.requestExternalIndexAddKeys(this.segment, this.tree, this.nodeID, this.dateRange,
            this.noLogging, this.indexOptions, this.descriptor);
    }

    final RemoteSession session;
    private final SegmentBase segment;
    private final Collection tree;
    private final long nodeID;
    private final ComparableRange dateRange;
    private final boolean noLogging;
    private final int indexOptions;
    private final ExternalIndexDescriptor descriptor;
}
