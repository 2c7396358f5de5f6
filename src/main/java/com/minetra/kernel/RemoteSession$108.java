/*
 * Deferred lookup of the int code for name in the concurrent namebase at rootpage;
 * assignWhenMissing is passed through unchanged alongside rootpage and name, and the session's
 * Integer result is returned as is.
 */
package com.minetra.kernel;

import java.io.IOException;

/**
 * Remote request getting the code for a name in a concurrent namebase
 */
final class RemoteSession$108 extends RemoteSession.RemoteRequest<Integer> {
	RemoteSession$108(final RemoteSession session, final long rootpage, final String name,
			final boolean assignWhenMissing) {
		session.super();
		this.session = session;
		this.rootpage = rootpage;
		this.name = name;
		this.assignWhenMissing = assignWhenMissing;
	}
	
	final RemoteSession session;
	private final long rootpage;
	private final String name;
	private final boolean assignWhenMissing;
	
	@Override
	Integer execute() throws IOException {
		return session.requestConcurrentNamebaseGetCodeForName(rootpage, name, assignWhenMissing);
	}
}
