/*
 * A void call that sends one page id to the remote side. It runs a RemoteSession$86$1 protocol
 * with request type 214 through the session's perform and returns nothing.
 */
package com.minetra.kernel;

import com.minetra.trace.RPCMethod;

import java.io.IOException;

class RemoteSession$86
extends RemoteSession.VoidCall
{

	final RemoteSession session;

	private final long pageid;

	RemoteSession$86(RemoteSession session, long pageid)
	{
		session.super();
		this.session = session;
		this.pageid = pageid;
	}

    /* (non-Javadoc)
     * @see com.minetra.kernel.RemoteSession.VoidCall#invokeVoid()
     */
    @Override
    @RPCMethod(value = "REQUEST_SET_SEGMENTREF_PAGEID")
    void invokeVoid() throws IOException
    {
        session.perform(new RemoteSession$86$1(this, 214, pageid));
    }

}
