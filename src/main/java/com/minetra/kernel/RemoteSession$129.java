/*
 * Defers removal of keys from an external index. The segment, key tree, value, index options and
 * descriptor are kept in final fields and passed to the session in that order when invokeVoid
 * runs. The tree collection is held by reference, so later changes to it reach the session.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;
import java.util.Collection;

class RemoteSession$129 extends RemoteSession.VoidCall
{
    
    RemoteSession$129(final RemoteSession session, final SegmentBase segment,
        final Collection tree, final long value, final int indexOptions,
        final ExternalIndexDescriptor descriptor)
    {
        session.super();
        this.session = session;
        this.segment = segment;
        this.tree = tree;
        this.value = value;
        this.indexOptions = indexOptions;
        this.descriptor = descriptor;
    }
    
    @Override
    void invokeVoid()
        throws IOException
    {
        session.requestExternalIndexRemoveKeys(this.segment, this.tree, this.value,
            this.indexOptions, this.descriptor);
    }

    final RemoteSession session;
    private final SegmentBase segment;
    private final Collection tree;
    private final long value;
    private final int indexOptions;
    private final ExternalIndexDescriptor descriptor;
}
