/*
 * Asks the peer to check the values of the concurrent index at rootpage and returns the pass flag
 * paired with a list of node ids. The request carries the index options, the accepted node types
 * as a counted int list, the index name and the checkIndexNodeidValues flag. The reply layout
 * depends on both sides: a failure message follows only a false flag, and a serialized node-id
 * list follows only when checkIndexNodeidValues was false, so otherwise the returned list is
 * empty.
 */
package com.minetra.kernel;

import com.minetra.core.util.ArrayListLong;
import com.minetra.trace.RPCMethod;
import com.minetra.util.ReportPrinter;
import com.minetra.util.Pair;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Remote request REQUEST_CHECK_CONCURRENT_INDEX_VALUES
 */
final class RemoteSession$116 extends RemoteSession.RemoteRequest<Pair<Boolean, List<Long>>> {
	RemoteSession$116(final RemoteSession session, final long rootpage, final int indexOptions,
			final Set acceptedNodeTypes, final String indexName, final boolean checkIndexNodeidValues,
			final ReportPrinter pw) {
		session.super();
		this.session = session;
		this.rootpage = rootpage;
		this.indexOptions = indexOptions;
		this.acceptedNodeTypes = acceptedNodeTypes;
		this.indexName = indexName;
		this.checkIndexNodeidValues = checkIndexNodeidValues;
		this.pw = pw;
	}
	
	final RemoteSession session;
	private final long rootpage;
	private final int indexOptions;
	private final Set acceptedNodeTypes;
	private final String indexName;
	private final boolean checkIndexNodeidValues;
	private final ReportPrinter pw;
	
	@Override
	@RPCMethod("REQUEST_CHECK_CONCURRENT_INDEX_VALUES")
	Pair<Boolean, List<Long>> execute() throws IOException {
		boolean result = true;
		List<Long> nodeids = new ArrayListLong();
		session.sendRequest(199);
		
		session.connection.writeLong(rootpage);
		session.connection.writeInt(indexOptions);
		
		// Each element of the raw set is cast to Integer, so any other element type fails with
		// ClassCastException; a set of {4, 7} goes out as 2, then both values in iteration order.
		session.connection.writeInt(acceptedNodeTypes.size());
		for (final Object acceptedNodeType : acceptedNodeTypes) {
			session.connection.writeInt(((Integer) acceptedNodeType).intValue());
		}
		session.connection.writeUTF(indexName);
		session.connection.writeBoolean(checkIndexNodeidValues);
		
		session.status();
		
		result = session.connection.readBoolean();
		
		if (!result) {
			pw.print(session.connection.readUTF());
		}
		
		if (!checkIndexNodeidValues) {
			@SuppressWarnings("unchecked")
			final List<Long> nodes = (List<Long>) session.connection.readObject();
			nodeids.addAll(nodes);
		}
		
		return new Pair<Boolean, List<Long>>(result, nodeids);
	}
}
