/*
 * Sends a fixed request number and pageid for setting the segment reference page id; after
 * session.status() no reply data is read and nothing is returned.
 */
package com.minetra.kernel;

import com.minetra.trace.RPCMethod;

import java.io.IOException;

/**
 * Remote request REQUEST_SET_SEGMENTREF_PAGEID
 */
final class RemoteSession$122 extends RemoteSession.VoidRequest {
	RemoteSession$122(final RemoteSession session, final long pageid) {
		session.super();
		this.session = session;
		this.pageid = pageid;
	}
	
	final RemoteSession session;
	private final long pageid;
	
	@Override
	@RPCMethod("REQUEST_SET_SEGMENTREF_PAGEID")
	void executeVoid() throws IOException {
		session.connection.writeShort(214);
		session.connection.writeLong(pageid);
		
		session.status();
	}
}
