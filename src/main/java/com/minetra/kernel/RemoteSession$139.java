/*
 * Defers setting the final-merge logging options of an external index. The segment, descriptor and
 * MergeLoggingOptions value are kept until invokeVoid forwards them to the session in that order.
 * The descriptor comes second here, whereas in the merge schedule call it comes last.
 */
package com.minetra.kernel;

import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

class RemoteSession$139 extends RemoteSession.VoidCall
{
    
    RemoteSession$139(final RemoteSession session, final SegmentBase segment,
        final ExternalIndexDescriptor descriptor,
        final MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions options)
    {
        session.super();
        this.session = session;
        this.segment = segment;
        this.descriptor = descriptor;
        this.options = options;
    }
    
    @Override
    void invokeVoid()
        throws IOException
    {
        this.session.requestExternalIndexSetFinalMergeNoLogging(this.segment, this.descriptor,
            this.options);
    }

    final RemoteSession session;
    private final SegmentBase segment;
    private final ExternalIndexDescriptor descriptor;
    private final MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions options;
}
