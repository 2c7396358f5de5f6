package com.minetra.core.interfaces;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.util.Collection;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Creates and manages X-Hive federations.
 */
public interface MinetraFederationFactoryIf {

    /** Create a page cache of the specified size.
     * @param pageSize requested number of pages
     */
    public MinetraPageCacheIf createPageCache(int pageSize);

    /** Creates a logging configuration specifying locations information 
     * is initially written to
     * @param primaryPath the location of the initial log files
     * @param additionalPaths additional log paths
     * @return a logging configuration
     */
    public MinetraLogConfigurationIf createLogConfiguration(String primaryPath, List<String> additionalPaths);
    
    /**
     * Create an X-Hive/DB Federation (list of databases).
     *
     * @param federationName Name of the X-Hive federation.
     * @param pathToSystemDatabaseXmlFile Path to xml file used for the initial system database.
     * @param pageSize The default size for pages in Minetra.
     * @param logLocation the location of the log
     * @deprecated use the version with an MinetraLogConfigurationIf
     */
    @Deprecated
    public void createFederation(String federationName, String pathToSystemDatabaseXmlFile, int pageSize, String logLocation);

    /**
     * Create an X-Hive/DB Federation (list of databases).
     *
     * @param federationName Name of the X-Hive federation.
     * @param logConfig the location(s) of the log
     * @param pageSize The default size for pages in Minetra.
     * @param path Path to xml file used for the initial system database.
     */
    public void createFederationWithLogConfig(String federationName, MinetraLogConfigurationIf logConfig, int pageSize, String path);

    /**
     * Deletes a federation boot file and its contents
     */
    public void deleteFederation(String federationBootFile);

    /**Returns a PathMapper that re-maps the paths of segments when restoring databases
     * or libraries from backups
     */
    public PathMapper getRelativePathMapper();

    /**Returns a PathMapper configured by an xml config file
     * for restoring databases or libraries from backups
    */

    public PathMapper getConfigurablePathMapper(String mapFile) throws SAXException, IOException;


    /**
     * Restore an X-Hive Federation from a backup.
     *
     * @param in Input channel for reading a backup.
     * @param pathToBootFile Path of the restored boot file.
     * @param mapper maps the server paths from the backup to the paths in the restored 
     * federation
     */
    public void restoreFederation(ReadableByteChannel in, String pathToBootFile, PathMapper mapper);

    /**
     * Same as restoreFederation(), but with a callback
     * 
     * @param in Input channel for reading a backup.
     * @param pathToBootFile Path of the restored boot file.
     * @param mapper maps the server paths from the backup to the paths in the restored 
     * federation
     * @param callback called during the restore
     */
    public void restoreFederation(ReadableByteChannel in, String pathToBootFile, PathMapper mapper, MinetraRestoreCallbackIf callback);

    /**
     * Restores a library backup read from in into the federation whose administration boot file is
     * named. pathMapper remaps segment paths recorded in the backup, as in restoreFederation.
     */
    public void restoreLibrary(ReadableByteChannel in, String admbootFileName, PathMapper pathMapper);

    /**
     * Same as the form without a callback; the callback is called while the restore runs.
     */
    public void restoreLibrary(ReadableByteChannel in, String admBootfileName, PathMapper pathMapper, MinetraRestoreCallbackIf callback);

    /**
     * Like the callback form, but the libraries named in librariesToExclude are left out of the
     * restore.
     */
    public void restoreLibrary(ReadableByteChannel in, Collection<String> librariesToExclude, String admBootFileName, PathMapper pathMapper, MinetraRestoreCallbackIf callback);

    /**
     * Reads backup metadata from the channel: type, description, creation time, LSNs and library
     * lists. The backup type tells whether getDatabase or the included or excluded library lists
     * carry meaning, and so which restore method fits. Reading consumes bytes from the channel.
     */
    public MinetraBackupInfoIf getBackupInfo(ReadableByteChannel channel) throws IOException;

    /**
     * @deprecated Resets the log directory of a node
     */
    @Deprecated
    public void resetLogDirectory(String federationBootFile, String newLogDirectory, int nodeLid, long lowWaterMark) throws IOException;

    /**
     * Get the names of all the libraries that have at least one segment unavailable
     */
    public Collection<String> getAllUnusableLibraries(String fedbootFile, String databaseName);

    /**
     * Maps a value to a segment ID.
     */
    public interface SegmentIdMapper {

        /**Returns the segment ID for the given value.
         */
        public String getSegmentId(String maybeSegID);

    }

    /**
     * A PathMapper maps server paths of a segment in the database
     * to new path(s) for that segment under a particular node.
     */
    public interface PathMapper {

        /**
         * Gets a new path to replace a segment path when restoring
         * from a backup.
         *
         * @return the new path to use instead of the serverPath, or null if no such
         * path can be generated
         * @throws IOException
         * @param nodeID the node ID where the segment exists
         * @param database the database the segment is located in
         * @param serverPath the path as it was when the segment was backed up
         */
        public String getPath(String nodeID, String database, String serverPath) throws IOException;

    }
}
