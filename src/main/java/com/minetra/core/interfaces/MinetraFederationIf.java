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
 * A federation of databases.
 */

public interface MinetraFederationIf extends MinetraObjectIf {
    /** String for identifying primary node when requesting federation properties */
    public static final String PRIMARY_NODE_NAME = "primary";

    /** Backup option flags */
    public static final int BACKUP_INCREMENTAL = 1;
    /**
     * BACKUP_ values are distinct bits that are OR-ed into the options mask of backup(). For
     * example, BACKUP_INCREMENTAL | BACKUP_KEEP_LOG_FILES is 3. A new flag needs an unused power
     * of two, or it would be indistinguishable from a combination of existing flags.
     */
    public static final int BACKUP_KEEP_LOG_FILES = 2;
    /**
     * With all three flags set, the mask is 1 | 2 | 4 = 7.
     */
    public static final int BACKUP_STANDALONE = 4;

    /** Flags for suspendDiskWrites */
    public static final int SUSPEND_FLUSH_CACHE = 1;
    /**
     * SUSPEND_ values are also single bits, combined for suspendDiskWrites. For example,
     * SUSPEND_FLUSH_CACHE | SUSPEND_SYNC is 5. They reuse the numbers 1, 2 and 4 of the BACKUP_
     * flags, so passing a mask built for backup() still compiles but means different things.
     */
    public static final int SUSPEND_CHECKPOINT = 2;
    /**
     * With all three suspend flags set, the mask is 7.
     */
    public static final int SUSPEND_SYNC = 4;
    
    /**
     * Create and initialize a new database.
     * @param name Name for the new database.
     * @param pathToDatabaseXmlfile
     *      Path to the xml file used for the database structure configuration
     * @return The created database
     */
    public MinetraDatabaseIf createDatabase(String name, String pathToDatabaseXmlfile);

    /**
     * Create and initialize a new database, with a pageCount.
     *
     * @param name Name for the new database.
     * @param pathToDatabaseXmlfile
     *      Path to the xml file used for the database structure configuration
     * @param password The password for the administrator of this database
     * @param pageCount The size of the database file when creating it.
     * @return The created database
     */
    public MinetraDatabaseIf createDatabase(String name, String pathToDatabaseXmlfile, String password, long pageCount);

    /**
     * Create and initialize a new database, with a pageCount and options.
     *
     * @param name Name for the new database.
     * @param pathToDatabaseXmlfile
     *      Path to the xml file used for the database structure configuration
     * @param password The password for the administrator of this database
     * @param pageCount The size of the database file when creating it.
     * @param options The set of the options to be applied to this database.
     * @return The created database
     */
    public MinetraDatabaseIf createDatabase(String name, String pathToDatabaseXmlfile, String password, long pageCount, Set<DatabaseOption> options);

    /**
     * Create and initialize a new database.
     *
     * @param databaseName Name for the new database.
     * @param pathToSegment
     *      Path to the xml file used for the database structure configuration.
     * @param password The password for the administrator of this database
     * @param out Output stream used for logging changes and debug info.
     * @return The created database
     */
    public MinetraDatabaseIf createDatabase(String databaseName, String pathToSegment, String password, PrintStream out) throws SAXException, java.io.IOException;

    /**
     *
     * @param name Database name
     * @param pathToSegments the path to the XML file that describes the segments of the database
     * @param inputSource an {@code InputSource} of the XML file that is used to initialize the database
     * @param out a {@code PrintStream} that collects status info about this operation
     * @return the newly created database
     * @throws SAXException
     * @throws java.io.IOException
     *
    */
    public MinetraDatabaseIf createDatabaseWithInputSource(String name, String pathToSegments, InputSource inputSource, PrintStream out) throws SAXException, IOException;

    /** Drops a database.
     * @param name The name of the database
     */
    public void deleteDatabase(String name);

    /**
     * Returns a Iterator of names of the databases opened by this MinetraFederation
     */
    public IterableIterator<String> getDatabaseNames();

    /** Returns true if there is a database attached to this federation with
     * name, false otherwise.
     */
    public boolean hasDatabase(String name);

    /** Sets (or overwrites) the superuser password.
     * @param password The new password.
     */
    public void setSuperUserPassword(String password);

    /**
     * Sets the license key of the federation.
     * @param licenseKey The license key.
     */
    public void setLicenseKey(String licenseKey);


/**
     * Returns the database object for the given name
     */
    public MinetraDatabaseIf getDatabase(String name);

    /** Returns the current version of the schemas in this federation. */
    public String getSchemaVersion();

    /** Returns the state of the log file cleanup mode. If set to true, the
     *  X-Hive log files will NOT be deleted.
     */
     public boolean getKeepLogFiles();


    /** Set the state of the log file cleanup mode.
     */
    public void setKeepLogFiles(boolean keepLogFiles);

    /** Does a backup.
     * @param output the target byte channel
     * @param options - a bit mask of the BACKUP_ flags
     */
    public void backup(WritableByteChannel output, int options);

