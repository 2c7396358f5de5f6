/*
 * Encodes catalog and segment changes as bootstrap log records and replays them against a
 * LocalServer. Every factory method funnels into buildRecord. applyRecord reverses that layout,
 * then switches on the kind byte to call the matching server, database or segment method, passing
 * the record's LSN through. Strings must be decoded in order, because each string's data start is
 * the previous start plus the previous string's encoded size.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.xDB_10_5_11.LogRecord;

import java.io.IOException;

/**
 * Builds and replays bootstrap log records. A record holds a type byte, four ints,
 * four string length fields and then the UTF-16 characters of the strings.
 */
final class BootstrapLogRecord {
    /**
     * Header offsets: the type byte is at 1, each int is four bytes so int1 to int4 fill bytes 2
     * to 17, the four string length fields fill 18 to 33, and string data begins at 34. A record
     * whose four strings are all null is therefore exactly 34 bytes long.
     */
    private static final int typeOffset  = 1;
    private static final int int1Offset  = 2;
    private static final int int2Offset  = 6;
    private static final int int3Offset  = 10;
    private static final int int4Offset  = 14;
    private static final int string1Offset = 18;
    private static final int string2Offset = 22;
    private static final int string3Offset = 26;
    private static final int string4Offset = 30;
    private static final int dataOffset  = 34;

    /**
     * Kinds stored in the byte at typeOffset and matched by the switch in applyRecord; changing a
     * value would send already logged records of that kind to a different case on replay.
     */
    private static final int keyType     = 1;
    private static final int passwordType = 2;
    private static final int addSegmentType = 3;
    private static final int addPrimarySegmentType = 4;
    private static final int removeSegmentType = 5;
    private static final int createDatabaseType = 6;
    private static final int dropDatabaseType   = 7;
    private static final int renameDatabaseType = 8;
    private static final int enableSegmentType  = 11;
    private static final int disableSegmentType = 12;
    private static final int markSegmentType    = 13;
    private static final int unmarkSegmentType  = 14;
    private static final int nonDetachableSegmentType = 15;
    private static final int detachableSegmentType = 16;
    private static final int unusedSegmentType = 17;
    private static final int detachableRootSegmentType = 18;
    private static final int addNodeType        = 19;
    private static final int removeNodeType     = 20;
    private static final int renameNodeType     = 21;
    private static final int loadLibraryType    = 22;
    private static final int libraryIdType      = 23;
    private static final int usableSegmentType  = 24;
    private static final int renameSegmentType = 25;

    /**
     * The class holds only static members, so no instance is ever created.
     */
    private BootstrapLogRecord() {
    }

    /**
     * Byte size of a string's data area: two bytes per char, and 0 for null so a null string
     * advances no offset. For example "seg" takes 6 bytes.
     */
    private static int encodedLength(String string) {
        return ((null == string) ? 0 : (string.length() * 2));
    }

    // A null string is stored as length -1 and takes no data bytes.
    private static int writeString(byte[] record, int fieldOffset, int valueOffset, String string) {
        if (string != null) {
            final int length = string.length();
            // The length field holds the char count, not the byte count; readString gets back to
            // bytes by stepping two bytes per char.
            Page.writeInt(record, fieldOffset, length);
            for (int i = 0; i < length; i++) {
                Page.writeShort(record, valueOffset, string.charAt(i));
                valueOffset += 2;
            }
            // Returns the offset just past this string's data, which the caller passes on as the
            // next string's valueOffset.
            return valueOffset;
        } else {
            // The -1 marker is what lets readString tell null apart from an empty string, which is
            // stored as length 0.
            Page.writeInt(record, fieldOffset, -1);
            return valueOffset;
        }
    }

