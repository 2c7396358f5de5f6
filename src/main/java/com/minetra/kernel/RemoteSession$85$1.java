/*
 * Asks whether a page is on the free pages list. writeRequest sends the segment id, the database
 * page of the reference and the page id. readResponse returns the single boolean that the remote
 * side replies with.
 */
package com.minetra.kernel;

import com.minetra.kernel.SocketConnection.ConnectionStream;

import java.io.IOException;

class RemoteSession$85$1 extends RemoteSession.WriteProtocol
{

	private final SegmentBase segm;

	private final DatabaseImpl dbRef;

	private final long pageid;

	RemoteSession$85$1(RemoteSession$85 call, int requestType, SegmentBase segm, DatabaseImpl dbRef, long pageid)
	{
		super(requestType);
		this.segm = segm;
		this.dbRef = dbRef;
		this.pageid = pageid;
	}

	/* (non-Javadoc)
	 * @see com.minetra.kernel.RemoteSession.WriteProtocol#writeRequest(com.minetra.kernel.SocketConnection.ConnectionStream)
	 */
    @Override
    void writeRequest(ConnectionStream stream) throws IOException
    {
		// The fields go out in a fixed order, the UTF id followed by two longs, and the reader
		// must expect that same order.
		stream.writeUTF(this.segm.getId());
		stream.writeLong(dbRef.getDatabasePage());
		stream.writeLong(pageid);
	}

	Boolean readFreePageFlag(ConnectionStream stream) throws IOException
	{
		return stream.readBoolean();
	}

    /* (non-Javadoc)
     * @see com.minetra.kernel.RemoteSession.WriteProtocol#readResponse(com.minetra.kernel.SocketConnection.ConnectionStream)
     */
    @Override
    Boolean readResponse(ConnectionStream stream) throws IOException
    {
        return readFreePageFlag(stream);
    }
}
