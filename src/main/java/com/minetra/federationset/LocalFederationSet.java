/*
 * Manages a federation set stored as an XML document on local disk: it creates and deletes set
 * documents and federations, and opens members by name. Member paths from callers and from the
 * maps are resolved by getFileForPath against the document's own directory, unless they are
 * absolute or remote. The name-to-path maps are new LocalMap views over the same file on every
 * call, so nothing is cached between calls. Opening a federation or nested set hands this set's
 * page cache, socket factory, path mapper and replication settings to the opened object before it
 * is returned.
 */
package com.minetra.federationset;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;
import com.minetra.federationset.schema.FederationSetType;
import com.minetra.federationset.schema.ObjectFactory;
import com.minetra.util.JAXBUtil;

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
 * Implementation of FederationSet backed by a local file.
 */
public final class LocalFederationSet extends FederationSet {
    /**
     * One JAXB context for the schema's ObjectFactory, built when the class loads and used for
     * every marshaller this class creates.
     */
    private static final JAXBContext JAXB_CONTEXT = JAXBUtil.newInstance(ObjectFactory.class);

    /**
     * Path of the federation set document; relative member paths resolve against its parent
     * directory.
     */
    private final String filename;

    LocalFederationSet(String filename, MinetraPageCacheIf pageCache) {
        super(pageCache);
        this.filename = filename;
    }

    /**
     * Create a federation set at the given file.
     *
     * @param file the federation set to be created.
     * @throws IOException if there was a problem creating the file
     */
    public static void createFederationSetStatic(File file) throws IOException {
        // The existence check and createNewFile together refuse to overwrite an existing document;
        // createNewFile also fails if the file appeared in between.
        if(file.exists())
            throw new IOException("File " + file.getAbsolutePath() + " already exists");
        if(!file.createNewFile())
            throw new IOException("Could not create file " + file.getAbsolutePath());

        // Writes a set document with no federations or nested sets, so later map reads find a
        // valid, empty document.
        ObjectFactory objectFactory = new ObjectFactory();
        FederationSetType federationSet = objectFactory.createFederationSetType();
        JAXBElement<FederationSetType> document = objectFactory.createFederationSet(federationSet);
        try {
            Marshaller marshaller = createMarshaller();
            marshaller.marshal(document, file);
        } catch(JAXBException e) {
            throw new IOException(e);
        }
    }

    /**
     * LocalMap also uses this when rewriting the document, so both produce the same indented XML.
     */
    static Marshaller createMarshaller() throws JAXBException {
        Marshaller marshaller = JAXB_CONTEXT.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        return marshaller;
    }

    /**
     * Delete a federation set file.
     *
     * @param file the federation set to be deleted.
     * @throws IOException if there was a problem deleting the file
     */
    public static void deleteFederationSetStatic(File file) throws IOException {
        // isFile rejects directories as well as missing paths, so only a regular file is ever
        // deleted.
        if(!file.isFile())
            throw new IOException("File " + file.getAbsolutePath() + " does not exist or is not a regular file");
        if(!file.delete())
            throw new IOException("Could not delete file " + file.getAbsolutePath());
    }

    /**
     * Null or empty gives the document's directory, an absolute path is kept, and a relative one
     * is joined to that directory. For a document at /data/sets/main.xml, "fed1/boot" becomes
     * /data/sets/fed1/boot. If the document name has no parent, getParentFile is null and a
     * relative path is used as given.
     */
    private File getFileForPath(String path) {
        if(path == null || "".equals(path))
            return new File(filename).getParentFile();
        File pathfile = new File(path);
        if(pathfile.isAbsolute())
            return pathfile;
        File dir = new File(filename).getParentFile();
        return new File(dir, path);
    }

    private String getFilePathForPath(String path) {
        return getFileForPath(path).getPath();
    }

    /**
     * Delete a federation set file.
     * File is relative to federation set document.
     *
     * @param filename relative or absolute path of file to be deleted.
     * @throws IOException if there was a problem deleting
     */
    @Override
    public void deleteFederationSet(String filename) throws IOException {
        File file = getFileForPath(filename);
        deleteFederationSetStatic(file);
    }

    /**
     * Create a federation set file.
     * Cannot create if file exists.
     * File is relative to federation set document.
     *
     * @param filename relative or absolute path to the
     * federation set document to be created
     * @throws IOException if there was a problem creating the file
     */
    @Override
    public void createFederationSet(String filename) throws IOException {
        File file = getFileForPath(filename);
        createFederationSetStatic(file);
    }

    /**
     * Create a new, empty federation.
     * Files are relative to federation set document.
     *
     * @param bootstrapFilename relative or absolute path of the file to be created
     * @param logDirectory directory to write transaction logs to
     * @param pagesize size of pages in federation
     * @param superUserPassword password for super user
     */
    @Override
    public void createFederation(String bootstrapFilename, String logDirectory, int pagesize, String superUserPassword) {
        MinetraDriverFactory.getFederationFactory().createFederation(getFilePathForPath(bootstrapFilename), logDirectory, pagesize, superUserPassword);
    }