    /**
     * Worked example: a drop record for "db" allocates 34 + 4 = 38 bytes; "db" fills bytes 34 to
     * 37, and the other three length fields hold -1.
     */
    private static byte[] buildRecord(int type, int int1, int int2, int int3, int int4,
                                      String string1, String string2, String string3, String string4) {
        final int string1Length = encodedLength(string1);
        final int string2Length = encodedLength(string2);
        final int string3Length = encodedLength(string3);
        final int string4Length = encodedLength(string4);
        final int length = dataOffset + string1Length + string2Length + string3Length + string4Length;
        final byte[] record = new byte[length];
        // This LogRecord type is the same for every bootstrap record; the specific kind goes
        // separately into the byte at typeOffset.
        LogRecord.setType(record, 17);
        Page.writeByte(record, typeOffset, type);
        Page.writeInt(record, int1Offset, int1);
        Page.writeInt(record, int2Offset, int2);
        Page.writeInt(record, int3Offset, int3);
        Page.writeInt(record, int4Offset, int4);
        // Each call returns where the next string's data starts, so the four strings are packed
        // back to back in argument order with no gaps.
        int offset = writeString(record, string1Offset, dataOffset, string1);
        offset = writeString(record, string2Offset, offset, string2);
        offset = writeString(record, string3Offset, offset, string3);
        writeString(record, string4Offset, offset, string4);
        return record;
    }

    /**
     * Each factory below delegates to buildRecord and differs only in the kind, which ints carry
     * values and which string slots hold names or paths; unused ints are 0 and unused string slots
     * null.
     */
    static byte[] createKeyRecord(String key) {
        return buildRecord(keyType, 0, 0, 0, 0, key, null, null, null);
    }

    static byte[] createPasswordRecord(String password) {
        return buildRecord(passwordType, 0, 0, 0, 0, password, null, null, null);
    }

    /**
     * numInSegment is carried in int1 and handed back to redoAddDataFile on replay.
     */
    static byte[] addSegmentRecord(int numInSegment, String database, String segment, String path) {
        return buildRecord(addSegmentType, numInSegment, 0, 0, 0, database, segment, path, null);
    }

    /**
     * Both flags are stored as 1 or 0 in int1 and int2; replay turns each back into a boolean with
     * a nonzero test.
     */
    static byte[] addPrimarySegmentRecord(String database, String segment, String path, boolean temporary, boolean forceCreateOnPrimary) {
        return buildRecord(addPrimarySegmentType, temporary ? 1 : 0, forceCreateOnPrimary ? 1 : 0, 0, 0, database, segment, path, null);
    }

    /**
     * reserve goes into int1, which replay compares to 1 before passing it to flushSegment.
     */
    static byte[] removeSegmentRecord(String database, String segment, boolean reserve, boolean skipDataFiles) {
        return buildRecord(removeSegmentType, reserve ? 1 : 0, skipDataFiles ? 1 : 0, 0, 0, database, segment, null, null);
    }

    static byte[] createDatabaseRecord(String database, String path) {
        return buildRecord(createDatabaseType, 0, 0, 0, 0, database, path, null, null);
    }

    static byte[] dropDatabaseRecord(String database) {
        return buildRecord(dropDatabaseType, 0, 0, 0, 0, database, null, null, null);
    }

    static byte[] renameDatabaseRecord(String databaseName, String newDatabaseName) {
        return buildRecord(renameDatabaseType, 0, 0, 0, 0, databaseName, newDatabaseName, null, null);
    }

    static byte[] enableSegmentRecord(String database, String segment) {
        return buildRecord(enableSegmentType, 0, 0, 0, 0, database, segment, null, null);
    }

    static byte[] disableSegmentRecord(String database, String segment) {
        return buildRecord(disableSegmentType, 0, 0, 0, 0, database, segment, null, null);
    }

    static byte[] markSegmentRecord(String database, String segment) {
        return buildRecord(markSegmentType, 0, 0, 0, 0, database, segment, null, null);
    }

    /**
     * Written with unmarkSegmentType, which replay turns into a setReadWrite call.
     */
    static byte[] readWriteSegmentRecord(String database, String segment) {
        return buildRecord(unmarkSegmentType, 0, 0, 0, 0, database, segment, null, null);
    }

