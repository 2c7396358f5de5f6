/*
 * Remote request that returns the receiving session's checkpoint data, because execute simply
 * forwards to checkpointState.
 */
package com.minetra.kernel;

class LocalServer$4 extends LocalServer.RemoteRequest
{
	final LocalServer server;

	LocalServer$4(LocalServer server)
	{
		server.super();
		this.server = server;
	}

	CheckpointState checkpointState(RemoteSession session)
	{
		return session.getCheckpointData();
	}

	@Override
	Object execute(RemoteSession session)
	{
		return checkpointState(session);
	}
}
