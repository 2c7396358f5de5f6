/*
 * Captures a segment and a descriptor so that a later invokeVoid can ask the session to update an
 * external index name with exactly those values.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

class RemoteSession$102 extends RemoteSession.VoidCall
{
    
    RemoteSession$102(final RemoteSession session, final SegmentBase segment,
        final ExternalIndexDescriptor descriptor)
    {
        // Supplies the session as the enclosing instance that the inner VoidCall superclass needs.
        session.super();
        this.session = session;
        this.segment = segment;
        this.descriptor = descriptor;
    }
    
    @Override
    void invokeVoid()
        throws IOException
    {
        session.requestExternalIndexUpdateName(this.segment, this.descriptor);
    }

    final RemoteSession session;
    private final SegmentBase segment;
    private final ExternalIndexDescriptor descriptor;
}
