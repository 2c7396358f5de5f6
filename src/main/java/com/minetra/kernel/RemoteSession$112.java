/*
 * Deferred query for the number of entries in the concurrent namebase at rootpage; execute
 * forwards rootpage and returns the session's Integer count.
 */
package com.minetra.kernel;

import java.io.IOException;

/**
 * Remote request getting the number of entries of a concurrent namebase
 */
final class RemoteSession$112 extends RemoteSession.RemoteRequest<Integer> {
	RemoteSession$112(final RemoteSession session, final long rootpage) {
		session.super();
		this.session = session;
		this.rootpage = rootpage;
	}
	
	final RemoteSession session;
	private final long rootpage;
	
	@Override
	Integer execute() throws IOException {
		return session.requestConcurrentNamebaseGetNumEntries(rootpage);
	}
}
