/*
 * Deferred void request that sets the detachable library page id to pageid; the session method's
 * second argument is always false from this class.
 */
package com.minetra.kernel;

import java.io.IOException;

/**
 * Request class to set the detachable libray page id
 */
final class RemoteSession$10 extends RemoteSession.VoidRequest {
	RemoteSession$10(final RemoteSession session, final long pageid) {
		session.super();
		this.session = session;
		this.pageid = pageid;
	}
	
	final RemoteSession session;
	private final long pageid;
	
	@Override
	void executeVoid() throws IOException {
		session.requestSetDetachableLibraryPageId(pageid, false);
	}
}
