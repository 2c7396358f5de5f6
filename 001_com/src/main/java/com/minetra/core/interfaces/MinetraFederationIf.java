package com.minetra.core.interfaces;

import com.minetra.util.interfaces.IterableIterator;

import java.io.IOException;
import java.io.PrintStream;
import java.net.SocketAddress;
import java.nio.channels.WritableByteChannel;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Entry point class for interaction with an X-Hive/DB federation at server side.
 * Among other things it provides several points of entry to "back end" features of X-Hive/DB:
 * - replication management
 * - various features related to creating and retrieving backups
 * - administrative task like creating and deleting databases
 * - accessing MinetraDatabaseIf instances
 */
public interface MinetraFederationIf extends MinetraObjectIf {

    /**
     * Creates a new database.
     *
     * @param database name of the database being created.
     * @param segment  name of a file to load into the default segment.
     * @return the MinetraDatabaseIf object.
     */
    public MinetraDatabaseIf createDatabase(String database, String segment);

    /**
     * Parameters as in the overload below that also takes a Set of DatabaseOption; that overload
     * additionally controls how the root library is handled.
     */
    public MinetraDatabaseIf createDatabase(String database, String filepath, String nodename, long sizebytes);

    /**
     * Passed as a Set, so options combine freely and a duplicate counts once; an empty set
     * requests no option.
     */
    public enum DatabaseOption { CONCURRENT_ROOT };

    /**
     * Creates a new X-Hive/DB database.
     * <br>
     *
     * @param database  name of the new database
     * @param filepath  the path to the data file where the database can be created
     * @param nodename  name of the base node for the file
     * @param sizebytes size of the file
     * @param option    an option indicating how the root library will be handled
     * @return a MinetraDatabaseIf instance.
     */
    MinetraDatabaseIf createDatabase(String database, String filepath, String nodename, long sizebytes, Set<DatabaseOption> option);

    /**
     * Creates an X-Hive database according to the information in a configuration file.
     *
     * @param database name of the new database being created.
     * @param segment  name of a file to load into the default segment.
     * @param inputSource filename of an X-Hive/DB configuration file
     * @param out         PrintStream to write errors to if errors/warnings occurred while parsing the configuration file.
     * @return the MinetraDatabaseIf object.
     * @throws SAXException a parser exception occurred during parcing of the configuration file
     * @throws IOException  an IOException occurred during parsing of the configuration file
     */
    MinetraDatabaseIf createDatabase(String database, String segment, String inputSource, PrintStream out)
            throws SAXException, IOException;

    /** Create an MinetraDatabaseIf in this federation from an org.xml.sax.InputSource
     * @param database name of the new database being created.
     * @param segment  name of a file to load into the default segment.
     * @param inputSource Instance of org.xml.sax.InputSource
     * @param out         PrintStream to write errors to if errors/warnings occurred while parsing the configuration file.
     * @return the MinetraDatabaseIf object.
     * @throws SAXException a parser exception occurred during parcing of the configuration file
     * @throws IOException  an IOException occurred during parsing of the configuration file
     */
    MinetraDatabaseIf createDatabaseWithInputSource(String database, String segment, InputSource inputSource, PrintStream out)
            throws SAXException, IOException;

    /**
     * Deletes an X-Hive/DB database.
     *
     * @param name of the database to be deleted
     */
    public void deleteDatabase(String name);

    /**
     * Returns an IterableIterator which iterates over the names of the databases of this federation
     *
     * @return An IterableIterator which iterates over the names of the databases of this federation.
     * @see #createDatabase(String, String)
     * @see #createDatabase(String, String, String, long)
     * @see MinetraDriverIf#getDatabaseNames
     */
    public IterableIterator<String> getDatabaseNames();

    /**
     * Returns whether a database with the specified name exists in this federation
     *
     * @return true if the specified database exists
     */
    public boolean hasDatabase(String name);

    /**
     * Set the superuser password for this federation.
     *
     * @param password the new password.
     */
    public void setSuperUserPassword(String password);

