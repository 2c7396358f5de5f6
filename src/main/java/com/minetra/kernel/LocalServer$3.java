/*
 * Remote request that returns the receiving session's globally oldest undo LSN as a Long result.
 */
package com.minetra.kernel;

class LocalServer$3 extends LocalServer.RemoteRequest
{
	final LocalServer server;

	LocalServer$3(LocalServer server)
	{
		server.super();
		this.server = server;
	}

	Long oldestUndoLsn(RemoteSession session)
	{
		return session.getGloballyOldestUndoLSN();
	}

	@Override
	Object execute(RemoteSession session)
	{
		return oldestUndoLsn(session);
	}
}
