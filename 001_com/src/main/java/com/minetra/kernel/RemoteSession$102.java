/*
 * Deferred request for the page ids of the concurrent index at rootpage; execute forwards the
 * captured rootpage and lockData to the session and returns its list unchanged.
 */
package com.minetra.kernel;

import java.io.IOException;
import java.util.List;

/**
 * Remote request getting the pages of a concurrent index
 */
final class RemoteSession$102 extends RemoteSession.RemoteRequest<List<Long>> {
	RemoteSession$102(final RemoteSession session, final long rootpage, final boolean lockData) {
		session.super();
		this.session = session;
		this.rootpage = rootpage;
		this.lockData = lockData;
	}

	final RemoteSession session;
	private final long rootpage;
	private final boolean lockData;
	
	@Override
	List<Long> execute() throws IOException {
		return session.requestConcurrentIndexGetPages(rootpage, lockData);
	}
}
