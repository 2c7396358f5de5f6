/*
 * Identifies a segment by its owning database and its name. It serialises itself as a type byte,
 * the database page id and the name. The hash is computed once, from the database page's file
 * number plus the name's hash. Equality matches another named reference with the same database and
 * name, or a page-id reference after converting that reference to a named one.
 */
package com.minetra.kernel;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A reference to a named segment inside a particular database.
 */
final class NamedSegmentRef extends RemoteSegment {
    private final DatabaseImpl database;
    private final String name;
    private final boolean detachable;
    private final int hashValue;

    NamedSegmentRef(final RemoteSession session, final DatabaseImpl database, final String name, final boolean detachable) {
        super(session);
        this.database = database;
        this.name = name;
        this.detachable = detachable;
        this.hashValue = computeHashCode();
    }

    DatabaseImpl getDatabaseRef() {
        return database;
    }

    void write(final DataOutput output) throws IOException {
        // Type 2 marks a detachable named reference and 1 a plain one. The page-id reference
        // writes 0 in the same position.
        final byte type = detachable ? (byte) 2 : (byte) 1;
        output.writeByte(type);
        output.writeLong(database.getPageid());
        output.writeUTF(name);
    }

    public int hashCode() {
        return hashValue; // computed once in the constructor
    }

    private int computeHashCode() {
        // Int addition wraps on overflow, which still yields a usable hash. Two references equal
        // by database and name get the same value only if their databases report the same file
        // number.
        return Server.getFileNumber(database.getDatabasePage()) + name.hashCode();
    }

    boolean equalsSegment(final NamedSegmentRef other) {
        if (this.database.equals(other.database) && this.name.equals(other.name)) {
            return true;
        }
        return false;
    }

    public boolean equals(final Object o) {
        if (o instanceof NamedSegmentRef) {
            final NamedSegmentRef other = (NamedSegmentRef) o;
            return equalsSegment(other);
        }
        // this version is slower, so try this last
        if (o instanceof PageidSegmentRef) {
            final PageidSegmentRef pageidRef = (PageidSegmentRef) o;
            final NamedSegmentRef databaseRef = pageidRef.toDatabaseSegmentRef();
            return equalsSegment(databaseRef);
        }
        return false;
    }

    public String getId() {
        return name;
    }
}
