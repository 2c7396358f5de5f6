/*
 * Encodes federation bootstrap changes as flat byte arrays and replays them against a
 * FederationServer. Each factory method picks a numeric type code and packs up to four ints and
 * four strings through buildRecord, which writes the fixed 34-byte header and appends the string
 * characters in slot order. applyRecord reverses this: it decodes the first two ints and the first
 * three strings, then dispatches on the type code to the server, a KernelDatabase or a Segment.
 * The codes chosen by the factories and the cases in applyRecord's switch must stay in step,
 * because a code with no case makes applyRecord throw.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.xDB_10_3_0.LogRecord2;

import java.io.IOException;

/**
 * Static utility class that serializes and applies bootstrap log
 * records.
 * <br>
 * A bootstrap log record describes a modification to the state of the
 * federation, such as creating a database or changing the administrator
 * password.
 * <br>
 * This static utility class provides methods to create byte arrays
 * representing such bootstrap modifications and to apply them to a
 * {@link FederationServer}.
 * <br>
 * Record layout: byte 0 holds the log record type, byte 1 the bootstrap
 * record type, bytes 2-17 four int values, bytes 18-33 the lengths of four
 * strings (-1 for null) and from byte 34 on the string characters, two
 * bytes each.
 */
final class BootstrapRecord {
    private BootstrapRecord() {  // cannot instantiate
    }

    /**
     * Gives the number of payload bytes a string occupies, two per char. Null yields 0 because
     * writeString emits no characters for null, so the writer and the reader's position arithmetic
     * agree on how far to skip.
     */
    private static int stringByteLength(String aString) {
	return (aString == null) ? 0 : aString.length() * 2;
    }

    /**
     * Writes the string's char count into the header slot at aPosition and its characters at
     * writePos, returning the position just past them so the next string starts there. Chars are
     * Java UTF-16 code units, so a character outside the basic plane takes two units and four
     * bytes.
     */
    private static int writeString(byte[] aRecord, int aPosition,
				   int writePos, String aString) {
	// A null string is marked by length -1 in its slot. It takes no payload bytes, so writePos is
	// returned unchanged.
	if (aString == null) {
	    Bytes.putInt(aRecord, aPosition, -1);
	    return writePos;
	}
	int stringLength = aString.length();
	Bytes.putInt(aRecord, aPosition, stringLength);
	for (int pos = 0; pos < stringLength; pos++) {
	    Bytes.putChar(aRecord, writePos,
				  aString.charAt(pos));
	    writePos += 2;
	}
	return writePos;
    }

    /**
     * Assembles one complete record. Callers fill unused int slots with 0 and unused string slots
     * with null. The array is sized exactly, so every write below lands inside it.
     */
    private static byte[] buildRecord(int aRecordType,
				      int anInt1,
				      int anInt2,
				      int anInt3,
				      int anInt4,
				      String aString1,
				      String aString2,
				      String aString3,
				      String aString4) {
	int string1Length = stringByteLength(aString1);
	int string2Length = stringByteLength(aString2);
	int string3Length = stringByteLength(aString3);
	int string4Length = stringByteLength(aString4);
	// Example: strings "db" and "seg" with two nulls give 34 + 4 + 6 = 44 bytes; "db" fills bytes
	// 34 to 37 and "seg" fills bytes 38 to 43.
	int totalLength = 34 +
	    string1Length + string2Length + string3Length +
	    string4Length;
	byte[] result = new byte[totalLength];
        
	// Byte 0 is set through LogRecord2, and byte 1 carries the bootstrap type code that
	// applyRecord switches on.
	LogRecord2.setRecordType(result, 17);
	Bytes.putByte(result, 1, aRecordType);
	int writePos = 34;
	Bytes.putInt(result, 2, anInt1);
	Bytes.putInt(result, 6, anInt2);
	Bytes.putInt(result, 10, anInt3);
	Bytes.putInt(result, 14, anInt4);
	// The four strings must be written in slot order, because applyRecord finds each string's
	// start by adding up the byte lengths of the strings before it.
	writePos = writeString(result, 18, writePos, aString1);
	writePos = writeString(result, 22, writePos, aString2);
	writePos = writeString(result, 26, writePos, aString3);
	writePos = writeString(result, 30, writePos, aString4);
	return result;
    }

    /**
     * The type code passed here and in the other factories selects the case in applyRecord. Codes
     * 9 and 10 are not produced by any factory, and applyRecord has no case for them.
     */
    static byte[] keyRecord(String key) {
	return buildRecord(1, 0,0,0,0,
			   key,
			   null,
			   null,
			   null);
    }

