/*
 * Builds and replays bootstrap log records, which are byte arrays describing changes to
 * server-wide settings such as the license key, the superuser password, databases, segments,
 * segment files, node bindings and library settings. Every factory method goes through create,
 * which writes a 34-byte fixed header (a sub-type byte, four ints, four string-length slots)
 * followed by the characters of up to four strings. redoBootstrapModification reads the same
 * layout back and chooses the LocalServer, Database or Segment call from the sub-type. The writer
 * and the reader must keep the same offsets and the same string order s1 to s4, or replay will
 * read the wrong bytes.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.logrecords.LogRecord;

import java.io.IOException;

/**
 * Holds only static members and has a private constructor, so it is never instantiated.
 */
final class BootstrapLogRecords {
    
    /**
     * The sub-type byte sits at offset 1. The ints take four bytes each at 2, 6, 10 and 14, and
     * the string-length slots take four bytes each at 18, 22, 26 and 30; 30 + 4 gives
     * FIXED_PART_LENGTH 34, where character data begins.
     */
    private static final int OFFSET_TYPE = 1;
    private static final int OFFSET_I1 = 2;
    private static final int OFFSET_I2 = 6;
    private static final int OFFSET_I3 = 10;
    private static final int OFFSET_I4 = 14;
    private static final int OFFSET_S1LEN = 18;
    private static final int OFFSET_S2LEN = 22;
    private static final int OFFSET_S3LEN = 26;
    private static final int OFFSET_S4LEN = 30;
    private static final int FIXED_PART_LENGTH = 34;
    
    /**
     * Sub-type codes, each stored in a single byte at OFFSET_TYPE; every code written here needs a
     * matching case in redoBootstrapModification, or replay throws for it.
     */
    private static final int TYPE_LICENSE = 1;
    private static final int TYPE_SUPERPW = 2;
    private static final int TYPE_ADDFILE  = 3;
    private static final int TYPE_ADDSEGMENT  = 4;
    private static final int TYPE_DELETESEGMENT  = 5;
    private static final int TYPE_ADDDATABASE  = 6;
    private static final int TYPE_DELETEDATABASE  = 7;
    private static final int TYPE_RENAME_DATABASE  = 8;
    private static final int TYPE_SEGMENT_STATE_DETACH_POINT = 11;
    private static final int TYPE_SEGMENT_STATE_DETACHED = 12;
    private static final int TYPE_SEGMENT_STATE_READONLY = 13;
    private static final int TYPE_SEGMENT_STATE_READWRITE = 14;
    private static final int TYPE_SEGMENT_USAGE_NON_DETACHABLE = 15;
    private static final int TYPE_SEGMENT_USAGE_DETACHABLE = 16;
    private static final int TYPE_SEGMENT_USAGE_UNUSED = 17;
    private static final int TYPE_SEGMENT_USAGE_DETACHABLE_ROOT = 18;
    private static final int TYPE_CHANGE_SEGMENT_BINDING = 19;
    private static final int TYPE_ADD_SEGMENT_BINDING = 20;
    private static final int TYPE_REMOVE_SEGMENT_BINDING = 21;
    private static final int TYPE_SEGMENT_LIBRARY_PATH = 22;
    private static final int TYPE_SEGMENT_LIBRARY_ID = 23;
    private static final int TYPE_SEGMENT_SET_USABLE = 24;

    /**
     * Returns the bytes a string takes in the character area, two per char, and 0 for null, which
     * matches packString writing no characters for null; for example "seg" gives 6.
     */
    private static int stringlength(String s) {
        return s == null ? 0 : 2 * s.length();
    }
    
    /**
     * Writes the char count (not the byte count) into the length slot at offset16, then each char
     * as a two-byte short from offsetchar onward, and returns the next free offset. Null is stored
     * as length -1 with no characters, so the reader can tell null apart from an empty string,
     * which is stored as length 0.
     */
    private static int packString(byte[] buf, int offset16, int offsetchar, String s) {
        if (s != null) {
            int len = s.length();
            Page.writeInt(buf, offset16, len);
            for (int i = 0; i < len; ++i) {
                Page.writeShort(buf, offsetchar, s.charAt(i));
                offsetchar += 2;
            }
        } else {
            Page.writeInt(buf, offset16, -1);
        }
        return offsetchar;
    }

