/*
 * Checked call that returns the list of longs read for the structures-pages request of one
 * descriptor, obtained by passing a new protocol object to the session's perform.
 */
package com.minetra.kernel;

import com.minetra.trace.RPCMethod;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;
import java.util.List;

class RemoteSession$115 extends RemoteSession.CheckedCall
{
    
    RemoteSession$115(final RemoteSession session, final ExternalIndexDescriptor descriptor)
    {
        session.super();
        this.session = session;
        this.descriptor = descriptor;
    }
    
    /**
     * The cast relies on the protocol's readResponse returning the List<Long> that readLongList
     * builds.
     */
    @RPCMethod("REQUEST_EXTERNAL_INDEX_STRUCTURES_PAGES")
    List<Long> getStructuresPages()
        throws IOException
    {
        // 126 is the request code sent for this operation
        return (List<Long>)session.perform(new RemoteSession$115$1(this, 126, this.descriptor));
    }
    
    @Override
    Object execute()
        throws IOException
    {
        return this.getStructuresPages();
    }

    final RemoteSession session;
    private final ExternalIndexDescriptor descriptor;
}
