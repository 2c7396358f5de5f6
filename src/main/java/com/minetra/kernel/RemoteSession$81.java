/*
 * A void call whose invokeVoid runs a corruption check for a root page. It passes a
 * RemoteSession$81$1 protocol with request type 200 and the checkNextLink flag to the session's
 * perform and keeps no result.
 */
package com.minetra.kernel;

import com.minetra.trace.RPCMethod;

import java.io.IOException;

class RemoteSession$81
extends RemoteSession.VoidCall
{

	final RemoteSession session;

	private final long rootpage;

	private final boolean checkNextLink;

	RemoteSession$81(RemoteSession session, long rootpage, boolean checkNextLink)
	{
		session.super();
		this.session = session;
		this.rootpage = rootpage;
		this.checkNextLink = checkNextLink;
	}

	@Override
	@RPCMethod(value = "REQUEST_CONCURR_INDEX_CORRUPTION")
	void invokeVoid() throws IOException
	{
		session.perform(new RemoteSession$81$1(this, 200, rootpage, checkNextLink));
	}

}
