package com.minetra.core.interfaces;

import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.index.interfaces.MinetraExternalIndexInfoIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.WritableByteChannel;
import java.util.Collection;

import org.w3c.dom.Document;

/**
 * A MinetraDatabaseIf instance represents an X-Hive XML database.<br>
 * <br>
 * The user needs this class to put XmlDocument objects into the database, or retrieve documents from the database.<br>
 * You will also need to do all database segmentation management via this class, as well as importing users and groups into
 * an X-Hive database using the Java Administration API.<br>
 * Because the X-Hive XSLT functionality uses an Xml document object, you will need to aquire a XmlDocument object
 * (using MinetraDatabaseIf) to load an xslt style sheet.<br>
 * <br>
 */
public interface MinetraDatabaseIf extends MinetraLockingContextIf {

    /**
     * The name of the 'default' segment. In X-Hive/DB every database has a segment with this name.
     */
    public static final String DEFAULT_SEGMENT_NAME = "default";

    /**
     * The name of the 'temporary' segment. In X-Hive/DB every database has a segment with this name.
     * This segment is used when no temporary segment has been specified and document collection is declared temporary.
     * The temporary segment is read/write, but its contents will be deleted when the database is closed.
     * It is strongly recommended to not substantially change the segments size.
     * Documents that used the temporary segment will not be available when the database is reopened.
     */
    public static final String DEFAULT_TEMP_SEGMENT_NAME = "temporary";

    /**
     * The name of the 'ram_segment' segment.
     * This segment is used when no ram segment has been specified and the ram file has been specified
     * with multiple dbs/segments in the configuration. Since the dbs/segments with the same name
     * are mapped onto the same ram file, this needs a common segment name.
     * It is strongly recommended to not substantially change the segments size.
     * Documents that used the ram segment will not be available when the database is reopened.
     */
    public static final String RAM_SEGMENT_NAME = "ram_segment";

    /**
     * Returns the name of a MinetraDatabaseIf.
     * One session can have several different databases.
     *
     * @return the name of this database.
     */
    public String getName();

    /**
     * Rename a database.
     * NOTE<br>
     * - Requires the current user having 'dba' role.<br>
     * - When renaming a database, access to it (as well to all references to its segments) need to be closed everywhere
     * (on all connected sessions).<br>
     * - A client must be aware he references a database with a changed name. After the renamed database has been opened
     * (on a particular session), it can be referenced with the new name only.<br>
     * - Renaming a database does not affect the names of its files.<br>
     * - Please return all allocated in-memory objects from associated with the database MinetraLocker instances. (ro.join(),
     * dro.join()); in particular, it requires returning Minetra* instances (e.g. MinetraDatabaseIf, MinetraNodeIf, MinetraSegment),
     * and data streaming objects (MinetraInputStream, MinetraReader),<br>
     * <br>
     * <br>
     *
     * @param newname New name of the MinetraDatabaseIf.
     */
    public void renameDatabase(String newname);

    /**
     * Returns the root MinetraLibraryIf of this database.
     *
     * @return this database's root MinetraLibraryIf object.
     */
    public MinetraLibraryIf getRoot();

    /**
     * Returns the MinetraUserListIf of this database.
     * The user list aggrigates users and groups that are accessible when one wants to use Minetra role-based
     * security.<br>
     * <br>
     *
     * @return the MinetraUserListIf of this database.
     */
    public MinetraUserListIf getUserList();

    /**
     * Returns the MinetraGroupListIf of this database.
     * This interface contains permissions and usersets that are used when one wants to use Minetra discretionary-user-based
     * security for fine-grained document-level security<br>
     * <br>
     *
     * @return the MinetraGroupListIf of this database.
     */
    public MinetraGroupListIf getGroupList();


    /**
     * Creates a new segment.
     * You can specify segment size in bytes and a name of the file the segment will be saved in.
     * If the file is present, it will be extended to the segment size otherwise it will be created.
     *
     * @param name Segment name.
     *             This name can have 2 to 8 characters : uppercase letters,numbers and underscore
     *             as valid.
     *             The name must start with a character and end with a character or number.
     *             Examples : john, g123, seg_4.
     *             When you create wrong segment name you will receive a MinetraGenericExceptionIf.
     * @param file File name to link the segment with.
     * @param size Segment size in bytes.
     * @return new segment instance.
     */
    public MinetraSegmentIf createSegment(String name, String file, long size);