    /**
     * Sizes the buffer exactly from the four strings. For example, addDatabase("db", "b.boot")
     * needs 34 + 4 + 12 = 50 bytes, with "db" at 34 and "b.boot" at 38.
     */
    private static byte[] create(int type, int i1, int i2, int i3, int i4, String s1, String s2, String s3, String s4) {
        int s1len = stringlength(s1);
        int s2len = stringlength(s2);
        int s3len = stringlength(s3);
        int s4len = stringlength(s4);
        int size = FIXED_PART_LENGTH + s1len + s2len + s3len + s4len;
        byte[] buf;

        buf = new byte[size];
        LogRecord.setType(buf, 17);
        Page.writeByte(buf, OFFSET_TYPE, type);
        Page.writeInt(buf, OFFSET_I1, i1);
        Page.writeInt(buf, OFFSET_I2, i2);
        Page.writeInt(buf, OFFSET_I3, i3);
        Page.writeInt(buf, OFFSET_I4, i4);
        // Strings are appended back to back in the order s1 to s4, each starting where the
        // previous one ended; unpacking finds each start by summing the earlier lengths in the
        // same order.
        int charcount = FIXED_PART_LENGTH;
        charcount = packString(buf, OFFSET_S1LEN, charcount, s1);
        charcount = packString(buf, OFFSET_S2LEN, charcount, s2);
        charcount = packString(buf, OFFSET_S3LEN, charcount, s3);
        charcount = packString(buf, OFFSET_S4LEN, charcount, s4);
        return buf;
    }

    private BootstrapLogRecords() {

    }

    /**
     * The key goes in s1 and all ints are zero; replay passes s1 to server.setLicenseKey.
     */
    static byte[] setLicenseKey(String key) {
        return create(TYPE_LICENSE, 0, 0, 0, 0, key, null, null, null);
    }

    static byte[] setSuperUserPassword(String pwd) {
        return create(TYPE_SUPERPW, 0, 0, 0, 0, pwd, null, null, null);
    }

    /**
     * numInSegment is carried in i1 and becomes the second argument of segment.redoAddFile on
     * replay; the file name in s3 may be rewritten by the path mapper.
     */
    static byte[] addFileToSegment(int numInSegment, String databaseName, String segmentName, String filename) {
        return create(TYPE_ADDFILE, numInSegment, 0, 0, 0, databaseName, segmentName, filename, null);
    }

    /**
     * Booleans are encoded as 1 or 0, temporary in i1 and forceCreateOnPrimary in i2; replay turns
     * each back into a boolean with != 0.
     */
    static byte[] addSegmentToDatabase(String databaseName, String segname, String dir, boolean temporary,
            boolean forceCreateOnPrimary) {
        return create(TYPE_ADDSEGMENT, temporary ? 1 : 0, forceCreateOnPrimary ? 1 : 0, 0, 0, databaseName, segname,
                dir, null);
    }

    /**
     * removeFile is stored in i1 as 1 or 0, and replay passes i1 == 1 to Segment.delete.
     */
    static byte[] deleteSegment(String databaseName, String segname, boolean removeFile, boolean removeFromBootstrapFile) {
        return create(TYPE_DELETESEGMENT, removeFile ? 1 : 0, removeFromBootstrapFile ? 1 : 0, 0, 0, databaseName,
                segname, null, null);
    }

    /**
     * The bootstrap file name goes in s2, after the database name in s1.
     */
    static byte[] addDatabase(String name, String bootstrapFilename) {
        return create(TYPE_ADDDATABASE, 0, 0, 0, 0, name, bootstrapFilename, null, null);
    }

    static byte[] deleteDatabase(String name) {
        return create(TYPE_DELETEDATABASE, 0, 0, 0, 0, name, null, null, null);
    }

    static byte[] renameDatabase(String databaseName, String newName) {
        return create(TYPE_RENAME_DATABASE, 0, 0, 0, 0, databaseName, newName, null, null);
    }

    /**
     * This and the following segment methods put the database name in s1 and the segment name in
     * s2, which is how replay looks the segment up.
     */
    static byte[] setSegmentToDetachPointState(String databaseName, String segname) {
        return create(TYPE_SEGMENT_STATE_DETACH_POINT, 0, 0, 0, 0, databaseName, segname, null, null);
    }

