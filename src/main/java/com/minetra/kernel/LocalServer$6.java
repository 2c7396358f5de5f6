/*
 * Remote request that forces the receiving session's log up to Long.MAX_VALUE and returns null.
 */
package com.minetra.kernel;

class LocalServer$6 extends LocalServer.RemoteRequest<Object>
{
	final LocalServer server;

	LocalServer$6(LocalServer server)
	{
		server.super();
		this.server = server;
	}

	@Override
	Object execute(RemoteSession session)
	{
		session.forceLog(Long.MAX_VALUE);
		return null;
	}
}