    /**
     * Does a backup, including only segments indicated with IDs in the array specifiedSegments
     * @deprecated use the version that takes a Collection of MinetraSegmentIf's
     */
    @Deprecated
    public void backup(WritableByteChannel output, int options, String[] specifiedSegments);

    /**
     * Does a backup, including only the given segments
     * @param specificSegmentsToBackUp the segments to back up
     */
    public void backup(WritableByteChannel output, int options, Collection<MinetraSegmentIf> specificSegmentsToBackUp);

    /** Registers a replicator.
     */
    public void registerReplicator(String replicatorName);

    /**
     * Removes the replicator that registerReplicator added under the same name.
     */
    public void unregisterReplicator(String replicatorName);

    /**
     * Get the names of all replicators
     */
    public IterableIterator<String> getReplicators();

    /**
     * Get the names of the replicators for the given name
     */
    public IterableIterator<String> getReplicators(String dbName);

    /**
     * Fully replicates the federation into the replicator identified by its boot file. pathMapper
     * remaps segment paths and may return null when it cannot produce a path.
     */
    public void replicateFully(String replicatorBootFileName, MinetraFederationFactoryIf.PathMapper pathMapper);

    /**Shuts down one or more remote servers.
     */
    public void shutdown(String[] locationInfo);

    /**Shuts down a remote server
     */
    public void shutdown(String locationInfo, String[] fileName);

    /**
     * Returns SocketAddresses of active connections to this server from remote clients
     */
    public List<SocketAddress> getRemoteConnections();

    /**
     * Returns SocketAddresses of active connections to clients on a remote server
     */
    public List<SocketAddress> getRemoteConnections(String fileName);

    /**
     * Closes a connection by Socket address
     */
    public boolean closeRemoteConnection(SocketAddress socketAddress);

    /**
     * Same as closeRemoteConnection(SocketAddress), but applied on the remote server named by
     * fileName, matching getRemoteConnections(String).
     */
    public boolean closeRemoteConnection(String fileName, SocketAddress socketAddress);
   /**
     * Suspends writing of cached data to disk.  This can be useful when it is desired to take a file system snapshot
     * of the file system on which the data and log files reside.
     * @param options - a bit mask composed of the following flags:
     * <ul>
     * <li>SUSPEND_FLUSH_CACHE
     * <li>SUSPEND_CHECKPOINT
     * <li>SUSPEND_SYNC
     * </ul>
     */
    public void suspendDiskWrites(int options);

    /**
     * Suspends writing of cached data on a remote server to its disk.
     * @param locationInfo - either a host:port or a full connection path name.
     */
    public void suspendDiskWrites(String locationInfo, int options);

    /**
     * Resumes writes suspended by suspendDiskWrites(int). A remote server suspended with
     * suspendDiskWrites(String, int) is resumed with the String form instead, so each suspend must
     * be paired with the matching resume.
     */
    public void resumeDiskWrites();

    /** Resumes writing of data to disk.
     */
    public void resumeDiskWrites(String locationInfo);

    /** Sets (or overwrites) the administrator password in the file
     * specified by fedbootFileName.
     * @param password The new password.
     */
    public void setAdministratorPassword(String fedbootFileName, String password);

    /** Turns this replicator into the master
     */
    public void turnReplicatorIntoMaster();

/**
     * Reconfigures the indicated replicator boot file for the given secondary.
     */
     public void reconfigureReplicator(String replicatorBootFileName, String secondarySocket);

     /**
     * Adds a node to a cluster.
     * @deprecated use the version with an MinetraLogConfigurationIf
     */
    @Deprecated
    public void addNode(String clusterId, String clusterIP, int clusterPort, String pathToBootFileToCreate);

    /**
     * Adds a node to a cluster, with the given log configuration.
     */
    public void addNodeWithLogConfig(String fedbootFileToCreate, String clusterId, int port, MinetraLogConfigurationIf logConfig);

    /**
     * Removes the named node from the cluster. It is the counterpart of addNodeWithLogConfig and
     * addNode.
     */
    public void removeNode(String nodeName);

    /**
     * Modifies properties of a previously added node.
     */
    public void updateNode(String nodeName, String hostname, int port, String directoryForLog);

    /**
     * Returns the named node's log configuration. Its primary path is the first entry and receives
     * new log entries.
     */
    public MinetraLogConfigurationIf getNodeLogConfiguration(String nodeName);

    /**
     * Reports whether the cluster node with this id is up. MinetraSessionIf.isNodeAlive offers the
     * same check from a session.
     */
    public boolean isNodeAlive(String cluster);

    /**
     * Returns information about every machine in the federation, as
     * MinetraDriverIf.getAllNodeServerInfo does.
     */
    public List<MinetraNodeServerInfoIf> getAllNodeServerInfo();

    /** Returns the consistency checker of the federation.
     */
    public MinetraFederationConsistencyCheckerIf getConsistencyChecker();


    /**
     * Options for creating a database.
     * */
    public enum DatabaseOption{
        /**
         * The only option accepted by createDatabase(..., Set<DatabaseOption>). An empty set
         * requests none.
         */
        CONCURRENT_ROOT
    }

} // end of MinetraFederationIf
