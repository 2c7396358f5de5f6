/*
 * Refers to a remote segment by the id of a page inside it, and resolves the database and segment
 * id through the session on demand. hashCode and equals both delegate to a RemoteSegmentNameRef
 * that is built on every call from the database and segment id.
 */
package com.minetra.kernel;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A RemoteSegment that refers to a segment containing a given page. 
 */

final class RemoteSegmentPageRef extends RemoteSegment
{
	private final long pageid;
	private volatile String name;
	
	RemoteSegmentPageRef(RemoteSession session, long pageid)
	{
		super(session);
		this.pageid = pageid;
	}

    DatabaseImpl getDatabaseRef()
    {
        RemoteSession session = getRemoteSession();
        return session.retrieveDatabaseRefForPageid(pageid);
    }

	void write(DataOutput output) throws IOException
	{
		// Wire form: tag byte 0, then the page id.
		output.writeByte(0);
		output.writeLong(pageid);
	}
	
	RemoteSegmentNameRef getNameRef()
	{
		RemoteSession session = getRemoteSession();
		DatabaseImpl db = getDatabaseRef();
		// A new reference is built on every call, so each hashCode or equals call asks the session
		// for the database again.
		return new RemoteSegmentNameRef(session, db, getId(), false);
	}
	
	public int hashCode()
	{
		return getNameRef().hashCode();
	}
	
	public boolean equals(Object o)
	{
		return getNameRef().equals(o);
	}

    public String getId()
    {
        // Double-checked lazy lookup: the volatile field lets the first unlocked check see a name
        // set by another thread, and the lock stops concurrent callers from each asking the
        // session.
        if (name != null) return name;
        synchronized(this)
        {
            if (name != null) return name;
            name = getRemoteSession().getSegmentId(this);
            return name;
        }
    }
    
    long getPageid()
    {
        return pageid;
    }
}
