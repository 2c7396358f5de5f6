/*
 * A request-only protocol for checking pages by list. It sends the segment id, the database page
 * taken from the database reference, and the serialized pages list. It reads nothing back itself.
 */
package com.minetra.kernel;

import com.minetra.core.util.BasicPagesList;
import com.minetra.kernel.SocketConnection.ConnectionStream;

import java.io.IOException;

class RemoteSession$84$1 extends RemoteSession.WriteProtocol<Void>
{

	private final SegmentBase segm;

	private final DatabaseImpl dbRef;

	private final BasicPagesList dbPagesList;
	RemoteSession$84$1(RemoteSession$84 call, int requestType, SegmentBase segm, DatabaseImpl dbRef, BasicPagesList dbPagesList)
	{
		super(requestType);
		this.segm = segm;
		this.dbRef = dbRef;
		this.dbPagesList = dbPagesList;
	}

	/* (non-Javadoc)
	 * @see com.minetra.kernel.RemoteSession.WriteProtocol#writeRequest(com.minetra.kernel.SocketConnection.ConnectionStream)
	 */
    @Override
    void writeRequest(ConnectionStream stream) throws IOException
    {
		stream.writeUTF(segm.getId());
		// getDatabasePage is called when the request is written, not when the protocol is built,
		// so any change to the reference before writing is sent.
		stream.writeLong(dbRef.getDatabasePage());
		stream.writeObject(dbPagesList);
	}

}
