/*
 * A checked call that asks the remote side to check index values. execute calls checkIndexValues,
 * which wraps the root page, index options, accepted node types, index name, check flag and
 * printer in a RemoteSession$80$1 protocol with request type 199. It runs that protocol through
 * the session's perform and returns the resulting pair.
 */
package com.minetra.kernel;

import com.minetra.trace.RPCMethod;
import com.minetra.util.Pair;
import com.minetra.util.ReportPrinter;

import java.io.IOException;
import java.util.List;
import java.util.Set;

class RemoteSession$80 extends
		RemoteSession.CheckedCall {

	final RemoteSession session;

	private final long rootpage;

	private final int indexOptions;

	private final Set acceptedNodeTypes;

	private final String indexName;

	private final ReportPrinter printer;

	/**
	 * This flag is passed through unchanged. The protocol uses it both when writing the request
	 * and when deciding whether to read node ids from the reply.
	 */
	private final boolean checkIndexNodeidValues;

	RemoteSession$80(RemoteSession session, long rootpage, int indexOptions,
			Set acceptedNodeTypes, String indexName,
			boolean checkIndexNodeidValues, ReportPrinter printer) {
		session.super();
		this.session = session;
		this.rootpage = rootpage;
		this.indexOptions = indexOptions;
		this.acceptedNodeTypes = acceptedNodeTypes;
		this.indexName = indexName;
		this.checkIndexNodeidValues = checkIndexNodeidValues;
		this.printer = printer;
	}

	@RPCMethod(value = "REQUEST_CHECK_CONCURRENT_INDEX_VALUES")
	Pair<Boolean, List<Long>> checkIndexValues() throws IOException {
		return (Pair<Boolean, List<Long>>) session.perform(new RemoteSession$80$1(this, 199,
				rootpage, indexOptions, acceptedNodeTypes, indexName,
				checkIndexNodeidValues, printer));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.minetra.kernel.RemoteSession.CheckedCall#execute()
	 */
	@Override
	Pair<Boolean, List<Long>> execute() throws IOException {
		return checkIndexValues();
	}
}
