/*
 * Exchanges a pages list with the remote side. writeRequest sends the segment id, the database
 * page and the caller's BasicPagesList. readResponse deserializes the returned list and copies it
 * into that same caller-owned list, so the result arrives by changing the caller's object rather
 * than as a return value.
 */
package com.minetra.kernel;

import com.minetra.core.util.BasicPagesList;
import com.minetra.kernel.SocketConnection.ConnectionStream;

import java.io.IOException;

class RemoteSession$83$1 extends RemoteSession.WriteProtocol
{

	private final SegmentBase segm;

	private final long dbpage;

	private final BasicPagesList dbPagesList;

	RemoteSession$83$1(RemoteSession$83 call, int requestType, SegmentBase segm, long dbpage, BasicPagesList dbPagesList)
	{
		super(requestType);
		this.segm = segm;
		this.dbpage = dbpage;
		this.dbPagesList = dbPagesList;
	}

	/* (non-Javadoc)
	 * @see com.minetra.kernel.RemoteSession.WriteProtocol#writeRequest(com.minetra.kernel.SocketConnection.ConnectionStream)
	 */
	@Override
	void writeRequest(ConnectionStream stream) throws IOException
	{
		stream.writeUTF(segm.getId());
		stream.writeLong(dbpage);
		stream.writeObject(dbPagesList);
	}

	Void readPagesList(ConnectionStream stream) throws IOException
	{
		BasicPagesList pagesList = (BasicPagesList) stream.readObject();
		// copyFrom updates the list the caller passed in. The method then returns null to satisfy
		// the Void result.
		dbPagesList.copyFrom(pagesList);
		return null;
	}

	/* (non-Javadoc)
	 * @see com.minetra.kernel.RemoteSession.WriteProtocol#readResponse(com.minetra.kernel.SocketConnection.ConnectionStream)
	 */
    @Override
    Void readResponse(ConnectionStream stream) throws IOException
    {
		return readPagesList(stream);
	}
}
