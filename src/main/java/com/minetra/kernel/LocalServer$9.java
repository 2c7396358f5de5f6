/*
 * Remote request that, in a single transaction on the receiving session, opens by name the
 * database that holds segment. It then marks every segment in segs as unusable, tagged with this
 * server's node name, and commits.
 */
package com.minetra.kernel;

import java.util.Collection;
import java.util.Iterator;

class LocalServer$9 extends LocalServer.RemoteRequest<Object>
{
	final LocalServer server;
	private final Segment segment;
	private final Collection segs;

	LocalServer$9(LocalServer server, Segment segment, Collection segs)
	{
		server.super();
		this.server = server;
		this.segment = segment;
		this.segs = segs;
	}

	@Override
	Object execute(RemoteSession session)
	{
		try
		{
			session.begin();
			String databaseName = this.segment.getDatabase().getName();
			DatabaseImpl databaseRef = session.getFederation().openDatabase(databaseName);
			Iterator iterator = this.segs.iterator();
			while (iterator.hasNext())
			{
				Segment seg = (Segment) iterator.next();
				RemoteSegment remoteSegmentRef = session.getSegmentRef(databaseRef, seg.getId(), false);
				session.setSegmentUsable(remoteSegmentRef, false, this.server.getNodeName());
			}
			session.commit();
			return null;
		}
		finally
		{
			// This also runs after commit. A rollback happens only while the session still reports
			// open, for instance when a step before the commit threw, and the exception still
			// propagates.
			if (session.isOpen())
			{
				session.rollback();
			}
		}
	}
}
