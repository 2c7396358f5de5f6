package com.minetra.xDB_10_5_11;

import com.minetra.error.MinetraException;
import com.minetra.util.RandomAccessFileWrapper;
import com.minetra.util.RandomAccessSource;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import org.apache.lucene.store.LockObtainFailedException;

/**
 * Lock based on a channel lock on a file in a lock directory.
 */
public class BootstrapFileLock  {
	/**
	 * Between attempts, lockWithTimeout sleeps one second.
	 */
	private static final long LOCK_POLL_INTERVAL = 1000;
	private static final long LOCK_OBTAIN_WAIT_FOREVER = -1;
	
	private final File lockDir;
	private final String lockName;
	private final File lockFile;
	private RandomAccessSource randomAccessFile;
	private FileLock fileLock;
	
	public BootstrapFileLock(final File lockDir, final String lockName) {
		this.lockDir = lockDir;
		this.lockName = lockName;
		this.lockFile = new File(lockDir, lockName);
	}
	
	public void lock() throws IOException {
		lockWithTimeout(LOCK_OBTAIN_WAIT_FOREVER);
	}
	
	public boolean tryLock() throws IOException {
		// The directory and file are created only when the lock file is missing. createNewFile
		// returns false if the file appeared in between; that case is reported as an IOException.
		if (!lockFile.exists()) {
			if (!lockDir.exists()) {
				// TODO: race condition if multiple threads in the same JVM
				if (!lockDir.mkdirs()) {
					throw new IOException("create directory for lock file failed: "
							+ lockDir.getAbsolutePath());
				}
			}
			// TODO: race condition if multiple threads in the same JVM
			if (!lockFile.createNewFile()) {
				throw new IOException("lock file already exists: "
						+ lockFile.getAbsolutePath());
			}
		}
		// Each attempt opens the file again in "rws" mode and replaces the stored reference.
		randomAccessFile = new RandomAccessFileWrapper(lockFile, "rws");
		try {
			// This may fail with OverlappingFileLockException if a lock was acquired by another thread
			fileLock = randomAccessFile.getChannel().tryLock();
		} catch (OverlappingFileLockException e) {
			throw new MinetraException(MinetraException.LUCENE_ERROR, e, "Could not acquire lock on bootstrap file.");
		}
		// Another process holds the lock; close this attempt's file so retries do not leak handles.
		if (fileLock == null) {
			unlock();
		}
		// A null FileLock means another process holds the lock, so the result is false.
		return fileLock != null;
	}
	
	public boolean lockWithTimeout(final long lockWaitTimeout) throws IOException {
		boolean locked = tryLock();
        // we must have it non-negative if not infinite.
        if ((lockWaitTimeout < 0) && (lockWaitTimeout != LOCK_OBTAIN_WAIT_FOREVER)) {
            throw new IllegalArgumentException("lockWaitTimeout should be " +
                    "LOCK_OBTAIN_WAIT_FOREVER or a non-negative number (got " + lockWaitTimeout + ")");
        }
        // Retries are the timeout divided by the poll interval, rounded down. 2500 ms gives two
        // sleeps and three attempts. Anything under 1000 ms fails after the first miss without
        // sleeping.
        long maxSleepCount = lockWaitTimeout / LOCK_POLL_INTERVAL;
        long sleepCount = 0;
        while (!locked) {
            if ((lockWaitTimeout != LOCK_OBTAIN_WAIT_FOREVER)
                    && (sleepCount++ >= maxSleepCount)) {
                throw new LockObtainFailedException("Lock obtain timed out.");
            }
            try {
                Thread.sleep(LOCK_POLL_INTERVAL);
            } catch (final InterruptedException e) {
                // An interruption ends the wait as an IOException.
                throw new IOException(e.toString());
            }
            locked = tryLock();
        }
        return locked;
	}
	
	public void unlock() throws IOException {
		// The lock is given up by closing the file. Calling again after that does nothing.
		if (randomAccessFile != null) {
			final RandomAccessSource theRaf = randomAccessFile;
			randomAccessFile = null;
			theRaf.close();
		}
	}
	
	public String getName() {
		return this.lockName;
	}

	public void close() throws IOException {
		unlock();
    }
	
	/**
	 * Closes first, then deletes the lock file. A lock file that is already missing is not an
	 * error.
	 */
	public void clear() throws IOException {
		close();
		if (lockDir.exists() && lockFile.exists()) {
			if (!lockFile.delete()) {
				throw new IOException("Cannot delete " + lockFile);
			}
		}
	}	
}
