/*
 * A request-only protocol, typed Void, that sends the root page as a long followed by the
 * checkNextLink flag as a boolean. It defines no reply reading of its own.
 */
package com.minetra.kernel;

import com.minetra.kernel.SocketConnection.ConnectionStream;

import java.io.IOException;

class RemoteSession$81$1 extends RemoteSession.WriteProtocol<Void>
{

	private final long rootpage;

	private final boolean checkNextLink;

	RemoteSession$81$1(RemoteSession$81 call, int requestType, long rootpage, boolean checkNextLink)
	{
		super(requestType);
		this.rootpage = rootpage;
		this.checkNextLink = checkNextLink;
	}

	/* (non-Javadoc)
	 * @see com.minetra.kernel.RemoteSession.WriteProtocol#writeRequest(com.minetra.kernel.SocketConnection.ConnectionStream)
	 */
	@Override
	void writeRequest(ConnectionStream stream) throws IOException
	{
		stream.writeLong(this.rootpage);
		// The boolean must follow the long, because the receiving side reads the fields in that
		// order.
		stream.writeBoolean(this.checkNextLink);
	}

}
