/*
 * Represents a data file by its page id and answers file queries, such as its names, segment and
 * sizes, through a RemoteSession.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;

final class RemoteDatafileRef extends AbstractDataFile {



    private final RemoteSession session;
    private final long pageid;

    /**
     * Constructor.
     *
     * @param id the page ID of the data file
     */
    RemoteDatafileRef(RemoteSession ses, long id) {
        session = ses;
        pageid = id;
    }

    public MinetraSessionIf getSession() {
        return session;
    }

    public long getLength() {
        // Returns the stored page id; no session call is made here.
        return pageid;
    }

    public int hashCode() {
        // Combines the session's hash with the file number derived from the page id. Refs that are
        // equal share both the session and the page id, so they hash alike.
        return session.hashCode()+(Server.getFileNumber(pageid));
    }

    public boolean equals(Object o) {
        if(o instanceof RemoteDatafileRef) {
            RemoteDatafileRef df = (RemoteDatafileRef) o;
            // The sessions are compared by identity, so refs from two sessions are never equal,
            // even for the same page id.
            if (df.pageid == pageid && df.session == session) {
                return true;
            }
            return false;

        }
        return false;


    }


    public String getFileName() {
        return session.getFileNameForPageid(pageid, false);
    }

    public String getPathName() {
        return session.getFileNameForPageid(pageid, true);
    }


    public MinetraSegmentIf getSegment() {
        // Creates a new segment ref on each call rather than caching one.
        return new RemoteSegmentPageRef(session,pageid);
    }


    public long getMaxFileSize() {
        return session.getMaxFileSize(pageid);
    }


    public void setMaxFileSize(long maxFileSize) {
        session.setMaxFileSize(pageid,maxFileSize);
    }


    public long getCurrentFileSize() {
        return session.getCurrentFileSize(pageid);
    }
}
