/*
 * Exposes federation creation, deletion, restore and backup-inspection operations by forwarding
 * them to static FederationBootstrap methods, building log configurations and path mappers on the
 * way. Instances come only from create, since the constructor is private, and they hold no state,
 * so each call stands alone. Where the interface does not declare them, IOException and
 * JAXBException from the bootstrap layer are turned into MinetraException with an error code.
 * Overloads without a callback or a library list pass null for those arguments.
 */
package com.minetra.core;

import com.google.common.collect.Lists;
import com.minetra.core.interfaces.MinetraBackupInfoIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraLogConfigurationIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.core.interfaces.MinetraRestoreCallbackIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.FederationBootstrap;
import com.minetra.kernel.LogConfiguration;
import com.minetra.kernel.PageCacheImpl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.xml.sax.SAXException;

/**
 * Implementation of MinetraFederationFactoryIf.
 */
public final class FederationFactory implements MinetraFederationFactoryIf {

    private FederationFactory() {}
    /* (non-Javadoc)
     * @see com.minetra.core.interfaces.MinetraFederationFactoryIf#createPageCache(int)
     */
    @Override
    public MinetraPageCacheIf createPageCache(int cachePages) {
        // Forwards straight to PageCacheImpl.create; the page count is not checked here.
        return PageCacheImpl.create(cachePages);
    }

