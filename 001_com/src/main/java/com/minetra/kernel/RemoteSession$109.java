/*
 * Deferred lookup of the name stored under an int code in the concurrent namebase at rootpage;
 * execute passes both captured values to the session and returns its String.
 */
package com.minetra.kernel;

import java.io.IOException;

/**
 * Remote request getting the name for a code in a concurrent namebase
 */
final class RemoteSession$109 extends RemoteSession.RemoteRequest<String> {
	RemoteSession$109(final RemoteSession session, final long rootpage, final int code) {
		session.super();
		this.session = session;
		this.rootpage = rootpage;
		this.code = code;
	}
	
	final RemoteSession session;
	private final long rootpage;
	private final int code;
	
	@Override
	String execute() throws IOException {
		return session.requestConcurrentNamebaseGetNameForCode(rootpage, code);
	}
}
