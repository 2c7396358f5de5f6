/*
 * Remote request that forces the receiving session's log up to the captured LSN and returns null.
 */
package com.minetra.kernel;

class LocalServer$7 extends LocalServer.RemoteRequest<Object>
{
	final LocalServer server;
	private final long lsn;

	LocalServer$7(LocalServer server, long lsn)
	{
		server.super();
		this.server = server;
		this.lsn = lsn;
	}

	@Override
	Object execute(RemoteSession session)
	{
		session.forceLog(this.lsn);
		return null;
	}
}
