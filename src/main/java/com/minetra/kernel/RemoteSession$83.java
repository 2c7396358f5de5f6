/*
 * A void call that fills a caller's BasicPagesList from the remote side. invokeVoid hands the
 * segment, database page and list to a RemoteSession$83$1 protocol and runs it through the
 * session's perform. The caller-supplied pagesType is used as the request type.
 */
package com.minetra.kernel;

import com.minetra.core.util.BasicPagesList;

import java.io.IOException;

class RemoteSession$83
extends RemoteSession.VoidCall
{

	final RemoteSession session;

	private final int pagesType;

	private final SegmentBase segm;

	private final long dbpage;

	private final BasicPagesList dbPagesList;

	RemoteSession$83(RemoteSession session, int pagesType, SegmentBase segm, long dbpage,
			BasicPagesList dbPagesList)
	{
		session.super();
		this.session = session;
		this.pagesType = pagesType;
		this.segm = segm;
		this.dbpage = dbpage;
		this.dbPagesList = dbPagesList;
	}
    
    @Override
    void invokeVoid() throws IOException
    {
        session.perform(new RemoteSession$83$1(this, pagesType, segm, dbpage, dbPagesList));
    }
}
