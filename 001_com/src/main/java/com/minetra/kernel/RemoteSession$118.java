/*
 * Sends a corruption request for the concurrent index at rootpage along with the checkNextLink
 * flag; nothing is read back after session.status(), and the method returns no value.
 */
package com.minetra.kernel;

import com.minetra.trace.RPCMethod;

import java.io.IOException;

/**
 * Remote request REQUEST_CONCURR_INDEX_CORRUPTION
 */
final class RemoteSession$118 extends RemoteSession.VoidRequest {
	RemoteSession$118(final RemoteSession session, final long rootpage, final boolean checkNextLink) {
		session.super();
		this.session = session;
		this.rootpage = rootpage;
		this.checkNextLink = checkNextLink;
	}
	
	final RemoteSession session;
	private final long rootpage;
	private final boolean checkNextLink;
	
	@Override
	@RPCMethod("REQUEST_CONCURR_INDEX_CORRUPTION")
	void executeVoid() throws IOException {
		session.sendRequest(200);
		session.connection.writeLong(rootpage);
		session.connection.writeBoolean(checkNextLink);
		
		// Both arguments are written before status() is called, the same order every wire-level
		// request in this group follows.
		session.status();
	}
}
