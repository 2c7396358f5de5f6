/*
 * Creates, reads, restores and deletes the XML bootstrap file that describes a federation server:
 * its nodes and their log directories, its replicator ids and its databases. createFederation
 * checks its inputs and claims the bootstrap and lock files with createNewFile. It then builds a
 * ServerType tree with buildServer, writes it through writeServerFile (which can verify an Adler32
 * checksum by re-reading the file) and creates the log directories, deleting both files if any of
 * these steps throws. deleteFederation reads the file back through readServer and parseServer,
 * then removes the log files, data files, lock files and finally the bootstrap file. Stored paths
 * are resolved against the bootstrap file's directory by resolveFile, and VersionDetector pulls
 * only the version attribute from the start of a file.
 */
package com.minetra.kernel;

import com.google.common.collect.Sets;
import com.minetra.core.BackupInfo;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraLogConfigurationIf;
import com.minetra.core.interfaces.MinetraRestoreCallbackIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.authority.PasswordUtil;
import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.FileType;
import com.minetra.kernel.schema.LogType;
import com.minetra.kernel.schema.NodeType;
import com.minetra.kernel.schema.ObjectFactory;
import com.minetra.kernel.schema.ReplicatorType;
import com.minetra.kernel.schema.SegmentType;
import com.minetra.kernel.schema.ServerType;
import com.minetra.util.FileUtils2;
import com.minetra.util.JaxbContexts;
import com.minetra.util.Pair;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Checksum;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.parsers.StandardParserConfiguration;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLPullParserConfiguration;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public final class FederationBootstrap {

    /**
     * Built once and shared by every marshal and unmarshal call; each call creates its own
     * Marshaller or Unmarshaller from it.
     */
    private static final JAXBContext jaxbContext = JaxbContexts.newInstance(ObjectFactory.class);
    
    /**
     * Appended to a node name by getWalDirectory, so node "primary" gets a directory named
     * "primary_wal".
     */
    public static final String WAL_DIR_SUFFIX = "_wal";
    public static final String ORIG_LOGFILE_EXT = ".log";
    /**
     * Matches "minetra_" followed by exactly ten digits, e.g. minetra_0000000001.log.
     * LOG_OR_WAL_FILE_PATTERN accepts any text in that position.
     */
    public static final Pattern LOG_FILE_PATTERN = Pattern.compile("xhive_(\\d{10})\\.(wal|log)");
    /**
     * deleteFederation uses this to pick the files to remove from each log directory: either
     * prefix, any text after the underscore, and a .wal or .log extension, so "minetra_x.wal" and
     * "xhive_0000000001.log" both match.
     */
    public static final Pattern LOG_OR_WAL_FILE_PATTERN = Pattern.compile("(xhive|minetra)_.*\\.(wal|log)");
    
    private FederationBootstrap() {
    }

    /**
     * Builds the server tree in memory without touching disk, returning the ObjectFactory as well
     * because marshalServer needs it to wrap the root element. Nodes are added in the map's
     * iteration order, which is insertion order for the LinkedHashMap that createFederation
     * passes.
     */
    static Pair<ObjectFactory, ServerType> buildServer(String version, long bootstrapLSN, int pageSize, String licenseKey, String encryptedSuperUserPassword, Map<String, LogNode> lN, Map<String, ReplicationMaster> rN, Collection<Database2> dbs, String serverID) {
        ObjectFactory of = new ObjectFactory();
        ServerType server = of.createServerType();
        server.setVersion(version);
        server.setLsn(bootstrapLSN);
        server.setPagesize(pageSize);
        server.setLicense(licenseKey);
        server.setPasswd(encryptedSuperUserPassword);
        server.setId(serverID);
        
        for (LogNode nodeObj : lN.values()) {
            NodeType node = of.createNodeType();
            server.getNode().add(node);
            node.setName(nodeObj.getName());
            node.setHost(nodeObj.getHost());
            node.setPort(nodeObj.getPort());
            // i is the position within the node's configured log paths: position 0 is marked
            // primary and always usable, and later positions ask isDirectoryUsable(i).
            int i = 0;
            long logId = nodeObj.getLogId();
            // Every log entry of one node gets the same log id and keep-log-files flag.
            boolean isKeepLogFiles = nodeObj.isKeepLogFiles(); 
            for (String logPath : nodeObj.getLogConfiguration().getPaths()) {
                LogType l = of.createLogType();
                l.setId(logId);
                l.setKeepLogFiles(isKeepLogFiles);
                l.setPath(logPath);
                l.setPrimary(i == 0);
                l.setUsable(i == 0 ? true : nodeObj.isDirectoryUsable(i));
                node.getLog().add(l);
                i++;
            }
        }
        
        // Only the map keys are written as replicator ids; the ReplicationMaster values are not
        // read here.
        for(String id : rN.keySet()) {
            ReplicatorType rt = of.createReplicatorType();
            server.getReplicator().add(rt);
            rt.setId(id);
        }
        
        // Each database adds its own elements to the server tree.
        for (Database2 database : dbs) {
            database.describeInto(server);
        }
        return new Pair<ObjectFactory, ServerType>(of, server);
    }

    /**
     * When check is true, the bytes are counted into an Adler32 checksum as they are written, then
     * the file is read back and checksummed again; a difference raises IO_ERROR.
     */
    static void writeServerFile(File outputfile, ObjectFactory of, ServerType server, boolean check) throws IOException {
        Checksum outchk = new Adler32();
        try (FileOutputStream output = new FileOutputStream(outputfile);) {
            // The checksum stream sits under the 32 KB buffer, directly on the file stream, so it
            // sees exactly the bytes passed to the file.
            BufferedOutputStream bos = new BufferedOutputStream(check ? new CheckedOutputStream(output, outchk) : output, 32 * 1024);
            // marshalServer flushes bos, which pushes the buffered bytes into the file before
            // force is called; without that flush force could run while data still sat in the
            // buffer.
            marshalServer(server, of, bos);
            // Forces content and metadata to the storage device before the stream is closed.
            output.getChannel().force(true);
        }
        // Re-read the written file and compare its checksum with the one computed while writing
        if (check) {
            try (FileInputStream inputStream = new FileInputStream(outputfile);) {
                Checksum inchk = new Adler32();
                CheckedInputStream cis = new CheckedInputStream(inputStream, inchk);
                try {
                    byte[] buff = new byte[8192];
                    int len = 0;
                    // The loop reads to end of stream only so that every byte passes through
                    // inchk; the buffer contents are thrown away.
                    while (len != -1) {
                        len = cis.read(buff);
                    }
                } finally {
                    // A close failure is thrown from the finally block, so it replaces any
                    // exception raised while reading.
                    try {
                        cis.close();
                    } catch (IOException e) {
                        throw new MinetraException(MinetraException.IO_ERROR, e, e.getMessage());
                    }
                }

                if (outchk.getValue() != inchk.getValue()) {
                    throw new MinetraException(MinetraException.IO_ERROR, "The checksum doesn't match: " + outputfile);
                }
            }
        }
    }

    /**
     * of.createServer wraps the tree as the root element; JAXB errors become INTERNAL_ERROR. The
     * flush matters because writeServerFile passes a BufferedOutputStream.
     */
    static void marshalServer(ServerType server, ObjectFactory of, OutputStream os) throws IOException {
        try {
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.marshal(of.createServer(server), os);
        } catch (JAXBException e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
        }
        os.flush();
    }

    /**
     * Builds the tree with buildServer and writes it with writeServerFile in one call.
     */
    static void createBootstrapFile(File outputfile, boolean check, String version, long bootstrapLSN, int pageSize, String licenseKey, String encryptedSuperUserPassword, Map<String, LogNode> nodes, Map<String, ReplicationMaster> replicators, Collection<Database2> databases, String serverID) throws IOException {
        Pair<ObjectFactory, ServerType> pair = buildServer(version, bootstrapLSN, pageSize, licenseKey, encryptedSuperUserPassword, nodes, replicators, databases, serverID); 
        writeServerFile(outputfile, pair.first, pair.second, check);
    }   

    public static void createFederation(final String bootstrapFilename, final LogConfiguration logConfig, final int pageSize, final String superUserPassword) {
        validateBootstrapName(bootstrapFilename);
        Server.clearNodeFiles();
        // A power of two has one set bit, so pageSize & (pageSize - 1) is zero: 4096 & 4095 is 0
        // and passes, 3000 & 2999 is not 0 and is rejected, and 256 fails the lower bound.
        if ((pageSize < 512) || (pageSize > 65536) || ((pageSize & (pageSize - 1)) != 0)) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "page size must be power of 2 between 512 and 65536 inclusive");
        }

        String encryptedPassword = PasswordUtil.encrypt(superUserPassword);
        
        // The current time in milliseconds becomes the log id, stored on every log entry and
        // passed to createLogDirectories.
        long logId = System.currentTimeMillis();

        File bootstrapFile = new File(bootstrapFilename);
        File lockFile = new File(bootstrapFilename + ".lock");
        // getParentFile is null when the name has no directory part; no directory is created then.
        File dir = bootstrapFile.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "Could not create the folder " + bootstrapFile.getAbsolutePath());
        }
        try {
            // createNewFile fails when the file exists, so an existing bootstrap file is never
            // overwritten; an existing lock file, by contrast, is accepted.
            if (!bootstrapFile.createNewFile()) {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "The file " + bootstrapFile.getAbsolutePath() + " already exists");
            }
            if(!lockFile.createNewFile()) {
                assert lockFile.exists();
            }
        }
        catch (IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }

        final String serverId = UUID.randomUUID().toString();
        
        String nodeName = "primary";
        
        // An empty configuration gets one directory with an empty path, which resolveFile maps to
        // the bootstrap file's own directory.
        if(logConfig.isEmpty()) {
            logConfig.addDirectory(new LogDirectory("", null));
        }
        // Pairs each configured path with its file resolved against the bootstrap location.
        LogConfiguration logConfNew = buildLogConfig(bootstrapFilename, nodeName, logConfig);
        LogNode primaryNode = new LogNode(nodeName, null, logConfNew, logId, false, 0, true, serverId);
        Map<String, LogNode> nodes = new LinkedHashMap<String, LogNode>(); 
        nodes.put(nodeName, primaryNode);
                
        // failed becomes false only after both the file write and the log directory creation
        // succeed, so any exception, checked or not, makes the finally block remove the two files
        // created above.
        boolean failed = true;
        try {
            try {
                // Fixed version string and LSN, an empty license, no replicators and no databases;
                // check is true, so the written file is verified.
                createBootstrapFile(bootstrapFile, true, "xDB 10.5", 8L, pageSize, "", encryptedPassword, nodes, Collections.<String, ReplicationMaster> emptyMap(), Collections.<Database2> emptySet(), serverId);
            } catch (IOException e) {
                throw new MinetraException(MinetraException.IO_ERROR, e);
            }
            
            // try create the log files
            LogManager.createLogDirectories(logConfNew, pageSize, logId);
            failed = false;
        } finally {
            if (failed) {
                // Remove the bootstrap and lock files created above
                FileUtils2.deleteFile(bootstrapFile);
                FileUtils2.deleteFile(lockFile);
            }
        }
    }

    /**
     * A false return from File.delete becomes an IOException, which ends deleteFederation before
     * the bootstrap file is removed.
     */
    private static void delete(File file) throws IOException {
        if (!file.delete()) {
            throw new IOException("Could not delete file " + file.getAbsolutePath());
        }
    }

    /**
     * The bootstrap file is deleted only after every log file, data file and lock file, so an
     * earlier failure leaves it in place and readable for a later attempt.
     */
    public static void deleteFederation(String bootstrapFilename) throws IOException, JAXBException {
        File bootstrapFile = new File(bootstrapFilename);
        ServerType server = readServer(bootstrapFile);
        for (NodeType node : server.getNode()) {
            for (LogType log : node.getLog()) {
                String path = log.getPath();
                // Relative log paths resolve against the bootstrap file's directory, an empty path
                // to that directory itself.
                File logdir = resolveFile(bootstrapFilename, path);
                File[] logfiles = logdir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        if (LOG_OR_WAL_FILE_PATTERN.matcher(name).matches()) {
                            return true;
                        }
                        return false;
                    }
                });
                // listFiles returns null when the directory is missing or not a directory; that
                // case skips straight to deleting logdir.
                if (logfiles != null) {
                    for (File logfile : logfiles) {
                        delete(logfile);
                    }
                }
                FileUtils2.deleteFile(logdir);
            }
        }

        for (DatabaseType database : server.getDatabase()) {
            for (SegmentType segment : database.getSegment()) {
                for (FileType datafile : segment.getFile()) {
                    File file = FederationBootstrap.resolveFile(bootstrapFilename, datafile.getPath());
                    delete(file);
                }
            }
        }

        // Delete all lock files
        FilenameFilter filter = new FilenameFilter() {
            
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".lock");
            }
        };
        // getAbsoluteFile makes the parent non-null even for a bare file name. Every file ending
        // in ".lock" in that directory is deleted, not only this bootstrap's lock file.
        for(File lock : bootstrapFile.getAbsoluteFile().getParentFile().listFiles(filter)) {
            delete(lock);
        }
        // If all above went well delete the bootstrap file
        delete(bootstrapFile);
        // Also delete the .old file if it exists, not a problem if it does not
        FileUtils2.deleteFile(new File(bootstrapFilename + ".old"));
    }

    /**
     * FileNotFoundException is a subclass of IOException, so it must be caught first to map to
     * FILE_NOT_FOUND_ERROR; other I/O failures become IO_ERROR.
     */
    public static void restoreFederation(ReadableByteChannel in, String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper, MinetraRestoreCallbackIf cb) {
        try {
            validateBootstrapName(bootstrapFilename);
            BackupRestore.restoreFederation(in, bootstrapFilename, mapper, cb);
        }
        catch (FileNotFoundException e) {
            throw new MinetraException(MinetraException.FILE_NOT_FOUND_ERROR, e);
        }
        catch (IOException ioe) {
            throw new MinetraException(MinetraException.IO_ERROR, ioe);
        }
    }

    /**
     * Same exception mapping as restoreFederation, but the bootstrap name is not checked for '#'
     * here.
     */
    public static void restoreLibrary(ReadableByteChannel in, Collection<String> librariesToRestore, final String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper, MinetraRestoreCallbackIf cb) {
        try {
            BackupRestore.restoreLibrary(in, librariesToRestore, bootstrapFilename, mapper, cb);
        }
        catch (FileNotFoundException e) {
            throw new MinetraException(MinetraException.FILE_NOT_FOUND_ERROR, e);
        }
        catch (IOException ioe) {
            throw new MinetraException(MinetraException.IO_ERROR, ioe);
        }
    }

    public static void resetLogDirectory(final String nodeName, final String logPath, int pageSize, long ckptLSN) {
        LogManager.resetLogDirectory(nodeName, logPath, pageSize, ckptLSN);
    }

    /**
     * Null or empty path gives the absolute directory of the bootstrap file; an absolute path is
     * returned as is. A relative path joins the bootstrap's parent without being made absolute:
     * "data/fed.xml" with "logs" gives "data/logs", and a bare bootstrap name has a null parent,
     * so the path stays relative to the working directory.
     */
    public static File resolveFile(String bootstrapFilename, String path) {
        if (path == null || path.isEmpty()) {
            return new File(bootstrapFilename).getAbsoluteFile().getParentFile();
        }

        File pathfile = new File(path);
        if (pathfile.isAbsolute()) {
            return pathfile;
        }

        File bsdir = new File(bootstrapFilename).getParentFile();
        return new File(bsdir, path);
    }

    private static LogConfiguration buildLogConfig(String bootstrapFilename, String nodeName, MinetraLogConfigurationIf lC) {
        List<LogDirectory> lPs = new ArrayList<LogDirectory>();
        for (String path : lC.getPaths()) {
            lPs.add(new LogDirectory(path, FederationBootstrap.resolveFile(bootstrapFilename, path)));
        }
        return new LogConfiguration(lPs, nodeName);
    }
    
    /**
     * Null or empty logPath gives "primary_wal" for node "primary"; "/var/logs/" loses one
     * trailing separator and gives "/var/logs" + File.separator + "primary_wal". Only one trailing
     * separator is stripped.
     */
    public static String getWalDirectory(String nodeName, String logPath) {
        String path;
        if(logPath == null || "".equals(logPath)) {
            path = nodeName + FederationBootstrap.WAL_DIR_SUFFIX;
        } else {
            path = logPath;
            if(path.endsWith("\\") || path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            path = path + File.separator + nodeName + FederationBootstrap.WAL_DIR_SUFFIX;
        }
        return path;
    }

    public static BackupInfo readBackupInfo(ReadableByteChannel in) throws IOException {
        return BackupRestore.readBackupInfo(in);
    }

    /**
     * Returns the library paths of segments whose usage equals DETACHABLE_ROOT (ignoring case) and
     * that are marked unusable, in file order with duplicates dropped by the linked set. Only the
     * first database with a matching name is examined; no match raises DATABASE_NOT_FOUND.
     */
    public static Collection<String> getAllUnusableLibraries(String bootstrapFilename, String databaseName) throws JAXBException, FileNotFoundException {
        final Collection<String> libs = Sets.newLinkedHashSet();
        File bootstrapFile = new File(bootstrapFilename);
        ServerType server = readServer(bootstrapFile);

        for (DatabaseType database : server.getDatabase()) {
            if (database.getName().equals(databaseName)) {
                for (SegmentType segment : database.getSegment()) {
                    if ((MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT.toString().equalsIgnoreCase(segment.getUsage()) && !segment.isUsable())) {
                        libs.add(segment.getLibraryPath());
                    }
                }
                return libs;                
            }
        }
        throw new MinetraException(MinetraException.DATABASE_NOT_FOUND, databaseName);
    }

    /**
     * The cast expects the root element to be the server element created by marshalServer.
     */
    static ServerType parseServer(InputStream inputStream) throws JAXBException {
        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        @SuppressWarnings("unchecked")
        JAXBElement<ServerType> element = (JAXBElement<ServerType>) unmarshaller.unmarshal(inputStream);
        return element.getValue();
    }

    /**
     * If close fails, its MinetraException replaces any exception thrown by parsing.
     */
    static ServerType readServer(File bootstrapFile) throws JAXBException, FileNotFoundException {
        FileInputStream inputStream = new FileInputStream(bootstrapFile);
        ServerType server;
        try {
            server = parseServer(inputStream);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new MinetraException(MinetraException.IO_ERROR, e, e.getMessage());
            }
        }
        return server;
    }
    
    /**
     * Returns the version attribute of the document's first element; I/O failures become IO_ERROR.
     */
    public static String detectVersion(InputStream is) {
        try {
            return VersionDetector.readVersion(is);
        }
        catch (IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e, e.getMessage());
        }
    }
    
    /**
     * Content handler whose version field is set by startElement and polled by readVersion.
     */
    private static final class VersionDetector extends DefaultHandler2 {
        private String version;

        public static String readVersion(InputStream is) throws IOException {
            VersionDetector detector = new VersionDetector();
            XMLPullParserConfiguration parserConfig = new StandardParserConfiguration();
            parserConfig.setFeature("http://xml.org/sax/features/namespaces", true);
            parserConfig.setFeature("http://xml.org/sax/features/validation", false);
            SAXParser saxParser = new SAXParser(parserConfig);
            XMLInputSource source = new XMLInputSource(null, null, null, is, null);
            parserConfig.setInputSource(source);
            saxParser.setContentHandler(detector);
            // The parser is reset before pulling so its configuration and the input source set
            // above take effect.
            saxParser.reset();
            boolean more = true;
            // parse(false) processes the document a piece at a time and returns false once the
            // document is finished; the loop stops as soon as a version is known, so usually only
            // the start of the file is read, and a document with no version ends with null.
            while(detector.version == null && more) {
                more = parserConfig.parse(false);
            }
            return detector.version;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // An element is accepted only if its local name is "server" and it has a version
            // attribute with no namespace; any other element raises SAXException.
            if("server".equals(localName)) {
                version = attributes.getValue("", "version");
                if(version != null) {
                   return;
                }
            }
            throw new SAXException("Unrecognized xDB bootstrap file format");

        }
    }
    
    /**
     * A null name passes; any name containing '#' is rejected with INVALID_PARAMETER.
     */
    static void validateBootstrapName(String bootstrapFilename) {

        if (null != bootstrapFilename && bootstrapFilename.indexOf('#') != -1) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "bootstrap file name: " + bootstrapFilename + " must not contain a # character."); 
        }
    }

    
}
