/*
 * Identifies a remote segment by its database and name, writing that identity to a stream after a
 * type byte and caching its hash at construction. Equality also accepts a PageSegmentRef by first
 * converting it to a DatabaseSegmentRef, so the two kinds of reference to one segment compare
 * equal.
 */
package com.minetra.kernel;

import java.io.DataOutput;
import java.io.IOException;

final class DatabaseSegmentRef extends RemoteSegment {
    private final DatabaseImpl database;

    private final String name;

    private final boolean detachable;

    /**
     * Computed once in the constructor, so database file and name must not change
     * afterwards.
     */
    private final int hashValue;

    DatabaseSegmentRef(RemoteSession session, DatabaseImpl database, String name, boolean detachable) {
        super(session);
        this.database = database;
        this.name = name;
        this.detachable = detachable;
        // Must run after database and name are assigned, because computeHashValue reads both.
        this.hashValue = computeHashValue();
    }

    @Override
    DatabaseImpl getDatabaseRef() {
        return database;
    }

    @Override
    void write(DataOutput output) throws IOException {
        // The type byte tells readers what follows: 1 or 2 (detachable) is followed by page id and
        // name. PageSegmentRef writes 0 and only a page id.
        byte type = detachable ? (byte) 2 : (byte) 1;

        output.writeByte(type);
        output.writeLong(database.getPageid());
        output.writeUTF(name);
    }

    @Override
    public int hashCode() {
        return hashValue;
    }

    private int computeHashValue() {
        // Sums the database page's file number and the name's hash; int overflow simply wraps.
        return Server.getFileNumber(database.getDatabasePage()) + name.hashCode();
    }

    boolean isSameSegment(DatabaseSegmentRef other) {
        // The detachable flag is ignored, matching hashCode, so refs differing only in that flag
        // are equal.
        if (database.equals(other.database) && name.equals(other.name)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DatabaseSegmentRef) {
            DatabaseSegmentRef other = (DatabaseSegmentRef)o;
            return isSameSegment(other);
        } else if (o instanceof PageSegmentRef) {
            PageSegmentRef pageRef = (PageSegmentRef)o;
            // The conversion may ask the server for the page's database and name.
            DatabaseSegmentRef ref = pageRef.toSegmentRef();
            return isSameSegment(ref);
        } else {
            return false;
        }
    }

    @Override
    public String getId() {
        return name;
    }
}
