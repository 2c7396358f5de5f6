/*
 * A void call whose invokeVoid sends a pages-list check for a segment and database. It passes them
 * with request type 204 to a RemoteSession$84$1 protocol run through the session's perform. Unlike
 * RemoteSession$83$1, that protocol defines no reply reading that writes back into the list.
 */
package com.minetra.kernel;

import com.minetra.core.util.BasicPagesList;
import com.minetra.trace.RPCMethod;

import java.io.IOException;

class RemoteSession$84
extends RemoteSession.VoidCall
{
	final RemoteSession session;

	private final SegmentBase segm;

	private final DatabaseImpl dbRef;

	private final BasicPagesList dbPagesList;

	RemoteSession$84(RemoteSession session, SegmentBase segm, DatabaseImpl dbRef, BasicPagesList dbPagesList)
	{
		session.super();
		this.session = session;
		this.segm = segm;
		this.dbRef = dbRef;
		this.dbPagesList = dbPagesList;
	}

    /* (non-Javadoc)
     * @see com.minetra.kernel.RemoteSession.VoidCall#invokeVoid()
     */
	@Override
	@RPCMethod(value = "REQUEST_CHECK_PAGES_BY_LIST")
    void invokeVoid() throws IOException
    {
			session.perform(new RemoteSession$84$1(this, 204, segm, dbRef, dbPagesList));
    }

}
