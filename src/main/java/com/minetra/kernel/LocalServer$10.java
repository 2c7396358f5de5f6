/*
 * Remote request that sets the receiving session's backups-in-progress flag to the captured
 * increase value and returns null.
 */
package com.minetra.kernel;

class LocalServer$10 extends LocalServer.RemoteRequest<Object>
{
	final LocalServer server;
	private final boolean increase;

	LocalServer$10(LocalServer server, boolean increase)
	{
		server.super();
		this.server = server;
		this.increase = increase;
	}

	@Override
	Object execute(RemoteSession session)
	{
		session.setBackupsInProgress(this.increase);
		return null;
	}
}
