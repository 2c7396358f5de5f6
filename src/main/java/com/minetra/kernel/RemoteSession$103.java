/*
 * Deferred request for the next id of the concurrent index at rootpage; execute passes rootpage
 * and lockData to the session's get-next-id method and returns the Long it yields.
 */
package com.minetra.kernel;

import java.io.IOException;

/**
 * Remote request getting the next id of a concurrent index
 */
final class RemoteSession$103 extends RemoteSession.RemoteRequest<Long> {
	RemoteSession$103(final RemoteSession session, final long rootpage, final boolean lockData) {
		session.super();
		this.session = session;
		this.rootpage = rootpage;
		this.lockData = lockData;
	}
	
	final RemoteSession session;
	private final long rootpage;
	private final boolean lockData;
	
	@Override
	Long execute() throws IOException {
		return session.requestConcurrentIndexGetNextId(rootpage, lockData);
	}
}
