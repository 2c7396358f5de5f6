/*
 * Guards a named file with an exclusive operating-system lock taken through a file channel, so
 * only one holder at a time owns it. tryLock() creates the directory and file when they are absent
 * and makes one non-blocking attempt. tryLock(long) repeats that attempt once per second until it
 * succeeds or the wait runs out. unlock() and close() release the lock by closing the file, and
 * clear() also deletes the file.
 */
package com.minetra.lucene;

import com.minetra.error.MinetraException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import org.apache.lucene.store.LockObtainFailedException;

public class FileChannelLock {

    private static final long LOCK_POLL_INTERVAL = 1000;

    /**
     * Sentinel timeout meaning wait without limit; any other negative timeout is rejected with
     * IllegalArgumentException.
     */
    private static final long LOCK_OBTAIN_WAIT_FOREVER = -1;

    private final File lockDir;

    private final String lockName;

    private final File lockFile;

    private RandomAccessFile raf;

    private FileLock lock;

    public FileChannelLock(File lockDir, String lockName) {
        this.lockDir = lockDir;
        this.lockName = lockName;
        this.lockFile = new File(lockDir, lockName);
    }

    /**
     * Obtains an exclusive lock, waiting until it becomes available.
     */
    public void lock() throws IOException {
        this.tryLock(LOCK_OBTAIN_WAIT_FOREVER);
    }

    public boolean tryLock() throws IOException {
        if (!lockFile.exists()) {
            if (!lockDir.exists() && !lockDir.mkdirs()) {
                throw new IOException("create directory for lock file failed: " + lockDir.getAbsolutePath());
            }

            if (!lockFile.createNewFile()) {
                throw new IOException("lock file already exists: " + lockFile.getAbsolutePath());
            }
        }

        // Each attempt opens a fresh handle on the same file, so a failed attempt must close it
        // again.
        raf = new RandomAccessFile(lockFile, "rws");

        try {
            // A lock already held through another channel in this same JVM raises
            // OverlappingFileLockException, which is rethrown as a MinetraException instead of
            // being treated as busy.
            lock = raf.getChannel().tryLock();
        } catch (OverlappingFileLockException o) {
            throw new MinetraException(MinetraException.LUCENE_ERROR, o, "Could not acquire lock on bootstrap file.");
        }
        // Another process holds the lock; close this attempt's file so retries do not leak handles.
        if (lock == null) {
            unlock();
        }

        return lock != null;
    }

    public boolean tryLock(long lockWaitTimeout) throws IOException {
        // The first attempt is made before the timeout argument is validated.
        boolean locked = tryLock();
        if (!(lockWaitTimeout == LOCK_OBTAIN_WAIT_FOREVER || lockWaitTimeout >= 0)) {
            throw new IllegalArgumentException("lockWaitTimeout should be LOCK_OBTAIN_WAIT_FOREVER or a non-negative number (got " + lockWaitTimeout + ")");
        }

        // Integer division sets how many one-second waits are allowed: 2500 ms gives 2 waits and
        // so at most 3 attempts, while 0 gives none and fails right after the first attempt.
        long maxSleepCount = lockWaitTimeout / LOCK_POLL_INTERVAL;
        long sleepCount = 0;

        while (!locked) {

            if (lockWaitTimeout != LOCK_OBTAIN_WAIT_FOREVER && sleepCount++ >= maxSleepCount) {
                throw new LockObtainFailedException("Lock obtain timed out.");
            }

            try {
                Thread.sleep(LOCK_POLL_INTERVAL);
            } catch (InterruptedException e) {
                // An interrupt during the wait ends the whole call as an IOException.
                throw new IOException(e.toString());
            }

            locked = tryLock();
        }
        return locked;
    }

    /** Releases the lock. */
    public void unlock() throws IOException {
        if (raf != null) {
            // raf is cleared before closing, so a second call, or a call after a close that threw,
            // does nothing; closing the file also closes its channel and with it the lock.
            RandomAccessFile theRaf = raf;
            raf = null;
            theRaf.close();
        }
    }

    public String getName() {
        return lockName;
    }

    public void close() throws IOException {
        this.unlock();
    }

    public void clear() throws IOException {
        // The lock is released before the delete, and a missing directory or file is not an error.
        this.close();
        if (lockDir.exists() && lockFile.exists()) {
            if (!lockFile.delete()) {
                throw new IOException("Cannot delete " + lockFile);
            }
        }
    }

}