    /* (non-Javadoc)
     * @see com.minetra.core.interfaces.MinetraFederationFactoryIf#createLogConfiguration(java.lang.String, java.util.List)
     */
    @Override
    public MinetraLogConfigurationIf createLogConfiguration(String primaryLogDir,
            List<String> logDirs) {
        // A null or empty primary directory is rejected with INVALID_PARAMETER before any list is
        // built.
        if (primaryLogDir == null || "".equals(primaryLogDir)) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER,
                                     "The primary directory for transaction log files should be specified.");
        }
        // The extra directories are copied into a new list so the caller's list is never modified;
        // a null list becomes an empty one.
        List<String> ld = logDirs == null ? Lists.<String>newArrayListWithCapacity(1) : Lists.newArrayList(logDirs);
        // The primary directory goes first, so primary "p" with extras ["a", "b"] gives ["p", "a",
        // "b"]; a copy of the primary among the extras is kept as it is.
        ld.add(0, primaryLogDir);

        return new LogConfiguration(null, ld);
    }

    /* (non-Javadoc)
     * @see com.minetra.core.interfaces.MinetraFederationFactoryIf#createFederation(java.lang.String, java.lang.String, int, java.lang.String)
     */
    @Override
    public void createFederation(String bootstrapFilename, String logDirectory,
            int pagesize, String superUserPassword) {
        // Wraps the single log directory in a LogConfiguration and reuses the log-configuration
        // path.
        createFederationWithLogConfig(bootstrapFilename, new LogConfiguration(logDirectory), pagesize, superUserPassword);
    }

    /* (non-Javadoc)
     * @see com.minetra.core.interfaces.MinetraFederationFactoryIf#createFederationWithLogConfig(java.lang.String, com.minetra.core.interfaces.MinetraLogConfigurationIf, int, java.lang.String)
     */
    @Override
    public void createFederationWithLogConfig(String bootstrapFilename,
            MinetraLogConfigurationIf logConfig, int pagesize,
            String superUserPassword) {
        // A null configuration falls back to new LogConfiguration(null). Any other value is cast,
        // so it must be a LogConfiguration instance or a ClassCastException is thrown.
        LogConfiguration lc = (logConfig==null)?new LogConfiguration(null):(LogConfiguration)logConfig;
        FederationBootstrap.createFederation(bootstrapFilename, lc, pagesize, superUserPassword);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteFederation(String bootstrapFilename) {
        try {
            // IOException maps to IO_ERROR and JAXBException maps to BOOTSTRAP_FILE_ERROR, in both
            // cases with the original exception as the cause.
            FederationBootstrap.deleteFederation(bootstrapFilename);
        } catch (IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        } catch (JAXBException e) {
            throw new MinetraException(MinetraException.BOOTSTRAP_FILE_ERROR, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restoreFederation(ReadableByteChannel in,
            String bootstrapFilename, PathMapper mapper) {
        // Behaves like the callback overload with a null callback.
        FederationBootstrap.restoreFederation(in, bootstrapFilename, mapper, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restoreFederation(ReadableByteChannel in,
            String bootstrapFilename, PathMapper mapper,
            MinetraRestoreCallbackIf cb) {
        FederationBootstrap.restoreFederation(in, bootstrapFilename, mapper, cb);
    }

    /* (non-Javadoc)
     * @see com.minetra.core.interfaces.MinetraFederationFactoryIf#restoreLibrary(java.nio.channels.ReadableByteChannel, java.lang.String, com.minetra.core.interfaces.MinetraFederationFactoryIf.PathMapper)
     */
    @Override
    public void restoreLibrary(ReadableByteChannel in,
            String bootstrapFilename, PathMapper mapper) {
        // Passes null for the library collection as well as for the callback.
        FederationBootstrap.restoreLibrary(in,null, bootstrapFilename, mapper, null);
    }

    /* (non-Javadoc)
     * @see com.minetra.core.interfaces.MinetraFederationFactoryIf#restoreLibrary(java.nio.channels.ReadableByteChannel, java.lang.String, com.minetra.core.interfaces.MinetraFederationFactoryIf.PathMapper, com.minetra.core.interfaces.MinetraRestoreCallbackIf)
     */
    @Override
    public void restoreLibrary(ReadableByteChannel in,
            String bootstrapFilename, PathMapper mapper,
            MinetraRestoreCallbackIf cb) {
        FederationBootstrap.restoreLibrary(in,null, bootstrapFilename, mapper, cb);
    }

    /* (non-Javadoc)
     * @see com.minetra.core.interfaces.MinetraFederationFactoryIf#restoreLibrary(java.nio.channels.ReadableByteChannel, java.util.Collection, java.lang.String, com.minetra.core.interfaces.MinetraFederationFactoryIf.PathMapper, com.minetra.core.interfaces.MinetraRestoreCallbackIf)
     */
    @Override
    public void restoreLibrary(ReadableByteChannel in,
            Collection<String> librariesToRestore, String bootstrapFilename,
            PathMapper mapper, MinetraRestoreCallbackIf cb) {
        // This is the only restore overload that forwards a caller-chosen collection of libraries.
        FederationBootstrap.restoreLibrary(in, librariesToRestore, bootstrapFilename, mapper, cb);
    }

    /**
     * Creates new FederationFactory.
     *
     * @return new instance
     */
    public static MinetraFederationFactoryIf create() {
        // Each call returns a new instance, and since the class has no fields, instances are
        // interchangeable.
        return new FederationFactory();
    }

    /* (non-Javadoc)
     * @see com.minetra.core.interfaces.MinetraFederationFactoryIf#getRelativePathMapper()
     */
    @Override
    public PathMapper getRelativePathMapper() {
        // A new LogPathMapper is returned on every call.
        return new LogPathMapper();
    }

    /* (non-Javadoc)
     * @see com.minetra.core.interfaces.MinetraFederationFactoryIf#getConfigurablePathMapper(java.lang.String)
     */
    @Override
    public PathMapper getConfigurablePathMapper(String filepath)
            throws SAXException, IOException {
        // Any SAXException or IOException from constructing the mapper reaches the caller
        // unwrapped.
        return new RestorePathMapper(filepath);
    }

    /* (non-Javadoc)
     * @see com.minetra.core.interfaces.MinetraFederationFactoryIf#getBackupInfo(java.nio.channels.ReadableByteChannel)
     */
    @Override
    public MinetraBackupInfoIf getBackupInfo(ReadableByteChannel in)
            throws IOException {
        // Unlike deleteFederation, this method declares IOException and passes it through rather
        // than wrapping it.
        return FederationBootstrap.readBackupInfo(in);
    }

    /* (non-Javadoc)
     * @see com.minetra.core.interfaces.MinetraFederationFactoryIf#resetLogDirectory(java.lang.String, java.lang.String, int, long)
     */
    @Override
    public void resetLogDirectory(String nodeName, String logPath,
            int pageSize, long ckptLSN) throws IOException {
        // Forwards all four arguments unchanged to FederationBootstrap.
        FederationBootstrap.resetLogDirectory(nodeName, logPath, pageSize, ckptLSN);

    }

    @Override
    public Collection<String> getAllUnusableLibraries(String bootstrapFilename, String databaseName) {
        // FileNotFoundException and JAXBException both become BOOTSTRAP_FILE_ERROR, so callers
        // cannot tell them apart by error code alone.
        try {
            return FederationBootstrap.getAllUnusableLibraries(bootstrapFilename, databaseName);
        } catch (FileNotFoundException e) {
            throw new MinetraException(MinetraException.BOOTSTRAP_FILE_ERROR, e);
        } catch (JAXBException e) {
            throw new MinetraException(MinetraException.BOOTSTRAP_FILE_ERROR, e);
        }
    }
}
