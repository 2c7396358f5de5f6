/*
 * A checked call that reports whether a page id is on the free pages list for a segment and
 * database. execute calls isPageInFreePagesList, which runs a RemoteSession$85$1 protocol with
 * request type 205 through the session's perform and casts the result to Boolean.
 */
package com.minetra.kernel;

import com.minetra.trace.RPCMethod;

import java.io.IOException;

class RemoteSession$85
extends RemoteSession.CheckedCall
{

	final RemoteSession session;

	private final SegmentBase segm;

	private final DatabaseImpl dbRef;

	private final long pageid;

	RemoteSession$85(RemoteSession session, SegmentBase segm, DatabaseImpl dbRef, long pageid)
	{
		session.super();
		this.session = session;
		this.segm = segm;
		this.dbRef = dbRef;
		this.pageid = pageid;
	}

    @RPCMethod(value = "REQUEST_IS_PAGE_IN_FREE_PAGES_LIST")
    Boolean isPageInFreePagesList() throws IOException
    {
        return (Boolean) session.perform(new RemoteSession$85$1(this, 205, segm, dbRef, pageid));
    }

    /* (non-Javadoc)
     * @see com.minetra.kernel.RemoteSession.CheckedCall#execute()
     */
    @Override
    Boolean execute() throws IOException
    {
        return isPageInFreePagesList();
    }

}