    static byte[] passwordRecord(String administratorPassword) {
	return buildRecord(2, 0,0,0,0,
			   administratorPassword,
			   null,
			   null,
			   null);
    }

    static byte[] addSegmentRecord(int numInSegment,
				   String databaseName,
				   String segmentName,
				   String filePath) {
	return buildRecord(3,
			   numInSegment,
			   0,
			   0,
			   0,
			   databaseName,
			   segmentName,
			   filePath,
			   null);
    }

    /**
     * Booleans travel as int 1 or 0 in the first two int slots; applyRecord case 4 treats any
     * nonzero value as true.
     */
    static byte[] createSegmentRecord(String databaseName,
				      String segmentName,
				      String filePath,
				      boolean temporary,
				      boolean forceCreateOnPrimary) {
	return buildRecord(4,
			   temporary ? 1 : 0,
			   forceCreateOnPrimary ? 1 : 0,
			   0,
			   0,
			   databaseName,
			   segmentName,
			   filePath,
			   null);
    }

    /**
     * The reserve and skipDataFiles flags go into int slots 1 and 2 as 1 or 0.
     */
    static byte[] dropSegmentRecord(String databaseName,
				    String segmentName,
				    boolean reserve,
				    boolean skipDataFiles) {
	return buildRecord(5,
			   reserve ? 1 : 0,
			   skipDataFiles ? 1 : 0,
			   0,
			   0,
			   databaseName,
			   segmentName,
			   null,
			   null);
    }

    static byte[] createDatabaseRecord(String dbName, String location) {
	return buildRecord(6,
			   0,0,0,0,
			   dbName,
			   location,
			   null,
			   null);
    }

    static byte[] dropDatabaseRecord(String databaseName) {
	return buildRecord(7,
			   0,0,0,0,
			   databaseName,
			   null,
			   null,
			   null);
    }

    static byte[] renameDatabaseRecord(String oldName, String newName) {
	return buildRecord(8, 
			   0,0,0,0,
			   oldName,
			   newName,
			   null,
			   null);
    }
    
    static byte[] mountSegmentRecord(String databaseName,
				     String segmentName) {
	return buildRecord(11,
			   0,
			   0,
			   0,
			   0,
			   databaseName,
			   segmentName,
			   null,
			   null);
    }
    
    static byte[] unmountSegmentRecord(String databaseName,
				       String segmentName) {
	return buildRecord(12,
			   0,
			   0,
			   0,
			   0,
			   databaseName,
			   segmentName,
			   null,
			   null);
    }
    
    static byte[] lockSegmentRecord(String databaseName,
				    String segmentName) {
	return buildRecord(13,
			   0,
			   0,
			   0,
			   0,
			   databaseName,
			   segmentName,
			   null,
			   null);
    }
    
    static byte[] unlockSegmentRecord(String databaseName,
				      String segmentName) {
	return buildRecord(14,
			   0,
			   0,
			   0,
			   0,
			   databaseName,
			   segmentName,
			   null,
			   null);
    }
    
    static byte[] nonDetachableSegmentRecord(String databaseName,
					     String segmentName) {
	return buildRecord(15,
			   0,
			   0,
			   0,
			   0,
			   databaseName,
			   segmentName,
			   null,
			   null);
    }
    
    static byte[] detachableSegmentRecord(String databaseName,
					  String segmentName) {
	return buildRecord(16,
			   0,
			   0,
			   0,
			   0,
			   databaseName,
			   segmentName,
			   null,
			   null);
    }
    
    static byte[] detachableRootSegmentRecord(String databaseName,
					      String segmentName) {
	return buildRecord(18,
			   0,
			   0,
			   0,
			   0,
			   databaseName,
			   segmentName,
			   null,
			   null);
    }

    static byte[] attachNodeRecord(String databaseName,
				   String segmentName,
				   String nodeName) {
	return buildRecord(19,
			   0,
			   0,
			   0,
			   0,
			   databaseName,
			   segmentName,
			   nodeName,
			   null);
    }

    static byte[] detachNodeRecord(String databaseName,
				   String segmentName,
				   String nodeName) {
	return buildRecord(20,
			   0,
			   0,
			   0,
			   0,
			   databaseName,
			   segmentName,
			   nodeName,
			   null);
    }

    static byte[] removeNodeBindingRecord(String databaseName,
					  String segmentName,
					  String nodeName) {
	return buildRecord(21,
			   0,
			   0,
			   0,
			   0,
			   databaseName,
			   segmentName,
			   nodeName,
			   null);
    }

