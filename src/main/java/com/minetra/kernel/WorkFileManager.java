/*
 * Keeps the work area where a server runs on top of a chain of federation backups. init creates
 * the work directory and scans the backups through the shared reader. getWorkName flattens each
 * federation path to its file name inside the work directory, and addMappedPath and
 * lookupOriginalPath remember, per segment, the full paths of datafiles added while the backup is
 * open. The bootstrap comes from the backups until setPendingBackup writes a newer one to the work
 * directory; from then on openStream returns that file. The path map and the pending flag are
 * guarded by the instance lock.
 */
package com.minetra.kernel;

import com.minetra.error.MinetraException;
import com.minetra.util.RandomAccessFileWrapper;
import com.minetra.util.RandomAccessSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.SeekableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The work area of a federation opened from its backups. The backups are read through a
 * FederationBackupReader; every file the backup server writes goes to the work directory, under
 * the file name of the path the federation gives it. Datafiles the server adds are remembered by
 * segment with the path they were given, so that they are found there again instead of in the
 * backups. The bootstrap the server persists is written to a work file and read back in place of
 * the one in the backups.
 */
public final class WorkFileManager {

    /**
     * getBootstrapFile points at this name, and the pending bootstrap uses a separate one, so the
     * two files never overwrite each other.
     */
    private static final String BOOTSTRAP_NAME = "federation.bootstrap";

    private static final String PENDING_BOOTSTRAP_NAME = "federation.bootstrap.pending";

    private final File workDir;

    private final FederationBackupReader backups;

    /** Segment id -> paths of the datafiles added to it while the backup is open. */
    private final Map<String, List<String>> mappedPaths = new HashMap<String, List<String>>();

    /**
     * Only ever set to true, never cleared, so once a bootstrap has been persisted openStream
     * keeps returning the work copy for the life of this object.
     */
    private boolean pendingBackup;

    /**
     * @param workDir the directory for the files written while the backup is open
     * @param backups a full federation backup followed by zero or more incremental backups
     */
    public WorkFileManager(File workDir, SeekableByteChannel... backups) {
        this.workDir = workDir;
        this.backups = new FederationBackupReader(backups);
    }

    /**
     * Creates the work directory if needed and (re)scans the backups.
     */
    public void init() {
        // isDirectory is checked first so an existing directory is accepted. mkdirs also creates
        // missing parents and returns false when, for example, a plain file already sits at that
        // path.
        if (!workDir.isDirectory() && !workDir.mkdirs()) {
            throw new MinetraException(MinetraException.IO_ERROR, "Cannot create work directory " + workDir);
        }
        backups.init();
    }

    FederationBackupReader getBackups() {
        return backups;
    }

    File getBootstrapFile() {
        return new File(workDir, BOOTSTRAP_NAME);
    }

    /**
     * The path in the work directory that stands for the given path of the federation.
     */
    String getWorkName(String path) {
        // Only the last name element is kept, so /a/x.dat and /b/x.dat both map to the same work
        // file, workDir/x.dat.
        return new File(workDir, new File(path).getName()).getPath();
    }

    synchronized void addMappedPath(String segmentId, String path) {
        // The list for a segment is created on first use, and the same path added twice is kept
        // twice.
        List<String> paths = mappedPaths.get(segmentId);
        if (paths == null) {
            paths = new ArrayList<String>();
            mappedPaths.put(segmentId, paths);
        }
        paths.add(path);
    }

    /**
     * The path given to a datafile of the segment with that file name, or null if the segment got
     * no such datafile while the backup is open.
     */
    synchronized String lookupOriginalPath(String segmentId, String fileName) {
        List<String> paths = mappedPaths.get(segmentId);
        if (paths != null) {
            for (String path : paths) {
                // Only file names are compared, so when two added paths share a name, the one
                // added first is returned.
                if (new File(path).getName().equals(fileName)) {
                    return path;
                }
            }
        }
        return null;
    }

    /**
     * Keeps the bootstrap last persisted by the server; openStream returns it from now on.
     */
    synchronized void setPendingBackup(byte[] bootstrap) throws IOException {
        // The file is overwritten on every call, and the flag is raised only after the bytes were
        // written and the stream closed without an exception.
        OutputStream out = new FileOutputStream(new File(workDir, PENDING_BOOTSTRAP_NAME));
        try {
            out.write(bootstrap);
        } finally {
            out.close();
        }
        pendingBackup = true;
    }

    /**
     * The bootstrap: the one last persisted while the backup is open, else the one in the backups.
     */
    synchronized RandomAccessSource openStream() throws IOException {
        if (pendingBackup) {
            // A new read-only source is opened on every call and is not closed here.
            return new RandomAccessFileWrapper(new File(workDir, PENDING_BOOTSTRAP_NAME), "r");
        }
        return backups.getBootstrapFile();
    }

    /**
     * Called when a server on this work area closes its datafiles. The work files, the persisted
     * bootstrap and the added datafiles stay, so that a server opened again on this work area (as
     * the backup driver does after first opening the primary node) goes on from them.
     */
    void close() {
    }
}
