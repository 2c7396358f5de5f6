/*
 * Fetches compression mapping ids. The request is just the root page as a long. The reply is an
 * int count followed by that many ints, which are collected in order into a new list.
 */
package com.minetra.kernel;

import com.minetra.kernel.SocketConnection.ConnectionStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class RemoteSession$78$1 extends RemoteSession.WriteProtocol
{

	private final long rootpage;

	RemoteSession$78$1(RemoteSession$78 call, int requestType, long rootpage)
	{
		super(requestType);
		this.rootpage = rootpage;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.minetra.kernel.RemoteSession.WriteProtocol#writeRequest(com.minetra.kernel.SocketConnection.ConnectionStream)
	 */
	@Override
	void writeRequest(ConnectionStream stream) throws IOException
	{
		stream.writeLong(this.rootpage);
	}

	List<Integer> readCompressionIds(SocketConnection.ConnectionStream stream) throws IOException
	{
		List<Integer> ids = new ArrayList<Integer>();
		// The count is read before the elements. For example, a count of 2 followed by 7 and 9
		// gives [7, 9]. A count of zero or less skips the loop and yields an empty list.
		int mappingSize = stream.readInt();
		for (int i = 0; i < mappingSize; i++)
			ids.add(Integer.valueOf(stream.readInt()));
		return ids;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.minetra.kernel.RemoteSession.WriteProtocol#readResponse(com.minetra.kernel.SocketConnection.ConnectionStream)
	 */
	@Override
	List<Integer> readResponse(ConnectionStream stream) throws IOException
	{
		return readCompressionIds(stream);
	}
}
