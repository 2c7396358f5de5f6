/*
 * Holds two segment references and two descriptors, and hands all four to the session's add-index
 * request when invokeVoid runs. The order segmentRef, segmentRef2, descriptor, descriptor2 must
 * match the session method, because a swapped pair of the same type would still compile.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

class RemoteSession$107 extends RemoteSession.VoidCall
{
    
    RemoteSession$107(final RemoteSession session, final SegmentBase segmentRef,
        final SegmentBase segmentRef2, final ExternalIndexDescriptor descriptor,
        final ExternalIndexDescriptor descriptor2)
    {
        session.super();
        this.session = session;
        this.segmentRef = segmentRef;
        this.segmentRef2 = segmentRef2;
        this.descriptor = descriptor;
        this.descriptor2 = descriptor2;
    }
    
    @Override
    void invokeVoid()
        throws IOException
    {
        session.requestExternalIndexAddIndex(this.segmentRef, this.segmentRef2, this.descriptor,
            this.descriptor2);
    }

    final RemoteSession session;
    private final SegmentBase segmentRef;
    private final SegmentBase segmentRef2;
    private final ExternalIndexDescriptor descriptor;
    private final ExternalIndexDescriptor descriptor2;
}
