/*
 * Serializes a password-check request and parses its reply. writeRequest sends the root page, then
 * the owner name. readResponse reads a boolean status and prints a message through the report
 * printer only when that status is false.
 */
package com.minetra.kernel;

import com.minetra.kernel.SocketConnection.ConnectionStream;
import com.minetra.util.ReportPrinter;

import java.io.IOException;

class RemoteSession$77$1 extends RemoteSession.WriteProtocol
{

	private final long rootpage;

	private final String ownerName;

	private final ReportPrinter printer;

	RemoteSession$77$1(RemoteSession$77 call, int requestType, long rootpage, String ownerName, ReportPrinter printer)
	{
		super(requestType);
		this.rootpage = rootpage;
		this.ownerName = ownerName;
		this.printer = printer;
	}

	/* (non-Javadoc)
	 * @see com.minetra.kernel.RemoteSession.WriteProtocol#writeRequest(com.minetra.kernel.SocketConnection.ConnectionStream)
	 */
	@Override
	void writeRequest(ConnectionStream stream) throws IOException
	{
		// The order is fixed: the long goes out first, then the UTF string, and the receiving side
		// must read them in that order.
		stream.writeLong(this.rootpage);
		stream.writeUTF(this.ownerName);
	}

	Boolean readStatus(ConnectionStream stream) throws IOException
	{
		boolean ok = stream.readBoolean();
		// A false flag is followed by a UTF message, which is read and printed. A true flag has
		// nothing read after it.
		if (!ok)
			printer.print(stream.readUTF());
		return ok;
	}

    /* (non-Javadoc)
     * @see com.minetra.kernel.RemoteSession.WriteProtocol#readResponse(com.minetra.kernel.SocketConnection.ConnectionStream)
     */
    @Override
    Boolean readResponse(ConnectionStream stream) throws IOException
    {
        return readStatus(stream);
    }
}
