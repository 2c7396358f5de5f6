/*
 * A void call that builds no protocol itself. invokeVoid delegates directly to the session's
 * requestFlushWritable, passing the stored cached page and its updated flag.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$90
extends RemoteSession.VoidCall
{

	final RemoteSession session;

	private final CachedPage pageImpl;

	private final boolean updated;

	RemoteSession$90(RemoteSession session, CachedPage pageImpl, boolean updated)
	{
		session.super();
		this.session = session;
		this.pageImpl = pageImpl;
		this.updated = updated;
	}

    /* (non-Javadoc)
     * @see com.minetra.kernel.RemoteSession.VoidCall#invokeVoid()
     */
    @Override
    void invokeVoid() throws IOException
    {
        session.requestFlushWritable(pageImpl, updated);
    }

}