    static byte[] nonDetachableSegmentRecord(String database, String segment) {
        return buildRecord(nonDetachableSegmentType, 0, 0, 0, 0, database, segment, null, null);
    }

    static byte[] detachableSegmentRecord(String database, String segment) {
        return buildRecord(detachableSegmentType, 0, 0, 0, 0, database, segment, null, null);
    }

    static byte[] detachableRootSegmentRecord(String database, String segment) {
        return buildRecord(detachableRootSegmentType, 0, 0, 0, 0, database, segment, null, null);
    }

    static byte[] addNodeRecord(String database, String segment, String nodeName) {
        return buildRecord(addNodeType, 0, 0, 0, 0, database, segment, nodeName, null);
    }

    /**
     * Written with removeNodeType, so replay routes it to bindNodeReadOnly with nodeName as the
     * node argument.
     */
    static byte[] addPrimarySegmentRecordNode(String database, String segment, String nodeName) {
        return buildRecord(removeNodeType, 0, 0, 0, 0, database, segment, nodeName, null);
    }

    /**
     * On replay this kind calls removeBindingNode with nodeName.
     */
    static byte[] renameNodeRecord(String database, String segment, String nodeName) {
        return buildRecord(renameNodeType, 0, 0, 0, 0, database, segment, nodeName, null);
    }

    static byte[] unusedSegmentRecord(String database, String segment) {
        return buildRecord(unusedSegmentType, 0, 0, 0, 0, database, segment, null, null);
    }

    static byte[] loadLibraryRecord(String database, String segment, String libraryPath) {
        return buildRecord(loadLibraryType, 0, 0, 0, 0, database, segment, libraryPath, null);
    }

    /**
     * The id is stored as decimal text in the third string slot, so 42 becomes "42", and
     * applyRecord parses it back with Long.valueOf.
     */
    static byte[] libraryIdRecord(String database, String segment, long libraryId) {
        return buildRecord(libraryIdType, 0, 0, 0, 0, database, segment, String.valueOf(libraryId), null);
    }

    /**
     * usable is stored as 1 or 0 in int1; replay treats only 1 as true.
     */
    static byte[] usableSegmentRecord(String database, String segment, boolean usable) {
        return buildRecord(usableSegmentType, usable ? 1 : 0, 0, 0, 0, database, segment, null, null);
    }

    /**
     * The only kind that fills all four string slots: source database and segment, then target
     * database and new segment id.
     */
    static byte[] renameSegmentRecord(String database, String segmentId, String newDatabase, String newSegmentId) {
        return buildRecord(renameSegmentType, 0, 0, 0, 0, database, segmentId, newDatabase, newSegmentId);
    }

    /**
     * Reads the char count at fieldOffset and that many two-byte units from valueOffset, which the
     * caller must compute from the preceding strings; -1 gives null. Reading unsigned shorts keeps
     * chars above 0x7FFF intact when they are cast back to char.
     */
    static String readString(byte[] record, int fieldOffset, int valueOffset) {
        final int length = Page.readInt(record, fieldOffset);
        if (length == -1) {
            return null;
        }
        final char[] buf = new char[length];
        for (int i = 0; i < length; i++) {
            buf[i] = (char) Page.readUnsignedShort(record, valueOffset);
            valueOffset += 2;
        }
        return new String(buf);
    }

