/*
 * Creates, deletes and restores a federation on disk around one XML bootstrap file, and reads that
 * file back. createFederation validates the page size, claims the bootstrap and its .lock file,
 * writes a bootstrap describing a single primary node through writeBootstrap, then sets up that
 * node's log directory, removing both files again if a step fails. deleteFederation parses the
 * bootstrap through readServerType and removes log files, data files, lock files and finally the
 * bootstrap itself. Relative paths stored in the bootstrap are resolved against the bootstrap's
 * folder by resolveFile, and one shared JAXB context serves all reading and writing.
 */
package com.minetra.kernel;

import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraRestoreCallbackIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.authority.PasswordHasher;
import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.FileType;
import com.minetra.kernel.schema.LogType;
import com.minetra.kernel.schema.NodeType;
import com.minetra.kernel.schema.ObjectFactory;
import com.minetra.kernel.schema.ReplicatorType;
import com.minetra.kernel.schema.SegmentType;
import com.minetra.kernel.schema.ServerType;
import com.minetra.util.FileUtil;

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

public final class FederationBootstrap {
	/**
	 * Built once for the schema's ObjectFactory and shared; each call creates its own Marshaller
	 * or Unmarshaller from it.
	 */
	private static final JAXBContext jaxbContext = com.minetra.util.JaxbContexts.newInstance(ObjectFactory.class);

	private FederationBootstrap() {
	}

