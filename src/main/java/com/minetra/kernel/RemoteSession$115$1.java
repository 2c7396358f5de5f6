/*
 * Protocol object for the structures-pages request. The request body is only the descriptor, and
 * the reply is a count followed by that many longs, which are collected into a list.
 */
package com.minetra.kernel;

import com.minetra.core.util.ArrayListLong;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;
import java.util.List;

class RemoteSession$115$1 extends RemoteSession.WriteProtocol
{
    
    RemoteSession$115$1(final RemoteSession$115 pagesCall, final int requestCode,
        final ExternalIndexDescriptor descriptor)
    {
        super(requestCode);
        this.pagesCall = pagesCall;
        this.descriptor = descriptor;
    }
    
    @Override
    void writeRequest(final SocketConnection.ConnectionStream io)
        throws IOException
    {
        this.descriptor.write(io);
    }
    
    List<Long> readLongList(final SocketConnection.ConnectionStream io)
        throws IOException
    {
        // ArrayListLong serves as the List<Long> the caller receives, and a count of zero or less
        // leaves it empty.
        final List<Long> result = (List<Long>)new ArrayListLong();
        // The count is read once before the loop, so a count of 3, for example, consumes exactly
        // three further readLong calls.
        for (int num = io.readInt(), i = 0; i < num; ++i) {
            result.add(io.readLong());
        }
        return result;
    }
    
    @Override
    Object readResponse(final SocketConnection.ConnectionStream io)
        throws IOException
    {
        return this.readLongList(io);
    }

    final RemoteSession$115 pagesCall;
    private final ExternalIndexDescriptor descriptor;
}