    static byte[] setSegmentToDetachedState(String databaseName, String segname) {
        return create(TYPE_SEGMENT_STATE_DETACHED, 0, 0, 0, 0, databaseName, segname, null, null);
    }

    static byte[] setSegmentToReadonlyState(String databaseName, String segname) {
        return create(TYPE_SEGMENT_STATE_READONLY, 0, 0, 0, 0, databaseName, segname, null, null);
    }

    static byte[] setSegmentToReadWriteState(String databaseName, String segname) {
        return create(TYPE_SEGMENT_STATE_READWRITE, 0, 0, 0, 0, databaseName, segname, null, null);
    }

    static byte[] useSegmentForNonDetachable(String databaseName, String segname) {
        return create(TYPE_SEGMENT_USAGE_NON_DETACHABLE, 0, 0, 0, 0, databaseName, segname, null, null);
    }

    static byte[] useSegmentForDetachable(String databaseName, String segname) {
        return create(TYPE_SEGMENT_USAGE_DETACHABLE, 0, 0, 0, 0, databaseName, segname, null, null);
    }

    static byte[] useSegmentForDetachableRoot(String databaseName, String segname) {
        return create(TYPE_SEGMENT_USAGE_DETACHABLE_ROOT, 0, 0, 0, 0, databaseName, segname, null, null);
    }

    /**
     * The node name goes in s3 and is handed to segment.changeBinding on replay.
     */
    static byte[] changeSegmentBinding(String databaseName, String segname, String nodeToBeAdded) {
        return create(TYPE_CHANGE_SEGMENT_BINDING, 0, 0, 0, 0, databaseName, segname, nodeToBeAdded, null);
    }

    static byte[] addSegmentBinding(String databaseName, String segname, String nodeToBeAdded) {
        return create(TYPE_ADD_SEGMENT_BINDING, 0, 0, 0, 0, databaseName, segname, nodeToBeAdded, null);
    }

    static byte[] removeSegmentBinding(String databaseName, String segname, String nodeToBeRemoved) {
        return create(TYPE_REMOVE_SEGMENT_BINDING, 0, 0, 0, 0, databaseName, segname, nodeToBeRemoved, null);
    }

    static byte[] freeSegment(String databaseName, String segname) {
        return create(TYPE_SEGMENT_USAGE_UNUSED, 0, 0, 0, 0, databaseName, segname, null, null);
    }

    /**
     * The library path is stored as text in s3 and replayed through
     * setLibraryPathAndRewriteBootstrapFile.
     */
    static byte[] setLibraryPath(String databaseName, String segname, String libraryPath) {
        return create(TYPE_SEGMENT_LIBRARY_PATH, 0, 0, 0, 0, databaseName, segname, libraryPath, null);
    }

    /**
     * A long does not fit the four-byte int slots, so the id is stored as its decimal text in s3
     * and parsed back with Long.valueOf; for example 42 becomes "42", which takes 4 bytes.
     */
    static byte[] setLibraryId(String databaseName, String segname, long libraryId) {
        return create(TYPE_SEGMENT_LIBRARY_ID, 0, 0, 0, 0, databaseName, segname, String.valueOf(libraryId), null);
    }

    /**
     * usable is stored in i1 as 1 or 0, and replay restores it with i1 == 1.
     */
    static byte[] setUsable(String databaseName, String segname, boolean usable) {
        return create(TYPE_SEGMENT_SET_USABLE, usable ? 1 : 0, 0, 0, 0, databaseName, segname, null, null);
    }
    
    /**
     * Reads the char count from the length slot and returns null for -1. Otherwise it reads that
     * many unsigned shorts from offsetchar as chars. The caller must pass the offset where this
     * string begins, that is 34 plus the lengths of the earlier strings.
     */
    static String unpackString(byte[] buf, int offset16, int offsetchar) {
        int len = Page.readInt(buf, offset16);
        if (len == -1) {
            return null;
        } else {
            char[] chars = new char[len];
            for (int i = 0; i < len; ++i) {
                chars[i] = (char)Page.readUnsignedShort(buf, offsetchar);
                offsetchar += 2;
            }
            return new String(chars);
        }
    }

