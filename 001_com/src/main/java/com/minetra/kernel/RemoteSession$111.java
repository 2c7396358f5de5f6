/*
 * Deferred query for the storage pages of the concurrent namebase at rootpage; execute forwards
 * rootpage alone and returns the session's Integer result.
 */
package com.minetra.kernel;

import java.io.IOException;

/**
 * Remote request getting the storage pages of a concurrent namebase
 */
final class RemoteSession$111 extends RemoteSession.RemoteRequest<Integer> {
	RemoteSession$111(final RemoteSession session, final long rootpage) {
		session.super();
		this.session = session;
		this.rootpage = rootpage;
	}
	
	final RemoteSession session;
	private final long rootpage;
	
	@Override
	Integer execute() throws IOException {
		return session.requestConcurrentNamebaseGetStoragePages(rootpage);
	}
}