    /**
     * Create a new segment on a specific node.
     * You can specify segment size in bytes and a name of the file the segment will be saved in.
     * If the file is present, it will be extended to the segment size otherwise it will be created.
     *
     * @param name     Segment name.
     *                 This name can have 2 to 8 characters : uppercase letters,numbers and underscore
     *                 as valid.
     *                 The name must start with a character and end with a character or number.
     *                 Examples : john, g123, seg_4.
     *                 When you create wrong segment name you will receive a MinetraGenericExceptionIf.
     * @param file     File name to link the segment with.
     * @param nodeName Node name on which the new segment should be created.
     * @param size     Segment size in bytes.
     * @return new segment instance.
     */
    public MinetraSegmentIf createSegment(String name, String file, String nodeName, long size);

    /**
     * Creates a new temporary data segment.
     * This segment is created to hold the contents of temporary documents. You can specify the size in bytes and a name of the file
     * the segment will be saved in.
     * If the file is present, it will be extended to the segment size otherwise it will be created. The segment can not be used to
     * store persistent documents.
     *
     * @param name Segment name.
     *             This name can have 2 to 8 characters : uppercase letters,numbers and underscore as valid.
     *             The name must start with a character and end with a character or number.
     *             Examples : john, g123, seg_4.
     *             When you create wrong segment name you will receive an exception.
     * @param file File name to link the segment with.
     * @param size Segment size in bytes.
     * @return new segment instance
     */
    public MinetraSegmentIf createTemporaryDataSegment(String name, String file, long size);

    /**
     * Returns the database's default MinetraSegmentIf object.
     * Using this method one can get a MinetraSegmentIf object of a segment that is needed to create file,
     * spaces for shared nodes in the single-file-segment database or when you don't need to control distribution of your
     * files among segments.<br>
     * <br>
     * <br>
     *
     * @return the default MinetraSegmentIf object.
     */
    public MinetraSegmentIf getDefaultSegment();

    /**
     * Checks whether the segment 'segmentName' exists in the database.
     * <br>
     *
     * @param segmentName The name of the segment you are looking for.
     * @return True if exists segment with the name 'segmentName'.
     */
    public boolean hasSegment(String segmentName);

    /**
     * Returns the MinetraSegmentIf object with the specified name.
     * @param segmentName The name of the segment you are looking for.
     * @return the MinetraSegmentIf object with the specified name.
     */
    public MinetraSegmentIf getSegment(String segmentName);

    /**
     * Get an iterator over associated with the database segments.
     * @return an IterableIterator instance.
     */
    public IterableIterator<? extends MinetraSegmentIf> getSegments();

    /**
     * Sets the name of the temporary data segment of this database
     * @param segmentName the name of the new temporary data segment.
     */
    public void setTemporaryDataSegment(String segmentName);

    /**
     * Returns the name of the temporary data segment of this database
     * @return the name of the temporary data segment of this database as string or null if the temporary data segment is the default
     *         segment.
     */
    public String getTemporaryDataSegment();

    /**
     * Creates an MinetraDeserializeOptionsIf.
     * It can be used to limit the deserialization of documents.<br>
     * <br>
     *
     * @return a new MinetraDeserializeOptionsIf instance
     */
    public MinetraDeserializeOptionsIf createDeserializerOptions();

    /**
     * Deserialize a document in the root library of this database. The name of document being deserialized will be similar to the name given in the
     * DTE header.
     *
     * @param inputstream inputstream with an X-Hive/DTE formatted document in it.
     * @exception IOException if an error occurs while decoding the stream
     */
    public void deserializeRootLibrary(InputStream inputstream) throws IOException;

    /**
     * Deserialize a document in the root library of this database. The name of document being deserialized will be similar to the name given in the
     * DTE header.
     *
     * @param inputstream inputstream with an X-Hive/DTE formatted document in it.
     * @param deserialOptions deserialization options.
     * @exception IOException if an error occurs while decoding the stream
     */
    public void deserializeRootLibrary(InputStream inputstream, MinetraDeserializeOptionsIf deserialOptions) throws IOException;

