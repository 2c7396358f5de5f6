/*
 * Implements the federation factory interface as a thin layer over FederationBootstrap. Page cache
 * creation, federation creation, deletion and restore, backup inspection, log directory reset and
 * listing unusable libraries all delegate there with their arguments unchanged. The only change is
 * filling in null for a missing callback or library selection. The class has no fields, so any
 * instance serves as well as another. Checked exceptions are handled per method: some are wrapped
 * in MinetraException with a fixed code, others propagate as declared.
 */
package com.minetra.core;

import com.minetra.core.interfaces.MinetraBackupInfoIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.core.interfaces.MinetraRestoreCallbackIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.FederationBootstrap;
import com.minetra.kernel.PageCache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.util.Collection;

import javax.xml.bind.JAXBException;

import org.xml.sax.SAXException;

/**
 * <p>
 * Implementation of the special functionality of a federation like
 * <ul>
 * <li>create a page cache</li>
 * <li>create a new xDB federation</li>
 * <li>delete a federation</li>
 * <li>restore a federation or libraries from a backup</li>
 * <li>reset the log directory</li>
 * <li>get metadata from a backup</li>
 * <li>list the unusable libraries of a database</li>
 * </ul>
 */
public final class FederationFactory implements MinetraFederationFactoryIf {

    /**
     * Create and return a new instance of a <code>FederationFactory</code>
     * 
     * @return a new FederationFactory
     */
    public static MinetraFederationFactoryIf newInstance() {
        // Returns a new object each call; since there are no fields, instances differ only by
        // identity.
        return new FederationFactory();
    }

    /**
     * Private so instances come only from newInstance.
     */
    private FederationFactory() {
    }

    /**
     * Create a new page cache with the given number of pages
     * 
     * @param cachePages the number of pages
     * @return the page cache created
     */
    @Override
    public MinetraPageCacheIf createPageCache(final int cachePages) {
        // No bounds are checked on cachePages here; PageCache.create receives it as given.
        return PageCache.create(cachePages);
    }

    /**
     * create a new federation described by provided parameters
     * 
     * @param bootstrapFilename full path to file where to store the bootstrap for the new federation
     * @param logDirectory full path to the log directory for the new federation
     * @param pagesize page size
     * @param superUserPassword the password of the super user
     */
    @Override
    public void createFederation(final String bootstrapFilename, final String logDirectory, final int pagesize, final String superUserPassword) {
        // Nothing is caught here, unlike deleteFederation.
        FederationBootstrap.createFederation(bootstrapFilename, logDirectory, pagesize, superUserPassword);
    }

    /**
     * Deletes the federation described by the bootstrap.
     * 
     * @param bootstrapFilename the bootstrap to delete
     * 
     * @exception MinetraException
     *                with error code
     *                <ul>
     *                <li>2006 if an IOException occurs</li>
     *                <li>8000 if a JAXBException occurs</li>
     *                </ul>
     */
    @Override
    public void deleteFederation(final String bootstrapFilename) {
        // IOException maps to MinetraException 2006 and JAXBException to 8000, with the original
        // exception kept as the cause.
        try {
            FederationBootstrap.deleteFederation(bootstrapFilename);
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        } catch (JAXBException e) {
            throw new MinetraException(8000, e);
        }
    }

    /**
     * Create a new federation described by the backup.
     * 
     * @param source Where to read the backup of DBs used to restore the federation from
     * @param targetBootstrapFilename Where to create a bootstrap file describing the federation
     * @param filenameMapper Strategy for mapping file names from backup to the restore target
     */
    @Override
    public void restoreFederation(final ReadableByteChannel source, final String targetBootstrapFilename, final PathMapper filenameMapper) {
        // Behaves like the four-argument overload with a null callback.
        FederationBootstrap.restoreFederation(source, targetBootstrapFilename, filenameMapper, null);
    }

    /**
     * Create a new federation described by the backup.
     * 
     * @param source Where to read the backup of DBs used to restore the federation from
     * @param targetBootstrapFilename Where to create a bootstrap file describing the federation
     * @param filenameMapper Strategy for mapping file names from backup to the restore target
     * @param restoreCallback callback passed on to the restore
     */
    @Override
    public void restoreFederation(final ReadableByteChannel source, final String targetBootstrapFilename, final PathMapper filenameMapper,
            final MinetraRestoreCallbackIf restoreCallback) {
        FederationBootstrap.restoreFederation(source, targetBootstrapFilename, filenameMapper, restoreCallback);
    }

