/*
 * Deferred void request that hands the captured id to the session's release method; no result
 * comes back.
 */
package com.minetra.kernel;

import java.io.IOException;

/**
 * Remote request releasing the given id
 */
final class RemoteSession$106 extends RemoteSession.VoidRequest {
	RemoteSession$106(final RemoteSession session, final long id) {
		session.super();
		this.session = session;
		this.id = id;
	}
	
	final RemoteSession session;
	private final long id;

	@Override
	void executeVoid() throws IOException {
		session.requestRelease(id);
	}
}
