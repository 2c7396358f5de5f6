/*
 * Checked call that deletes an external index for a segment and returns the ids of the segments
 * removed, as read by its protocol object.
 */
package com.minetra.kernel;

import com.minetra.trace.RPCMethod;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;
import java.util.Collection;

class RemoteSession$111 extends RemoteSession.CheckedCall
{
    
    RemoteSession$111(final RemoteSession session, final ExternalIndexDescriptor descriptor,
        final SegmentBase segment)
    {
        session.super();
        this.session = session;
        this.descriptor = descriptor;
        this.segment = segment;
    }
    
    /**
     * Builds the protocol object with this call as its owner, so the protocol can reach the
     * session to register each deleted id. The result is cast from the Object that perform
     * returns.
     */
    @RPCMethod("REQUEST_DELETE_EXTERNAL_INDEX")
    Collection<String> deleteExternalIndexSegments()
        throws IOException
    {
        // 125 is the request code sent for this operation
        return (Collection<String>)session.perform(
            new RemoteSession$111$1(this, 125, this.descriptor, this.segment));
    }
    
    @Override
    Object execute()
        throws IOException
    {
        return this.deleteExternalIndexSegments();
    }

    final RemoteSession session;
    private final ExternalIndexDescriptor descriptor;
    private final SegmentBase segment;
}
