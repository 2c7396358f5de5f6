package com.minetra.core.interfaces;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.util.Collection;

import org.xml.sax.SAXException;

/**
 * Federation-level factory: page caches, creating and deleting federations, restoring backups and
 * reading backup metadata. Every restore takes a PathMapper to turn paths stored in the backup
 * into target paths. The overloads that take an MinetraRestoreCallbackIf ask it, item by item,
 * whether an existing item is overwritten. The overload that takes libraryPaths restores only the
 * listed libraries. Call getBackupInfo to inspect a backup's type, database and library lists
 * before choosing a restore call.
 */
public interface MinetraFederationFactoryIf {
    /**
     * create a page cache
     *
     * @param pageSize size of the pages in the cache
     */
    public MinetraPageCacheIf createPageCache(int pageSize);

    /**
     * Creates a federation.
     *
     * @param name       of the federation to create
     * @param host       host of the federation
     * @param listenport port that the server process will be listening on
     * @param license    license key
     */
    public void createFederation(String name, String host, int listenport, String license);

    /**
     * Deletes a federation.
     *
     * @param name Server to be deleted
     */
    public void deleteFederation(String name);

    /**
     * @return returns a new path mapper that interprets path in restore operations as relative to the directory of the backup file
     */
    public PathMapper getRelativePathMapper();

    /**
     * @return returns a new path mapper that uses a configuration file to map the path in the backup file to a path in an existing fs node.
     * @throws IOException
     * @throws SAXException if the configuration file can not be parsed
     */
    public PathMapper getConfigurablePathMapper(String configFile) throws SAXException, IOException;

    /**
     * Restore a backup to the name of a new federation to be created.
     *
     * @param in         Reader to read the backup from.
     * @param name       of the target for the backup
     * @param pathMapper functor to map the paths given in the backup file to new paths.
     */
    public void restoreFederation(ReadableByteChannel in, String name, PathMapper pathMapper);

    /**
     * Restore a backup to the name of a new federation to be created.
     *
     * @param in         Reader to read the backup from.
     * @param name       of the target for the backup
     * @param pathMapper functor to map the paths given in the backup file to new paths.
     * @param overwrite  callback to determine if new library should overwrite existing library
     */
    public void restoreFederation(ReadableByteChannel in, String name, PathMapper pathMapper, MinetraRestoreCallbackIf overwrite);

    /**
     * Restore a library from a backup to the node of a federation.
     *
     * @param in         Reader to read the backup from.
     * @param name       of the target node for the backup
     * @param pathMapper functor to map the paths given in the backup file to new paths.
     */
    public void restoreLibrary(ReadableByteChannel in, String name, PathMapper pathMapper);

    /**
     * Restore a library from a backup to the node of a federation.
     *
     * @param in         Reader to read the backup from.
     * @param name       of the target node for the backup
     * @param pathMapper functor to map the paths given in the backup file to new paths.
     * @param overwrite  callback to determine if new library should overwrite existing library
     */
    public void restoreLibrary(ReadableByteChannel in, String name, PathMapper pathMapper, MinetraRestoreCallbackIf overwrite);

    /**
     * Restore a library from a backup to the node of a federation.
     *
     * @param in         Reader to read the backup from.
     * @param libraryPaths paths of the libraries to restore
     * @param name       of the target node for the backup
     * @param pathMapper functor to map the paths given in the backup file to new paths.
     * @param overwrite  callback to determine if new library should overwrite existing library
     */
    public void restoreLibrary(ReadableByteChannel in, Collection<String> libraryPaths, String name, PathMapper pathMapper, MinetraRestoreCallbackIf overwrite);

    /**
     * Get information about a backup.
     *
     * @param in a channel to the backup
     * @return Informational fields stored in an MinetraBackupInfoIf object
     */
    MinetraBackupInfoIf getBackupInfo(ReadableByteChannel in) throws IOException;

    /**
     * Reset the log directory.
     */
    void resetLogDirectory(String name, String value, int value1, long value2) throws IOException;

    /**
     * Get node libraries marked as unusable.
     *
     * @param baseNodePath base node path to get unusable libraries to
     * @param nodeName     node name to get to
     * @return collection of library paths
     */
    Collection<String> getAllUnusableLibraries(String baseNodePath, String nodeName);

    /**
     * Callback interface used to map paths from backup to those in existing databases.
     * Create such a callback using <code>MinetraFederationFactoryIf.getConfigurablePathMapper(String)</code>
     */
    interface PathMapper {
        /**
         * Receives the library name, the path recorded in the backup and the node name, and
         * returns the path to use on restore. getRelativePathMapper resolves against the backup
         * file's directory. getConfigurablePathMapper maps through a configuration file. The
         * IOException lets a mapper report that a path cannot be resolved.
         */
        public String getPath(String libraryName, String path, String nodeName) throws IOException;
    }
}
