/*
 * Names a segment by its database and name, for use through a RemoteSession. It can serialize
 * itself and compares equal to other segment refs that resolve to the same database and name.
 */
package com.minetra.kernel;

import java.io.DataOutput;
import java.io.IOException;

final class RemoteSegmentNameRef extends RemoteSegment {

    private final DatabaseImpl database;
    private final String name;
    private final boolean useDefault;
    private final int hashCode;

    RemoteSegmentNameRef(RemoteSession session, DatabaseImpl db, String nm, boolean ud)
    {
        super(session);
        database = db;
        name = nm;
        useDefault = ud;
        // All the inputs are final, so the hash is computed once at construction.
        hashCode = computeHashCode();
    }

    DatabaseImpl getDatabaseRef() {
        return database;
    }

    void write(DataOutput output) throws IOException {
        // The type byte is 2 when useDefault is set and 1 otherwise. It is followed by the
        // database page id and the name in modified UTF-8.
        byte type = useDefault ? (byte)2 : (byte)1;
        output.writeByte(type);
        output.writeLong(database.getPageid());
        output.writeUTF(name);
    }

    public int hashCode() {
        return hashCode;
    }

    private int computeHashCode() {

        // Adds the session's hash, the file number of the database page and the name's hash.
        return getRemoteSession().hashCode()+ Server.getFileNumber(database.getDatabasePage())  + name.hashCode();
    }

       /**
        * Compares only the database and the name; useDefault and the session play no part here.
        */
       boolean equalSegment(RemoteSegmentNameRef seg) {
        if (database.equals(seg.database) && name.equals(seg.name)) {
            return true;
        }
        return false;

    }


    public boolean equals(Object o) {

        if (o instanceof RemoteSegmentNameRef) {
            RemoteSegmentNameRef seg = (RemoteSegmentNameRef) o;
           return equalSegment(seg);
        }

        else if (o instanceof RemoteSegmentPageRef) {
            RemoteSegmentPageRef seg = (RemoteSegmentPageRef) o;
            RemoteSegmentNameRef seg2 = seg.getNameRef();
            return equalSegment(seg2);

        }

        return false;
    }

    public String getId() {
        return name;
    }
}
