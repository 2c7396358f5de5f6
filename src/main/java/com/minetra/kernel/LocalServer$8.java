/*
 * Remote request that truncates the receiving session's log at the captured truncateLsn and
 * returns null as its result.
 */
package com.minetra.kernel;

class LocalServer$8 extends LocalServer.RemoteRequest<Object>
{
	final LocalServer server;
	private final long truncateLsn;

	LocalServer$8(LocalServer server, long truncateLsn)
	{
		server.super();
		this.server = server;
		this.truncateLsn = truncateLsn;
	}

	@Override
	Object execute(RemoteSession session)
	{
		session.truncateLog(this.truncateLsn);
		return null;
	}
}