    /**
     * Decodes a record made by create and applies the change it describes, passing true as the
     * final argument of each applied call. It reads only i1, i2 and s1 to s3.
     */
    static void redoBootstrapModification(LocalServer server, byte[] buf, MinetraFederationFactoryIf.PathMapper pathMapper)
            throws IOException {
        int type = Page.unpack1(buf, OFFSET_TYPE);
        int i1 = Page.readInt(buf, OFFSET_I1);
        int i2 = Page.readInt(buf, OFFSET_I2);

        // The start of each string is advanced with stringlength, so a null string adds nothing.
        // With s1 "db", s2 null and s3 "x", s1 is read at 34, s2 comes back null from its -1 slot,
        // and s3 is read at 38.
        int offsetchar = FIXED_PART_LENGTH;
        String s1 = unpackString(buf, OFFSET_S1LEN, offsetchar);
        offsetchar += stringlength(s1);
        String s2 = unpackString(buf, OFFSET_S2LEN, offsetchar);
        offsetchar += stringlength(s2);
        String s3 = unpackString(buf, OFFSET_S3LEN, offsetchar);
        offsetchar += stringlength(s3);
        switch (type) {
        case TYPE_LICENSE:
            server.setLicenseKey(s1, true);
            break;
        case TYPE_SUPERPW:
            server.setSuperUserPassword(s1, true);
            break;
        case TYPE_ADDFILE:
            {
                Database database = server.getDatabaseOrFail(s1);
                Segment segment = database.getSegment(s2);
                String filename = s3;
                // When a mapper is given, the recorded file name is replaced by
                // pathMapper.getPath(name, database, segment); with no mapper the recorded path is
                // used as is.
                if (pathMapper != null) {
                    filename = pathMapper.getPath(filename, s1, s2);
                }
                segment.redoAddFile(filename, i1);
            }
            break;
        case TYPE_ADDSEGMENT:
            {
                Database database = server.getDatabaseOrFail(s1);
                String dir = s3;
                if (pathMapper != null) {
                    dir = pathMapper.getPath(dir, s1, s2);
                }
                // Always creates the segment with the literal "primary" as its first argument; i1
                // carries temporary and i2 carries forceCreateOnPrimary.
                database.createSegment("primary", null, s2, dir, 0L, i1 != 0, true, 1, i2 != 0);
            }
            break;
        case TYPE_ADDDATABASE:
            {
                String bootstrapFilename = s2;
                if (pathMapper != null) {
                    // A database record names no segment, so the mapper is given the literal
                    // segment name "default" for the bootstrap file path.
                    bootstrapFilename = pathMapper.getPath(bootstrapFilename, s1, "default");
                }
                server.createDatabase(null, s1, null, bootstrapFilename, 0L, null, true);
            }
            break;
        case TYPE_DELETESEGMENT:
            {
                // A missing database or segment ends replay of this record without an error, so a
                // deletion that has already been applied causes no failure.
                Database database = server.getDatabaseByNameUnchecked(s1);
                if (database == null) {
                    return;
                }
                Segment segment = database.getSegment(s2);
                if (segment == null) {
                    return;
                }
                segment.delete(null, false, i1 == 1, false, true);
            }
            break;
        case TYPE_DELETEDATABASE:
            server.deleteDatabase(s1, true);
            break;
        case TYPE_RENAME_DATABASE:
            {
                // As with segment deletion, a database that no longer exists under the old name
                // makes replay return silently.
                Database database = server.getDatabaseByNameUnchecked(s1);
                if (database == null) {
                    return;
                }
                database.renameDatabase(s2, true);
            }
            break;
        case TYPE_SEGMENT_STATE_DETACH_POINT:
            {
                // Here the database lookup goes through getDatabaseOrFail, while a missing segment
                // returns quietly; the same pattern repeats in all of the following segment cases.
                Database database = server.getDatabaseOrFail(s1);
                Segment segment = database.getSegment(s2);
                if (segment == null) {
                    return;
                }
                // The detach-point and detached cases differ only in the first argument to detach,
                // true here and false for TYPE_SEGMENT_STATE_DETACHED.
                segment.detach(true, true);
            }
            break;
        case TYPE_SEGMENT_STATE_DETACHED:
            {
                Database database = server.getDatabaseOrFail(s1);
                Segment segment = database.getSegment(s2);
                if (segment == null) {
                    return;
                }
                segment.detach(false, true);
            }
            break;
        case TYPE_SEGMENT_STATE_READONLY:
            {
                Database database = server.getDatabaseOrFail(s1);
                Segment segment = database.getSegment(s2);
                if (segment == null) {
                    return;
                }
                segment.setToReadOnly(true);
            }
            break;
        case TYPE_SEGMENT_STATE_READWRITE:
            {
                Database database = server.getDatabaseOrFail(s1);
                Segment segment = database.getSegment(s2);
                if (segment == null) {
                    return;
                }
                segment.setToReadWrite(true);
            }
            break;
        case TYPE_SEGMENT_USAGE_NON_DETACHABLE:
            {
                Database database = server.getDatabaseOrFail(s1);
                Segment segment = database.getSegment(s2);
                if (segment == null) {
                    return;
                }
                // The four usage sub-types each map to one SegmentUsage constant: NON_DETACHABLE,
                // DETACHABLE, UNUSED and DETACHABLE_ROOT.
                segment.setUsage(MinetraSegmentIf.SegmentUsage.NON_DETACHABLE, true);
            }
            break;
        case TYPE_SEGMENT_USAGE_DETACHABLE:
            {
                Database database = server.getDatabaseOrFail(s1);
                Segment segment = database.getSegment(s2);
                if (segment == null) {
                    return;
                }
                segment.setUsage(MinetraSegmentIf.SegmentUsage.DETACHABLE, true);
            }
            break;
        case TYPE_SEGMENT_USAGE_UNUSED:
            {
                Database database = server.getDatabaseOrFail(s1);
                Segment segment = database.getSegment(s2);
                if (segment == null) {
                    return;
                }
                segment.setUsage(MinetraSegmentIf.SegmentUsage.UNUSED, true);
            }
            break;
        case TYPE_SEGMENT_USAGE_DETACHABLE_ROOT:
            {
                Database database = server.getDatabaseOrFail(s1);
                Segment segment = database.getSegment(s2);
                if (segment == null) {
                    return;
                }
                segment.setUsage(MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT, true);
            }
            break;
        case TYPE_CHANGE_SEGMENT_BINDING:
            {
                Database database = server.getDatabaseOrFail(s1);
                Segment segment = database.getSegment(s2);
                if (segment == null) {
                    return;
                }
                // s3 holds the node name, which was written by changeSegmentBinding,
                // addSegmentBinding or removeSegmentBinding.
                segment.changeBinding(s3, true);
            }
            break;
        case TYPE_ADD_SEGMENT_BINDING:
            {
                Database database = server.getDatabaseOrFail(s1);
                Segment segment = database.getSegment(s2);
                if (segment == null) {
                    return;
                }
                segment.addBinding(s3, true);
            }
            break;
        case TYPE_REMOVE_SEGMENT_BINDING:
            {
                Database database = server.getDatabaseOrFail(s1);
                Segment segment = database.getSegment(s2);
                if (segment == null) {
                    return;
                }
                segment.removeBinding(s3, true);
            }
            break;
        case TYPE_SEGMENT_LIBRARY_PATH:
            {
                Database database = server.getDatabaseOrFail(s1);
                Segment segment = database.getSegment(s2);
                if (segment == null) {
                    return;
                }
                segment.setLibraryPathAndRewriteBootstrapFile(s3, true);
            }
            break;
        case TYPE_SEGMENT_LIBRARY_ID:
            {
                Database database = server.getDatabaseOrFail(s1);
                Segment segment = database.getSegment(s2);
                if (segment == null) {
                    return;
                }
                // Long.valueOf throws NumberFormatException if s3 is null or not a decimal number;
                // records made by setLibraryId always hold valid text.
                segment.setLibraryIdAndRewriteBootstrapFile(Long.valueOf(s3), true);
            }
            break;
        case TYPE_SEGMENT_SET_USABLE:
            {
                Database database = server.getDatabaseOrFail(s1);
                Segment segment = database.getSegment(s2);
                if (segment == null) {
                    return;
                }
                // i1 == 1 restores the boolean that setUsable stored.
                segment.setUsable(i1 == 1, true);
            }
            break;
        // Any sub-type without a case, including 9 and 10, which this class never writes, stops
        // replay with a MinetraException using code 2.
        default:
            throw new MinetraException(2, "Unknown bootstrap log record type " + type);
        }
    }
}