	/**
	 * (Re)create the bootstrap file.
	 */
	static void writeBootstrap(File outputfile, String version, int pageSize, String licenseKey, String encryptedSuperUserPassword,
			Map<String, NodeConfig> nodes, Map<String, ReplicatorConfig> replicators,
			Collection<KernelDatabase> databases, String serverID) throws IOException {
		final ObjectFactory objectFactory = new ObjectFactory();
		final ServerType server = objectFactory.createServerType();
		server.setVersion(version);
		server.setPagesize(pageSize);
		server.setLicense(licenseKey);
		server.setPasswd(encryptedSuperUserPassword);
		server.setId(serverID);

		// Each node gets a log element; a null log path is written as an empty string, which
		// resolveFile later maps to the bootstrap's own folder.
		for (NodeConfig nodeObj : nodes.values()) {
			final NodeType node = objectFactory.createNodeType();
			server.getNode().add(node);
			node.setName(nodeObj.getName());
			node.setHost(nodeObj.getHost());
			node.setPort(nodeObj.getPort());
			final LogType log = objectFactory.createLogType();
			node.setLog(log);
			String logPath = nodeObj.getLogPath();
			log.setPath(logPath == null ? "" : logPath);
			log.setId(nodeObj.getLogId());
			log.setKeepLogFiles(nodeObj.isKeepLogFiles());
			node.setLog(log);

		}

		// Only the replicator ids, the map keys, are written; the ReplicatorConfig values are not
		// read here.
		for (String id : replicators.keySet()) {
			final ReplicatorType replicator = objectFactory.createReplicatorType();
			server.getReplicator().add(replicator);
			replicator.setId(id);
		}

		// Each database adds its own description to the server element.
		for (KernelDatabase databaseObj : databases) {
			databaseObj.appendDescription(server);
		}


		// marshal the server into memory first
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			Marshaller marshaller = jaxbContext.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			// marshalling into memory minimizes the chance of IOExceptions while the bootstrap is left in invalid state
			marshaller.marshal(objectFactory.createServer(server), baos);
		} catch (JAXBException e) {
			// Marshalling errors become an unchecked MinetraException, so the only checked
			// exception callers see comes from the disk write below.
			throw new MinetraException(2, e);
		}
		// now the bootstrap XML is ready, so write it to disk and make it valid again
		final FileOutputStream output = new FileOutputStream(outputfile);
		try {
			baos.writeTo(output);
			// force(true) asks the channel to write both content and metadata to the storage
			// device before the stream is closed.
			output.getChannel().force(true);
		} finally {
			output.close();
		}
	}

	/**
	 * Builds a new single-node federation; the bootstrap file must not exist yet.
	 */
	public static void createFederation(String bootstrapFilename, String logDirectory, int pageSize, final String superUserPassword) {
		Server.clearNodeFiles();

		// (pageSize & (pageSize - 1)) is zero only for powers of two: 4096 & 4095 = 0 passes,
		// while 3000 & 2999 = 2992 rejects 3000.
		if (pageSize < 512 || pageSize > 65536 || (pageSize & (pageSize - 1)) != 0) {
			throw new MinetraException(100, "page size must be power of 2 between 512 and 65536 inclusive");
		}
		final String encryptedPassword = PasswordHasher.encryptPassword(superUserPassword);
		// The creation time in milliseconds serves as the log id, written into the bootstrap and
		// passed to the log directory setup.
		final long logId = System.currentTimeMillis();

		// 2a. make sure the bootstrap can be written
		File bootstrapFile = new File(bootstrapFilename);
		File lockFile = new File(bootstrapFilename + ".lock");

		File dir = bootstrapFile.getParentFile();
		// Missing parent folders are created; a bootstrap name with no parent folder lives in the
		// current directory.
		if (dir != null && !dir.exists()) {
			if (!dir.mkdirs()) {
				throw new MinetraException(100, "Could not create the folder " + bootstrapFile.getAbsolutePath());
			}
		}

		try {
			// createNewFile fails when the file exists, so an existing federation is never
			// overwritten; a lock file left behind is tolerated.
			if (!bootstrapFile.createNewFile()) {
				throw new MinetraException(100, "The file " + bootstrapFile.getAbsolutePath() + " already exists");
			}
			if (!lockFile.createNewFile()) {
				assert lockFile.exists();
			}
		} catch (IOException e) {
			throw new MinetraException(2006, e);
		}

		// One random UUID identifies the server and is given both to the primary node config and
		// to the bootstrap.
		String serverId = UUID.randomUUID().toString();
		
		// 2b. init the primary node's memento
		NodeConfig primaryNode = new NodeConfig("primary", null, logDirectory, logId, false, 0, true, serverId);
		Map<String, NodeConfig> nodes = new LinkedHashMap<String, NodeConfig>();
		nodes.put("primary", primaryNode);

		try {
			try {
				// The first bootstrap lists only the primary node, with no replicators, no
				// databases and an empty license key.
				FederationBootstrap.writeBootstrap(bootstrapFile, "xDB 10.3", pageSize, "", encryptedPassword, nodes,
						Collections.<String, ReplicatorConfig> emptyMap(), Collections.<KernelDatabase> emptySet(), serverId);
			} catch (IOException e) {
				throw new MinetraException(2006, e);
			}

			// 3. init the primary node's log directory
			LogManager.createLogDirectory(resolveFile(bootstrapFilename, logDirectory), pageSize, logId);
		} catch (RuntimeException t) {
			// Any unchecked failure from writing the bootstrap or creating the log directory
			// removes both files before rethrowing, so a retry is not rejected by createNewFile;
			// folders created above stay in place.
			FileUtil.delete(bootstrapFile);
			FileUtil.delete(lockFile);
			throw t;
		} catch (Error t) {
			FileUtil.delete(bootstrapFile);
			FileUtil.delete(lockFile);
			throw t;
		}
	}
	
	/**
	 * Turns a false return from File.delete into an IOException naming the file, so
	 * deleteFederation stops at the first file it cannot remove.
	 */
	private static void delete(final File file) throws IOException {
		if (!file.delete()) {
			throw new IOException("Could not delete file " + file.getAbsolutePath());
		}
	}
	
	/**
	 * The bootstrap is parsed fully before anything is removed and is deleted last, so if any
	 * deletion throws, the bootstrap remains to describe what is left.
	 */
	public static void deleteFederation(final String bootstrapFilename) throws IOException, JAXBException {
		File bootstrapFile = new File(bootstrapFilename);
		final ServerType server = readServerType(bootstrapFile);
		// remove the log files (which may be stored in another directory)
		for (NodeType node : server.getNode()) {
			final LogType log = node.getLog();
			File logdir = resolveFile(bootstrapFilename, log.getPath());
			File[] logfiles = logdir.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						// Only files named minetra_*.log are removed before the directory itself.
						if (name.startsWith("minetra_") && name.endsWith(".log")) return true;
						else return false;
					}});
			// listFiles returns null when the folder is missing or unreadable, in which case only
			// the folder deletion is attempted.
			if (logfiles != null) {
				for (File logfile : logfiles) {
					delete(logfile);
				}
			}
			FileUtil.delete(logdir);
		}
		// remove the data files of the databases
		for (DatabaseType database : server.getDatabase()) {
			for (SegmentType segment : database.getSegment()) {
				for (FileType datafile : segment.getFile()) {
					// Data file paths may be relative to the bootstrap's folder; a file that
					// cannot be deleted aborts the whole removal with an IOException.
					File file = resolveFile(bootstrapFilename, datafile.getPath());
					delete(file);
				}
			}
		}
		// remove the lock files in the bootstrap directory of the federation
        final FilenameFilter filter = new FilenameFilter() {
            public boolean accept(final File dir, final String name) {
                return name.endsWith(".lock");
            }
        };
        // Every name ending in .lock in the bootstrap's folder is removed, not only this
        // bootstrap's own lock file.
        for (File lock : bootstrapFile.getAbsoluteFile().getParentFile().listFiles(filter)) {
        	delete(lock);
        }
		// remove the bootstrap
		delete(bootstrapFile);
	}


	public static void restoreFederation(ReadableByteChannel in,
			String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper, MinetraRestoreCallbackIf cb) {
		try {
			FederationBackup.restoreFederation(in, bootstrapFilename, mapper, cb);
		} catch (FileNotFoundException e) {
			throw new MinetraException(2007, e);
		} catch (IOException ioe) {
			throw new MinetraException(2006, ioe);
		}
	}

	public static void restoreLibrary(ReadableByteChannel in, Collection<String> librariesToRestore,
			String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper, MinetraRestoreCallbackIf cb) {
		try {
			FederationBackup.restoreLibrary(in, librariesToRestore,
					bootstrapFilename, mapper, cb);
		} catch (FileNotFoundException e) {
			throw new MinetraException(2007, e);
		} catch (IOException ioe) {
			throw new MinetraException(2006, ioe);
		}
	}

	public static void resetLogDirectory(String nodeName, String logPath,
			int pageSize, long ckptLSN) {
		LogManager.resetLogDirectory(nodeName, logPath, pageSize, ckptLSN);
	}

	/**
	 * Resolve a path relative to the directory of a bootstrap file.
	 */
	public static File resolveFile(final String bootstrapFilename, final String path) {
		// Three cases: no path gives the bootstrap's absolute folder; an absolute path is returned
		// as is; a relative path is joined to the bootstrap's folder, e.g. bootstrap data/fed.xml
		// with path logs gives data/logs, still relative.
		if (path == null || path.isEmpty()) {
			return (new File(bootstrapFilename)).getAbsoluteFile().getParentFile();
		}
		final File pathfile = new File(path);
		if (pathfile.isAbsolute()) {
			return pathfile;
		}

		final File bsdir = (new File(bootstrapFilename)).getParentFile();
		return new File(bsdir, path);
	}


	public static com.minetra.core.BackupInfo readFederationSource(ReadableByteChannel in) throws IOException {
		return FederationBackup.readBackupInfo(in);
	}

	/**
	 * Returns, in segment order without duplicates, the library paths of detachable-root segments
	 * marked unusable in the named database; the usage string is compared to the enum name
	 * ignoring case, an empty set means none are unusable, and an unknown database name raises
	 * error 451.
	 */
	public static Collection<String> getAllUnusableLibraries(String bootstrapFilename, String databaseName) throws JAXBException, FileNotFoundException {
		// LinkedHashSet preserves insertion order
		Collection<String> libs = Sets.newLinkedHashSet();
		File bootstrapFile = new File(bootstrapFilename);
		final ServerType server = readServerType(bootstrapFile);

		for (DatabaseType database : server.getDatabase()) {
			// Only the first database with this name is examined.
			if (database.getName().equals(databaseName)) {
				for (SegmentType segment : database.getSegment()) {
					if (MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT.toString().equalsIgnoreCase(segment.getUsage())) {
						if (!segment.isUsable()) {
							libs.add(segment.getLibraryPath());
						}
					}
				}

				return libs;
			}
		}
		throw new MinetraException(451, databaseName);
	}

	/**
	 * Parses the whole bootstrap into a ServerType tree, casting the root element to the schema's
	 * server element; the stream is closed on every path and a failing close becomes
	 * MinetraException 2006.
	 */
	static ServerType readServerType(File bootstrapFile) throws JAXBException, FileNotFoundException {
		final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
		final FileInputStream inputStream = new FileInputStream(bootstrapFile);
		try {
			@SuppressWarnings("unchecked")
			final JAXBElement<ServerType> element = (JAXBElement<ServerType>) unmarshaller.unmarshal(inputStream);
			return element.getValue();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				throw new MinetraException(2006, e, e.getMessage());
			}
		}
	}

}