    static byte[] unusedSegmentRecord(String databaseName,
				      String segmentName) {
	return buildRecord(17,
			   0,
			   0,
			   0,
			   0,
			   databaseName,
			   segmentName,
			   null,
			   null);
    }

    static byte[] libraryPathRecord(String databaseName,
				    String segmentName,
				    String libraryPath) {
	return buildRecord(22,
			   0,
			   0,
			   0,
			   0,
			   databaseName,
			   segmentName,
			   libraryPath,
			   null);
    }

    /**
     * The long id is carried as its decimal string because each int slot is only four bytes wide;
     * applyRecord parses it back with Long.valueOf.
     */
    static byte[] libraryIdRecord(String databaseName,
				  String segmentName,
				  long libraryId) {
	return buildRecord(23,
			   0,
			   0,
			   0,
			   0,
			   databaseName,
			   segmentName,
			   String.valueOf(libraryId),
			   null);
    }

    static byte[] usableSegmentRecord(String databaseName,
				      String segmentName,
				      boolean usable) {
	return buildRecord(24,
			   usable ? 1 : 0, 0,
			   0, 0,
			   databaseName,
			   segmentName,
			   null,
			   null);
    }
    
    /**
     * Reads the length from the header slot at aPosition and the characters from readPos. readPos
     * is a local copy, so the caller has to advance its own position by the string's byte length
     * afterwards.
     */
    static String readString(byte[] aRecord, int aPosition, int readPos) {
	int stringLen = Bytes.getInt(aRecord, aPosition);
	if (stringLen == -1) 
	    return null;
        char[] stringChars = new char[stringLen];
        for (int pos = 0; pos < stringLen; pos++) {
            stringChars[pos] = 
                (char) Bytes.getChar(aRecord, readPos);
            readPos += 2;
        }
	return new String(stringChars);
    }

