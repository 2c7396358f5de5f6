/*
 * Remote request whose execute returns the receiving session's next LSN as a Long.
 */
package com.minetra.kernel;

class LocalServer$5 extends LocalServer.RemoteRequest
{
	final LocalServer server;

	LocalServer$5(LocalServer server)
	{
		server.super();
		this.server = server;
	}

	Long nextLsn(RemoteSession session)
	{
		return session.getNextLSN();
	}

	@Override
	Object execute(RemoteSession session)
	{
		return nextLsn(session);
	}
}