    /**
     * Decodes both used ints and all four strings before dispatching. When mapper is not null,
     * logged file paths are replaced by mapper.getPath(path, database, segment) before use; with a
     * null mapper the logged path is used unchanged.
     */
    static void applyRecord(LocalServer server, byte[] record, long recLSN, MinetraFederationFactoryIf.PathMapper mapper) throws IOException {
        final int type = Page.unpack1(record, typeOffset);
        final int int1 = Page.readInt(record, int1Offset);
        final int int2 = Page.readInt(record, int2Offset);
        final String string1 = readString(record, string1Offset, dataOffset);
        // Each data start is the previous start plus the previous string's encoded size, and null
        // adds 0 just as writeString advanced nothing for it. Example: string1 "db" places
        // string2's data at 34 + 4 = 38.
        int offset = dataOffset + encodedLength(string1);
        final String string2 = readString(record, string2Offset, offset);
        offset += encodedLength(string2);
        final String string3 = readString(record, string3Offset, offset);
        offset += encodedLength(string3);
        final String string4 = readString(record, string4Offset, offset);
        // Any kind not listed reaches the default case and throws, so an unrecognized record stops
        // replay instead of being skipped.
        switch (type) {
        case keyType:
            server.createDatabaseLog(string1, recLSN);
            break;
        case passwordType:
            server.setLicenseKeyReplay(string1, recLSN);
            break;
        case addSegmentType: {
                // Looks the database up with getDatabaseOrFail; only the removeSegment and
                // renameDatabase cases use findDatabase and skip the record when it returns null.
                final Database2 database = server.getDatabaseOrFail(string1);
                final Segment segment = database.getSegment(string2);
                String path = string3;
                if (mapper != null) {
                    path = mapper.getPath(path, string1, string2);
                }
                segment.redoAddDataFile(path, int1, recLSN);
            }
            break;
        case addPrimarySegmentType: {
                final Database2 database = server.getDatabaseOrFail(string1);
                String path = string3;
                if (mapper != null) {
                    path = mapper.getPath(path, string1, string2);
                }
                // int1 and int2 become boolean arguments through != 0, matching the 1 or 0 that
                // addPrimarySegmentRecord stored.
                database.createSegment("primary", null, string2, path, 0L, int1 != 0, recLSN, 1, int2 != 0);
            }
            break;
        case removeSegmentType: {
                final Database2 database = server.findDatabase(string1);
                if (database == null) {
                    // Nothing to replay when the database is gone.
                    break;
                }
                final Segment segment = database.getSegment(string2);
                // A missing segment also ends replay of this record without error.
                if (segment == null) {
                    break;
                }
                // int1 == 1 restores the reserve flag that removeSegmentRecord stored.
                segment.flushSegment(null, false, int1 == 1, false, recLSN, true);
            }
            break;
        case createDatabaseType: {
                String path = string2;
                if (mapper != null) {
                    // A database record has no segment name, so the mapper receives "default" in
                    // that position.
                    path = mapper.getPath(path, string1, "default");
                }
                server.createDatabase(null, string1, null, path, 0L, null, recLSN);
            }
            break;
        case dropDatabaseType:
            server.dropDatabaseSession(string1, recLSN);
            break;
        case renameDatabaseType: {
                final Database2 database = server.findDatabase(string1);
                if (database == null) {
                    // Nothing to replay when the database is gone.
                    break;
                }
                database.renameDatabase(string2, recLSN);
            }
            break;
        // From here on most cases share one shape: getDatabaseOrFail on string1, getSegment on
        // string2, no action when the segment is null, then one segment call with recLSN.
        case enableSegmentType: {
                final Database2 database = server.getDatabaseOrFail(string1);
                final Segment segment = database.getSegment(string2);
                if (segment == null) {
                    break;
                }
                // The enable kind passes true and the disable kind below passes false to the same
                // applyDetachState call.
                segment.applyDetachState(true, recLSN, "System");
            }
            break;
        case disableSegmentType: {
                final Database2 database = server.getDatabaseOrFail(string1);
                final Segment segment = database.getSegment(string2);
                if (segment == null) {
                    break;
                }
                segment.applyDetachState(false, recLSN, "System");
            }
            break;
        case markSegmentType: {
                final Database2 database = server.getDatabaseOrFail(string1);
                final Segment segment = database.getSegment(string2);
                if (segment == null) {
                    break;
                }
                // The mark kind calls setReadOnly; its counterpart below calls setReadWrite.
                segment.setReadOnly(recLSN, "System");
            }
            break;
        case unmarkSegmentType: {
                final Database2 database = server.getDatabaseOrFail(string1);
                final Segment segment = database.getSegment(string2);
                if (segment == null) {
                    break;
                }
                segment.setReadWrite(recLSN, "System");
            }
            break;
        case nonDetachableSegmentType: {
                final Database2 database = server.getDatabaseOrFail(string1);
                final Segment segment = database.getSegment(string2);
                if (segment == null) {
                    break;
                }
                // The four usage kinds differ only in the SegmentUsage value passed to setUsage.
                segment.setUsage(MinetraSegmentIf.SegmentUsage.NON_DETACHABLE, recLSN);
            }
            break;
        case detachableSegmentType: {
                final Database2 database = server.getDatabaseOrFail(string1);
                final Segment segment = database.getSegment(string2);
                if (segment == null) {
                    break;
                }
                segment.setUsage(MinetraSegmentIf.SegmentUsage.DETACHABLE, recLSN);
            }
            break;
        case unusedSegmentType: {
                final Database2 database = server.getDatabaseOrFail(string1);
                final Segment segment = database.getSegment(string2);
                if (segment == null) {
                    break;
                }
                segment.setUsage(MinetraSegmentIf.SegmentUsage.UNUSED, recLSN);
            }
            break;
        case detachableRootSegmentType: {
                final Database2 database = server.getDatabaseOrFail(string1);
                final Segment segment = database.getSegment(string2);
                if (segment == null) {
                    break;
                }
                segment.setUsage(MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT, recLSN);
            }
            break;
        case addNodeType: {
                final Database2 database = server.getDatabaseOrFail(string1);
                final Segment segment = database.getSegment(string2);
                if (segment == null) {
                    break;
                }
                // string3 carries the node name written by addNodeRecord.
                segment.bindToNode(string3, recLSN, "System");
            }
            break;
        case removeNodeType: {
                final Database2 database = server.getDatabaseOrFail(string1);
                final Segment segment = database.getSegment(string2);
                if (segment == null) {
                    break;
                }
                segment.bindNodeReadOnly(string3, recLSN, "System");
            }
            break;
        case renameNodeType: {
                final Database2 database = server.getDatabaseOrFail(string1);
                final Segment segment = database.getSegment(string2);
                if (segment == null) {
                    break;
                }
                segment.removeBindingNode(string3, recLSN);
            }
            break;
        case loadLibraryType: {
                final Database2 database = server.getDatabaseOrFail(string1);
                final Segment segment = database.getSegment(string2);
                if (segment == null) {
                    break;
                }
                // string3 is the library path as logged, passed to logLibraryPath without going
                // through the mapper.
                segment.logLibraryPath(string3, recLSN, "System");
            }
            break;
        case libraryIdType: {
                final Database2 database = server.getDatabaseOrFail(string1);
                final Segment segment = database.getSegment(string2);
                if (segment == null) {
                    break;
                }
                // Long.valueOf parses the decimal text written by libraryIdRecord; text that is
                // not a valid long throws NumberFormatException, and a null string3 throws as
                // well.
                segment.logLibraryId(Long.valueOf(string3), recLSN, "System");
            }
            break;
        case usableSegmentType: {
                final Database2 database = server.getDatabaseOrFail(string1);
                final Segment segment = database.getSegment(string2);
                if (segment == null) {
                    break;
                }
                // int1 == 1 rebuilds the usable flag, so any stored value other than 1 replays as
                // false.
                segment.setUsable(int1 == 1, recLSN, true, "System");
            }
            break;
        case renameSegmentType: {
                final Database2 database = server.getDatabaseOrFail(string1);
                final Segment segment = database.getSegment(string2);
                if (segment == null) {
                    break;
                }
                // string3 and string4 are the target database and new segment id written by
                // renameSegmentRecord.
                segment.moveToDatabase(string3, string4, recLSN);
            }
            break;
        default:
            // Carries the raw kind value in the message so an unexpected record can be identified.
            throw new MinetraException(MinetraException.INTERNAL_ERROR,
                                     "Unknown bootstrap log record type " + type);
        }
    }
}
