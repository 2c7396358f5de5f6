/*
 * Static helpers that create, delete and restore a federation's files around its bootstrap file,
 * an XML document read and written with JAXB through the schema types. createFederation checks the
 * page size, creates the bootstrap and lock files, writes a bootstrap with one node named primary
 * and no replicators or databases, then creates the log directory, deleting both files if a later
 * step fails. deleteFederation reads the bootstrap back through readServerFile and removes log
 * files, data files, lock files and the bootstrap itself, in that order. Relative paths stored in
 * the bootstrap are resolved against the bootstrap file's directory by getFileForPath. The restore
 * and backup-info calls forward to Backup, turning IO errors into MinetraException.
 */
package com.minetra.kernel;

import com.google.common.collect.Sets;
import com.minetra.core.BackupInfo;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraRestoreCallbackIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.authority.PasswordChecker;
import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.FileType;
import com.minetra.kernel.schema.LogType;
import com.minetra.kernel.schema.NodeType;
import com.minetra.kernel.schema.ObjectFactory;
import com.minetra.kernel.schema.ReplicatorType;
import com.minetra.kernel.schema.SegmentType;
import com.minetra.kernel.schema.ServerType;
import com.minetra.util.JAXBUtil;
import com.minetra.util.SimpleDelete;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * FederationUtil contains static methods used in the Federation class.
 * The reason to give these methods their own class is that they
 * will typically access many other classes and this risks creating
 * circular static dependencies between these other classes.
 */
public final class FederationUtil {

    //----------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------

    /**
     * Constructor (non-public)
     * <p>
     * This constructor prevents instantiation of this class.
     */
    private FederationUtil() {
    }

    //----------------------------------------------------------------
    // Static members
    //----------------------------------------------------------------

    private static final JAXBContext JAXB_CONTEXT = JAXBUtil.newInstance(ObjectFactory.class);

    //----------------------------------------------------------------
    // Methods
    //----------------------------------------------------------------

    static void writeBootstrapFileContents(File outputfile, String version, int pageSize, String licenseKey, String encryptedSuperUserPassword, Map<String, Node> nodes, //
            Map<String, ReplicationMaster> replicators, Collection<Database> databases, String serverID) throws IOException {
        // The whole ServerType tree is built and marshalled into a byte buffer before the file is
        // opened. A JAXB failure therefore leaves the file untouched, since FileOutputStream
        // truncates it only when opened.
        final ObjectFactory objectFactory = new ObjectFactory();

        final ServerType server = objectFactory.createServerType();
        server.setVersion(version);
        server.setPagesize(pageSize);
        server.setLicense(licenseKey);
        server.setPasswd(encryptedSuperUserPassword);
        server.setId(serverID);

        // Nodes are written in map iteration order. createFederation passes a LinkedHashMap, so
        // that order is insertion order.
        for (final Node nodeObj : nodes.values()) {
            final NodeType node = objectFactory.createNodeType();
            server.getNode().add(node);
            node.setName(nodeObj.getName());
            node.setHost(nodeObj.getHost());
            node.setPort(nodeObj.getPort());
            final LogType log = objectFactory.createLogType();
            node.setLog(log);
            final String logPath = nodeObj.getLogPath();
            // A null log path is written as an empty string, which getFileForPath later reads as
            // the bootstrap file's directory.
            log.setPath(logPath == null ? "" : logPath);
            log.setId(nodeObj.getLogId());
            log.setKeepLogFiles(nodeObj.isKeepLogFiles());
            node.setLog(log);
        }

        // Only replicator ids are stored. The ReplicationMaster values are not written.
        for (final String id : replicators.keySet()) {
            final ReplicatorType replicator = objectFactory.createReplicatorType();
            server.getReplicator().add(replicator);
            replicator.setId(id);
        }

        for (final Database database : databases) {
            // Each database appends its own description to the server element.
            database.addDescription(server);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            Marshaller marshaller = JAXB_CONTEXT.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(objectFactory.createServer(server), baos);
        } catch (JAXBException e) {
            throw new MinetraException(2, e);
        }
        FileOutputStream output = new FileOutputStream(outputfile);
        try {
            baos.writeTo(output);
            // force(true) pushes both content and metadata to the storage device before the stream
            // is closed, so the bootstrap is on disk once this method returns.
            output.getChannel().force(true);
        } finally {
            output.close();
        }
    }

