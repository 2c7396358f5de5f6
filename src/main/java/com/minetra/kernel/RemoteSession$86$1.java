/*
 * A request-only protocol, typed Void, whose request body is the single page id written as a long.
 * It is built with whatever request type its caller passes.
 */
package com.minetra.kernel;

import com.minetra.kernel.SocketConnection.ConnectionStream;

import java.io.IOException;

class RemoteSession$86$1 extends RemoteSession.WriteProtocol<Void>
{

	private final long pageid;

	RemoteSession$86$1(RemoteSession$86 call, int requestType, long pageid)
	{
		super(requestType);
		this.pageid = pageid;
	}

	/* (non-Javadoc)
	 * @see com.minetra.kernel.RemoteSession.WriteProtocol#writeRequest(com.minetra.kernel.SocketConnection.ConnectionStream)
	 */
    @Override
    void writeRequest(ConnectionStream stream) throws IOException
    {
		stream.writeLong(pageid);
	}

}
