/*
 * Identifies a segment by page id alone and resolves its database and name through the remote
 * session when they are needed. Hashing and equality convert it to a named reference first. It
 * therefore hashes and compares like the named reference for the same database and name, at the
 * cost of session calls each time.
 */
package com.minetra.kernel;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Segment reference identified by a page id.
 */
final class PageidSegmentRef extends RemoteSegment {
    private final long pageId;
    private volatile String name;

    PageidSegmentRef(final RemoteSession session, final long id) {
        super(session);
        pageId = id;
    }

    DatabaseImpl getDatabaseRef() {
        return getRemoteSession().retrieveDatabaseRefForPageid(pageId);
    }

    void write(final DataOutput output) throws IOException {
        output.writeByte(0);
        output.writeLong(pageId);
    }

    NamedSegmentRef toDatabaseSegmentRef() {
        final RemoteSession session = getRemoteSession();
        final DatabaseImpl database = getDatabaseRef();
        return new NamedSegmentRef(session, database, getId(), false);
    }

    public int hashCode() {
        return toDatabaseSegmentRef().hashCode();
    }

    public boolean equals(final Object o) {
        return toDatabaseSegmentRef().equals(o);
    }

    public String getId() {
        if (name != null) {
            return name;
        }
        // Double-checked locking on the volatile name. Once the session has returned a non-null
        // id, later calls return it without locking or asking the session again.
        synchronized (this) {
            if (name != null) {
                return name;
            }
            this.name = getRemoteSession().getSegmentId(this);
            return name;
        }
    }

    long getPageid() {
        return pageId;
    }

}
