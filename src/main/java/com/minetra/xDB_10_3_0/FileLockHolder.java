package com.minetra.xDB_10_3_0;

import com.minetra.error.MinetraException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import org.apache.lucene.store.LockObtainFailedException;

/**
 * A file lock holder class.
 */
public class FileLockHolder {
  private FileLock fileLock;
  private RandomAccessFile lockFileAccess;
  private final File lockDir;
  private final String lockName;

  private final File lockFile;

  /**
   * Create a FileLockHolder.
   *
   * @param lockDir  File object for the directory to be used for the lock.
   * @param lockName Name of the lock used for different locks in the same directory.
   */
  public FileLockHolder(File lockDir, String lockName) {
    this.lockDir = lockDir;
    this.lockName = lockName;

    lockFile = new File(lockDir, lockName);
  }

  /**
   * Attempt to obtain the lock.
   *
   * @return true if lock was obtained.
   * @throws IOException if the lock file or its directory cannot be created, or any other IO exception.
   */
  public boolean tryLock() throws IOException {
    if (!lockFile.exists()) { // Initiate creation of the lock file.
      if (!lockDir.exists()) { // If there is no lock dir, create it first.
        if (!lockDir.mkdirs()) {
          throw new IOException("create directory for lock file failed: " + lockDir.getAbsolutePath());
        }
      }

      // createNewFile returns false when the file appeared after the exists check, and that case
      // throws instead of retrying.
      if (!lockFile.createNewFile()) {
        throw new IOException("lock file already exists: " + lockFile.getAbsolutePath());
      }
    }

    // lock file is available, lock the file.
    lockFileAccess = new RandomAccessFile(lockFile, "rws");
    // NIO tryLock returns null when another process holds the lock. It throws
    // OverlappingFileLockException when this JVM already holds an overlapping lock, and that case
    // is reported as an MinetraException instead of false.
    try {
      fileLock = lockFileAccess.getChannel().tryLock();
    } catch (OverlappingFileLockException ofle) {
      // Not closed here: this JVM already holds a lock on the file through another channel, and
      // closing this one would release that lock too (POSIX record locks are per process).
      throw new MinetraException(MinetraException.LUCENE_ERROR, ofle, "Could not acquire lock on bootstrap file.");
    }

    if (fileLock == null) {
      unlock();
    }
    return fileLock != null;
  }

  /**
   * Tries to obtain the lock, retrying once a second.
   *
   * @param lockWaitTimeout Maximum time to wait in milliseconds, or -1 to wait forever.
   * @return <code>true</code> if obtaining the lock was successful.
   * @throws IOException                 On an IO error or when interrupted.
   * @throws LockObtainFailedException   When the lock was not obtained in time.
   * @throws IllegalArgumentException    When the timeout is negative and not -1.
   */
  public boolean obtainLock(long lockWaitTimeout) throws IOException {
    boolean locked = tryLock();

    if ((lockWaitTimeout < 0) && (lockWaitTimeout != -1L))
      throw new IllegalArgumentException("lockWaitTimeout should be "
          + "LOCK_OBTAIN_WAIT_FOREVER or a non-negative number (got "
          + lockWaitTimeout + ")");

    // The timeout is rounded down to whole seconds. For example, 2500 ms gives two retries before
    // failing, and anything under 1000 ms fails right after the first attempt.
    long maxSleepCount = lockWaitTimeout / 1000L;
    long sleepCount = 0;
    while (!locked) {
      if ((lockWaitTimeout != -1L) && (sleepCount++ >= maxSleepCount)) {
        throw new LockObtainFailedException("Lock obtain timed out.");
      }
      try {
        Thread.sleep(1000L);
      } catch (InterruptedException e) {
        // An interrupt ends the wait and is reported as an IOException.
        throw new IOException(e.toString());
      }
      locked = tryLock();
    }

    return locked;
  }


  /**
   * Remove lock
   *
   * @throws IOException if unable to close the lock file.
   */
  public void unlock() throws IOException {
    // Closing the file also closes its channel, which releases the lock. The null check makes
    // repeated calls do nothing.
    if (lockFileAccess != null) {
      RandomAccessFile theRaf = lockFileAccess;
      // The field is cleared before close, so even when close throws, a later call does not try
      // again.
      lockFileAccess = null;
      theRaf.close();
    }
  }

  /**
   * Return the name of this lock.
   *
   * @return The name.
   */
  public String getName() {
    return lockName;
  }
}