    /**
     * Set the license key for this federation.
     */
    public void setLicenseKey(String key);

    /**
     * Gets an MinetraDatabaseIf presenting a database of this federation.
     *
     * @param name the name of the database being retrieved.
     * @return the MinetraDatabaseIf object.
     */
    public MinetraDatabaseIf getDatabase(String name);

    /**
     * Obtain schema version.
     *
     * @return schema version.
     */
    public String getSchemaVersion();

    /**
     * Returns the value of the keeplogfiles property
     *
     * @return true if the log files should never be removed.
     */
    boolean getKeepLogFiles();

    /**
     * Set the value of the keeplogfiles property
     * If this property is set, X-Hive/DB stores log files after checkpointing. This makes it possible to create an incremental backup.
     *
     * @param keepLogFiles true when the log files should never be removed.
     */
    void setKeepLogFiles(boolean keepLogFiles);

    /** BACKUP_INCREMENTAL: X-Hive/DB should calculate the changes since the LSN at which the previous backup was created. The LSN can be obtained using MinetraBackupInfoIf.getBackupLSN*/
    public static final int BACKUP_INCREMENTAL = 0x01;
    /**
     * Bit flag for the option argument of backup(). Flags combine with |, for example
     * BACKUP_INCREMENTAL | BACKUP_KEEP_LOG_FILES == 0x03. Each flag must stay a distinct power of
     * two so that a combined value still separates into its flags; a new flag would take 0x08. All
     * of these are plain int, so the compiler will not catch a SUSPEND_ value passed to backup()
     * by mistake, and both families start at 0x01.
     */
    public static final int BACKUP_KEEP_LOG_FILES = 0x02;
    /** When set it tells the server to make full database backup but not to have it contain log files.*/
    public static final int BACKUP_STANDALONE = 0x04;

    /**
     * Perform a full database backup
     *
     * @param channel Channel to write to
     */
    public void backup(WritableByteChannel channel, int option);

    /**
     * Backup only the specified list of databases
     *
     * @param databases
     */
    @Deprecated
    public void backup(WritableByteChannel channel, int option, String[] databases);

    /**
     * Backup specified segments of all databases
     *
     * @param channel
     * @param segments
     */
    public void backup(WritableByteChannel channel, int option, Collection<MinetraSegmentIf> segments);

    /**
     * Make this federation a replicator of another server.
     *
     * @param masterId String identifying the master server to replicate.
     */
    public void registerReplicator(String masterId);


    /**
     * Remove the replicator settings from this database server.
     *
     * @param replicatorId the ID of the replicator
     */
    public void unregisterReplicator(String replicatorId);

    /**
     * Returns an iterator of Strings that identify replicators for this server.
     *
     * @return an iterator of Strings that identify replicators for this server.
     */
    public IterableIterator<String> getReplicators();

    /**
     * get an iterator on a list of known replicators.
     *
     * @param name of a replicator.
     * @return known replicators.
     */
    public IterableIterator<String> getReplicators(String name);

    /**
     * Fully replicate this federation to the specified replicator.
     *
     * @param replicatorId String identifying the replicator to replicate.
     * @param mapper       maps the paths of the replicated files.
     */
    public void replicateFully(String replicatorId, MinetraFederationFactoryIf.PathMapper mapper);

    /**
     * Force named nodes or the local node to stop.
     *
     * @param node of the server to be stopped (if null the current process will be stopped).
     */
    public void shutdown(String[] node);


    /**
     * Shutdown servers of a database
     *
     * @param databasename name of the database that must be shutdowned.
     * @param node of the server to be stopped (if null the current process will be stopped).
     */
    public void shutdown(String databasename, String[] node);

    /**
     * Get the connection information about all active connections to the Database Engine.
     *
     * @return List of issued connections
     */
    public List<SocketAddress> getRemoteConnections();

    /**
     * Returns a list of issued connections for a database.
     *
     * @param database name of the database for which to return remote connections
     * @return a list of issued connections for a specific database
     */
    public List<SocketAddress> getRemoteConnections(String database);

