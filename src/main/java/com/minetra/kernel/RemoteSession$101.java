/*
 * Deferred void request that releases the pages of the concurrent index at rootpage; execute
 * forwards rootpage and lockData to the session and has no result.
 */
package com.minetra.kernel;

import java.io.IOException;

/**
 * Remote request releasing the pages of a concurrent index
 */
final class RemoteSession$101 extends RemoteSession.VoidRequest {
	RemoteSession$101(final RemoteSession session, final long rootpage, final boolean lockData) {
		session.super();
		this.session = session;
		this.rootpage = rootpage;
		this.lockData = lockData;
	}

	final RemoteSession session;
	private final long rootpage;
	private final boolean lockData;
	
	@Override
	void executeVoid() throws IOException {
		session.requestConcurrentIndexReleasePages(rootpage, lockData);
	}
}
