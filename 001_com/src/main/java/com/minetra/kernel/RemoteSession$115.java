/*
 * Fetches the compression mapping ids of the concurrent namebase at rootpage: sends the request
 * number with rootpage, then reads a count followed by that many ints into a new list.
 */
package com.minetra.kernel;

import com.minetra.trace.RPCMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Remote request
 * REQUEST_CONCURRENT_NAMEBASE_COMRESSION_MAPPING_IDS
 */
final class RemoteSession$115 extends RemoteSession.RemoteRequest<List<Integer>> {
	RemoteSession$115(final RemoteSession session, final long rootpage) {
		session.super();
		this.session = session;
		this.rootpage = rootpage;
	}
	
	final RemoteSession session;
	private final long rootpage;
	
	@Override
	@RPCMethod("REQUEST_CONCURRENT_NAMEBASE_COMRESSION_MAPPING_IDS")
	List<Integer> execute() throws IOException {
		List<Integer> compressionIds = new ArrayList<Integer>();
		session.sendRequest(223);
		
		session.connection.writeLong(rootpage);
		
		session.status();
		
		// The count prefixes the ids; for example 3 leads to three readInt calls, while 0 or a
		// negative count returns an empty list.
		final int mappingSize = session.connection.readInt();
		for (int i = 0; i < mappingSize; i++) {
			compressionIds.add(Integer.valueOf(session.connection.readInt()));
		}
		return compressionIds;
	}
}