    public static void createFederation(String bootstrapFilename, String logDirectory, int pageSize, String superUserPassword) {
        // Runs before the page size is checked, so it happens even when the call is rejected.
        Server.clearLuceneFiles();
        // x & (x - 1) clears the lowest set bit and is zero only for powers of two. For example,
        // 4096 & 4095 = 0 is accepted, 3000 & 2999 = 2992 is rejected, and 256 fails the range
        // test.
        if (pageSize < 512 || pageSize > 65536 || (pageSize & (pageSize - 1)) != 0) {
            throw new MinetraException(100, "page size must be power of 2 between 512 and 65536 inclusive");
        }
        final String encryptedPassword = PasswordChecker.encryptPassword(superUserPassword);

        // The same creation-time id goes into the node's log entry and into the new log directory,
        // so the two match.
        final long logId = System.currentTimeMillis();

        final File bootstrapFile = new File(bootstrapFilename);
        final File lockFile = new File(bootstrapFilename + ".lock");
        final File dir = bootstrapFile.getParentFile();
        if (dir != null && !dir.exists()) {
            if (!dir.mkdirs()) {
                throw new MinetraException(100, "Could not create the folder " + bootstrapFile.getAbsolutePath());
            }
        }
        try {
            // createNewFile fails if the file already exists, so an existing bootstrap is never
            // overwritten. Failing here also means the lock file is not touched.
            if (!bootstrapFile.createNewFile()) {
                throw new MinetraException(100, "The file " + bootstrapFile.getAbsolutePath() + " already exists");
            }
            // An existing lock file is accepted. The assert only records that it exists
            // afterwards.
            if (!lockFile.createNewFile()) {
                assert lockFile.exists();
            }
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
        // The same random id is stored on the node and as the server id in the bootstrap.
        final String serverId = UUID.randomUUID().toString();
        final Node primaryNode = new Node("primary", null, logDirectory, logId, false, 0, true, serverId);
        final Map<String, Node> nodes = new LinkedHashMap<String, Node>();
        nodes.put("primary", primaryNode);

        try {
            try {
                // Written with an empty license key, no replicators and no databases.
                writeBootstrapFileContents(bootstrapFile, "xDB 10.3", pageSize, "", encryptedPassword, nodes, Collections.<String, ReplicationMaster> emptyMap(), Collections.<Database> emptySet(), serverId);
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }
            // The log directory is resolved like every bootstrap path, so a relative logDirectory
            // lands next to the bootstrap file.
            LogManager.createLogDirectory(FederationUtil.getFileForPath(bootstrapFilename, logDirectory), pageSize, logId);
        } catch (RuntimeException t) {
            SimpleDelete.attemptDeletion(bootstrapFile);
            SimpleDelete.attemptDeletion(lockFile);
            throw t;
        } catch (Error t) {
            SimpleDelete.attemptDeletion(bootstrapFile);
            SimpleDelete.attemptDeletion(lockFile);
            throw t;
        }
    }

    /**
     * Turns a false return from File.delete into an IOException, so deleteFederation stops at the
     * first file it cannot remove.
     */
    private static void delete(File file) throws IOException {
        if (!file.delete()) {
            throw new IOException("Could not delete file " + file.getAbsolutePath());
        }
    }

    public static void deleteFederation(String bootstrapFilename) throws IOException, JAXBException {
        final File bootstrapFile = new File(bootstrapFilename);
        // The bootstrap is read first because it is the only source for the log and data file
        // locations.
        final ServerType server = readServerFile(bootstrapFile);

        for (final NodeType node : server.getNode()) {
            final LogType log = node.getLog();
            final File logdir = FederationUtil.getFileForPath(bootstrapFilename, log.getPath());
            // delete all log files in the subdirectory
            final File[] logfiles = logdir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // Only files named minetra_*.log are removed, so other files in the log
                    // directory stay where they are.
                    if (name.startsWith("minetra_") && name.endsWith(".log")) {
                        return true;
                    }
                    return false;
                }
            });