    /**
     * Closes a remote connection.
     *
     * @param address for which to close the connection.
     */
    public boolean closeRemoteConnection(SocketAddress address);

    /**
     * Closes a remote connection.
     * The database name indicates that the connection is only to be closed if it is a connection to this database.
     *
     * @param address for which to close the connection.
     * @param dbName  name of the database (may be null)
     */
    public boolean closeRemoteConnection(String dbName, SocketAddress address);

    /** suspend until <code>resumeDiskWrites</code> all savings of data files to disk made. */
    public static final int SUSPEND_FLUSH_CACHE = 0x01;

    /** suspend until <code>resumeDiskWrites</code> even the process of doing a checkpoint. */
    public static final int SUSPEND_CHECKPOINT = 0x02;

    /**
     * Third SUSPEND_ bit. suspendDiskWrites takes an OR of these flags, so all three together give
     * SUSPEND_FLUSH_CACHE | SUSPEND_CHECKPOINT | SUSPEND_SYNC == 0x07. The other SUSPEND_ flags
     * are documented to stay in effect until resumeDiskWrites, so pair every suspend with a
     * resume. These values reuse 0x01, 0x02 and 0x04 from the BACKUP_ flags, and both are int, so
     * mixing the two families compiles silently.
     */
    public static final int SUSPEND_SYNC = 0x04;

    /**
     * Suspend writing operations to the underlying disk files.
     *
     * @param option suspend settings for this function; an OR-ed value of the SUSPEND_ constants.
     */
    public void suspendDiskWrites(int option);

    /**
     * Suspend writing operations to the underlying disk files.
     *
     * @param option suspend settings for this function; an OR-ed value of the SUSPEND_ constants.
     */
    public void suspendDiskWrites(String databasename, int option);

    /**
     * Resume writing operations to the disk files.
     * See function suspendDiskWrites for more information.
     */
    public void resumeDiskWrites();


    /**
     * Resume writing operations to the disk files.
     * See function suspendDiskWrites for more information.<br>
     * <br>
     *
     * @param databasename the database to be resumed.
     */
    public void resumeDiskWrites(String databasename);

    /**
     * Sets the administrator password.
     *
     * @param password the new password.
     */
    public void setAdministratorPassword(String databasename, String password);

    /**
     * Turn this replicator into a master.
     */
    public void turnReplicatorIntoMaster();

    /**
     * Reconfigure the replicator settings.
     *
     * @param master     name of the replicated masters fed file.
     * @param instanceId name of the federation file to use for replication.
     */
    public void reconfigureReplicator(String master, String instanceId);

    /**
     * Add a new node to the configuration.
     *
     * @param instanceId name of the node
     * @param host       of the instance
     * @param port       number of the instance
     * @param chunksize  to use for sending the replication data
     */
    public void addNode(String instanceId, String host, int port, String chunksize);

    /**
     * Remove a node from the configuration.
     *
     * @param instanceId name of the node
     */
    public void removeNode(String instanceId);

    /**
     * Update the configuration of an existing node.
     *
     * @param instanceId name of the node
     * @param host       of the instance
     * @param port       number of the instance
     * @param chunksize  to use for sending the replication data
     */
    public void updateNode(String instanceId, String host, int port, String chunksize);

    /**
     * Check whether a connection to a node can be established.
     *  @param instanceId name of the node
     */
    public boolean isNodeAlive(String instanceId);

    /**
     * Returns server information about all nodes.
     */
    public List<MinetraNodeServerInfoIf> getAllNodeServerInfo();

    /**
     * Returns a new instance of {@link MinetraFederationConsistencyCheckerIf}. On this instance consistency
     * checks for whole databases in federation may be performed
     *
     * @return MinetraFederationConsistencyCheckerIf instance
     */
    MinetraFederationConsistencyCheckerIf getConsistencyChecker();

    /**
     * Interface fields are implicitly public static final, so this String is a compile-time
     * constant copied into each class that uses it. Changing it means recompiling those classes,
     * or they keep the old value.
     */
    public static final String PRIMARY_NODE_NAME = "primary";
}
