/*
 * Captures rootpage and lockData at construction and, when executed, forwards them to the
 * session's concurrent-index storage-page request, returning its Long result.
 */
package com.minetra.kernel;

import java.io.IOException;

/**
 * Remote request getting the storage pages of a concurrent index
 */
final class RemoteSession$100 extends RemoteSession.RemoteRequest<Long> {
	RemoteSession$100(final RemoteSession session, final long rootpage, final boolean lockData) {
		// RemoteRequest is inner to RemoteSession, so the enclosing session must be bound here
		// before any field is assigned.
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
		return session.requestConcurrentIndexGetStoragePages(rootpage, lockData);
	}
}