            // listFiles returns null when the directory is missing or unreadable, and then no log
            // files are deleted for that node.
            if (logfiles != null) {
                for (final File logfile : logfiles) {
                    delete(logfile);
                }
            }
            // if the log directory is now empty, delete it
            SimpleDelete.attemptDeletion(logdir);
        }
        // delete all datafiles in the datadir
        for (final DatabaseType database : server.getDatabase()) {
            for (final SegmentType segment : database.getSegment()) {
                for (final FileType datafile : segment.getFile()) {
                    final File file = FederationUtil.getFileForPath(bootstrapFilename, datafile.getPath());
                    // A data file that is already gone makes delete throw and stops the whole
                    // deletion.
                    delete(file);
                }
            }
        }
        // delete all lock files in the bootstrapdir
        final FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".lock");
            }
        };
        // Removes every .lock file in the bootstrap's directory, not only the one createFederation
        // made.
        for (final File lock : bootstrapFile.getAbsoluteFile().getParentFile().listFiles(filter)) {
            delete(lock);
        }
        // delete the bootstrap file itself
        delete(bootstrapFile);
    }

    public static void restoreFederation(ReadableByteChannel in, String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper, MinetraRestoreCallbackIf cb) {
        try {
            Backup.restore(in, bootstrapFilename, mapper, cb);
        } catch (FileNotFoundException e) {
            throw new MinetraException(2007, e);
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    public static void restoreLibrary(ReadableByteChannel in, Collection<String> libraryToRestore, String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper, MinetraRestoreCallbackIf cb) {
        try {
            Backup.restoreLibrary(in, libraryToRestore, bootstrapFilename, mapper, cb);
        } catch (FileNotFoundException e) {
            throw new MinetraException(2007, e);
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    public static void resetLogDirectory(String nodeName, String logPath, int pageSize, long ckptLSN) {
        LogManager.resetLogDirectory(nodeName, logPath, pageSize, ckptLSN);
    }

    /**
     * For bootstrap data/fed.xml, path logs gives data/logs, while an absolute path is returned
     * unchanged. A null or empty path gives the absolute form of data.
     */
    public static File getFileForPath(String bootstrapFilename, String path) {
        if (path == null || path.isEmpty()) {
            // no path specified, so we use the same directory where
            // the bootstrap file resides. note that we take the
            // absolute file of the bootstrapFileName, just to be sure
            return new File(bootstrapFilename).getAbsoluteFile().getParentFile();
        }
        final File pathfile = new File(path);
        if (pathfile.isAbsolute()) {
            return pathfile;
        } else {
            // If the bootstrap name has no parent, bsdir is null and new File(null, path) resolves
            // path against the working directory.
            final File bsdir = new File(bootstrapFilename).getParentFile();
            return new File(bsdir, path);
        }
    }

    public static BackupInfo getBackupInfo(ReadableByteChannel in) throws IOException {
        return Backup.readBackupInfo(in);
    }

    public static Collection<String> getAllUnusableLibraries(String bootstrapFilename, String databaseName) throws JAXBException, FileNotFoundException {
        // A LinkedHashSet keeps bootstrap order and drops duplicate library paths.
        final Collection<String> libs = Sets.newLinkedHashSet();
        File bootstrapFile = new File(bootstrapFilename);
        final ServerType server = readServerFile(bootstrapFile);
        for (DatabaseType database : server.getDatabase()) {
            if (database.getName().equals(databaseName)) {
                for (final SegmentType segment : database.getSegment()) {
                    // only detachable root segments that are not usable are reported
                    if (MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT.toString().equalsIgnoreCase(segment.getUsage())) {
                        if (!segment.isUsable()) {
                            libs.add(segment.getLibraryPath());
                        }
                    }
                }
                // Returns for the first database with a matching name, even when the set is empty.
                // A name that matches none throws after the loop.
                return libs;
            }
        }
        throw new MinetraException(451, databaseName);
    }

    static ServerType readServerFile(File bootstrapFile) throws JAXBException, FileNotFoundException {
        // A new unmarshaller is created on each call.
        Unmarshaller unmarshaller = JAXB_CONTEXT.createUnmarshaller();
        final FileInputStream inputStream = new FileInputStream(bootstrapFile);
        try {
            @SuppressWarnings("unchecked")
            JAXBElement<ServerType> element = (JAXBElement<ServerType>) unmarshaller.unmarshal(inputStream);
            return element.getValue();
        } finally {
            try {
                // If close throws, the exception from the finally block replaces any exception
                // raised while unmarshalling.
                inputStream.close();
            } catch (IOException e) {
                throw new MinetraException(2006, e, e.getMessage());
            }
        }
    }

}