    /**
     * Restore libraries from the backup.
     * 
     * @param source Where to read the backup of libraries used to restore the federation from
     * @param targetBootstrapFilename Where to create a bootstrap file describing the federation
     * @param filenameMapper Strategy for mapping file names from backup to the restore target
     */
    @Override
    public void restoreLibrary(final ReadableByteChannel source, final String targetBootstrapFilename, final PathMapper filenameMapper) {
        // Passes null as the library selection; what null selects is left to
        // FederationBootstrap.restoreLibrary.
        FederationBootstrap.restoreLibrary(source, null, targetBootstrapFilename, filenameMapper, null);
    }

    /**
     * Restore libraries from the backup.
     * 
     * @param source Where to read the backup of libraries used to restore the federation from
     * @param targetBootstrapFilename Where to create a bootstrap file describing the federation
     * @param filenameMapper Strategy for mapping file names from backup to the restore target
     * @param restoreCallback callback passed on to the restore
     */
    @Override
    public void restoreLibrary(final ReadableByteChannel source, final String targetBootstrapFilename, final PathMapper filenameMapper,
            final MinetraRestoreCallbackIf restoreCallback) {
        // Same null selection as above, but the callback is passed through.
        FederationBootstrap.restoreLibrary(source, null, targetBootstrapFilename, filenameMapper, restoreCallback);
    }

    /**
     * Restore a selection of libraries from the backup.
     * 
     * @param source Where to read the backup of libraries used to restore the federation from
     * @param librariesToRestore the selection of libraries to restore
     * @param targetBootstrapFilename Where to create a bootstrap file describing the federation
     * @param filenameMapper Strategy for mapping file names from backup to the restore target
     * @param restoreCallback callback passed on to the restore
     */
    @Override
    public void restoreLibrary(final ReadableByteChannel source, final Collection<String> librariesToRestore, final String targetBootstrapFilename,
            final PathMapper filenameMapper, final MinetraRestoreCallbackIf restoreCallback) {
        // The only restoreLibrary overload that forwards a caller-chosen selection of libraries.
        FederationBootstrap.restoreLibrary(source, librariesToRestore, targetBootstrapFilename, filenameMapper, restoreCallback);
    }

    @Override
    public PathMapper getRelativePathMapper() {
        // A new mapper each call.
        return new LogPathMapper();
    }

    @Override
    public PathMapper getConfigurablePathMapper(final String filepath) throws SAXException, IOException {
        // Reads and validates the mapping file right away. Parse and I/O failures propagate
        // unwrapped as SAXException or IOException.
        return new ConfigurablePathMapper(filepath);
    }

    @Override
    public MinetraBackupInfoIf getBackupInfo(final ReadableByteChannel source) throws IOException {
        // The channel is handed over unchanged, and IOException propagates unwrapped.
        return FederationBootstrap.readFederationSource(source);
    }

    /**
     * Resets the log directory of a server.
     *
     * @param nodeName the server in the log directory to be reset
     * @param logPath the log directory
     * @param pageSize the page size
     * @param ckptLSN the checkpoint LSN
     * 
     * @exception IOException on IOException
     */
    @Override
    public void resetLogDirectory(final String nodeName, final String logPath, final int pageSize, final long ckptLSN) throws IOException {
        // IOException propagates unwrapped here, unlike in deleteFederation.
        FederationBootstrap.resetLogDirectory(nodeName, logPath, pageSize, ckptLSN);
    }
    
    @Override
    public Collection<String> getAllUnusableLibraries(final String bootstrapFilename, final String databaseName) {
        // Both FileNotFoundException and JAXBException map to code 8000, whereas deleteFederation
        // uses 2006 for I/O errors.
        try {
            return FederationBootstrap.getAllUnusableLibraries(bootstrapFilename, databaseName);
        } catch (FileNotFoundException e) {
            throw new MinetraException(8000, e);
        } catch (JAXBException e) {
            throw new MinetraException(8000, e);
        }
    }

}