    /**
     * Delete a federation.
     * File is relative to federation set document.
     *
     * @param bootstrapFilename relative or absolute path of file to be deleted.
     * @throws IOException if there was a problem deleting
     */
    @Override
    public void deleteFederation(String bootstrapFilename) throws IOException {
        MinetraDriverFactory.getFederationFactory().deleteFederation(getFilePathForPath(bootstrapFilename));
    }

    /**
     * Creates a new federation from a stream with a previously made backup.
     * Files are relative to federation set document.
     *
     * @param in      the input channel to read backup data from.
     * @param bootstrapFilename relative or absolute path of the federation to be created or null for default
     * @param mapper  the path mapper to map paths in the restored federation to local paths.
     */
    @Override
    public void restoreFederation(ReadableByteChannel in, String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper) {
        // A null name is passed on as null rather than resolved, since resolving it would yield
        // the document's directory.
        String path = (bootstrapFilename == null? null : getFilePathForPath(bootstrapFilename));
        MinetraDriverFactory.getFederationFactory().restoreFederation(in, path, mapper);
    }

    /**
     * Returns changeable, persistent map of all federations in this set mapping name to file name.
     * Names and file names are relative to the location of the federation set file.
     * Storage location is file of federation set, changes in this map are updated in file.
     *
     * @return a changeable map of this federation set.
     */
    @Override
    public Map<String,String> getFederationMap() {
        // Each call returns a new view whose reads and writes go straight to the file under its
        // lock, so separate views see each other's changes.
        return new LocalFederationMap(filename);
    }

    /**
     * Opens a federation in this set by name.
     *
     * @param name      the name of the federation to open
     * @param initialize if true, initialize the driver if it is not initialized yet
     * @return the MinetraDriverIf for the opened federation or null if it was not found
     */
    @Override
    public MinetraDriverIf getFederation(String name, boolean initialize) {
        // An unknown name returns null before any driver is looked up.
        String bootstrapFilename = getFederationMap().get(name);
        if(bootstrapFilename == null)
            return null;
        String path;
        SocketFactory socketFactory;
        // Remote entries are used verbatim and take this set's socket factory; a replicating
        // driver is refused for them.
        if(isRemote(bootstrapFilename)) {
            path = bootstrapFilename;
            if(getReplicationMaster() != null)
                throw new IllegalArgumentException("Cannot get replicating driver for remote federation");
            socketFactory = getSocketFactory();
        } else {
            path = getFilePathForPath(bootstrapFilename);
            // Without a replication master a local driver gets no socket factory; with one, the
            // default factory is wrapped in a SocketFactoryProxy carrying the federation's name.
            if(getReplicationMaster() == null) {
                socketFactory = null;
            } else {
                SocketFactory defaultSocketFactory = getDefaultSocketFactory();
                socketFactory = new SocketFactoryProxy(defaultSocketFactory, (byte) 6, name, null, null, null);
            }
        }
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(path);
        // Configuration happens only on first initialization: the path mapper and replicator are
        // set before init, and an already initialized driver is returned without being
        // reconfigured.
        if(initialize && !driver.isInitialized()) {
            driver.setPathMapper(getPathMapper());
            driver.configureReplicator(getReplicationMaster(), getReplicationId());
            driver.init(getPageCache(), socketFactory);
        }
        return driver;
    }

    /**
     * Prefers the configured socket factory; when none is set, it picks the platform SSL or plain
     * default according to whether the replication master address is SSL.
     */
    private SocketFactory getDefaultSocketFactory() {
        SocketFactory socketFactory = getSocketFactory();
        if(socketFactory == null) {
            if(isRemoteSSL(getReplicationMaster()))
                return SSLSocketFactory.getDefault();
            return SocketFactory.getDefault();
        } else
            return socketFactory;
    }


    /**
     * Returns changeable, persistent map of all federation sets in this set mapping name to file name.
     * Names and file names are relative to the location of the federation set file.
     * Storage location is file of federation set, changes in this map are updated in file.
     *
     * @return a changeable map of this federation set.
     */
    @Override
    public Map<String,String> getFederationSetMap() {
        return new LocalFederationSetMap(filename);
    }

    /**
     * Opens a federation set in this set by name.
     *
     * @param name the name of the federation set to open
     * @return the MinetraFederationSetIf for the opened federation set or null if it was not found
     */
    @Override
    public MinetraFederationSetIf getFederationSet(String name) throws IOException {
        // The stored entry is used as is when it is remote, and otherwise it is resolved against
        // this document's directory.
        String federationSet = getFederationSetMap().get(name);
        if(federationSet == null)
            return null;
        String path;
        if(isRemote(federationSet)) {
            path = federationSet;
        } else {
            path = getFilePathForPath(federationSet);
        }
        // The child shares this set's page cache, inherits its socket factory, path mapper and
        // replication settings, and records this set as its parent.
        FederationSet fs = getInstance(path, getPageCacheUnchecked());
        fs.setSocketFactory(getSocketFactory());
        fs.setPathMapper(getPathMapper());
        fs.configureReplicator(getReplicationMaster(), getReplicationId());
        fs.setParent(this);
        return fs;
    }
}
