/*
 * Federation set backed by a local XML description file. Static helpers create an empty
 * description file or delete one. The instance resolves entry paths against the file's directory
 * and then hands federation creation, deletion and restore to the global federation factory. Name
 * lookups go through file-backed map views that are created again on each call. Drivers and nested
 * sets obtained here inherit this set's socket factory, path mapper and replication settings.
 */
package com.minetra.federationset;

import com.minetra.core.DriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraLogConfigurationIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.error.MinetraException;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;
import com.minetra.federationset.schema.FederationSetType;
import com.minetra.federationset.schema.ObjectFactory;
import com.minetra.kernel.LogConfiguration;
import com.minetra.util.JaxbContexts;

import java.io.File;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Internal class for describing a federation set file.
 */
public final class FileFederationFactory extends FederationSetBase {


    /**
     * The JAXB context is shared and thread-safe, while marshallers and unmarshallers are created
     * for each use because they are not.
     */
    private static final JAXBContext jaxbContext = JaxbContexts.newInstance(ObjectFactory.class);

    private final String filename;

    FileFederationFactory(String filename, MinetraPageCacheIf pageCache) {
        super(pageCache);
        this.filename = filename;
    }

    public static void createFile(File file) throws IOException {
        // Names containing '#' are rejected before the disk is touched, so a bad name never leaves
        // an empty file behind.
        checkFileName(file.getName());
        if (file.exists()) {
            throw new IOException("File " + file.getAbsolutePath() + " already exists");
        }
        // createNewFile returns false if another process created the file after the exists check,
        // and that case is reported as a failure as well.
        if (!file.createNewFile()) {
            throw new IOException("Could not create file " + file.getAbsolutePath());
        }
        final ObjectFactory objectFactory = new ObjectFactory();
        final FederationSetType federationSet = objectFactory.createFederationSetType();
        final JAXBElement<FederationSetType> document = objectFactory.createFederationSet(federationSet);
        try {
            final Marshaller marshaller = createMarshaller();
            // Writes an empty federation set document, so the locked map views can parse the new
            // file straight away.
            marshaller.marshal(document, file);
        } catch (JAXBException e) {
            // JAXB failures are wrapped so that callers only deal with IOException.
            throw new IOException(e);
        }
    }

    static Marshaller createMarshaller() throws JAXBException {
        final Marshaller marshaller = jaxbContext.createMarshaller();
        // Indented output keeps the description file readable by people.
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        return marshaller;
    }

    public static void deleteFile(File file) throws IOException {
        // isFile is false for directories and missing paths, so neither is ever passed to delete.
        if (!file.isFile()) {
            throw new IOException("File " + file.getAbsolutePath() + " does not exist or is not a regular file");
        } else if (!file.delete()) {
            throw new IOException("Could not delete file " + file.getAbsolutePath());
        }
    }

    /**
     * Null or empty gives the description file's directory, and absolute paths are kept as they
     * are. Relative paths are resolved against that directory; e.g. with filename /data/sets.xml,
     * the path fed1/boot becomes /data/fed1/boot.
     */
    private File resolveFile(String path) {
        if (path == null || "".equals(path)) {
            return new File(filename).getParentFile();
        }
        File pathfile = new File(path);
        if (pathfile.isAbsolute()) {
            return pathfile;
        } else {
            final File dir = new File(filename).getParentFile();
            return new File(dir, path);
        }
    }

    private String resolvePath(String path) {
        return resolveFile(path).getPath();
    }

    @Override
    public void deleteFederationSet(String oldFilename) throws IOException {
        File file = resolveFile(oldFilename);
        deleteFile(file);
    }

    @Override
    public void createFederationSet(String newFilename) throws IOException {
        createFile(resolveFile(newFilename));
    }

    @Override
    public void createFederation(String bootstrapFilename, String logDirectory, int pagesize, String superUserPassword) {
        // The single log directory is wrapped in a LogConfiguration, so both creation variants
        // share one code path.
        createFederationWithLogConfig(bootstrapFilename, new LogConfiguration(logDirectory), pagesize, superUserPassword);
    }

    @Override
    public void createFederationWithLogConfig(String bootstrapFilename, MinetraLogConfigurationIf logConfig, int pagesize, String superUserPassword) {
        // Only the bootstrap path is resolved here; the paths inside logConfig are passed on
        // unchanged.
        DriverFactory.getInstance().getFederationFactory().createFederationWithLogConfig(resolvePath(bootstrapFilename), logConfig, pagesize, superUserPassword);
    }

