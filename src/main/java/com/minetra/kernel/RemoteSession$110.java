/*
 * Deferred void request that releases the pages of the concurrent namebase at rootpage; unlike the
 * concurrent-index variant it takes no lockData flag.
 */
package com.minetra.kernel;

import java.io.IOException;

/**
 * Remote request releasing the pages of a concurrent namebase
 */
final class RemoteSession$110 extends RemoteSession.VoidRequest {
	RemoteSession$110(final RemoteSession session, final long rootpage) {
		session.super();
		this.session = session;
		this.rootpage = rootpage;
	}
	
	final RemoteSession session;
	private final long rootpage;
	
	@Override
	void executeVoid() throws IOException {
		session.requestConcurrentNamebaseReleasePages(rootpage);
	}
}
