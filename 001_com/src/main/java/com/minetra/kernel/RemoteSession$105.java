/*
 * Deferred void request that sets the next id of the concurrent index at rootpage; execute passes
 * rootpage, id and lockData to the session and returns nothing.
 */
package com.minetra.kernel;

import java.io.IOException;

/**
 * Remote request setting the next id of a concurrent index
 */
final class RemoteSession$105 extends RemoteSession.VoidRequest {
	RemoteSession$105(final RemoteSession session, final long rootpage, final long id, final boolean lockData) {
		session.super();
		this.session = session;
		this.rootpage = rootpage;
		this.id = id;
		this.lockData = lockData;
	}
	
	final RemoteSession session;
	private final long rootpage;
	private final boolean lockData;
	private final long id;
	
	@Override
	void executeVoid() throws IOException {
		session.requestConcurrentIndexPokeNextId(rootpage, id, lockData);
	}
}
