/*
 * Checks index values under a root page. writeRequest sends the root page, the option bits, the
 * accepted node types as a counted run of ints, the index name and a flag. readResponse turns the
 * reply into a pair of a success flag and a list of node ids. The flag that was sent also decides
 * what the reply contains, so both sides must agree on it.
 */
package com.minetra.kernel;

import com.minetra.core.util.ArrayListLong;
import com.minetra.kernel.SocketConnection.ConnectionStream;
import com.minetra.util.Pair;
import com.minetra.util.ReportPrinter;

import java.io.IOException;
import java.util.List;
import java.util.Set;

class RemoteSession$80$1 extends RemoteSession.WriteProtocol
{

	private final long rootpage;

	private final int indexOptions;

	private final Set acceptedNodeTypes;

	private final String indexName;

	private final ReportPrinter printer;

	private final boolean checkIndexNodeidValues;

	RemoteSession$80$1(RemoteSession$80 call, int requestType, long rootpage, int indexOptions,
			Set acceptedNodeTypes, String indexName, boolean checkIndexNodeidValues,
			ReportPrinter printer)
	{
		super(requestType);
		this.rootpage = rootpage;
		this.indexOptions = indexOptions;
		this.acceptedNodeTypes = acceptedNodeTypes;
		this.indexName = indexName;
		this.checkIndexNodeidValues = checkIndexNodeidValues;
		this.printer = printer;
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
		stream.writeInt(this.indexOptions);
		// The size is written before the elements so the reader knows how many ints follow. An
		// element that is not an Integer throws ClassCastException in the loop, and a null element
		// throws NullPointerException when it is unboxed.
		stream.writeInt(this.acceptedNodeTypes.size());
		for (Integer type : (Set<Integer>) this.acceptedNodeTypes)
			stream.writeInt(type);
		stream.writeUTF(this.indexName);
		stream.writeBoolean(this.checkIndexNodeidValues);
	}

	Pair<Boolean, List<Long>> readCheckResult(ConnectionStream stream) throws IOException
	{
		List<Long> nodeids = new ArrayListLong();
		boolean ok = stream.readBoolean();
		// As in the password check, a false flag is followed by a UTF message that is read and
		// printed.
		if (!ok)
			printer.print(stream.readUTF());
		// Node ids are read only when checkIndexNodeidValues was false. When it was true, nothing
		// more is read and the returned list stays empty.
		if (!checkIndexNodeidValues)
		{
			List<Long> nodes= (List)stream.readObject();
			// The ids are copied into a fresh ArrayListLong, so the pair never holds the
			// deserialized list object itself.
			nodeids.addAll(nodes);
		}
		return new Pair<Boolean, List<Long>>(ok, nodeids);
	}

    /* (non-Javadoc)
     * @see com.minetra.kernel.RemoteSession.WriteProtocol#readResponse(com.minetra.kernel.SocketConnection.ConnectionStream)
     */
    @Override
    Pair<Boolean, List<Long>> readResponse(ConnectionStream stream) throws IOException
    {
        return readCheckResult(stream);
    }

}
