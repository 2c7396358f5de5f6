/*
 * Deferred peek at the next id of the concurrent index at rootpage; it calls the session's peek
 * method, not the get-next-id method of the sibling request, with the same rootpage and lockData.
 */
package com.minetra.kernel;

import java.io.IOException;

/**
 * Remote request peeking at the next id of a concurrent index
 */
final class RemoteSession$104 extends RemoteSession.RemoteRequest<Long> {
	RemoteSession$104(final RemoteSession session, final long rootpage, final boolean lockData) {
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
		return session.requestConcurrentIndexPeekNextId(rootpage, lockData);
	}
}
