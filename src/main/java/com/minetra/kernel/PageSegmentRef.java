/*
 * Refers to a remote segment by page id alone. The database and the segment id are looked up
 * through the remote session when needed, and the id is cached after its first successful lookup.
 * Equality and hashing go through a DatabaseSegmentRef built from those lookups, so this object
 * compares as that reference does.
 */
package com.minetra.kernel;

import java.io.DataOutput;
import java.io.IOException;

final class PageSegmentRef extends RemoteSegment {
    private final long pageId;

    private volatile String name;

    PageSegmentRef(RemoteSession session, long id) {
        super(session);
        this.pageId = id;
    }

    @Override
    DatabaseImpl getDatabaseRef() {
        return getRemoteSession().retrieveDatabaseRefForPageid(pageId);
    }

    @Override
    void write(DataOutput output) throws IOException {
        // A leading tag byte of 0 comes before the page id, ahead of any other segment reference
        // form.
        output.writeByte(0);
        output.writeLong(pageId);
    }

    DatabaseSegmentRef toSegmentRef() {
        RemoteSession session = getRemoteSession();
        DatabaseImpl db = getDatabaseRef();

        return new DatabaseSegmentRef(session, db, getId(), false);
    }

    @Override
    public int hashCode() {
        // Each call builds a new DatabaseSegmentRef, so hashing and equality both cost remote
        // lookups.
        return toSegmentRef().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return toSegmentRef().equals(o);
    }

    /**
     * Double-checked locking on the volatile field means concurrent callers fetch the id once; if
     * the session returns null, the next call fetches it again.
     */
    @Override
    public String getId() {
        if (name != null) {
            return name;
        } else {
            synchronized (this) {
                if (name != null) {
                    return name;
                } else {
                    name = getRemoteSession().getSegmentId(this);
                    return name;
                }
            }
        }
    }

    long getPageid() {
        return pageId;
    }
}
