/*
 * Defers an external index upgrade for a descriptor and a segment. invokeVoid sends it through the
 * session's perform with a new protocol object and discards any result.
 */
package com.minetra.kernel;

import com.minetra.trace.RPCMethod;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

class RemoteSession$114 extends RemoteSession.VoidCall
{
    
    RemoteSession$114(final RemoteSession session, final ExternalIndexDescriptor descriptor,
        final SegmentBase segment)
    {
        // The session is the enclosing instance that the inner VoidCall constructor needs.
        session.super();
        this.session = session;
        this.descriptor = descriptor;
        this.segment = segment;
    }
    
    @Override
    @RPCMethod("REQUEST_EXTERNAL_INDEX_UPGRADE")
    void invokeVoid()
        throws IOException
    {
        // 127 is the request code sent for this operation
        this.session.perform(new RemoteSession$114$1(this, 127, this.descriptor, this.segment));
    }

    final RemoteSession session;
    private final ExternalIndexDescriptor descriptor;
    private final SegmentBase segment;
}