    /**
     * Decodes the record and performs the change it describes. Most cases look up the database by
     * string1 and the segment by string2, and pass string3 where the record carries a path, node
     * name or library value.
     */
    static void applyRecord(FederationServer theServer, byte[] aRecord,
			    MinetraFederationFactoryIf.PathMapper pathMapper)
	throws IOException {
	// Int slots 3 and 4 and the fourth string are never read, since no record type uses them.
	int recordType = Bytes.getByte(aRecord, 1);
	int int1 = Bytes.getInt(aRecord, 2);
	int int2 = Bytes.getInt(aRecord, 6);
	int readPos = 34;
	String string1 = readString(aRecord, 18, readPos);
	// Advancing by stringByteLength keeps readPos in step with buildRecord. For "db" it moves from
	// 34 to 38, and a null string leaves it unchanged.
	readPos += stringByteLength(string1);
	String string2 = readString(aRecord, 22,
				    readPos);
	readPos += stringByteLength(string2);
	String string3 = readString(aRecord, 26,
				    readPos);
	readPos += stringByteLength(string3);
	String pathString;
	KernelDatabase db;
	Segment segment;
	switch (recordType) {
	case 1: { // key
	    theServer.setKey(string1, true);
	    break;
	}
	case 2: { // password
	    theServer.setPassword(string1, true);
	    break;
	}
	case 6: { // create database
	    // When a path mapper is given, it may replace the stored location before use. Database
	    // creation passes "default" as the third argument, while the segment cases pass the
	    // segment name.
	    pathString = string2;
	    if (pathMapper != null)
		pathString = pathMapper.getPath(pathString, string1,
						"default");
	    theServer.createDatabase(null, string1,  null, pathString, 0L, null, true);
	    break;
	}
	case 4: { // create segment
	    // Unlike the drop and rename cases, this and the later segment cases go through
	    // findDatabaseOrFail rather than testing for a null database.
	    db = theServer.findDatabaseOrFail(string1);
	    String fileName = string3;
	    if (pathMapper != null)
		fileName = pathMapper.getPath(fileName, string1, string2);
	    db.createSegment("primary",
			     null,
			     string2, // segment name
			     fileName, // primary file name
			     0L,
			     int1 != 0, // temporary
			     true,
			     1,
			     int2 != 0 // force create on primary
			     );
	    break;
	}
	case 3: { // add segment data file
	    db = theServer.findDatabaseOrFail(string1);
	    segment = db.getSegment(string2);
	    String fileName = string3;
	    if (pathMapper != null)
		fileName = pathMapper.getPath(fileName, string1, string2);
	    segment.redoCreateDataFile(fileName,
				       int1);
	    break;
	}
	case 7: { // drop database
	    theServer.dropDatabase(string1, true);
	    break;
	}
	case 5: { // drop segment
	    // If the database or the segment is no longer present, the record is skipped silently
	    // instead of failing.
	    db = theServer.findDatabase(string1);
	    if (db == null)
		return;
	    segment = db.getSegment(string2);
	    if (segment == null)
		return;
	    
	    // Only int1 equal to exactly 1 is taken as the reserve flag, matching the 1 or 0 that
	    // dropSegmentRecord writes.
	    segment.releaseSegment(null, false, int1 == 1, false, true);
	    
	    break;
	}
	case 8: { // rename database
	    db = theServer.findDatabase(string1);
	    if (db == null) 
		return;
	    db.renameDatabase(string2, true);	    
	    break;
	}
	case 11: { // mount detached segment
	    db = theServer.findDatabaseOrFail(string1);
	    segment = db.getSegment(string2);
	    if (segment == null) 	
		return;
	    // Cases 11 and 12 both call detach and differ only in the first argument, true here and
	    // false for unmount.
	    segment.detach(true, true);    
	    break;
	}
	case 12: { // unmount detachable segment
	    db = theServer.findDatabaseOrFail(string1);
	    segment = db.getSegment(string2);
	    if (segment == null) 	
		return;
	    segment.detach(false, true);
	    break;
	}
	case 13: { // lock segment
	    db = theServer.findDatabaseOrFail(string1);
	    segment = db.getSegment(string2);
	    if (segment == null) 	
		return;
	    segment.setReadOnly(true);
	    break;
	}
	case 14: { // unlock segment
	    db = theServer.findDatabaseOrFail(string1);
	    segment = db.getSegment(string2);
	    if (segment == null) 	
		return;
	    segment.setReadWrite(true);
	    break;
	}
	case 15: { // non-detachable segment
	    db = theServer.findDatabaseOrFail(string1);
	    segment = db.getSegment(string2);
	    if (segment == null) 	
		return;
	    segment.setUsage(MinetraSegmentIf.SegmentUsage.NON_DETACHABLE, true);
	    break;
	}
	case 16: { // detachable segment
	    db = theServer.findDatabaseOrFail(string1);
	    segment = db.getSegment(string2);
	    if (segment == null) 	
		return;
	    segment.setUsage(MinetraSegmentIf.SegmentUsage.DETACHABLE, true);
	    break;
	}
	case 17: { // unused segment
	    db = theServer.findDatabaseOrFail(string1);
	    segment = db.getSegment(string2);
	    if (segment == null) 	
		return;
	    segment.setUsage(MinetraSegmentIf.SegmentUsage.UNUSED, true);
	    break;
	}
	case 18: { // detachable root segment
	    db = theServer.findDatabaseOrFail(string1);
	    segment = db.getSegment(string2);
	    if (segment == null) 	
		return;
	    segment.setUsage(MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT, true);
	    break;
	}
	case 19: { // attach node
	    db = theServer.findDatabaseOrFail(string1);
	    segment = db.getSegment(string2);
	    if (segment == null)
		return;
	    segment.bindTo(string3, true);
	    break;
	}
	case 20: { // add node binding
	    db = theServer.findDatabaseOrFail(string1);
	    segment = db.getSegment(string2);
	    if (segment == null)
		return;
	    segment.addBinding(string3, true);
	    break;
	}
	case 21: { // remove node binding
	    db = theServer.findDatabaseOrFail(string1);
	    segment = db.getSegment(string2);
	    if (segment == null)
		return;
	    segment.removeBinding(string3, true);
	    break;
	}
	case 22: { // library path
	    db = theServer.findDatabaseOrFail(string1);
	    segment = db.getSegment(string2);
	    if (segment == null)
		return;
	    segment.updateLibraryPath(string3, true);
	    break;
	}
	case 23: { // library id
	    db = theServer.findDatabaseOrFail(string1);
	    segment = db.getSegment(string2);
	    if (segment == null)
		return;
	    // The id string written by libraryIdRecord is parsed back to a long. A string that is not
	    // a valid decimal long makes Long.valueOf throw NumberFormatException.
	    segment.updateLibraryId(Long.valueOf(string3).longValue(),
				    true);
	    break;

	}
	case 24: { // usable segment
	    db = theServer.findDatabaseOrFail(string1);
	    segment = db.getSegment(string2);
	    if (segment == null)
		return;
	    // Only int1 equal to exactly 1 counts as usable, matching the 1 or 0 that
	    // usableSegmentRecord writes.
	    segment.changeUsable(int1 == 1, true);
	    break;
	}
	// Any type code with no case, including 9 and 10, ends in a MinetraException that names the
	// code.
	default: {
	    throw  new MinetraException(2,
				      "Unknown bootstrap log record type "
				      + recordType);
	}
	}
    }
}