    @Override
    public void deleteFederation(String bootstrapFilename) throws IOException {
        DriverFactory.getInstance().getFederationFactory().deleteFederation(resolvePath(bootstrapFilename));
    }

    @Override
    public void restoreFederation(ReadableByteChannel in, String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper) {
        // A null bootstrap name stays null instead of going through resolvePath, which would turn
        // it into the set's directory.
        bootstrapFilename = (bootstrapFilename == null) ? null : resolvePath(bootstrapFilename);
        DriverFactory.getInstance().getFederationFactory().restoreFederation(in, bootstrapFilename, mapper);
    }

    @Override
    public Map<String, String> getFederationMap() {
        // Each call returns a new view over the file; this object holds no map of its own.
        return new FileFederationSet(filename);
    }

    @Override
    public MinetraDriverIf getFederationInternal(String name, boolean initPageCache) {
        // An unknown name yields null rather than an exception.
        String bootstrapFilename = getFederationMap().get(name);
        if (bootstrapFilename == null) {
            return null;
        }
        String path;
        SocketFactory socketFactory;
        // Remote entries are used verbatim as driver locations. Replication is supported only for
        // local federations, so a configured replication master is rejected here.
        if (isRemote(bootstrapFilename)) {
            path = bootstrapFilename;
            if (getReplicationMaster() != null) {
                throw new IllegalArgumentException("Cannot get replicating driver for remote federation");
            }
            socketFactory = getSocketFactory();
        } else {
            path = resolvePath(bootstrapFilename);
            // Without replication the driver gets no socket factory. With replication, each new
            // connection goes through a RequestSocketFactory that first sends a handshake naming
            // this federation.
            if (getReplicationMaster() == null) {
                socketFactory = null;
            } else {
                final SocketFactory defaultSocketFactory = getDefaultSocketFactory();
                socketFactory = new RequestSocketFactory(defaultSocketFactory, (byte) 6, name, null, null, null);
            }
        }
        final MinetraDriverIf driver = DriverFactory.getInstance().getDriver(path);
        // Setup happens only on the first initialization, and an already initialized driver is
        // returned as it is. The path mapper and replicator are set before init so that the driver
        // starts with them.
        if (initPageCache && !driver.isInitialized()) {
            driver.setPathMapper(getPathMapper());
            driver.configureReplicator(getReplicationMaster(), getReplicationId());
            driver.init(requirePageCache(), socketFactory);
        }
        return driver;
    }

    /**
     * The configured socket factory is used if there is one. Otherwise SSL or plain sockets are
     * chosen by whether the replication master URL is an SSL one.
     */
    private SocketFactory getDefaultSocketFactory() {
        final SocketFactory socketFactory = getSocketFactory();
        if (socketFactory == null) {
            if (isSslUrl(getReplicationMaster())) {
                return SSLSocketFactory.getDefault();
            } else {
                return SocketFactory.getDefault();
            }
        } else {
            return socketFactory;
        }
    }

    @Override
    public Map<String, String> getFederationSetMap() {
        return new NestedFederationSetMap(filename);
    }

    @Override
    public MinetraFederationSetIf getFederationSet(String name) throws IOException {
        final String federationSet = getFederationSetMap().get(name);
        if (federationSet == null) {
            return null;
        }
        final String path;
        if (isRemote(federationSet)) {
            path = federationSet;
        } else {
            // Relative nested set paths are resolved against this set's directory, the same way as
            // bootstrap files.
            path = resolvePath(federationSet);
        }
        // The nested set shares this set's page cache, socket factory, path mapper and replication
        // settings, and records this set as its parent.
        final FederationSetBase fs = create(path, getPageCache());
        fs.setSocketFactory(getSocketFactory());
        fs.setPathMapper(getPathMapper());
        fs.configureReplicator(getReplicationMaster(), getReplicationId());
        fs.setParent(this);
        return fs;
    }

    static void checkFileName(String filename) {
        // A null name passes this check; only names containing '#' are rejected.
        if (filename != null && filename.indexOf('#') != -1) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "federation set file name: " + filename + " must not contain a # character.");
        }
    }
}
