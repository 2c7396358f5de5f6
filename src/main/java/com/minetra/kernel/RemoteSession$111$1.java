/*
 * Protocol object for deleting an external index. It writes the descriptor and then the segment,
 * and reads back a count-prefixed list of deleted segment ids. It registers each id with the
 * owning session through the delete call before returning the list.
 */
package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;
import java.util.Collection;

class RemoteSession$111$1 extends RemoteSession.WriteProtocol
{
    
    RemoteSession$111$1(final RemoteSession$111 deleteCall, final int requestCode,
        final ExternalIndexDescriptor descriptor, final SegmentBase segment)
    {
        super(requestCode);
        this.deleteCall = deleteCall;
        this.descriptor = descriptor;
        this.segment = segment;
    }
    
    @Override
    void writeRequest(final SocketConnection.ConnectionStream io)
        throws IOException
    {
        // Descriptor goes before segment, the same order that the upgrade request uses.
        this.descriptor.write(io);
        this.segment.write(io);
    }
    
    Collection<String> readDeletedSegmentIds(final SocketConnection.ConnectionStream io)
        throws IOException
    {
        final int deletedSegmentIdsSize = io.readInt();
        // A count of zero yields an empty list and registers nothing, and a negative count also
        // skips the loop.
        final Collection<String> deletedSegmIds = (Collection<String>)Lists.<String>newArrayList();
        for (int i = 0; i < deletedSegmentIdsSize; ++i) {
            deletedSegmIds.add(io.readUTF());
        }
        // Ids are registered only after all of them are read, so an IOException partway through
        // the list registers none.
        for (final String id : deletedSegmIds) {
            this.deleteCall.session.addLuceneSegmentDelete(id);
        }
        return deletedSegmIds;
    }
    
    @Override
    Object readResponse(final SocketConnection.ConnectionStream io)
        throws IOException
    {
        return this.readDeletedSegmentIds(io);
    }

    final RemoteSession$111 deleteCall;
    private final ExternalIndexDescriptor descriptor;
    private final SegmentBase segment;
}