    /**
     * Serialize user information into a DTE file so it can be directly inserted into the live database.
     *
     * @param out an OutputStream to serialize to.
     * @exception IOException
     */
    public void serializeUsers(OutputStream out) throws IOException;

    /**
     * Import user information from a DTE file. The info in this DTE file can be extracted from the live database by means
     * of the serializeUsers() method has the right DTE format. Executing this method adds users and groups that are existed in inputstream
     * to the current database. Information about already existed users/groups will be changed according to inputstream parameters.
     *
     * @param inputstream inputstream with an X-Hive/DTE formatted document in it.
     * @exception IOException if an error occurs while decoding the stream
     */
    public void deserializeUsers(InputStream inputstream) throws IOException;

    /**
     * Import user information from a DTE file. The info in this DTE file can be extracted from the live database by means
     * of the serializeUsers() method has the right DTE format. Executing this method adds users and groups that are existed in inputstream
     * to the current database. Information about already existed users/groups will be changed according to inputstream parameters.
     *
     * @param inputstream     inputstream with an X-Hive/DTE formatted document in it.
     * @param deserialOptions deserialization options.
     * @exception IOException if an error occurs while decoding the stream
     */
    public void deserializeUsers(InputStream inputstream, MinetraDeserializeOptionsIf deserialOptions) throws IOException;

    /**
     * Returns configuration file of database as org.w3c.dom.Document. The version attribute of document element is X-Hive/DB version for
     * which the configuration is created.
     * @return configuration file as Document.
     */
    public Document getConfigurationFile();

    /**
     * Returns a new instance of {@link MinetraConsistencyCheckerIf}
     * @return a new instance of {@link MinetraConsistencyCheckerIf}
     */
    public MinetraConsistencyCheckerIf getConsistencyChecker();

    /**
     * Put all documents from a collection of libraries into a backup
     * @param libraries collection of libraries to back up
     * @param channel  the channel to backup the database to
     */
    public void backupLibrary(Collection<MinetraLibraryIf> libraries, WritableByteChannel channel);

    /**
     * Set/reset usability for all libraries located on a particular segment
     * @param segment for which libraries to set usability
     * @param usable if parameter equals true than set usability to usable, set nonusable otherwise
     */
    public void setLibraryUsableBySegmentId(String segment, boolean usable);

    /**
     * Set/reset usability for all libraries assigned to a particular page
     * @param page Id for which libraries to set usability
     * @param usable if parameter equals true than set usability to usable, set nonusable otherwise
     */
    public void setLibraryUsableByPageId(long page, boolean usable);

    /**
     * Set/reset usability for a library with a particular path
     * @param path
     * @param usable if parameter equals true than set usability to usable, set nonusable otherwise
     */
    public void setLibraryUsableByPath(String path, boolean usable);

    /**
     * Get all library paths marked as unusable
     */
    public Collection<String> getAllUnusableLibraries();

    /**
     * Get all external index information describing external indices marked as unusable.
     */
    public Collection<MinetraExternalIndexInfoIf> getAllUnusableExternalIndexes();

    /**
     * Get all library paths located on a particular segment of the database
     * @param segment for which libraries to return paths
     */
    public Collection<String> getAllLibraries(String segment);

    /**
     * Get all reserved segments of database. If a {@link MinetraConsistencyCheckerIf.DatabaseCheckOptions#CHECK_ADMIN_FREE_DATA_PAGES_USAGE_CONSISTENCY}
     * error is reported, invoke this function and pass obtained segment to checker function
     */
    public IterableIterator<? extends MinetraSegmentIf> getReservedSegments();

    /**
     * Removes references to all segments which are marked as reserved.
     *
     * @return A collection of strings representing names of the removed segments.
     */
    public Collection<String> removeReservedSegments();

    /**
     * Removes references to all segments which are marked as reserved which are located on defined node
     *
     * @return A collection of strings representing names of the removed segments.
     */
    public Collection<String> removeReservedSegments(String nodeName);

    /**
     * Method for clearing Lucene segments
     *
     * @return A collection of String's objects representing names of the removed segments.
     */
    public Collection<String> cleanLuceneIndexesSegments();

}
