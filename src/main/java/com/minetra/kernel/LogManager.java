package com.minetra.kernel;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.core.Loggers;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;
import com.minetra.util.FileUtils2;
import com.minetra.util.HexUtils;
import com.minetra.util.Pair;
import com.minetra.util.RandomAccessFileWrapper;
import com.minetra.util.RandomAccessSource;
import com.minetra.xDB_10_5_11.ExternalIndexUpgrader;
import com.minetra.xDB_10_5_11.LogRecord;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;

import org.slf4j.Logger;

/**
 * Manages the transaction log.
 */
final class LogManager {

  /** The global logger. */
  private static final Logger LOGGER = Loggers.getCoreLogger();

  /** The size of the log buffer. */
  static final int BUFFER_SIZE = 256 * 1024;

  /**
   * Holds the 8-byte log id written at creation and compared by verifyLogDirId; older directories
   * may use the .log name.
   */
  static final String ID_FILE_NAME = "minetra_id.wal";
  /**
   * Layout: offset 0 checkpoint LSN, 8 first LSN, 16 flags, 24 bump LSN, the last only when the
   * file reaches 32 bytes.
   */
  static final String CHECKPOINT_FILE_NAME = "minetra_checkpoint.wal";

  /** Minimum log file usage before switching to a new output file. */
  private static final long SWITCH_MIN_FILE_SIZE = 16 * 1024 * 1024L;

  /** (Rough) maximum log file size. */
  private static final long SWITCH_FORCE_FILE_SIZE = 4080L * 1024 * 1024L;

  /** Minimum interval between log file switches. */
  private static final int SWITCH_INTERVAL_MS = 10 * 60 * 1000 ;


  /** The value written into the header of a fresh log page. */
  private static final int DEFAULT_OFFSET = 0;

  /**
   * The server this log manager belongs to.
   */
  private final LocalServer server;

  /**
   * The page size.
   */
  private final int pageSize;

  /**
   * The log buffer.
   */
  private final ByteBuffer logBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);

  /**
   * The LSN of the start of the log buffer.
   */
  private long bufferStartLSN;

  /**
   * The offset in the log buffer up to which it has been flushed.
   */
  private int bufferOffset;


  /**
   * The LSN at which the next record will be written to the buffer.
   */
  private volatile long nextLSN;

  /**
   * The suspend/resume state.
   */
  private boolean suspended;

  /**
   * The first LSN that was not forced.
   */
  private long firstNonForcedLSN;


  /** The number of the current output file. */
  private int outputFileNumber;


  /**  The log directories.*/
  private List<LogDir> logDirs;


  /** The errors in the log directories. */
  private Pair<String,Map<Integer, MinetraException>> logDirErrors;

  /**
   * The lock used to synchronize access to the output and checkpoint files. This
   * lock should be taken <em>after</em> {@link #logBuffer} when both are
   * needed.
   */
  private final Object fileLock = new Object();

  /**
   * The time at which the last log file switch occurred.
   */
  private long lastSwitchTime;

  /**
   * The file cache.
   */
  private final FileCache fileCache = new FileCache();

  /**
   * The checkpoint file.
   */
  private RandomAccessSource checkpointFile;

  /**
   * The checkpointer.
   */
  private final Checkpointer checkpointer;

  /**
   * The bootstrap file flusher, only present on the primary node.
   */
  private final RedoCheckpointer bootstrapFlusher;

  /**
   * The checkpoint data cache
   */
  private final CheckpointState checkpointData = new CheckpointState();

  /** The number of the oldest log file that must be kept. */
  private int oldestFileNumber;

  /** The lock used to update the bump lsn. */
  private final Object bumpLock = new Object();

  /** The bump lsn. */
  private long bumpLSN;

  /** The lock used to serialize checkpoint activity. */
  private final Object checkpointLock = new Object();

  /** True if the log manager has not been initialized yet. */
  private boolean uninitialized = true;


  /**  Background thread pool for parallel log file operations. */
  private final ExecutorService workerPool;

  /** The log storage. */
  private final LogStorage storage;

  /**
   * Chooses between .wal names and legacy .log names; see getLogFile.
   */
  enum ExtensionMode {
    /** Extension is .wal */
    WAL,

    /** Extension is .wal, fall back to .log if none. */
    WAL_FALLBACK_LOG,

    /** Extension is .wal, fall back to .log, and back to .wal if neither exists */
    WAL_LOG_FALLBACK_WAL,
  };



  /**
   * Named in error messages. NEWLOGFILE_CREATE also makes runParallelTask close already opened
   * files on failure.
   */
  enum ParallelTaskId {
    FLUSH_BUFFER,
    CHANNEL_FORCE,
    NEWLOGFILE_CREATE,
    FILE_CLOSE,
    FILE_SET_LENGTH,
    CHECKPOINT_WRITE,
    LOGFILES_TRUNCATE
  };

  static  class FileCloser implements Callable<Void>{
    private final RandomAccessSource file;

    FileCloser (RandomAccessSource raf){
      this.file =raf;
    }
    @Override
    public Void call() throws IOException{
      // Unusable directories may have no file.
      if(file != null) {
        file.close();
      }
      return null;
    }
  }

  /*
   *  Storage access for the log directories.
   */
  interface LogStorage {
    /**
     * Opens the checkpoint file in the given log path
     * @param logPath the log path
     * @param rename true if a file with the old .log name should be renamed
     * @param mode the mode: "r", "rw", "rwd"
     * @return the checkpoint file
     * @throws IOException if file I/O fails
     */
    RandomAccessSource openCheckpointFile(LogDirectory logPath, boolean rename, String mode) throws IOException;

    /**
     * Opens the unique id file in the given log path
     * @param logPath the log path
     * @param rename true if a file with the old .log name should be renamed
     * @param mode the mode: "r", "rw", "rwd"
     * @return the id file
     * @throws IOException if file I/O fails
     */
    RandomAccessSource openIdFile(LogDirectory logPath, boolean rename, String mode) throws IOException;

    /**
     * Opens a log file in the given log path
     * @param logPath the log path
     * @param fileno the file number
     * @param mode the mode: "r", "rw", "rwd"
     * @param extensionMode the WAL file suffix mode to use
     * @param checkExists true if the file must exist
     * @return the log file
     * @throws IOException if file I/O fails
     */
    RandomAccessSource openLogFile(LogDirectory logPath, int fileno, String mode, ExtensionMode extensionMode, boolean checkExists) throws IOException;

    /**
     * Opens a log file in the given log path. Returns null if file is empty
     * @param logPath the log path
     * @param fileno the file number
     * @param mode the mode: "r", "rw", "rwd"
     * @param extensionMode the WAL file suffix mode to use
     * @return the log file or null
     * @throws IOException if file I/O fails
     */
    RandomAccessSource openExistingLogFile(LogDirectory logPath, int fileno, String mode, ExtensionMode extensionMode) throws IOException;

    /**
     * Reverts renamed WAL files to their original .log file names
     * @param logPath the log path
     * @throws IOException if a file cannot be renamed
     */
    void revertFileNames(LogDirectory logPath) throws IOException;

    /**
     * Determines if the specified log path exists and is a directory
     * @param logPath the log path
     * @return true if the specified log path exists and is a directory
     * @throws IOException if file I/O fails
     */
    boolean isLogDirectory(LogDirectory logPath) throws IOException;

    /**
     * Creates a new log file in the given log path if it doesn't already exist
     * @param logPath the log path
     * @param fileno the file number
     * @return true if the new file was created
     * @throws IOException if file I/O fails
     */
    boolean createLogFile(LogDirectory logPath, int fileno) throws IOException;

    /**
     * Copies the content from the specified source log path to the specified
     * destination log path.
     * @param sourcePath the source log directory
     * @param destinationPath the destination log directory
     * @throws IOException if file I/O fails
     */
    void copyLogDirectory(LogDirectory sourcePath, LogDirectory destinationPath) throws IOException;

    /**
     * Counts the non-empty log files in the specified log path starting at a given file number
     * @param logPath the log path
     * @param fileno the starting file number
     * @return the number of log files in the specified log path starting at
     * the specified file number
     */
    int countLogFiles(LogDirectory logPath, int fileno);

    /**
     * Deletes the log files in the specified log path numbered below the given file number.
     * @param logPath the log path
     * @param fileno the lowest file number to keep
     * @param truncateLSN the truncation LSN
     * @param checkpoint true if triggered by checkpoint
     */
    void truncateLogFiles(LogDirectory logPath, int fileno, long truncateLSN, boolean checkpoint);

    /**
     * Deletes the log directory and the files in it.
     * @param logPath the log path to delete
     * @throws IOException if file I/O fails
     */
    void deleteLogDirectory(LogDirectory logPath) throws IOException;
  }

  /**
   * Basic implementation of the LogStorage interface
   */
  private static final class DefaultLogStorage implements LogStorage {

    /**
     * Set only by resolveNamedFile; revertFileNames acts only when it is set.
     */
    private boolean renamedFiles;

    /** {@inheritDoc} */
    @Override
    public boolean isLogDirectory(LogDirectory logPath) throws IOException {
      File logDir = logPath.getAbsoluteDir();
      return logDir.isDirectory();
    }


    /** {@inheritDoc} */
    @Override
    public void copyLogDirectory(LogDirectory sourcePath, LogDirectory destinationPath) throws IOException {
      Path dpath = destinationPath.getAbsoluteDir().toPath();
      if(Files.exists(dpath)) {
        if (!Files.isDirectory(dpath)) {
          throw new IOException("Not a directory: " + dpath);
        }
      } else {
        try {
          dpath = Files.createDirectories(dpath);
        } catch (IOException e) {
          throw new IOException("Could not create directory " + dpath);
        }
      }
      Path spath = sourcePath.getAbsoluteDir().toPath();
      FileUtils2.copyMatching(spath, dpath, FederationBootstrap.LOG_OR_WAL_FILE_PATTERN);
    }

    /** {@inheritDoc} */
    @Override
    public void deleteLogDirectory(LogDirectory logPath) throws IOException {
      File dir = logPath.getAbsoluteDir();
      if(!dir.isDirectory()) {
        throw new IOException("Not a directory: " + dir.getAbsolutePath());
      }
      FileUtils2.deleteEntry(dir,true);
    }


    /** {@inheritDoc}  */
    @Override
    public int countLogFiles(LogDirectory logPath, final int fileno) {
      File dir = logPath.getAbsoluteDir();
      File[] names = dir.listFiles(new FilenameFilter() {
        @Override
        public boolean accept(File directory, String name) {
          Matcher matcher = FederationBootstrap.LOG_FILE_PATTERN.matcher(name);
          if (!matcher.matches()) {
            return false;
          }
          int nnn = Integer.valueOf(name.substring(6, 16));
          if (nnn >= fileno) {
            // Check length!
            File logFile = new File(directory, name);
            // Empty files, such as the pre-created next file, are not counted.
            return logFile.isFile() && logFile.length() > 0;
          }
          return false;
        }
      });
      return names.length;
    }

    /** {@inheritDoc} */
    @Override
    public void truncateLogFiles(LogDirectory logPath, final int fileno, long truncateLSN, boolean checkpoint) {
      File dir = logPath.getAbsoluteDir();
      File[] files = dir.listFiles();
      List<Integer> attempted = Lists.newLinkedList();
      if (files != null) {
        for (File file : files) {
          Matcher matcher = FederationBootstrap.LOG_FILE_PATTERN.matcher(file.getName());
          if (matcher.matches()) {
            int number = Integer.parseInt(matcher.group(1));
            if (number < fileno) {
              attempted.add(number);
              FileUtils2.deleteFile(file);
            }
          }
        }
      }
      String reason = checkpoint ? "Checkpoint" : "Backup";
      LOGGER.info(reason + " triggered log truncation, logPath: {}, truncateLSN: {}, preserveFileno: {}, attempted deletion: {}", dir, String.valueOf(truncateLSN), String.valueOf(fileno), attempted);
    }

    /** {@inheritDoc} */
    @Override
    public RandomAccessSource openCheckpointFile(LogDirectory logPath, boolean rename, String mode) throws IOException {
      File file = resolveNamedFile(logPath, CHECKPOINT_FILE_NAME, rename);
      return new RandomAccessFileWrapper(file, mode);
    }

    /** {@inheritDoc} */
    @Override
    public RandomAccessSource openIdFile(LogDirectory logPath, boolean rename, String mode) throws IOException {
      File file = resolveNamedFile(logPath, ID_FILE_NAME, rename);
      return new RandomAccessFileWrapper(file, mode);
    }

    private File resolveNamedFile(LogDirectory logPath, String fileName, boolean rename) throws IOException {
      File dir = logPath.getAbsoluteDir();
      File file = new File(dir, fileName);
      // When rename is true and only the .log file exists, it is renamed to the .wal name and
      // remembered so revertFileNames can undo it. Either way the resulting file must exist.
      if(rename && !file.exists()) {
        file = new File(dir, withLogExtension(fileName));
        if(file.exists()) {
          File file2 = new File(dir, fileName);
          if (!file.renameTo(file2)) {
            throw new IOException("Failed to rename file " + file + " to " + file2);
          }
          renamedFiles = true;
          file = file2;
        }
      }
      checkFileExists(file);
      return file;
    }

    private static void checkFileExists(File file) throws FileNotFoundException {
      if (!file.exists()) {
        throw new FileNotFoundException("File not found: " + file.getAbsolutePath());
      }
    }

    /** {@inheritDoc} */
    @Override
    public RandomAccessSource openLogFile(LogDirectory logPath, int fileno, String mode, ExtensionMode extensionMode, boolean checkExists) throws IOException {
      File file = resolveLogFile(logPath, fileno, extensionMode);
      if (checkExists) {
        checkFileExists(file);
      }
      return new RandomAccessFileWrapper(file, mode);
    }

    /** {@inheritDoc} */
    @Override
    public RandomAccessSource openExistingLogFile(LogDirectory logPath, int fileno, String mode, ExtensionMode extensionMode) throws FileNotFoundException {
      File file = resolveLogFile(logPath, fileno, extensionMode);
      // File.length is 0 for both an empty and a missing file, so either yields null, which ends
      // LogReader.
      if (file.length() == 0) {
        return null;
      } else {
        return new RandomAccessFileWrapper(file,mode);
      }
    }

    private File resolveLogFile(LogDirectory logPath, int fileno, ExtensionMode extensionMode) {
      File dir = logPath.getAbsoluteDir();
      return getLogFile(dir, fileno, extensionMode);
    }

    /** {@inheritDoc} */
    @Override
    public boolean createLogFile(LogDirectory logPath, int fileno) throws IOException {
      File nextFile = resolveLogFile(logPath,fileno,ExtensionMode.WAL);
      // Leaves an existing file alone.
      return nextFile.createNewFile();
    }

    /** {@inheritDoc} */
    @Override
    public void revertFileNames(LogDirectory logPath) throws IOException {
      // Only renames done by this storage instance are reverted, and a file is skipped when its
      // .log name is already taken.
      if (renamedFiles) {
        File primaryLogDirFile = logPath.getAbsoluteDir();
        for (int i = 0; i < 2; i++) {
          String fileName = i == 0 ? CHECKPOINT_FILE_NAME : ID_FILE_NAME;
          File file2 = new File(primaryLogDirFile, withLogExtension(fileName));
          if (!file2.exists()) {
            File file = new File(primaryLogDirFile, fileName);
            if (!file.renameTo(file2)) {
              throw new IOException("Failed to revert back to original name file " + file + " to " + file2);
            }
          }

        }
      }

    }

  }

  /**
   * Constructs a log manager.
   * 
  * @param server the server.
  * @param logConfig the log configuration.
   * @param logId the unique identifier for the log directory to open.
   */
  LogManager(LocalServer server, LogConfiguration logConfig, long logId) {
    this(server, logConfig, new DefaultLogStorage(), logId);
  }

  /**
   * Constructs a log manager.
   *
  * @param server the server.
  * @param logConfig the log configuration.
  * @param storage the storage
  * @param logId the unique identifier for the log directory to open.
   */
  LogManager(LocalServer server, LogConfiguration logConfig, LogStorage storage, long logId) {
    this.server = server;
    pageSize = server.getPageSize();

    workerPool = Executors.newCachedThreadPool(new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        // Daemon workers do not keep the JVM alive.
        t.setDaemon(true);
        t.setName("Log manager worker");
        return t;
      }
    });

    this.storage = storage;
    initLogDirs(logConfig, logId);
    checkpointer = new Checkpointer(server);
    // Only the primary has a bootstrap flusher, and every method using it checks isPrimary first.
    bootstrapFlusher = server.isPrimary() ? new RedoCheckpointer(server) : null;
  }
  
  
  private void initLogDirs(LogConfiguration logConfig, long logId) {
    List<LogDirectory> paths = logConfig.getLogDirectories();
    logDirs = Lists.newArrayListWithExpectedSize(paths.size());
    Map<Integer,MinetraException> logDirsErrors = Maps.newHashMap();
    
    for(int i = 0; i < paths.size(); i++) {
      try {
        LogDirectory path = paths.get(i);
        boolean usable = path.isUsable();
        // Every configured directory gets a LogDir, usable or not, so list indexes match
        // configuration indexes.
        LogDir logDir = new LogDir(path, usable);
        logDirs.add(logDir);
        
        if (usable) {
          if(!storage.isLogDirectory(path)) {
            throw new MinetraException(MinetraException.LOG_DIRECTORY_NOT_FOUND,
                            "Log directory does not exist or not a directory: " + path);
          }
          if (i == 0) {
            // The id check runs only on the primary directory, before its checkpoint file is
            // opened.
            verifyLogDirId(logId);
          }
          // Legacy .log names are renamed to .wal here. "rwd" writes content synchronously.
          RandomAccessSource cpraf = storage.openCheckpointFile(path, true, "rwd");
          logDir.setCheckpointFile(cpraf);
          if (i == 0) {
            // checkpointFile stays null when the primary directory fails; recover throws before it
            // is used.
            checkpointFile = cpraf;
          }
        }
      } catch(MinetraException e) {
        // Errors are collected rather than thrown, and raised in recover.
        logDirsErrors.put(i, e);
      } catch(IOException ioe) {
        logDirsErrors.put(i, new MinetraException(MinetraException.IO_ERROR, ioe));
      }
    }
    this.logDirErrors = Pair.of(server.getNodeName(), logDirsErrors);
  }
  
  private void verifyLogDirId(long logId){
    try {
      if (logId == 0L) { /* means don't verify */
        return;
      }

      try (RandomAccessSource idFile = storage.openIdFile(this.getPrimaryLogPath(), true, "r")) {
        long directoryId = readLong(idFile);
        if (directoryId != logId) {
          throw new MinetraException(MinetraException.BOOTSTRAP_FILE_ERROR,
                  "Log directory does not belong to federation");
        }
      }
    } catch (IOException ioe) {
      throw new MinetraException(MinetraException.IO_ERROR, ioe);
    }
  }

  final LogDir getLogDir(int i) {
    LogDir logDir = logDirs.get(i);
    assert logDir != null : logDirs + ", i=" + i;
    return logDir;
  }
  
  
  private LogDir getPrimaryLogDir(){
    return getLogDir(0);
  }

  private LogDirectory getPrimaryLogPath() {
    LogDir logDir = getPrimaryLogDir();
    return logDir.getPath();
  }

  private RandomAccessSource getPrimaryOutputFile() {
    return getOutputFile(0);
  }

  final RandomAccessSource getOutputFile(int i) {
    LogDir logDir = getLogDir(i);
    return logDir.getOutputFile();
  }
  
  final RandomAccessSource getCheckpointFile(int i) {
    LogDir logDir = getLogDir(i);
    return logDir.getCheckpointFile();
  }
  
  
  /**
   * @return the output files
   */
  private List<RandomAccessSource> getOutputFiles() {
    // Guava's transform gives a live view, so it reflects later changes to logDirs and their
    // files.
    return Lists.transform(logDirs, new Function<LogDir, RandomAccessSource>(){
      @Override
      public RandomAccessSource apply(LogDir input){
        return input.getOutputFile();
      }
    });
  }

  /**
   * @return the directories of this node's log, as configured
   */
  Collection<String> getLogPaths() {
    List<String> paths = Lists.newArrayListWithExpectedSize(logDirs.size());
    for (LogDir logDir : logDirs) {
      paths.add(logDir.getPath().getDir());
    }
    return paths;
  }

  private List<RandomAccessSource> getCheckpointFiles() {
    return Lists.transform(logDirs, new Function<LogDir, RandomAccessSource>(){
      @Override
      public RandomAccessSource apply(LogDir input){
        return input.getCheckpointFile();
      }
    });
  }

    
  /**
   * Writes a long to a file.
   *
   * @param file the file.
   * @param v the value to write.
   * @throws IOException if file I/O fails.
   */
  static void writeLong(RandomAccessSource file, long v) throws IOException {
    byte[] buf = new byte[8];
    Page.writeLong(buf, 0, v);
    file.write(buf);
  }

  /**
   * Reads a long from a file.
   *
   * @param file the file.
   * @return the value read.
   * @throws IOException if file I/O fails.
   */
  static long readLong(RandomAccessSource file) throws IOException {
    byte[] buf = new byte[8];
    int bytes = file.read(buf);
    // A single read must return all 8 bytes; a short read counts as end of file.
    if (bytes < 8) {
      throw new EOFException("Expected 8 bytes, found " + bytes);
    }
    return Page.readLong(buf, 0);
  }

  /**
   * Runs a redo recovery.
   * @param transactions map to collect transactions in
   * @param mapper an engine path mapper
   * @return the largest transaction id seen
   */
  long recover(Map<Long, TransactionSession> transactions, MinetraFederationFactoryIf.PathMapper mapper){
    try {
      // Errors collected while opening the directories surface only here. A failing primary
      // directory aborts recovery; a failing secondary one is marked unusable.
      handleLogDirErrors(logDirErrors, "LOG_MANAGER_STARTUP");

      long flags = 0L;
      // Every checkpoint file has the same layout: offset 0 checkpoint LSN, 8 first LSN, 16 flag
      // bits, 24 bump LSN. A file shorter than 24 bytes has no flags, which are then read as 0.
      if (checkpointFile.length() >= 24L) {
        checkpointFile.seek(16);
        flags = readLong(checkpointFile);
      }
          
      String bootstrapFileName =  server.getBootstrapFilename();
      String schemaVersion = server.retrieveSchemaVersion();
      
      // requireNodesShutdown sees the flags as stored, before bits 1 and 2 are cleared below.
      ExternalIndexUpgrader.requireNodesShutdown(server,flags);
      
      /* erase outdated flags and persist */
      flags &= ~3L;
      // Written to every directory's checkpoint file, so the cleared bits are persisted before
      // redo starts. Bit 2 is the one markCheckpointValid sets and findUncheckedNodes tests.
      writeLongToLogDirs(flags,16L);

      /* get checkpoint data */
      checkpointFile.seek(0);
      long checkpointLSN = readLong(checkpointFile);

      // read the checkpoint record
      byte[] cpRec = readRecord(checkpointLSN);
      int cpType = LogRecord.getType(cpRec);
      // Type 1 is the checkpoint record type, the same value writeFirstLogFile writes.
      if (cpType != 1) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
          "Checkpoint record corrupt (type = " + cpType + ")");
      }
      int version = getCheckpointVersion(cpRec);
      long systemRedoLSN = getSystemRedoLSN(cpRec, version);
      // Required order: systemRedoLSN <= checkpointLSN and systemRedoLSN <= redoAllRecordsLSN.
      // Anything else is reported as corruption.
      if (systemRedoLSN > checkpointLSN) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                  "Checkpoint record corrupt (" +
                  "systemRedoLSN = " + Long.toHexString(systemRedoLSN) +
                  " checkpointLSN = " + Long.toHexString(checkpointLSN) + ")");
      }
      long redoAllRecordsLSN = getRedoAllRecordsLSN(cpRec, version);
      if (systemRedoLSN > redoAllRecordsLSN) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "Checkpoint record corrupt (" +
                "redoAllRecordsLSN = " + Long.toHexString(redoAllRecordsLSN) +
                " systemRedoLSN = " + Long.toHexString(systemRedoLSN) + ")");
      }
      checkpointData.set(checkpointLSN, systemRedoLSN);
      long largestTransactionId = getLargestTransactionId(cpRec, version);
  
      LOGGER.info("Started redo recovery: checkpointLSN = {}, systemRedoLSN = {}, redoAllRecordsLSN = {}, largestTransactionId = {}",
                  checkpointLSN, 
                  systemRedoLSN,
                  redoAllRecordsLSN, 
                  largestTransactionId);
       
      // pick out the transactions stored in the checkpoint record
      int offset = getCheckpointRecordOffset(version);
      // Each entry holds transaction id, oldest undo LSN and most recent LSN, 8 bytes each. From
      // version 1 on, a 4-byte count and that many serialized write lock resource ids follow.
      // Entries run to the end of the record, so its length must match them exactly.
      while (offset < cpRec.length) {
        long id = Page.readLong(cpRec, offset);
        assert id != 0;
        offset += 8;
        long oldestUndoLSN = Page.readLong(cpRec, offset);
        offset += 8;
        long mostRecentLSN = Page.readLong(cpRec, offset);
        offset += 8;
        
        // Ids in the table count toward the largest transaction id, which version 0 records do not
        // store.
        if (id > largestTransactionId) {
          largestTransactionId = id;
        }
        TransactionSession session = new TransactionSession(server, id, oldestUndoLSN, mostRecentLSN);
        transactions.put(id, session);
        
        LOGGER.debug("Added to redo recovery transaction table: transactionId = {}, oldestUndoLSN = {}, mostRecentLSN = {}",
                     id, oldestUndoLSN, mostRecentLSN);
        if(version != 0) {
          int writeLocksSize = Page.readInt(cpRec, offset);
          offset += 4;
          for (int i = 0; i < writeLocksSize; i++) {
            LockManager.ResourceId rid = session.getLockManager().readResourceId(cpRec, offset, version);
            offset += rid.serializedLength(version);
            session.addWriteLock(rid,1);
          }
        }
      }

      // initialize log buffer
      bufferStartLSN = systemRedoLSN;
      // Long.MAX_VALUE makes flushToLSN do nothing until redo ends and sets the real value.
      firstNonForcedLSN = Long.MAX_VALUE;
      
      // start from beginning of log and redo all log records
      LogReader reader = null;
      long reclsn = 0;
      int currentFileNumber = -1;
      try {
        reader = new LogReader(systemRedoLSN);
        byte[] rec;
        LOGGER.info("Started to redo log records");
        // At least one record must exist from systemRedoLSN on; the checkpoint record itself
        // counts.
        if ((rec = reader.readRecord()) == null) {
          throw new MinetraException(MinetraException.INTERNAL_ERROR,
            "Log corrupt: no log records seen, checkpointLSN = " + Long.toHexString(checkpointLSN) + ")");
        }
        
        int remainingFiles = -1;
        int totalRecords = 0;
        int recordsInFile = 0 ;
        long currentFileStartTime = 0;
        long totalTime = 0;
        int actualProcessedFiles =0;
        do {
          reclsn = reader.getRecordLSN();
          
          int fileNumber = getFileNumber(reclsn);
          // Progress is logged per file. remainingFiles is counted once, at the first file, as the
          // non-empty primary log files from that number on, and drops by one at each file change.
          // The assert after the loop expects every counted file to be reached.
          if (fileNumber != currentFileNumber) {
            if (currentFileNumber != -1) {
              assert remainingFiles >= 1;
              actualProcessedFiles += 1;
              long fileTime = System.currentTimeMillis() - currentFileStartTime;
              totalTime +=fileTime;
              LOGGER.info(
                     "Finished processing {} record(s) in log file: {}, time: {}ms, average time: {}ms, total records processed: {}, remaining file(s): {}",
                     recordsInFile,getLogFileName(currentFileNumber),fileTime,
                      totalTime / actualProcessedFiles, totalRecords, remainingFiles);
            } else {
              int firstFileNumber = fileNumber;
              remainingFiles = storage.countLogFiles(getPrimaryLogPath(), firstFileNumber);
              assert remainingFiles >= 1;
            }
            recordsInFile = 0 ;
            currentFileNumber = fileNumber;
            assert remainingFiles >= 1;
            remainingFiles--;
            LOGGER.info("Started to process log file: {}", getLogFileName(currentFileNumber));
            currentFileStartTime = System.currentTimeMillis();
          }
          
          totalRecords += 1;
          recordsInFile += 1;
          
          int logtype = LogRecord.getType(rec);
          switch (logtype) {
          // Checkpoint records are not replayed.
          case 1:
            break;
          case 17: {
            // Bootstrap records are applied only from the server's bootstrap LSN on.
            if (reclsn >= server.getBootstrapLsn()) {
              BootstrapLogRecord.applyRecord(server, rec, reclsn, mapper);
            }
            break;
          }
          default: {
            // Reached for every transaction record, with the flags read before bits 1 and 2 were
            // cleared.
            ExternalIndexUpgrader.requireLegacyShutdown(bootstrapFileName, schemaVersion, flags);

            long id = LogRecord.getTransactionId(rec);  
            Long idObj = id;
            TransactionSession session = transactions.get(idObj);
            // A transaction missing from the checkpoint table enters it at the first record seen,
            // with that LSN as both oldest undo and most recent LSN.
            if (session == null) {
              if (id > largestTransactionId) {
                largestTransactionId = id;
              }
              session = new TransactionSession(server, id, reclsn, reclsn);
              transactions.put(idObj, session);
              LOGGER.debug("Added to redo recovery transaction table: transactionId = {}, oldestUndoLSN = {}, mostRecentLSN = {}",
                           id, reclsn, reclsn);
            }
            boolean end = false;
            
            // Binding checks are off and the writable check skipped while a record is redone. The
            // previous binding setting is restored even when redo throws, and file ids are cleaned
            // when it was on.
            boolean checkBinding = session.getCheckBinding();
            try {
              session.setCheckBinding(false);
              session.setSkipWritableCheck(true,0L);
              // Records before redoAllRecordsLSN only rebuild the transaction table. Transaction
              // end records are always redone so finished transactions leave the table.
              if (reclsn >= redoAllRecordsLSN || LogRecord.isTransactionEnd(rec)) {
                end = session.redo(reclsn, rec, server.isForceRecovery(), mapper);
              }
            } finally {
              session.setCheckBinding(checkBinding);
              if (checkBinding) {
                session.getServer().cleanFileIds();
              }
            }
            
            // Transactions still in the table afterwards go to undo recovery through
            // releaseTransactions.
            if (end) {
              transactions.remove(idObj);
              LOGGER.debug("Removed from redo recovery transaction table: transactionId = {}", id);
            }
          }
          }
    
        } while ((rec = reader.readRecord()) != null);
        assert remainingFiles == 0;
        actualProcessedFiles += 1;
        long fileTime = System.currentTimeMillis() - currentFileStartTime;
        totalTime += fileTime;
        LOGGER.info("Finished  processing {} record(s) in log file: {}, time: {}ms, average time: {}ms, total records processed: {}, remaining file(s): 0",
                   recordsInFile, getLogFileName(currentFileNumber), fileTime, totalTime / actualProcessedFiles, totalRecords);
        // Once the reader returns null, its record LSN is where the next record would start, which
        // becomes the first LSN not yet forced.
        firstNonForcedLSN = reader.getRecordLSN();
      } catch (IOException e) {
        throw new MinetraException(MinetraException.IO_ERROR,
          e,
          "IO Error during Recovery Redo " + ", current LSN = " + Long.toHexString(reclsn) );
      } finally {
        if (reader != null) reader.close();
      }
      // A log ending at or before the checkpoint record cannot contain that record.
      if (firstNonForcedLSN <= checkpointLSN) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
          "Log corrupt (firstNonForcedLSN = " + Long.toHexString(firstNonForcedLSN) +
          " checkpointLSN = " + Long.toHexString(checkpointLSN) + ")");
      }
  
      // Writing resumes in the file holding the end of the log. Output files are opened in every
      // directory and forced before the tail page is loaded.
      outputFileNumber = getFileNumber(firstNonForcedLSN);
      openOutputFiles("rw");
      forceLogFiles();
      // reclsn is the LSN of the last record read, which becomes the tail page's header.
      loadTailBuffer(reclsn);
      LOGGER.info("Finished redo recovery, firstNonForcedLSN = {}, largestTransactionId = {}, outputFileNumber = {}",
                  firstNonForcedLSN, largestTransactionId, outputFileNumber);
      return largestTransactionId;
    } catch (IOException e) {
      throw new MinetraException(MinetraException.IO_ERROR,
        e);
    } catch (MinetraException e) {
      throw translateException(e);
    }
  }

  static int getCheckpointVersion(byte[] cpRec) {
    int version;
    // Version 0 records carry no marker. Later ones have 0xff at byte 1 and the version at byte 2;
    // byte 0 is the record type. Offsets: v0 has systemRedoLSN at 1 and entries at 9. v1 has
    // systemRedoLSN at 3, largest id at 11 and entries at 19. v2 and v3 have systemRedoLSN at 3,
    // redoAllRecordsLSN at 11, largest id at 19 and entries at 27.
    if (cpRec[1] == (byte)0xff) {
      version = Page.unpack1(cpRec, 2);
    } else {
      version = 0;
    }
    return version;
  }
  
  static long getSystemRedoLSN(byte[] cpRec, int version) {
    int systemRedoLSNOffset = version == 0 ? 1 : 3;
    return Page.readLong(cpRec, systemRedoLSNOffset);
  }
  
  static long getRedoAllRecordsLSN(byte[] cpRec, int version) {
    // Before version 2 there is no separate redo-all LSN, so systemRedoLSN stands in.
    if (version == 0 || version == 1) {
      return getSystemRedoLSN(cpRec, version);
    }
    assert version == 2 || version == 3;
    return Page.readLong(cpRec, 11);
  }
  
  static long getLargestTransactionId(byte[] cpRec, int version) {
    if (version == 0) {
      return 0L;
    } else if (version == 1) {
      return Page.readLong(cpRec, 11);
    }
    assert version == 2 || version == 3;
    return Page.readLong(cpRec, 19);
  }
  
  static int getCheckpointRecordOffset(int version) {
    if (version == 0) {
      return 9;
    } else if (version == 1) {
      return 19;
    }
    assert version == 2 || version == 3;
    return 27;
  }
  
  private void loadTailBuffer(long lastCompleteLSN) throws IOException {
    // load the last, partially written page into the buffer
    assert getFileNumber(firstNonForcedLSN) == outputFileNumber : firstNonForcedLSN;
    // The buffer is reloaded from the start of the page holding firstNonForcedLSN, so later
    // appends continue that page. Example with pageSize 4096: firstNonForcedLSN 0x5_0000_2234
    // gives bufferStartLSN 0x5_0000_2000 and bufferOffset 0x234.
    bufferStartLSN = roundDownToPageLSN(firstNonForcedLSN);
    bufferOffset = (int) (firstNonForcedLSN - bufferStartLSN);
    logBuffer.clear();
    long pos = getFileOffset(bufferStartLSN);
    // An offset of 8 means the page holds only its header. The page restarts in the buffer with a
    // 0 header and bufferOffset 0, so the next flush rewrites it from its first byte.
    if (bufferOffset <= 8) {
      assert bufferOffset == 8 : bufferOffset;
      bufferOffset = 0;
      logBuffer.putLong(DEFAULT_OFFSET);
      setLogFileLength(pos, 0); // truncate the output file at the start of the page
    }
    else {
      logBuffer.limit(bufferOffset);
      // Reads the written part of the page from the primary output file only. The other
      // directories get the same bytes on the next flush.
      int bytes = getPrimaryOutputFile().getChannel().read(logBuffer, pos);
      logBuffer.limit(logBuffer.capacity());
      if (bytes < bufferOffset) {
        throw new IOException("Reading " + bufferOffset + " bytes at lsn " + bufferStartLSN + " found only " + bytes);
      }
      // The header becomes the LSN of the last complete record, so the page claims nothing beyond
      // that record.
      logBuffer.putLong(0, lastCompleteLSN);
      setLogFileLength(pos + pageSize, 0); // truncate the output file after this page
  
    }
    updateNextLSN();
    setBumpLSN(lastCompleteLSN);
    // From here on addLogRecord accepts records.
    uninitialized = false;
  }

  private void updateNextLSN() {
    nextLSN = bufferStartLSN + logBuffer.position();
  }
  
  void releaseTransactions(Map<Long, TransactionSession> transactions) {
    Collection<TransactionSession> sessions = transactions.values();
    for (TransactionSession session : sessions) {
      session.leave();
    }
    UndoRecovery.recover(server, sessions, server.isForceRecovery());
  }

  void setReplicaFlag() {
    try {
      checkpointFile.seek(16);
      long flags  = readLong(checkpointFile);
      // Bit 4 is set here and cleared again by markCheckpointValid.
      flags |= 4L;
      writeLongToLogDirs(flags, 16L);
    } catch (IOException e) {
      throw new MinetraException(MinetraException.IO_ERROR, e);
    } catch (MinetraException e) {
      throw translateException(e);
    }
  }
  
  void startCheckpointer() {
    checkpointer.startThread("checkpointer");
  }

  void stopCheckpointer() {
    checkpointer.terminate();
  }

  void awaitCheckpointer() {
    checkpointer.terminate();
  }

  void startBootstrapFlusher() {
    if (server.isPrimary()) {
      bootstrapFlusher.startThread("bootstrap file flusher");
    }
  }

  void stopBootstrapFlusher() {
    if (server.isPrimary()) {
      bootstrapFlusher.terminate();
    }
  }

  void waitForBootstrapFlusher() {
    if (server.isPrimary()) {
      bootstrapFlusher.terminate();
    }
  }

  void flushBootstrapFile() {
    if (server.isPrimary()) {
      bootstrapFlusher.requestRedo();
    }
  }
  
  
  
  /**
   * Closes the opened files of the usable log directories, ignoring errors.
   * @param files The list of opened files
   */
  private void closeUsableFiles(List<RandomAccessSource> files){
    if(files != null){
      for(int i = 0; i < files.size(); i++){
        // Usability is read at call time; files of directories no longer usable stay open.
        if(getLogDir(i).isUsable()){
          closeQuietly(files.get(i));
        }
      }
    }
  }
  
  private void closeQuietly(RandomAccessSource file) {
    if (file != null) {
      try {
        file.close();
      } catch (IOException ignored) {
      }
    }
  }
  
  private void closeFilesIfPresent(List<RandomAccessSource> files){
    if(files != null){
      closeFiles(files);
    }  
  }
  
  /**
   * Closes all files.
   *
   * @throws IOException if file I/O fails.
   */
  void closeLogFiles() throws IOException {
    try {
      synchronized (fileLock) {
        closeFilesIfPresent(getOutputFiles());
        closeFilesIfPresent(getCheckpointFiles());
        // Integer.MAX_VALUE blocks until every cached read handle is released, then closes them
        // all.
        fileCache.clear(Integer.MAX_VALUE);
      }
    } catch (MinetraException e) {
      throw translateException(e);
    }
  }

  
  void shutdownWorkers() {
    workerPool.shutdown();
  }

  /**
   * Closes the files of the usable log directories, ignoring errors, and stops the workers:
   * the cleanup after a failed server start.
   */
  void closeAfterFailedStart() {
    synchronized (fileLock) {
      closeUsableFiles(getOutputFiles());
      closeUsableFiles(getCheckpointFiles());
    }
    shutdownWorkers();
  }

  /**
   * Converts an LSN to a file number.
   *
   * @param lsn the LSN.
   * @return the file number.
   */
  static int getFileNumber(long lsn) {
    // An LSN packs the file number into its high 32 bits and the byte offset inside that file into
    // its low 32 bits. For example, 0x0000000300001008 is offset 0x1008 of file 3. The unsigned
    // shift takes the high word without sign extension.
    return (int) (lsn >>> 32);
  }

  /**
   * Gets the name of the log file with the specified number.
   *
   * @param fileno the file number, must be >= 0.
   * @return the file name.
   */
  private static String getLogFileName(int fileno) {
    assert fileno >= 0;
    // The name is "minetra_", the number zero-padded to 10 digits, then ".wal", so 42 gives
    // minetra_0000000042.wal. countLogFiles parses characters 6 to 15 as the number.
    char[] name = { 'x', 'h', 'i', 'v', 'e', '_', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '.', 'w', 'a', 'l' };
    int pos = 15;
    int number = fileno;
    while (number > 0) {
      int newNumber = number / 10;
      int remain = number - (newNumber * 10); // == number % 10;
      name[pos--] = (char) ('0' + remain);
      number = newNumber;
    }
    return new String(name);
  }

  /**
   * Gets a log file.
   *
   * @param dir the directory where the logfile is supposed to be
   * @param fileno the file number.
   * @param extensionMode the WAL file suffix mode to use
   * @return the log file.
   */
  static File getLogFile(File dir, int fileno, ExtensionMode extensionMode) {
    String name = getLogFileName(fileno);
    File file, walfile;
    walfile = file = new File(dir, name);
    // WAL always yields the .wal name. WAL_FALLBACK_LOG yields .wal if present, else the .log name
    // even when that is missing too. WAL_LOG_FALLBACK_WAL yields .wal, else .log if present, else
    // .wal.
    if (extensionMode != ExtensionMode.WAL && !file.exists()) {
      file = new File(dir, withLogExtension(name));
      if (extensionMode == ExtensionMode.WAL_LOG_FALLBACK_WAL && !file.exists()) {
        file = walfile;
      }
    }
    return file;
  }

  private static String withLogExtension(String name) {
    String fileName = new File(name).getName();
    int dotIndex = fileName.lastIndexOf('.');
    // Replaces everything after the last dot and drops any directory part, so the name must
    // contain a dot. "minetra_checkpoint.wal" becomes "minetra_checkpoint.log".
    return fileName.substring(0, dotIndex).concat(".log");
  }


  /**
   * Opens a log file of the given node for reading.
   * @param nodeName Node which contains log File
   * @param fileno id of the requested file
   * @return access to corresponding logfile
   * @throws IOException if file I/O fails
   */
  RandomAccessSource openRemoteLogFile(String nodeName, int fileno) throws IOException {
    LogDirectory logPath = nodeName.equals(server.getNodeName()) 
        ? getPrimaryLogPath() 
        : server.getNodeOrFail(nodeName).getLogConfiguration().getPrimaryDirectory();
    return storage.openLogFile(logPath, fileno, "r", ExtensionMode.WAL_FALLBACK_LOG, true);
  }
   
  /**
   * Gets the file offset of the page with the specified LSN.
   *
   * @param lsn the LSN.
   * @return the file offset.
   */
  static long getFileOffset(long lsn) {
    // The low 32 bits are the byte offset inside the file, so one log file can address at most 4
    // GiB. SWITCH_FORCE_FILE_SIZE keeps files below that.
    return lsn & 0xffffffffL;
  }

/////////////////////////////////////////////////////////////
  // Page size conversions
  /////////////////////////////////////////////////////////////

  private int roundDownToPage(int n) {
    // Requires pageSize to be a power of two. With 4096, 5000 rounds down to 4096. roundUpToPage
    // turns 5000 into 8192 and leaves 4096 unchanged.
    return n & ~(pageSize - 1);
  }

  private int roundUpToPage(int n) {
    return roundDownToPage(n + pageSize - 1);
  }

  private long roundDownToPageLSN(long n) {
    return n & ~(pageSize - 1);
  }

  private long roundUpToPageLSN(long n) {
    return roundDownToPageLSN(n + pageSize - 1);
  }
/////////////////////////////////////////////////////////////

  /**
   * The base class for parallel tasks operating on the log directories of a node.
   *
   * @param <T> the value type
   */

  abstract class ParallelTask<T> implements ParallelTaskSpec<T>{

    private final String nodeName;
    /** the log directories on which the task is executed */
    private final List<LogDir> logDirs;

     ParallelTask(){
      this.nodeName = server.getNodeName();
      // Shares the manager's list, not a copy, so directories added later are included.
      this.logDirs = LogManager.this.logDirs;
    }

     ParallelTask(String nodeName, List<LogDir> outputDirs){
      this.nodeName = nodeName;
      this.logDirs = outputDirs;

    }
    
    @Override
    public int getTaskCount(){
      return logDirs.size();
    }

    @Override
    public String getNodeName(){
      return nodeName;
    }

    @Override
    public boolean isTaskUsable(int i){
      return logDirs.get(i).isUsable();
    }

    
  }

  /**
   * @param e the exception to translate.
   * @return e translated.
   */
  MinetraException translateException(MinetraException e) {
    // 9641 wraps failures from handleLogDirErrors and throwUnexpectedCondition. The cause is
    // reported as a data file error and rethrown under 8001, the code addLogRecord uses for fatal
    // write errors.
    if (e.getErrorCode() == MinetraException.PRIMARY_LOG_DIRECTORY_EXCEPTION) {
      MinetraException rootException = (MinetraException) e.getCause();
      server.reportDataFileError(rootException);
      return new MinetraException(MinetraException.SERVER_TERMINATED, rootException);
    }
    return e;
  }

  private void throwUnexpectedCondition (String msg){
    msg = "Unexpected condition during runParallelLMTask: " + msg;
    LOGGER.error(msg);
    MinetraException ex = new MinetraException(MinetraException.INTERNAL_ERROR,msg);
    throw new MinetraException(MinetraException.PRIMARY_LOG_DIRECTORY_EXCEPTION, ex);
  }

  /**
   * Handle errors on log directories.
   * Errors on the primary log directory, interruptions and cancellations are raised,
   * other failing log directories are marked unusable.
   *
   * @param errors The node involved and the errors per log directory index
   */
  private void handleLogDirErrors(Pair<String,Map<Integer, MinetraException>> errors, String activityId) {
    Map<Integer, MinetraException> failuresMap = errors.second;
    String nodeName = errors.first;

    if (!failuresMap.isEmpty()) {
      MinetraException raise = null;
      boolean sameServer = nodeName.equals(server.getNodeName());
      for (Map.Entry<Integer, ? extends MinetraException> failureEntry : failuresMap.entrySet()) {
        final int idx = failureEntry.getKey();
        final MinetraException e = failureEntry.getValue();

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);

        // Another node's directory is named only by index, since its LogDir objects are not held
        // here.
        String msg = "LogManager ("  + activityId + ") Error working on log directory " + (sameServer ? (Object) getLogDir(idx).getPath() : ("of index " + idx)) + " Exception = " + sw.toString();
        // Severe means the primary directory, or the codes runParallelTask gives to interruption
        // and cancellation. Files of every failing directory on this server are closed, but only
        // non-severe ones are marked unusable.
        boolean severeException = idx ==0 || e.getErrorCode() == MinetraException.INTERRUPTED || e.getErrorCode() == MinetraException.CANCELLED;
        if (severeException) {
          raise = e;
          LOGGER.error(msg);
        } else {
          LOGGER.warn(msg);
        }

        if(sameServer){
          LogDir logDir = getLogDir(idx);
          closeQuietly(logDir.getCheckpointFile());
          closeQuietly(logDir.getOutputFile());

          if (!severeException) {
            logDir.setUsable(false); 
          }
        }
      }
      // With any severe error, the last severe one is thrown wrapped in code 9641, and the server
      // is not told about directories just marked unusable.
      if(raise != null){
        throw new MinetraException(MinetraException.PRIMARY_LOG_DIRECTORY_EXCEPTION, raise);
      }
      server.disableLogDirectories(nodeName, failuresMap.keySet().toArray(new Integer[failuresMap.size()]));
    }
  }

  /**
   * Run a collection of tasks on log files
   * @param task the task specification which creates an individual task per log directory
   * @return Per directory Object Result
   * @throws MinetraException if something fatal happens
   */


  private <T> List<T> runParallelTask(ParallelTaskSpec<T> task){
    int taskNum = task.getTaskCount();
    String nodeName = task.getNodeName();
    ParallelTaskId taskId = task.getTaskId();

    @SuppressWarnings("unchecked")
    Future<T>[] logFutures = new Future[taskNum];
    List<T> res = Lists.newArrayListWithCapacity(taskNum);
    Map<Integer,MinetraException> errors = Maps.newHashMap();

    int i;
    for (i = 0; i < taskNum; i++) {
      logFutures[i] = null;
      try {
        // An unusable primary directory is a fatal state. Unusable secondaries are skipped and
        // give null results.
        if (!task.isTaskUsable(i)) {
          if (i == 0) {
            String msg = "primary log directory in wrong state.";
            msg += " TASK_ID=" + taskId;
            throwUnexpectedCondition(msg);
          }
          continue;
        }

        // A rejected submission, such as after shutdownWorkers, counts as a failure of that
        // directory.
        logFutures[i] = workerPool.submit(task.createTask(i));
      } catch (RejectedExecutionException e) {
        errors.put(i, new MinetraException(MinetraException.PARALLEL_JOB_REJECTED, e));
      }
    }

    for (i = 0; i < taskNum; i++) {
      // Results keep directory indexes; skipped or failed directories give null.
      res.add(i,null);
      try {
        // Usability is checked again, so a directory marked unusable in between is skipped even if
        // its task ran.
        if(task.isTaskUsable(i) && logFutures[i] != null) {
          res.set(i, logFutures[i].get());
        }
        else {
          if (i == 0) {
            String msg = (logFutures[i] == null) ? "logFutures[i] == null" : "primary log directory in wrong state.";
            msg += " TASK_ID=" + taskId;
            throwUnexpectedCondition(msg);
          }
          continue;
        }
      }  catch (InterruptedException e) {
        errors.put(i, new MinetraException(MinetraException.INTERRUPTED, e));
      } catch (CancellationException e) {
        errors.put(i, new MinetraException(MinetraException.CANCELLED, e));
      } catch (ExecutionException e) {
        errors.put(i, new MinetraException(MinetraException.IO_ERROR, e));
      }
    }
    try {
      handleLogDirErrors(Pair.of(nodeName, errors),taskId.toString());
    } catch (MinetraException e) {
      // When opening new log files fails, handles already opened in other directories are closed
      // before the error propagates.
      if (taskId.equals(ParallelTaskId.NEWLOGFILE_CREATE)) {
        closeUsableFiles((List<RandomAccessSource>)res);
      }
      throw e;
    }
    return res;
  }


  /////////////////////////////////////////////////////////
  // ********* OPEN / CLOSE OF LOGFILES
  /////////////////////////////////////////////////////////
  /**
   * Opens, and optionally creates the next, log file in one log directory
   */
  class LogFileOpener implements Callable{
    private final LogDirectory logPath;
    private final int fileNumber;
    private final String mode;
    private final boolean createNew;
    private final ExtensionMode extensionMode;

    LogFileOpener(LogDirectory logPath, int fileNumber, String mode, boolean createNew, ExtensionMode extensionMode){
      this.logPath = logPath;
      this.fileNumber = fileNumber;
      this.mode = mode;
      this.createNew = createNew;
      this.extensionMode = extensionMode;
    }

    public RandomAccessSource openFile() throws IOException{
      if (createNew) {
        // Pre-creates the following file empty, ignoring whether it already existed. The requested
        // file is opened without an existence check, so "rw" creates it if missing.
        storage.createLogFile(logPath,fileNumber+1);
      }
      return storage.openLogFile(logPath, fileNumber, mode, extensionMode, false);
    }
    
    @Override
    public Object call() throws Exception {
      return openFile();
    }
  }
  
  /**
   * Opens the current output file in every log directory.
   */
  @SuppressWarnings("unchecked")
  private void openOutputFiles(String mode){
    List<RandomAccessSource> files = openLogFiles(outputFileNumber, mode, ExtensionMode.WAL_FALLBACK_LOG, false);
    assert files.size() == logDirs.size();
    for(int i = 0; i < logDirs.size(); i++){
      LogDir logDir = getLogDir(i);
      logDir.setOutputFile(files.get(i));
    }
    
  }
  
  /**
   * Helper opening log files in parallel
   * @param fileno the file number
   * @param mode the mode to open the files with
   * @return list of opened files : same length as the number of log directories
   */
  private List<RandomAccessSource> openLogFiles(int fileno, String mode, ExtensionMode extensionMode, boolean createNext){
    ParallelTaskSpec<RandomAccessSource> lmpt = new ParallelTask<RandomAccessSource>() {
      @SuppressWarnings("unchecked")
      @Override
      public Callable<RandomAccessSource> createTask(int i) {
        return new LogFileOpener(getLogDir(i).getPath(), fileno, mode, createNext, extensionMode);
      }

      @Override
      public ParallelTaskId getTaskId() {
        return ParallelTaskId.NEWLOGFILE_CREATE;
      }
    };
    return runParallelTask(lmpt);
 }

  /**
   * Closes a set of files in parallel
   */
  private void closeFiles(List<RandomAccessSource> files){
    ParallelTaskSpec<Void> lmpt = new ParallelTask<Void>() {
      @Override
      public Callable<Void> createTask(int i) {
        return new FileCloser(files.get(i));
      }

      @Override
      public ParallelTaskId getTaskId() {
        return ParallelTaskId.FILE_CLOSE;
      }
    };
    runParallelTask(lmpt);
  }

  /**
   * Truncation of log files in one log directory
   */
  class LogTruncator implements Callable<Void>{
    private final LogDirectory logPath;
    private final int fileNumber;
    private final long truncateLSN;
    private final boolean checkpoint;

    LogTruncator(LogDirectory lp, int fileno, long truncateLSN, boolean checkpoint){
      this.logPath = lp;
      this.fileNumber = fileno;
      this.truncateLSN = truncateLSN;
      this.checkpoint = checkpoint;
    }

    @Override
    public Void call(){
      storage.truncateLogFiles(logPath, fileNumber, truncateLSN, checkpoint);
      return null;
    }
  }

  //////////////////////////////////////////
  //******* FILE I/O OPERATIONS ************
  //////////////////////////////////////////


  /**
   * The interface of a task representing a given operation on the files of a set of log directories
   */
  interface ParallelTaskSpec<T> {
    /**
     * Returns the callable for the given log directory
     * @param i the index of the log directory
     * @return The callable producing the value for that directory
     */
    public Callable<T> createTask(int i);
    
    /**
     * @return The Id of the Task
     */
    public ParallelTaskId getTaskId();
    
    public String getNodeName();
    
    public int getTaskCount();
    
    public boolean isTaskUsable(int i);
  }

  /**
   * Writes a buffer to a file
   */
  static class BufferWriter implements Callable<Void> {
    private final long filePos;
    private final ByteBuffer buffer;
    private final RandomAccessSource file;

    BufferWriter(ByteBuffer buf, long filePos, RandomAccessSource outputFile){
      this.buffer = buf;
      this.filePos = filePos;
      this.file = outputFile;
    }

    @Override
    public Void call() throws IOException {
      file.seek(filePos);
      while (buffer.hasRemaining()) {
        file.getChannel().write(buffer);
      }
      return null;
    }
  }


  /**
   * Task doing a channel.force
   */
  static class ChannelForcer implements Callable<Void> {
    private final RandomAccessSource file;

    ChannelForcer(RandomAccessSource outputFile) {
      this.file = outputFile;
    }

    @Override
    public Void call() throws IOException {
      file.getChannel().force(false);
      return null;
    }
  }


  /**
   * Task setting the length of a file
   */
  static class LengthSetter implements Callable<Void> {
    private final long newLength;
    private final RandomAccessSource file;

    LengthSetter(long newLength, RandomAccessSource raf) {
      this.newLength = newLength;
      this.file = raf;
    }

    @Override
    public Void call() throws IOException {
      file.setLength(newLength);
      return null;
    }
  }

  //////////////////////////////////////////////////
  //  ******* APPLICATION IN  PARALLEL ****
  //////////////////////////////////////////////////


  /**
   * Sets the current length of the log files.
   * @param len the length of the log files.
   * @param mode - 0 output file, otherwise checkpoint file
   */
  private void setLogFileLength(long len, int mode){
    ParallelTaskSpec<Void> lmpt = new ParallelTask<Void>() {
      @Override
      public Callable<Void> createTask(int i) {
        RandomAccessSource file = mode == 0 ? getOutputFile(i) : getCheckpointFile(i);
        return new LengthSetter(len, file);
      }

      @Override
      public ParallelTaskId getTaskId() {
        return ParallelTaskId.FILE_SET_LENGTH;
      }
    };
    runParallelTask(lmpt);
  }


  private void forceLogFiles() {
    ParallelTaskSpec<Void> lmpt = new ParallelTask<Void>() {
      @Override
      public Callable<Void> createTask(int i) {
        return new ChannelForcer(getOutputFile(i));
      }

      @Override
      public ParallelTaskId getTaskId() {
        return ParallelTaskId.CHANNEL_FORCE;
      }
    };
    runParallelTask(lmpt);
  }

  /**
   * Writes data to the output files of all log directories in parallel.
   *
   * @param data the data.
   * @param filePos File Position in all its log files
   */
  private void writeBuffer(byte[] data, long filePos){
    ParallelTaskSpec<Void> lmpt = new ParallelTask<Void>() {
      @Override
      public Callable<Void> createTask(int i) {
        return new BufferWriter(ByteBuffer.wrap(data), filePos, getOutputFile(i));
      }

      @Override
      public ParallelTaskId getTaskId() {
        return ParallelTaskId.FLUSH_BUFFER;
      }
    };
    runParallelTask(lmpt);
  }
  
  private void writeLongToLogDirs(long value, long filePos){
     writeLongToLogFiles(value,filePos,logDirs, server.getNodeName(),false);
  }

  private void writeLongToRemoteNode(long value, long filePos, String nodeName){
    List<LogDir> nodeLogDirs =  getRemoteLogDirs(nodeName);
    writeLongToLogFiles(value, filePos, nodeLogDirs, nodeName, true);
 }
  
  private void writeLongToLogFiles(long value,long filePos, List<LogDir> logDirs, String nodeName, boolean passLogPath){
    ParallelTaskSpec<Void> lmpt = new ParallelTask<Void>(nodeName, logDirs) {
      @Override
      public Callable<Void> createTask(int i) {
        LogDir logDir = logDirs.get(i);
        return passLogPath
            ? new LongWriter(value, filePos, null, logDir.getPath())
            : new LongWriter(value, filePos, logDir.getCheckpointFile(), null);
      }

      @Override
      public ParallelTaskId getTaskId() {
        return ParallelTaskId.CHECKPOINT_WRITE;
      }
    };
    runParallelTask(lmpt);
  }


  private void truncateLogFiles(int fileno, long truncateLSN, boolean checkpoint){
    ParallelTaskSpec<Void> lmpt = new ParallelTask<Void>() {
      @Override
      public Callable<Void> createTask(int i) {
        return new LogTruncator(getLogDir(i).getPath(), fileno, truncateLSN, checkpoint);
      }

      @Override
      public ParallelTaskId getTaskId() {
        return ParallelTaskId.LOGFILES_TRUNCATE;
      }
    };
    runParallelTask(lmpt);
  }


  /**
   * Flushes the log buffer to the output files of all log directories in parallel.
   * {@link #logBuffer} must be held.
   */
  private void flushBuffer() {
    assert Thread.holdsLock(logBuffer);
      int oldpos = logBuffer.position();
      // Whole pages are written, from the page holding the last flushed offset to the end of the
      // page holding the current position. A partly filled page is rewritten on every flush until
      // it is full. Example with pageSize 4096: bufferOffset 5000 and position 9000 write buffer
      // bytes 4096 to 12288.
      int start = roundDownToPage(bufferOffset);
      int end = roundUpToPage(oldpos);
      long filePos = getFileOffset(bufferStartLSN + start);
      logBuffer.position(start);
      logBuffer.limit(end);
      byte[] data = new byte[end - start]; // copied so that each log directory can write it in parallel
      logBuffer.get(data);
      try {
        writeBuffer(data, filePos);
      } finally {
        logBuffer.position(oldpos);
        logBuffer.limit(logBuffer.capacity());
      }
      // flushToLSN later uses bufferStartLSN + bufferOffset as the new first non-forced LSN.
      bufferOffset = oldpos;

      if (checkpointer != null) {
        // Every flush ends with a checkpoint request.
        checkpointer.requestCheckpoint();
      }
    }

    /**
     * Advances to the next page in the log buffer.
     *
     * @param force if <code>true</code>, flush even if the buffer is not full.
     */
    private void advanceBuffer(boolean force) {
      // Only a full buffer or an explicit force flushes; otherwise the next page just starts
      // inside the buffer. After a flush, bufferStartLSN moves past every page the buffer held,
      // counting a partly filled last page as whole. A forced advance therefore leaves the rest of
      // that page unused.
      if (force || !logBuffer.hasRemaining()) {
        flushBuffer();
        bufferOffset = 0;
        bufferStartLSN += roundUpToPage(logBuffer.position());
        logBuffer.clear();
      }
      // The 0 placeholder is the new page's header. Readers treat a header of 0 as "no record
      // written here".
      logBuffer.putLong(DEFAULT_OFFSET);
    }

    /**
     * Restores the bump LSN stored in the checkpoint file, then truncates the checkpoint file before it.
     */
    void restoreBumpLSN() {
      try {
        // A bump LSN exists only when the file reaches 32 bytes. Once the log has passed it, the
        // checkpoint files of all directories are cut back to 24 bytes so it is applied only once.
        if (checkpointFile.length() >= 32) {
          checkpointFile.seek(24);
          advanceToLSN(readLong(checkpointFile));
          setLogFileLength(24, 1);
        }
      } catch (IOException e) {
        throw new MinetraException(MinetraException.IO_ERROR, e);
      } catch (MinetraException e) {
        throw translateException(e);
      }
    }
    
    /**
     * Starts new log files and checkpoints until the next LSN is beyond the given LSN.
     * @param lsn the LSN to advance to
     */

    void advanceToLSN(long lsn) {
      // Each pass starts the next log file and takes a checkpoint, until nextLSN is beyond lsn.
      // With nextLSN in file 5 and lsn at offset 0x100 of file 7, three passes leave nextLSN at
      // the start of file 8.
      while (lsn >= getNextLSN()) {
      try {
        synchronized (logBuffer) {
            startNewLogFile();
          }
        } catch (MinetraException e) {
          throw translateException(e);
        }
        checkpoint();
      }
    }
    
///////////////////////////////////////////////////////
    // ***** LOG FILE SWITCH BARRIER OPERATIONS
///////////////////////////////////////////////////////

    /**
     * Open a new set of log files
     */
    private void startNewLogFile() {
      assert Thread.holdsLock(logBuffer);
      List<RandomAccessSource> newOutputFiles = null;
      try{
          int newOutputFileNumber = outputFileNumber + 1;
          // The next files are opened, and the one after them pre-created, before the current
          // output changes in any way. A failure here leaves the current output files in place.
          // WAL_LOG_FALLBACK_WAL reuses a legacy .log file if one exists and otherwise uses the
          // .wal name.
          newOutputFiles = openLogFiles(newOutputFileNumber, "rw", ExtensionMode.WAL_LOG_FALLBACK_WAL, true);
          // The partly filled last page is flushed before the old files are forced and closed. Its
          // unused tail stays unused.
          advanceBuffer(true);
          synchronized (fileLock) {
            flushWithTransactionTable();
            closeFilesIfPresent(getOutputFiles());
            for(int i = 0 ; i< logDirs.size(); i++){
              LogDir logDir = getLogDir(i);
              logDir.setOutputFile(newOutputFiles.get(i));
            }
          }
          // The new file starts at offset 0. advanceBuffer already put the placeholder header at
          // buffer position 0, so nextLSN becomes (file number << 32) + 8.
          bufferStartLSN = ((long)newOutputFileNumber) << 32;
          outputFileNumber = newOutputFileNumber;
          updateNextLSN();
      }
      catch (MinetraException e) {
        // Closes any new files already opened so their handles are not leaked. Close errors are
        // ignored.
        closeUsableFiles(newOutputFiles);
        throw e;
      }
    }

    /**
     * Forces the output files, bracketed by the transaction table's pending oldest undo LSN updates.
     * {@link #fileLock} must be held.
     */
    private void flushWithTransactionTable() {
      assert Thread.holdsLock(fileLock);
      TransactionRegistry transactionTable = server.getTransactionManager();
      // The reset comes before the force and the apply after it, so the transaction table applies
      // its pending oldest undo LSNs only once the output files have been forced.
      transactionTable.resetPendingWeakOldestUndoLSN();

      forceLogFiles();

      transactionTable.applyPendingWeakOldestUndoLSN();
    }

    /**
     * Switches to a new log file. We switch only if the current file uses
     * at least {@link #SWITCH_MIN_FILE_SIZE} bytes, and either the current output file is at least {@link #SWITCH_FORCE_FILE_SIZE} bytes,
     * or enough time has passed since the last switch.
     */
    private void maybeSwitchLogFile() {
      try {
        synchronized (logBuffer) {
          waitWhileSuspended();
          if (logBuffer.position() == 8) {
            // nothing has been written to the output file
            return;
          }
          // fileSize counts only pages already moved past in this file, not what the buffer still
          // holds.
          long fileSize = bufferStartLSN - (((long)outputFileNumber) << 32);
          if (fileSize < SWITCH_MIN_FILE_SIZE) {
            return;
          }
          long now = System.currentTimeMillis();
          // lastSwitchTime starts at 0, so the first file to reach SWITCH_MIN_FILE_SIZE switches
          // without waiting for the interval. Later, a 20 MiB file switches only 10 minutes after
          // the last switch, while a 4080 MiB file switches at once.
          if (fileSize < SWITCH_FORCE_FILE_SIZE && now - lastSwitchTime < SWITCH_INTERVAL_MS) {
            return;
          }
          startNewLogFile();
          lastSwitchTime = now;
        }
      } catch (MinetraException e) {
        throw translateException(e);
      }
      /* the first record of the new file */
      long newFirstNonForcedLSN = (((long)outputFileNumber) << 32) + 8;

      // startNewLogFile forced the old files, so everything before the new file's first record is
      // durable. Raising firstNonForcedLSN wakes readLogRecords. The monitor of this is taken only
      // after logBuffer is released, because flushToLSN takes them in the opposite order.
      synchronized(this) {
        if (newFirstNonForcedLSN > firstNonForcedLSN) {
          firstNonForcedLSN = newFirstNonForcedLSN;
          notifyAll();
        }
      }
    }
    

///////////////////////////////////////////////
///// *****  ADD LOG RECORDS TO BUFFER
///////////////////////////////////////////////

    /**
     * Adds a log record.
     *
     * @param record the record to add.
     * @param length the length of the record (within the byte array).
     * @return the LSN of the added record.
     */
    long addLogRecord(byte[] record, int length) {
      // Add the record with a length prefix to the log buffer.
      // If necessary, flush to disk and switch to a new output file.
      // Return the LSN of the record.
      assert length > 0;
      // Records are accepted only after loadTailBuffer has placed the buffer at the end of the
      // recovered log. The first 32 bytes of the record go into the error message.
      if (uninitialized) {
        StringBuilder error = new StringBuilder();
        error.append("Tried to add a Log Record before LogManager was initialized. Record = [");
        if (record.length <= 32) {
          HexUtils.appendBytesHex(error, record, " ");
        } else {
          HexUtils.appendBytesHex(error, Arrays.copyOf(record, 32), " ").append("...");
        }
        error.append("], LR type = ").append(LogRecord.getType(record));
        LOGGER.error("{}", error.toString());
        throw new MinetraException(MinetraException.INTERNAL_ERROR, error.toString());
      }

      server.forwardToReplicator();
      // Runs before logBuffer is taken here. maybeSwitchLogFile takes logBuffer and later the
      // monitor of this, one after the other, so it must stay outside the block below.
      maybeSwitchLogFile();

      try {
        synchronized (logBuffer) {
          long lsn = bufferStartLSN + logBuffer.position();
          // A record's LSN is the position of its 4-byte length prefix, not of its body.
          logBuffer.putInt(length);
          int pageEnd = roundUpToPage(logBuffer.position());
  
          // When the prefix ends exactly at the page end, the body starts on the next page. The
          // finished page still gets this record's LSN in its header before the buffer advances.
          if (logBuffer.position() >= pageEnd) {
            // exactly at page end, so we need a new page
            assert logBuffer.position() == pageEnd;
            int pageStart = pageEnd - pageSize;
            logBuffer.putLong(pageStart, lsn);
            advanceBuffer(false);
          }
  
          int offset = 0;
          while (true) {
            // write a page header
            int pageStart = roundDownToPage(logBuffer.position());
            assert logBuffer.position() - pageStart >= 8;
            // Every page the record touches gets this LSN in its header, overwriting the LSN of
            // any earlier record there. Readers depend on this: a record counts as written only if
            // its start LSN is at most the header LSN of each page it occupies. A header of 0
            // means nothing was written to that page.
            logBuffer.putLong(pageStart, lsn);
            pageEnd = pageStart + pageSize;
            // fill the rest of the page
            int copy = Math.min(length - offset, pageEnd - logBuffer.position());
            logBuffer.put(record, offset, copy);
            offset += copy;
            if (offset == length) {
              break;
            }
            assert logBuffer.position() == pageEnd;
            // advanceBuffer leaves the position just past the new page's 8-byte placeholder
            // header, which the next pass overwrites with the LSN.
            advanceBuffer(false);
          }
  
          // the next record length must fit in the current page, otherwise start a new page
          if (logBuffer.position() > pageEnd - 4) {
            // Jumping to the page end leaves up to 3 unused bytes. LogReader and LogRecordStream
            // skip the same gap, so the rule must stay identical on both sides. Example with
            // pageSize 4096: a record ending at offset 4094 leaves 2 bytes, and the next record
            // starts at 4104, after the next page's header.
            logBuffer.position(pageEnd);
            advanceBuffer(false);
          }
  
          updateNextLSN();
  
          return lsn;
        }
      } catch (Throwable t) {
        // The buffer is not restored to its state before this record. The failure is reported to
        // the server as a data file error and rethrown under code 8001.
        StringBuilder error = new StringBuilder();
        error.append("Fatal error when writing log record. Record = [");
        if (record.length <= 32) {
          HexUtils.appendBytesHex(error, record, " ");
        } else {
          HexUtils.appendBytesHex(error, Arrays.copyOf(record, 32), " ").append("...");
        }
        error.append("], LR type = ").append(LogRecord.getType(record));
        LOGGER.error("{}", error.toString());
        server.reportDataFileError(t);
        throw new MinetraException(MinetraException.SERVER_TERMINATED, t);
      }
    }

///////////////////////|
//// ***** FLUSH LOG BUFFER 
//////////////////////|

    /**
     * Flushes and forces the log up to the given LSN.
     *
     * @param lsn the LSN.
     */
    synchronized void flushToLSN(long lsn) {
      assert lsn != 0L;
        // A request below firstNonForcedLSN is already durable and returns without I/O. Lock order
        // is this, then logBuffer, then fileLock.
        if (lsn >= firstNonForcedLSN) {
          long newFirstNonForcedLSN;
          try {
            synchronized (logBuffer) {
              waitWhileSuspended();
              flushBuffer();
              // The new bound is captured under logBuffer but published only after the force, so
              // no LSN is shown as forced before it is on disk. The force runs after logBuffer is
              // released, so other threads can keep adding records meanwhile.
              newFirstNonForcedLSN = bufferStartLSN + bufferOffset;
            }
            synchronized (fileLock) {
              flushWithTransactionTable();
            }
          } catch (MinetraException e) {
            throw translateException(e);
          }
          firstNonForcedLSN = newFirstNonForcedLSN;
          // Wakes readLogRecords waiting on this monitor.
          notifyAll();
        }
      }
  
    
  /**
   * Flushes the output file.
   */
  void flushAll() {
    flushToLSN(Long.MAX_VALUE);
  }
    
    
    /**
     * Flushes the log buffer to the given LSN.
     *
     * @param lsn the LSN.
     */
    void flushBufferTo(long lsn) {
      try {
        synchronized (logBuffer) {
          waitWhileSuspended();
          // Writes to the files without forcing them. Nothing is written when the LSN is below the
          // end already flushed.
          if (lsn >= bufferStartLSN + bufferOffset) {
            flushBuffer();
          }
        }
      } catch (MinetraException e) {
        throw translateException(e);
      }
    }

    /**
     * Forces the output files of all log directories.
     */
  void sync() {
    try {
      synchronized (fileLock) {
        // Forces the files as they stand; the buffer is not flushed first.
        forceLogFiles();
      }
    } catch (MinetraException e) {
      throw translateException(e);
    }
  }

  /**
   * A cache of opened log files of the primary log directory, used for reading.
   */
  private final class FileCache {

    /** Maximum number of cached open files. */
    private static final int MAX_OPEN_FILES = 126;

    /** For each file number its keeper. */
    private final TreeMap<Integer, FileKeeper> keepers = new TreeMap<Integer, FileKeeper>();

    /** Total number of files of all keepers. */
    private int size;

    /** List of file numbers in least recently used order. */
    private final List<Integer> lruOrder = Lists.newLinkedList();

    /** Lowest number of file that may still be accessed. */
    private int minFileNumber;

    /** Our lock. */
    private final ReentrantLock lock = new ReentrantLock(/*fair lock*/true);

    /** For each file which has a keeper, the condition signalled when a file is released. */
    private final Map<Integer, Condition> conditions = Maps.newHashMap();

    private void checkFileNotDeleted(int fileno) {
      assert lock.isHeldByCurrentThread();
      // minFileNumber is raised by clear; files below it may already be deleted by truncateLog.
      if (fileno < minFileNumber) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, 
            "Shouldn't access deleted log files: #" + fileno);
      }
    }

    /**
     * Acquires the specified file. Must be later released.
     * @param fileno number of file to acquire.
     * @return the specified file.
     * @throws IOException when cannot open file
     * @see #release
     * @see #clear
     */
    RandomAccessSource acquireFile(int fileno) throws IOException {
      lock.lock();
      try {
        checkFileNotDeleted(fileno);

        FileKeeper keeper = null;
        RandomAccessSource raf;

        if (keepers.containsKey(fileno)) {
          assert conditions.containsKey(fileno);

          keeper = keepers.get(fileno);
          assert keeper != null && keeper.isValid();
          // An idle handle is reused and its file moves to the most recently used end.
          raf = keeper.pollFile();

          if (null != raf) {
            touchLru(fileno);
            return raf;
          } // Else the keeper has no idle file left.
        }

        // With no idle handle another one is opened, so one file can have several handles, one per
        // concurrent reader.
        raf = storage.openLogFile(getPrimaryLogPath(), fileno, "r", ExtensionMode.WAL_FALLBACK_LOG, true);

        if (null != keeper) {
          keeper.incrementTotal();
          touchLru(fileno);
        } else {
          // Keeper didn't exist, so add new keeper (total 1) and condition.
          keeper = new FileKeeper();
          keepers.put(fileno, keeper);
          assert !conditions.containsKey(fileno);
          conditions.put(fileno, lock.newCondition());
          addToLru(fileno);
        }
        ++size;
        assert keeper.getIdleCount() == 0;

        return raf;

      } finally {
        lock.unlock();
      }
    }

    /** Returns file raf into the cache; if the cache is over capacity, an idle file is closed instead.
     * @param fileno file number to release
     * @param raf the specified file; must already be acquired.
     * @throws IOException when closing a file fails
     */
    void release(int fileno, RandomAccessSource raf) throws IOException {
      lock.lock();
      try {

        final FileKeeper keeper = keepers.get(fileno);
        assert (null != keeper) && keeper.isValid();

        final Condition condition = conditions.get(fileno);
        assert null != condition;

        // Over capacity, one handle is closed instead of kept. The least recently used other file
        // with an idle handle gives one up; if none has one, the handle being released is closed.
        if (size > FileCache.MAX_OPEN_FILES) {

          FileKeeper victimKeeper = null;

          // Our file may become the victim too.
          RandomAccessSource victimRaf = null;
          Condition victimCondition = null;
          int victim = -1;

          for (Iterator<Integer> it = lruOrder.iterator(); it.hasNext();) {
            victim = it.next();

            if (victim == fileno) continue;

            victimKeeper = keepers.get(victim);
            assert victimKeeper != null && victimKeeper.isValid();
            victimCondition = conditions.get(victim);
            assert null != victimCondition;

            if (0 != victimKeeper.getIdleCount()) {
              victimRaf = victimKeeper.takeFile();
              break;
            }
          }

          if (null == victimRaf) { // Then our file is the victim.

            keeper.decrementTotal();
            victim = fileno;
            victimKeeper = keeper;
            victimCondition = condition;
            victimRaf = raf;

          } else { // Otherwise keep our file in our keeper for later use.

            keeper.addFile(raf);
            condition.signalAll();
          }

          assert victim >= 0;
          assert null != victimKeeper;
          assert null != victimCondition;
          assert null != victimRaf;

          // A file with no handles left loses its keeper, condition and LRU entry, keeping
          // lruOrder and keepers the same size.
          if (victimKeeper.getTotal() == 0) {

            keepers.remove(victim);
            conditions.remove(victim);
            removeFromLru(victim);

          }
          --size;
          assert size > 0;
          // Wakes clear, which waits until all handles of a file are idle or gone.
          victimCondition.signalAll();
          // Closed while the lock is held, unlike in clear.
          victimRaf.close();

        } else {

          keeper.addFile(raf);
          assert keeper.isValid();

          condition.signalAll();
        }

      } finally {
        lock.unlock();
      }
    }

    /**
     * Closes and removes all files in cache with file number <= maxFileno,
     * waiting until they are released.
     *
     * @param maxFileno the highest file number to be closed (-1 is allowed and does nothing)
     * @throws IOException when close fails
     */
    void clear(int maxFileno) throws IOException {
      assert maxFileno >= -1;
      Set<RandomAccessSource> discard = Sets.newHashSet();
      lock.lock();
      try {
        // Set before waiting, so while clear waits no handle on a cleared file can be acquired.
        minFileNumber = maxFileno + 1;

        if (maxFileno < 0) return;

        Map.Entry<Integer, FileKeeper> e;
        // floorEntry yields the highest remaining file at or below maxFileno, so files are cleared
        // from the newest down.
        while ((e = keepers.floorEntry(maxFileno)) != null) {
          final int fileno = e.getKey();

          assert fileno <= maxFileno;

          final FileKeeper keeper = e.getValue();
          assert keeper != null && keeper.isValid();

          final Condition condition = conditions.get(fileno);
          assert null != condition;

          // Wait while some of the files are in use.
          while (keeper.getTotal() > keeper.getIdleCount()) {
            try {
              condition.await();
            } catch (InterruptedException ex) {
              throw new MinetraInterruptedException(ex);
            }
          }

          int total = keeper.getTotal();
          // Releases during the wait may have closed every handle and removed the keeper; the loop
          // then moves on to the next lower file.
          if (total == 0) {
            assert !keepers.containsKey(fileno);
            assert !conditions.containsKey(fileno);
            assert !lruOrder.contains(fileno);
            assert keeper.getIdleCount() == 0;
            continue;
          }

          discard.addAll(keeper.drainFiles());

          FileKeeper removedKeeper = keepers.remove(fileno);
          assert keeper == removedKeeper;
          Condition removedCondition = conditions.remove(fileno);
          assert condition == removedCondition;
          removeFromLru(fileno);
          size -= total;
          assert size >= 0;
        }

        if (maxFileno == Integer.MAX_VALUE) {
          assert size == 0;
          assert keepers.isEmpty();
          assert conditions.isEmpty();
          assert lruOrder.isEmpty();
        }
      } finally {
        lock.unlock();
        // Closed after unlocking, so other threads are not blocked during file I/O. A failing
        // close leaves the remaining files unclosed.
        for (RandomAccessSource file : discard) {
          file.close();
        }
      }
    }

    private void addToLru(Integer fileno) {
      assert !lruOrder.contains(fileno);
      lruOrder.add(fileno);
      assert lruOrder.size() == keepers.keySet().size();
    }

    private void removeFromLru(Integer fileno) {
      assert lruOrder.contains(fileno);
      boolean removed = lruOrder.remove(fileno);
      assert removed;
      assert lruOrder.size() == keepers.keySet().size();
    }

    private void touchLru(Integer fileno) {
      assert lruOrder.size() == keepers.keySet().size();
      boolean removed = lruOrder.remove(fileno);
      assert removed;
      lruOrder.add(fileno);
    }

    /**
     * Keeps the opened files of one log file number.
     */
    private final class FileKeeper {

      /** Total number of files of this keeper, idle or in use. */
      private int total = 1;

      /** The idle files. */
      private final List<RandomAccessSource> files;
      {
        files = Lists.newLinkedList();
      }

      boolean isValid() { // just sanity check
        assert FileCache.this.lock.isHeldByCurrentThread();
        assert total > 0 &&
          total >= files.size() &&
          FileCache.this.size >= total;
        return true;
      }

      /** @return number of idle files in keeper. */
      int getIdleCount() {
        assert FileCache.this.lock.isHeldByCurrentThread();
        return files.size();
      }

      /**
       * @return total number of files of this keeper.
       */
      int getTotal() {
        assert FileCache.this.lock.isHeldByCurrentThread();
        return total;
      }

      /**
       * @return an idle file, or null if there is none.
       */
      RandomAccessSource pollFile() {
        assert FileCache.this.lock.isHeldByCurrentThread();
        // Handles are reused in the order they became idle.
        return files.size() > 0 ? files.remove(0) : null;
      }

      RandomAccessSource takeFile() {
        assert FileCache.this.lock.isHeldByCurrentThread();
        assert total > 0 && files.size() > 0;
        RandomAccessSource raf = files.remove(0);
        --total;
        return raf;
      }

      /** Returns all files of this keeper and sets its total to 0. */
      Collection<RandomAccessSource> drainFiles() {
        assert FileCache.this.lock.isHeldByCurrentThread();
        assert total > 0 && total == files.size();
        total = 0;
        return files;
      }

      /** Increments total without adding a file. */
      void incrementTotal() {
        assert FileCache.this.lock.isHeldByCurrentThread();
        assert files.size() == 0;
        ++total;
      }

      /** Decrements total without removing a file. */
      void decrementTotal() {
        assert FileCache.this.lock.isHeldByCurrentThread();
        assert total > 0;
        --total;
      }

      /** Adds an idle file. */
      void addFile(RandomAccessSource raf) {
        assert FileCache.this.lock.isHeldByCurrentThread();
        files.add(raf);
        assert total >= files.size();
      }

    }
  }

  /**
   * Gets the file for the specified LSN from the file cache. The file must later be released with {@link #releaseFile}.
   *
   * @param lsn the LSN.
   * @return the file.
   * @throws IOException if file I/O fails.
   */
  private RandomAccessSource getFileForLSN(long lsn) throws IOException {
    int fileno = getFileNumber(lsn);
    try {
      return fileCache.acquireFile(fileno);
    } catch (FileNotFoundException e) {
      IOException ioe = new FileNotFoundException("No file found for LSN " + Long.toHexString(lsn));
      ioe.initCause(e);
      throw ioe;
    }
  }

  /**
   * Releases the file previously acquired with {@link #getFileForLSN}.
   *
   * @param lsn the LSN.
   * @param raf the file.
   * @throws IOException if file I/O fails.
   */
  private void releaseFile(long lsn, RandomAccessSource raf) throws IOException {
    int fileno = getFileNumber(lsn);
    fileCache.release(fileno, raf);
  }

  /**
   * Reads a single log record from the log files at the specified LSN.
   *
   * @param lsn the LSN.
   * @return the log record.
   * @throws IOException if file I/O fails.
   * @see #addLogRecord
   */
  private byte[] readRecord(long lsn) throws IOException {
    // Reads only through the file cache, so the record must already be flushed. readLogRecord also
    // reads what is still in the buffer.
    RandomAccessSource file = getFileForLSN(lsn);
    try {
      long pos = getFileOffset(lsn);
      file.seek(pos);
      int length = file.readInt();
      pos += 4;

      byte[] record = new byte[length];
      int offset = 0;
      while (offset < length) {
        // skip the page header
        if ((pos & (pageSize - 1)) == 0) {
          pos += 8;
          file.seek(pos);
        }
        long pageEnd = roundUpToPageLSN(pos);
        int copy = Math.min((int) (pageEnd - pos), length - offset);
        int bytes = file.read(record, offset, copy);
        // A short read just loops; only -1 ends the loop with an error.
        if (bytes < 0) {
          throw new EOFException("Reading " + copy + " bytes at LSN " + lsn + " offset " + offset + " length " + length + " file position " + pos);
        }
        offset += bytes;
        pos += bytes;
      }
      return record;
    } finally {
      releaseFile(lsn, file);
    }
  }

  /**
   * Reads bytes at the specified LSN, from the log buffer if it holds the LSN, otherwise from the log file.
   *
   * @param lsn the LSN.
   * @param buf the buffer to fill.
   * @param off the offset in the buffer.
   * @param len the number of bytes to read.
   * @return the number of bytes read.
   * @throws IOException if file I/O fails.
   */
  private int readBytes(long lsn, byte[] buf, int off, int len) throws IOException {
    synchronized (logBuffer) {
      // Any LSN at or after the buffer start is served from the buffer, with no check against the
      // current position. Callers must stay below nextLSN.
      if (lsn >= bufferStartLSN) {
        int oldpos = logBuffer.position();
        logBuffer.position((int) (lsn - bufferStartLSN));
        try {
          logBuffer.get(buf, off, len);
        } finally {
          logBuffer.position(oldpos);
        }
        return len;
      }
    }
    // The buffer lock is released before file reads.
    long pos = getFileOffset(lsn);
    RandomAccessSource file = getFileForLSN(lsn);
    try {
      file.seek(pos);
      return file.read(buf, off, len);
    } finally {
      releaseFile(lsn, file);
    }
  }

  /**
   * Reads a single log record from the specified LSN, from the log buffer or the log files.
   *
   * @param lsn the LSN
   * @return the record
   */

  byte[] readLogRecord(long lsn) {
    assert lsn != 0L;

    try {
      byte[] lenbuf = new byte[4];
        int bytes = readBytes(lsn, lenbuf, 0, 4);
        if (bytes < 4) {
          throw new EOFException("Reading length of LSN " + lsn + " found " + bytes + " bytes");
        }
        int length = Page.readInt(lenbuf, 0);

        byte[] record = new byte[length];
        long pos = lsn + 4;
        int offset = 0;
        while (offset < length) {
          // skip the page header
          if ((pos & (pageSize - 1)) == 0) {
            pos += 8;
          }
          long pageEnd = roundUpToPageLSN(pos);
          int copy = Math.min((int) (pageEnd - pos), length - offset);
          bytes = readBytes(pos, record, offset, copy);
          if (bytes < 0) {
            throw new EOFException("Reading " + copy + " bytes at LSN " + lsn + " offset " + offset + " length " + length + " file position " + pos);
          }
          offset += bytes;
          pos += bytes;
        }
        return record;
    } catch (IOException ioe) {
      throw new MinetraException(MinetraException.IO_ERROR, ioe);
    }
  }

  /**
   * Gets the next LSN without locking.
   *
   * @return the LSN
   * @see #nextLSN
   */
   long getNextLSN() {
    // Volatile read without a lock; concurrent appends can move past the value right after it is
    // read.
    long nextLSN = this.nextLSN;
    assert nextLSN != 0L;
    return nextLSN;
  }

  /**
   * Read the first LSN from the checkpoint file.
   */
  long readCheckpointLSN() throws IOException{
      synchronized(checkpointFile){
        // Reads offset 8, the first LSN, not the checkpoint LSN at offset 0. A file shorter than
        // 16 bytes gives 0. Synchronizing on the primary checkpoint file matches writeFirstLSN and
        // finishCheckpoint.
        if (checkpointFile.length() < 16) {
          return 0;
        }
        checkpointFile.seek(8);
        return readLong(checkpointFile);
      }
  }
  
  /**
   * Write the first LSN to the checkpoint files of all log directories
   */

  void writeFirstLSN(long lsn){
    synchronized(checkpointFile){
      writeLongToLogDirs(lsn, 8);
    }
  }

  /*
   * Log directories of other nodes
   */
  List<LogDir> getRemoteLogDirs(String nodeName){
    List<LogDirectory> logPaths = server.getNodeOrFail(nodeName).getLogConfiguration().getLogDirectories();
    List<LogDir> result = Lists.newArrayList();
    for(LogDirectory logPath : logPaths){
      LogDir ld = new LogDir(logPath,logPath.isUsable());
      result.add(ld);
    }
    return result;
  }
  /**
   * Reads the first LSN of the given node
   * @param nodeName the node name
   * @return the first LSN
   * @throws IOException if file I/O fails
   **/
  long readRemoteFirstLSN(String nodeName) throws IOException {
    if (nodeName.equals(server.getNodeName())) {
      return readCheckpointLSN();
    } else {
      List<LogDirectory> logPaths = server.getNodeOrFail(nodeName).getLogConfiguration().getLogDirectories();
      // Another node's first LSN comes from the checkpoint file of its first configured directory,
      // opened without renaming legacy names.
      try (RandomAccessSource ref = storage.openCheckpointFile(logPaths.get(0), false, "r");) {
        ref.seek(8);
        return readLong(ref);
      }
    }
  }
  
  
  void writeFirstLSNToNode(String nodeName, long lsn) {
    try {
      if(nodeName.equals(server.getNodeName())){
        writeFirstLSN(lsn);
      } else {
        writeLongToRemoteNode(lsn, 8L, nodeName);
      } 
    } catch (MinetraException e) {
      throw translateException(e);
    } 
  }
  
  /**
   * Truncates the log.
   *
   * @param truncateLSN the LSN up to (but not including) which to truncate.
   * @param checkpoint true if triggered by checkpoint
   */
  void truncateLog(long truncateLSN, boolean checkpoint) {
    int fileno = getFileNumber(truncateLSN);
    // never delete files from the oldest file number that must be kept
    if (fileno >= oldestFileNumber) {
      fileno = oldestFileNumber;
    }

    try {
      // The file cache first drops everything below fileno, waiting for readers to release it. No
      // cached handle outlives its deleted file, and later acquires of those files fail. fileno 0
      // gives clear(-1), which drops nothing.
      fileCache.clear(fileno - 1);
    } catch (IOException e) {
      throw new MinetraException(MinetraException.IO_ERROR, e);
    }

    try {
      synchronized (fileLock) {

        truncateLogFiles(fileno,truncateLSN,checkpoint);
      }
    } catch (MinetraException e) {
      throw translateException(e);
    }
  }

  /**
   * Writes a checkpoint and updates the checkpoint information in the
   * checkpoint file on all log directories
   *
   * @return The LSN of the checkpoint.
   */
   long checkpoint() {
    try {
      long checkpointLSN;
      
      synchronized (checkpointLock) {
        
        long currentLSN = getNextLSN();
        
        long dirtyPagesRedoLSN = server.getBufferPool().getOldestRedoLSN();

        // systemRedoLSN is the earlier of the oldest prepared LSN and the oldest dirty page redo
        // LSN. On the primary it is lowered further to the oldest bootstrap log LSN when that is
        // non-zero, then capped at the current end of the log.
        long systemRedoLSN = Math.min(server.getTransactionManager().getMinPreparedLSN(), dirtyPagesRedoLSN);

        if (server.isPrimary()) {
          long bootstrapRedoLSN = server.getOldestLogLsn();
          if (bootstrapRedoLSN != 0 && systemRedoLSN > bootstrapRedoLSN) {
            systemRedoLSN = bootstrapRedoLSN;
          }
        }
              
        if (systemRedoLSN > currentLSN) {
          systemRedoLSN = currentLSN;
        }
        
        // Leaves out prepared transactions and the bootstrap LSN, so it is never below
        // systemRedoLSN, as recover requires.
        long redoAllRecodsLSN = Math.min(dirtyPagesRedoLSN, currentLSN);
        checkpointLSN = server.getTransactionManager().writeCheckpoint(systemRedoLSN, redoAllRecodsLSN);
        finishCheckpoint(checkpointLSN, systemRedoLSN);
      } // synchronized (checkpointLock)
  
        return checkpointLSN;
      } catch (MinetraException e) {
        throw translateException(e);
      }
    }

    /**
     * Finish the checkpoint
     */
    void finishCheckpoint(long checkpointLSN, long systemRedoLSN) {
      server.setCheckpointPending(false);
      // The checkpoint record is forced before its LSN is written at offset 0, so the checkpoint
      // file never points at a record not yet on disk.
      flushToLSN(checkpointLSN);
      synchronized(checkpointFile){
        writeLongToLogDirs(checkpointLSN, 0);
      }
      // queueOldPages gets the previous checkpoint LSN, since checkpointData changes only on the
      // next line.
      server.getBufferPool().queueOldPages(checkpointData.getCheckpointLSN());
      checkpointData.set(checkpointLSN, systemRedoLSN);
  
      long globallyOldestUndoLSN = server.getGloballyOldestUndoLSN();
      // Log before the smaller of systemRedoLSN and the globally oldest undo LSN may go;
      // truncateLog also keeps every file from oldestFileNumber on.
      long truncateLSN = Math.min(systemRedoLSN, globallyOldestUndoLSN);
      if (server.canDeleteLogs()) {
        truncateLog(truncateLSN, true);
      }
    }


  /**
   * Gets the last checkpoint data
   *
   * @return the data
   */
  CheckpointState getCheckpointData() {
    return checkpointData.copy();
  }


    /**
     * A sequential reader of the log records in the primary log directory.
     */
    private final class LogReader {

      /** The LSN of the current record. */
      private long recordStartLSN;

      /** The LSN of the next record to read. */
      private long nextLSN;

      /** The current file number. */
      private int fileNumber;

      /** The opened file. */
      private RandomAccessSource file;

      /** The LSN from the last page header read, or 0. */
      private long pageHeaderLSN;

      /**
       * Constructs a log reader.
       *
       * @param startLSN the start LSN
       * @throws IOException if file I/O fails.
       */
      LogReader(long startLSN) throws IOException {
        this.nextLSN = startLSN;
        fileNumber = getFileNumber(startLSN);

        try {
          // The header of the starting page is read first, so readRecord knows how far the page is
          // written; the reader then returns to the LSN.
          file = storage.openLogFile(getPrimaryLogPath(), fileNumber, "r", ExtensionMode.WAL_FALLBACK_LOG, true);
          long pos = getFileOffset(startLSN);
          long pageStart = roundDownToPageLSN(pos);
          file.seek(pageStart);
          readPageHeader();
          file.seek(pos);
        } catch (IOException e) {
          if (file != null) {
            try {
              file.close();
              file = null;
            } catch (IOException ignored) {
            }
          }
          throw e;
        }
      }

      /**
       * Opens the next file.
       *
       * @return <code>true</code> if there is a next, non-empty file.
       * @throws IOException if file I/O fails.
       */
      private boolean openNextFile() throws IOException {
        int nextFileno = fileNumber + 1;
        // Reading ends at a missing or empty next file.
        RandomAccessSource nextFile = storage.openExistingLogFile(getPrimaryLogPath(), nextFileno, "r", ExtensionMode.WAL_FALLBACK_LOG);
        if (nextFile == null) {
          return false;
        }
        fileNumber = nextFileno;
        file.close();
        file = nextFile;
        readPageHeader();
        // A new file's first record sits right after its first page header.
        recordStartLSN = ((long) fileNumber << 32) + 8;

        return true;
      }

      /**
       * Reads the next log record.
       *
       * @return the record, or null if there is no next record.
       * @throws IOException if file I/O fails.
       */
      byte[] readRecord() throws IOException {
        recordStartLSN = nextLSN;
        do {
          // The record at recordStartLSN counts as written only if the current page header is at
          // or beyond it; otherwise the next file is tried.
          if (recordStartLSN <= pageHeaderLSN) {
            int length = file.readInt();
            if (length <= 0) {
              closeFile();
              return null;
            }
            long lsn = recordStartLSN + 4;
            // When the length prefix ends exactly at the page end, the body starts after the next
            // header, which must be non-zero.
            if (roundDownToPageLSN(lsn) == lsn) {
              try {
                readPageHeader();
              } catch (EOFException e) {
                closeFile();
                return null;
              }
              if (pageHeaderLSN == 0) {
                closeFile();
                return null;
              }
              lsn += 8;
            }
            byte[] record = new byte[length];
            int offset = 0;
            while (offset < length) {
              // A continuation page whose header is below the record's start never received this
              // record, so the record is incomplete and reading ends.
              if (recordStartLSN > pageHeaderLSN) {
                closeFile();
                return null;
              }
              long pageEnd = roundUpToPageLSN(lsn);
              int copy = Math.min((int) (pageEnd - lsn), length - offset);
              int bytes = file.read(record, offset, copy);
              if (bytes < copy) {
                closeFile();
                return null;
              }
              offset += bytes;
              lsn += bytes;
              int remaining = (int) (roundUpToPageLSN(lsn) - lsn);
              // Four or more bytes left means the record ended and the next length prefix fits
              // here. Fewer means the writer skipped them, so reading moves to the next page
              // header.
              if (remaining >= 4) {
                continue;
              }
              int skipped = file.skipBytes(remaining);
              if (skipped < remaining) {
                closeFile();
                return null;
              }
              lsn += remaining;
              lsn += 8;
              try {
                readPageHeader();
              } catch (EOFException e) {
                // A header missing at the end of the file counts as 0, so the next call moves on
                // to the next file.
                pageHeaderLSN = 0;
              }
            }
            nextLSN = lsn;
            return record;
          }
        } while (openNextFile());
        closeFile();
        return null;
      }

      /**
       * Reads the next file page header.
       *
       * @throws IOException if file I/O fails.
       */
      private void readPageHeader() throws IOException {
        long pageOffset = file.getFilePointer();
        long lsn = readLong(file);
        if (lsn != 0) {
          long fileid = getFileNumber(lsn);
          long lsnOffset = getFileOffset(lsn);
          // A non-zero header must name this file and an offset at most one page past the page
          // start. Anything else is stale data and ends reading like end of file.
          if (fileid != fileNumber || lsnOffset > pageOffset + pageSize) {
            LOGGER.warn("Ignoring garbage log at LSN {}", Long.toHexString(((long)fileNumber << 32) + pageOffset));
            throw new EOFException();
          }
        }
        pageHeaderLSN = lsn;
      }

      /**
       * Gets the LSN of the current record.
       *
       * @return the LSN.
       */
      long getRecordLSN() {
        return recordStartLSN;
      }

      /**
       * Closes the underlying file.
       *
       * @throws IOException if file I/O fails.
       */
      private void closeFile() throws IOException {
        if (file != null) {
          file.close();
          file = null;
        }
      }

      /**
       * Closes this reader.
       *
       * @throws IOException if file I/O fails.
       */
      void close() throws IOException {
        closeFile();
      }
    }


  // ////////////////////////////////////////////////////////////
  // Federation/log node maintenance
  // ////////////////////////////////////////////////////////////

  void initLogDirectory(LogDirectory primaryDir, LogDirectory newDir, boolean primaryNode) {
    // Lock order is logBuffer, fileLock, checkpointFile. Holding all three stops appends, flushes
    // and checkpoint writes during the copy.
    synchronized (logBuffer) {
      waitWhileSuspended();
      try {
        synchronized (fileLock) {
          synchronized (checkpointFile) {
            storage.copyLogDirectory(primaryDir, newDir);
            // Only the primary node keeps files open in the new directory.
            if (primaryNode) {
              LogDir logDir = new LogDir(newDir, newDir.isUsable());
              logDirs.add(logDir);
              RandomAccessSource logFile = storage.openLogFile(newDir, outputFileNumber, "rw", ExtensionMode.WAL_FALLBACK_LOG, true);
              logDir.setOutputFile(logFile);
              RandomAccessSource cpf = storage.openCheckpointFile(newDir, false, "rwd");
              logDir.setCheckpointFile(cpf);
            }
          }
        }
      } catch (IOException e) {
        throw new MinetraException(MinetraException.IO_ERROR, e);
      }
    }
  }



  /** Reverts renamed files in the primary log directory to their original names.
   * @throws IOException if file I/O fails
   */
  void revertFileNames() throws IOException {
    storage.revertFileNames(getPrimaryLogPath());
  }

  void retireLogDirectory(LogNode node, int idx, LogDirectory removeDir) {
    if (node.isPrimary()) {
      removePrimaryLogDir(idx);
    } else {
      dropLogDirectory(removeDir);
    } 
  }
  
  private void dropLogDirectory(LogDirectory removeDir) {
    deleteLogDirectory(removeDir);
  }

  private void removePrimaryLogDir(int idx) { 
    synchronized (logBuffer) { 
      waitWhileSuspended();
      synchronized(fileLock) {
        synchronized(checkpointFile){
          LogDir logDir = getLogDir(idx);
          
          // close files first
          try {
            RandomAccessSource cpFile = logDir.getCheckpointFile();
            if(cpFile != null) {
              cpFile.close();
            }
            RandomAccessSource outFile = logDir.getOutputFile();
            if(outFile != null) {
              outFile.close();
            }
          } catch (IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
          }
          
          // then delete
          deleteLogDirectory(logDir.getPath());
          
          // Later directories shift down one index.
          logDirs.remove(idx);
        }
      }
    }
  }

  
  /**
   * Creates the log directories and the initial id, checkpoint and log files in them.
   * The files must not exist yet.
   */ 
  static void createLogDirectories(LogConfiguration logConfig, int pageSize, long logId) {
    try {      
      for(LogDirectory path : logConfig.getLogDirectories()){
        File dir = path.getAbsoluteDir();
        if(!(dir.exists() || dir.mkdirs())) {
          throw new MinetraException(MinetraException.INVALID_PARAMETER, "Could not create " + dir.getAbsolutePath());
        }
        if(!dir.isDirectory()) {
          throw new MinetraException(MinetraException.INVALID_PARAMETER, dir.getAbsolutePath() + " is not a directory");
        }
        
        File idf = new File(dir, ID_FILE_NAME);
        File cpf = new File(dir, CHECKPOINT_FILE_NAME);
        
        String logfilename0 = getLogFileName(0);
        File lf0 = new File(dir, logfilename0);

        String logfilename1 = getLogFileName(1);
        File lf1 = new File(dir, logfilename1);

        // All four files are created before any is written, and an existing file aborts with no
        // cleanup. Cleanup runs only on IOException, and then deletes every usable configured
        // directory entirely.
        if (!idf.createNewFile()) {
          throw new MinetraException(MinetraException.INVALID_PARAMETER, "The file " + idf.getAbsolutePath() + " already exists");
        }
        if (!cpf.createNewFile()) {
          throw new MinetraException(MinetraException.INVALID_PARAMETER, "The file " + cpf.getAbsolutePath() + " already exists");
        }
        if (!lf0.createNewFile()) {
          throw new MinetraException(MinetraException.INVALID_PARAMETER, "The file " + lf0.getAbsolutePath() + " already exists");
        }
        if (!lf1.createNewFile()) {
          throw new MinetraException(MinetraException.INVALID_PARAMETER, "The file " + lf1.getAbsolutePath() + " already exists");
        }
        
        writeIdFile(idf,logId);
        // File 0 holds the initial checkpoint record at LSN 8, file 1 stays empty as the
        // pre-created next file, and the checkpoint file points at LSN 8.
        writeFirstLogFile(lf0,8,pageSize);
        writeCheckpointFile(cpf,8);
      }
    } catch (IOException e) {
      cleanupLogDirectories(logConfig);
      throw new MinetraException(MinetraException.IO_ERROR, e);
    }
  }

  private static void writeIdFile(File idf, long logId) throws IOException {
    RandomAccessSource idFile = new RandomAccessFileWrapper(idf, "rw");
    // The 8 bytes verifyLogDirId reads back.
    LogManager.writeLong(idFile,logId);
    idFile.getChannel().force(true);
    idFile.close();
  }

  public static void resetLogDirectory(String nodeName, String logPath, int pageSize, long ckptLSN){

    try {
      // Applies only to nodes not named "primary".
      if(nodeName.equals("primary")) {
        throw new MinetraException(MinetraException.CANNOT_RESET_PRIMARY_LOG_DIRECTORY);
      }

      File logDir = new File(logPath);
      if(!logDir.isDirectory()) {
        throw new MinetraException(MinetraException.INVALID_PARAMETER, logDir.getAbsolutePath() + " is not a directory");
      }
      
      File cpf = new File(logDir, CHECKPOINT_FILE_NAME);
      if(!cpf.isFile()) {
        throw new MinetraException(MinetraException.INVALID_PARAMETER, 
          "The checkpoint file " + cpf.getAbsolutePath() + " does not exists");
      }
      
      //clean existing log files
      File[] files = logDir.listFiles(new FilenameFilter(){
        @Override
        public boolean accept(File dir, String name) {
          Matcher matcher = FederationBootstrap.LOG_FILE_PATTERN.matcher(name);
          return matcher.matches();
        }
      });
      // All log files go first; the checkpoint file is kept and rewritten.
      for(File file : files){
        FileUtils2.deleteFile(file);
      }
      
      // Picks the smallest file number from 1 up whose start is at or beyond ckptLSN. ckptLSN
      // 0x3_0000_0100 gives file 4 and firstLSN 0x4_0000_0008; ckptLSN exactly 0x3_0000_0000 gives
      // file 3.
      long fileno = 1;
      while(ckptLSN > (fileno << 32)) {
        ++fileno;
      }
      
      long firstLSN = (fileno << 32) + 8;
      fileno = getFileNumber(firstLSN);
      String logfilename0 = getLogFileName((int)fileno);
      File lf0 = new File(logDir, logfilename0);

      // The following file is pre-created empty, as startNewLogFile does.
      String logfilename1 = getLogFileName((int)fileno + 1);
      File lf1 = new File(logDir, logfilename1);

      if (!lf0.createNewFile()) {
        throw new MinetraException(MinetraException.INVALID_PARAMETER, "The file " + lf0.getAbsolutePath() + " already exists");
      }
      if (!lf1.createNewFile()) {
        throw new MinetraException(MinetraException.INVALID_PARAMETER, "The file " + lf1.getAbsolutePath() + " already exists");
      }

      writeFirstLogFile(lf0,firstLSN,pageSize);
      writeCheckpointFile(cpf, firstLSN);
      
    } catch (IOException e) {
      throw new MinetraException(MinetraException.IO_ERROR, e);
    }
  }
    
  private static void writeFirstLogFile(File lf0, long firstLSN, int pageSize) throws IOException {
    RandomAccessSource logFile = new RandomAccessFileWrapper(lf0, "rw");
    // Builds the first page: header firstLSN, then at firstLSN a version 3 checkpoint record of
    // length 27. The record holds type 1, marker 0xff, version 3, systemRedoLSN and
    // redoAllRecordsLSN both firstLSN, and largest transaction id 0. 27 equals the version 3 entry
    // offset, so the transaction table is empty. A header equal to the record's LSN marks it as
    // written.
    LogManager.writeLong(logFile, firstLSN);
    logFile.writeInt(27);
    logFile.writeByte(1);
    logFile.writeByte(0xff);
    logFile.writeByte(3);
    LogManager.writeLong(logFile, firstLSN);
    LogManager.writeLong(logFile, firstLSN);
    
    // no active transactions
    LogManager.writeLong(logFile, 0);
    // The page is padded to full size with zeros, so nothing after the record reads as written.
    logFile.setLength(pageSize);
    // force(true) also persists file metadata such as the new length.
    logFile.getChannel().force(true);
    logFile.close();
  }   

  private static void writeCheckpointFile(File cpf, long firstLSN) throws IOException {
    RandomAccessSource checkpointFile = new RandomAccessFileWrapper(cpf, "rw");
    // Offset 0 gets the checkpoint LSN and offset 8 a first LSN of 0. Flags and bump LSN already
    // in a reused file stay as they are.
    LogManager.writeLong(checkpointFile, firstLSN);
    checkpointFile.seek(8);

    LogManager.writeLong(checkpointFile, 0);
    checkpointFile.getChannel().force(true);
    checkpointFile.close();
  }

  static void cleanupLogDirectories(LogConfiguration logConfig) {
    for(LogDirectory path : logConfig.getLogDirectories()){
        if(!path.isUsable()){
            continue;
        }
        FileUtils2.deleteEntry(path.getAbsoluteDir(), true);
    }
  }

  void deleteLogDirectories(LogConfiguration logConfig) {
    for(LogDirectory path : logConfig.getLogDirectories()){
      if(!path.isUsable()){
        continue;
      }
      deleteLogDirectory(path);
    }
  } 

  void deleteLogDirectory(LogDirectory path){
    try {
      storage.deleteLogDirectory(path);
    } catch (IOException ioe) {
      throw new MinetraException(MinetraException.IO_ERROR, ioe);
    }
  }

  void setOldestFileNumber(int oldest) {
    this.oldestFileNumber = oldest;
  }

  // ///////////////////////////////////////////////////////////
  // Logging daemon
  // ///////////////////////////////////////////////////////////

  /**
   * Determines the LSN from which to start reading log records.
   *
   * @param lsn the input LSN.
   * @return 0 if the LSN is beyond the next LSN, otherwise the first position after the header of the page of the LSN.
   */
  long getNextRecordLSN(long lsn) {
    long masterNextLSN = getNextLSN();
    if (lsn > masterNextLSN) {
      return 0L;
    }
    // The start of the page's data, which may fall inside a record begun earlier. With 4096,
    // 0x1_0000_1234 gives 0x1_0000_1008.
    return roundDownToPageLSN(lsn) + 8;
  }

  /**
   * Reads forced log data starting at the given LSN, filling the byte array
   * with what fits in it.
   *
   * @param lsn the LSN of the first record.
   * @param record a byte array with enough room for a page and the header.
   * @return the next LSN to read from.
   */
  long readLogRecords(long lsn, byte[] record) {
    // Length 0 in the first two bytes tells the caller nothing was returned.
    Page.writeShort(record, 0, 0);
    long last;
    synchronized (this) { // wait for some records to be forced
      // Only forced data is handed out; the wait for a force lasts at most 10 s.
      if (lsn >= firstNonForcedLSN) {
        try {
          wait(10000);
        } catch (InterruptedException e) {
          // let the caller deal with it
        }
      }
      if (lsn >= firstNonForcedLSN) {
        return lsn; // still no records forced, check again later.
      }
      last = firstNonForcedLSN;
    }
  
    synchronized (logBuffer) {
      // Output layout: short length at 0, start LSN at 2, page header at 10, data from 18, so
      // record needs pageSize + 10 bytes. When data runs to the page end, the returned LSN skips
      // the next header. Example with pageSize 4096: posInBuf 4200 and forced end at buffer offset
      // 9000 give length 3992 and next LSN lsn + 4000.
      if (lsn >= bufferStartLSN) { // read from log buffer
        int posInBuf = (int) (lsn - bufferStartLSN);
        int pageStart = roundDownToPage(posInBuf);
        int pageEnd = pageStart + pageSize;
        int lastInBuf = (int) (last - bufferStartLSN);
        int length;
        long nextLSN;
        if (lastInBuf < pageEnd) { // exclusive end
          length = lastInBuf - posInBuf;
          nextLSN = lsn + length;
        }
        else {
          length = pageEnd - posInBuf;
          nextLSN = lsn + length + 8;
        }
        assert length > 0 : length;
    
        long pageLSN = logBuffer.getLong(pageStart);
        Page.writeShort(record, 0, length);
        Page.writeLong(record, 2, lsn);
        Page.writeLong(record, 10, pageLSN);

        int oldpos = logBuffer.position();
        if (oldpos < posInBuf + length) {
          throw new MinetraException(MinetraException.INTERNAL_ERROR,
                  "Reading log records from lsn " + Long.toHexString(lsn) +
                  " with length " + Integer.toHexString(length) + " beyond current buffer position at " +
                  Long.toHexString(bufferStartLSN) + " + " + Integer.toHexString(oldpos));
        }

        try {
          logBuffer.position(posInBuf);
          logBuffer.get(record, 18, length);
        } finally {
          logBuffer.position(oldpos);
        }
        return nextLSN;
      }
    } // not in the buffer, so read a page from the file
    // From disk the whole page is read from its start, so the header lands at offset 10 and data
    // at 18, as with the buffer. Length and start LSN are then set to leave out the header,
    // whatever LSN was asked for.
    try {
      long pageStart = roundDownToPageLSN(lsn);
      long pageEnd = pageStart + pageSize;
      int length;
      long nextLSN;
      if (last < pageEnd) { // exclusive end
        length = (int) (last - pageStart);
        nextLSN = last;
      }
      else {
        length = pageSize;
        nextLSN = pageEnd + 8;
      }

      long pos = getFileOffset(pageStart);
      int bytes;
      RandomAccessSource raf = getFileForLSN(pageStart);
      try {
        raf.seek(pos);
        bytes = raf.read(record, 10, length);
      } finally {
        releaseFile(pageStart, raf);
      }
      if (bytes >= 0) {
        if (bytes < length) {
          throw new EOFException("Reading " + length + " bytes at lsn " + pageStart);
        }
        Page.writeShort(record, 0, length - 8);
        Page.writeLong(record, 2, pageStart + 8);
        return nextLSN;
      } else {
        // end of file reached: continue with the first record of the next file
        return ((long)(getFileNumber(lsn) + 1) << 32) + 8;
      }
    } catch (IOException ioe) {
      throw new MinetraException(MinetraException.IO_ERROR, ioe);
    }
  }

  /**
   * Writes a log record to the output file, at the specified LSN, for
   * replica usage.
   *
   * @param pageLSN   the LSN to write into the last page header.
   * @param lsn       the LSN.
   * @param length    the length of the record (within the byte array).
   * @param record    the record to write.
   * @return          true if a new log file was started
   */
  boolean writeReplicatedRecord(long pageLSN, long lsn, int length, byte[] record){
    assert length > 0 : length;
    int fileno = getFileNumber(lsn);
    boolean usedNewLogFile = false;
    try {
      synchronized(logBuffer){
        waitWhileSuspended();
        // The master's LSNs are reproduced exactly. A chunk for another file first switches this
        // replica to the next file, which must then be that file.
        if (fileno != outputFileNumber) {
          startNewLogFile();
          if (fileno != outputFileNumber) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR,
                    "Attempt to write log of file " + fileno + " to file " + outputFileNumber);
          }
          usedNewLogFile = true;
        }
        assert lsn >= bufferStartLSN + 8 : Long.toHexString(lsn);
        assert lsn <= bufferStartLSN + logBuffer.limit() - 4 : Long.toHexString(lsn);
        
        int posInBuf = (int) (lsn - bufferStartLSN);
        int pageStart = roundDownToPage(posInBuf);
  
        long endOfKnownContent = lsn + length;
        // The header is clamped below lsn + length so it never claims a record whose bytes have
        // not all arrived. A chunk of 0x100 bytes at 0x2_0000_1010 with pageLSN 0x2_0000_1200
        // stores 0x2_0000_110F.
        logBuffer.putLong(pageStart, pageLSN >= endOfKnownContent ? endOfKnownContent - 1 : pageLSN);
        
        // Bytes between lsn and the buffer position were received before. They must match the
        // incoming bytes exactly, and only the rest is appended.
        int overlap = logBuffer.position() - posInBuf;
        assert overlap >= 0 : overlap;
        if (overlap > length) {
          throw new MinetraException(MinetraException.INTERNAL_ERROR,
                  "Replica ahead of master at lsn = " + Long.toHexString(lsn) + " length = " + Integer.toHexString(length) +
                  " bufStart = " + Long.toHexString(bufferStartLSN) + " bufPos = " + Integer.toHexString(logBuffer.position()));
        }
  
        int i;
        logBuffer.position(posInBuf);
        for (i = 0; i < overlap; i++) {
          if (logBuffer.get() != record[i]) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR,
                    "Inconsistent log data at lsn " + Long.toHexString(bufferStartLSN + logBuffer.position()) + ", did you run a regular server on this replica?");
          }
        }
        logBuffer.put(record, overlap, length - overlap);
  
        if (logBuffer.position() == pageStart + pageSize) {
          advanceBuffer(false);
        }
        updateNextLSN();
      }   
      return usedNewLogFile;
    } catch (MinetraException e) {
      throw translateException(e);
    } 
  }
  
  /**
   * A stream that reads log records for replication, from the log buffer or the log files.
   */
  final class LogRecordStream {

    /** The current LSN. */
    private long recordStartLSN;
    
    /** The next LSN to read. */
    private long nextLSN;
    
    /** The record length buffer. */
    private final byte[] lengthBuf = new byte[4];
    
    /** The current state: 0 running, 1 finished, 2 terminated. */
    private volatile int state;

    /**
     * Constructs a LogRecordStream.
     *
     * @param lsn the LSN from which to start reading.
     */
    LogRecordStream(long lsn) {
      nextLSN = lsn;
    }

    private int readFromBuffer(byte[] buf, int off, int len, boolean checkEOF) throws IOException {
      synchronized (logBuffer) {
        if (nextLSN >= bufferStartLSN) {
          // Waits while the buffer has nothing new at nextLSN, or, at a record start, while the
          // page header is still below nextLSN. In this class notifyAll on logBuffer comes from
          // notifyReaders, terminate, signalEndOfLog and resumeDiskWrites. Any state but 0 returns
          // 0.
          while ((nextLSN >= bufferStartLSN + logBuffer.position())
                  || (checkEOF && nextLSN >= bufferStartLSN && nextLSN > logBuffer.getLong(roundDownToPage((int) (nextLSN - bufferStartLSN))))) {
            if (state != 0) {
              return 0; // will exit in the caller
            } else {
              try {
                logBuffer.wait();
              } catch (InterruptedException e) {
                // try again
              }
            }
          }
          if (state == 2) {
            return 0; // will exit in the caller
          } else if (nextLSN >= bufferStartLSN) { // read from log buffer
            int oldpos = logBuffer.position();
            try {
              int newpos = (int) (nextLSN - bufferStartLSN);
              assert newpos < oldpos;
              logBuffer.position(newpos);
              int copy = Math.min(oldpos - newpos, len);
              logBuffer.get(buf, off, copy);
              return copy;
            } finally {
              logBuffer.position(oldpos);
            }
          }
        }
      }
      // read from the file without holding the buffer lock
      long rafLSN = nextLSN;
      RandomAccessSource raf = getFileForLSN(nextLSN);
      int bytes;
      try {
        if (checkEOF) {
          long pageStart = roundDownToPageLSN(nextLSN);
          raf.seek(getFileOffset(pageStart));
          long pageLSN;
          try {
            pageLSN = readLong(raf);
          } catch (EOFException eof) {
            pageLSN = 0L;
          }

          if (nextLSN > pageLSN) {
            // beyond the data written to this file: switch to the next log file
            nextLSN = ((long) (getFileNumber(nextLSN) + 1) << 32) + 8;
            // -1 makes readAcrossPages retry at the new LSN.
            return -1;
          }
        }
        raf.seek(getFileOffset(nextLSN));
        bytes = raf.read(buf, off, len);
      } finally {
        releaseFile(rafLSN, raf);
      }
      if (bytes >= 0) {
        return bytes;
      }
      throw new EOFException("Reading " + len + " bytes at LSN " + nextLSN);
    }

    /**
     * Reads from the log, not crossing a page boundary.
     *
     * @param buf the data buffer to fill
     * @param off the offset within the data buffer
     * @param len the maximum number of bytes we are allowed to read
     * @param checkEOF true when starting a new record, which checks the page header for the end of the written log
     * @return number of bytes we have actually read
     */
    private int readAcrossPages(byte[] buf, int off, int len, boolean checkEOF) throws IOException {
      int length = len;
      int bytes;
      do {
        // A length prefix is read without a page cap since it never straddles a page. Body reads
        // stop at the page end.
        if (checkEOF) {
          recordStartLSN = nextLSN;
        }
        else {
          long pageEnd = roundUpToPageLSN(nextLSN);
          int max = (int) (pageEnd - nextLSN);
          if (length > max) {
            length = max;
          }
        }
        bytes = readFromBuffer(buf, off, length, checkEOF);
      } while (bytes == -1);
      nextLSN += bytes;
      // Reaching a page start skips its header.
      if ((nextLSN & (pageSize - 1)) == 0) {
        nextLSN += 8;
      }
      return bytes;
    }

    /**
     * Reads the next log record.
     *
     * @return the log record, or null if there is no next record.
     */
    byte[] readRecord() {
      try {
        for (;;) {
          // process the next log record
          int bytes;
          long lastCompleteLSN = recordStartLSN;
          bytes = readAcrossPages(lengthBuf, 0, 4, true);
          if (bytes < 4) {
            // A short length read is an error in state 0. In state 1 the log has been read to its
            // end and this node takes over writing. In state 2 the stream stops.
            switch (state) {
            case 0:
              throw new EOFException("Reading length of LSN " + Long.toHexString(nextLSN) + " found " + bytes + " bytes");
            case 1: {
              finishRedo(lastCompleteLSN);
              return null;
            }
            default: {
              return null;
            }
            }
          }
          int length = Page.readInt(lengthBuf, 0);
          if (length <= 0) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "Log record with LSN " + Long.toHexString(recordStartLSN) + " has length " + length);
          }

          byte[] record = new byte[length];
          int offset = 0;
          while (offset < length) {
            bytes = readAcrossPages(record, offset, length - offset, false);
            if (state == 2) {
              return null;
            }
            if (bytes == 0) {
              assert state == 1 : state;
              finishRedo(lastCompleteLSN);
              return null;
            }
            offset += bytes;
          }
          
          long pageEnd = roundUpToPageLSN(nextLSN);
          long remaining = pageEnd - nextLSN;
          if (remaining < 4) {
            // no room for the next record length on this page
            nextLSN = pageEnd + 8;
          }
          return record;
        }
      } catch (IOException ioe) {
        throw new MinetraException(MinetraException.IO_ERROR, ioe);
      }
    }

    /**
     * Terminates the stream and switches the log manager to a new log file for writing.
     * @param lastCompleteLSN the LSN of the last complete record
     * @throws IOException if file I/O fails
     * @throws MinetraException if switching fails
     */
    private void finishRedo(long lastCompleteLSN) throws IOException, MinetraException {
      // State 2 stops further reads first. Lock order is this, then logBuffer, as in flushToLSN.
      state = 2;
      synchronized (LogManager.this) {
        try {
          synchronized (logBuffer) {
            startNewLogFile();
            // The new file's first record position; loadTailBuffer then sees offset 8 and starts a
            // clean page.
            firstNonForcedLSN = ((long)outputFileNumber << 32) + 8;
            loadTailBuffer(lastCompleteLSN);
          }
        } catch (MinetraException e) {
          throw translateException(e);
        }
      }
    }

    /**
     * Gets the LSN of the current record.
     * @return the LSN of the current record.
     */
    long getRecordLSN() {
      return recordStartLSN;
    }

    /**
     * Gets the LSN at which the next record will be read.
     * @return the LSN of the next record.
     */
    long getNextLSN() {
      return nextLSN;
    }

    /** Wakes up blocked readers. */
    void notifyReaders(){
      synchronized (logBuffer) {
        logBuffer.notifyAll();
      }
    }

    /**
     * Aborts reading of the log.
     */
    void terminate(){
      synchronized (logBuffer) {
        state = 2;
        logBuffer.notifyAll();
      }
    }
  
    /** Signals the end of the log, so that reading finishes at the end of the available records */
    void signalEndOfLog() {
      synchronized (logBuffer) {
        state = 1;
        logBuffer.notifyAll();
      }
    }
  }

  /**
   * Gets the current bump lsn.
   *
   * @return the bump lsn
   */
  long getBumpLSN() {
    synchronized (bumpLock) {
      return bumpLSN;
    }
  }
  
  /**
   * Sets the current bump lsn, if larger.
   * 
   * @param lsn lsn to set
   */
  void setBumpLSN(long lsn) {
    synchronized (bumpLock) {
      if (lsn > bumpLSN) {
        bumpLSN = lsn;
      }
    }
  }
  
  /**
   * Waits while disk writes are suspended, using logBuffer.wait().
   */
  private void waitWhileSuspended() {
    assert Thread.holdsLock(logBuffer);
    boolean interrupted = false;
    while (suspended) {
      try {
          logBuffer.wait(); // spurious wakeup OK
      } catch (InterruptedException ignored) {
        interrupted = true;
      }
    }
    if (interrupted) {
      // The interrupt flag is restored after the wait ends, not acted upon.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Suspends all writes to log and data files and caches.
   * 
   * @param checkpoint flag
   */
  void suspendDiskWrites(boolean checkpoint) {
    if (checkpointer != null) {
      // The checkpointer is suspended first and resumed last, the reverse of the flag.
      checkpointer.pauseDiskWrites(checkpoint);
    }
    synchronized (logBuffer) {
      suspended = true;
    }
  }
  
  /**
   * Resumes all writes to log and data files and caches.
   */
  void resumeDiskWrites() {
    synchronized (logBuffer) {
      suspended = false;
      logBuffer.notifyAll();
    }
    if (checkpointer != null) {
      checkpointer.resumeDiskWrites();
    }
  }
  
  /**
   * Sets the debug mode flag for the Checkpointer.
   * 
   * @param value true to set debug mode, false to unset
   */
  void setDebugMode(boolean value) {
    checkpointer.setDebugMode(value);
  }
  
  /**
   * Force checkpoint.
   */
  void createCheckpoint() {
    checkpointer.awaitAcknowledged();
  }
  
  /** Destroys the checkpointer.
   */
  void destroyCheckpointer() {
    checkpointer.destroyCheckpointer();
  }

  /**
   * Validates an allocation LSN read from a segment page header.
   * @param allocLSN the LSN to validate
   * @param temporarySegmentPage true when allocLSN is an LSN of a segment page belonging to an external temporary index
   * @return true if valid
   */
  boolean isValidLSN(long allocLSN, boolean temporarySegmentPage) {
    if (temporarySegmentPage) {
      if (allocLSN > 0) {
        return true;
      } else {
        return false;
      }
    }

    // pageSize divides 2^32, so the remainder is the offset inside the page. With 4096,
    // 0x2_0000_1004 gives 4, which points into the header and is invalid. An allocLSN of 0 is
    // always valid.
    long pageOffsetLSN = allocLSN % pageSize;
    if (allocLSN != 0L &&
            (allocLSN < 0
                    || allocLSN >= getNextLSN() // must not point beyond the end of the log
                    || pageOffsetLSN < 8)) {    // must not point into a page header
      return false;
    } else {
      return true;
    }
  }

  /**
   * Marks checkpoint valid.
   */
  void markCheckpointValid() {
    try {
      checkpointFile.seek(16);
      long flags = readLong(checkpointFile);
      // Sets bit 2, which recover clears, and clears bit 4, which setReplicaFlag sets.
      flags |= 2L;
      flags &= ~4L;
      writeLongToLogDirs(flags, 16L);
    } catch (IOException e) {
      throw new MinetraException(MinetraException.IO_ERROR, e);
    } catch (MinetraException e) {
      throw translateException(e);
    }
  }
  
  /**
   * Find secondary nodes without a valid checkpoint
   *
   * @return set of names of these secondary nodes
   */
  Collection<String> findUncheckedNodes(){
    Collection<String> violations = Sets.newLinkedHashSet();
    forEachNodeFile(new NodeFileAction(){
      @Override
      public void process(RandomAccessSource file, String nodeName){
        try {
          file.seek(16L);
          long flags = readLong(file);
          boolean check = (flags & 2L) != 0L;
          if (!check) {
            violations.add(nodeName);
          }
        } catch (IOException e) {
          throw new MinetraException(MinetraException.IO_ERROR, e);
        }
      }
    }, true);
    return violations;
  }
  
  /**
   * Gets largest secondary checkpoint LSN
   *
   * @return largest secondary checkpoint LSN, 0 if no secondary checkpoint exist
   */
  long getLargestSecondaryCheckpointLSN() {
    final List<Long> secondaryCpLsns = Lists.newArrayList();
    forEachNodeFile(new NodeFileAction(){
      @Override
      public void process(RandomAccessSource file, String nodeName){
        try {
          file.seek(0L);
          long checkpointLSN  = readLong(file);
          secondaryCpLsns.add(checkpointLSN);
        } catch (IOException e) {
          throw new MinetraException(MinetraException.IO_ERROR, e);
        }
      }
    }, true);

    // 0 when there are no secondary nodes.
    long largestLSN = 0;
    for (long lsn : secondaryCpLsns) {
      if (lsn > largestLSN) {
        largestLSN = lsn;
      }
    }
    return largestLSN;
  }
  
  /**
   * Update secondaries bumpLSN
   *
   */
  void updateSecondaryBumpLSNs(final long newBumpLSN) {
    forEachNodeFile(new NodeFileAction(){
      @Override
      public void process(RandomAccessSource file, String nodeName){
        try {
          long oldBumpLSN = 0;
          if (file.length() >= 32) {
            file.seek(24);
            oldBumpLSN = readLong(file);
          }
          // A stored bump LSN is never lowered; a file shorter than 32 bytes counts as 0. The
          // value goes to every directory of that node.
          long bumpLSN = Math.max(oldBumpLSN, newBumpLSN);
          writeLongToRemoteNode(bumpLSN, 24L, nodeName);
        } catch (IOException e) {
          throw new MinetraException(MinetraException.IO_ERROR, e);
        } catch (MinetraException e) {
          throw translateException(e);
        }
      }
    }, true);
  }
  
  /**
  * Opens each node's checkpoint file and executes the action on it.
  * @param skipPrimary true if primary node should be skipped
  * @param cfAction action to execute
  */
  private void forEachNodeFile(NodeFileAction cfAction, boolean skipPrimary) {
    try {
      for (MinetraNodeServerInfoIf node : server.getAllNodeServerInfo()) {

        // Nodes named "primary" are skipped. Each node's checkpoint file comes from its primary
        // directory, renamed from .log if needed, and is closed after the action.
        if(skipPrimary && node.getNodeName().equals("primary")) {
          continue;
        }

        LogNode rnode = server.getNodeOrFail(node.getNodeName());
        LogDirectory logPath = rnode.getLogConfiguration().getPrimaryDirectory();
        
        try (RandomAccessSource cpFile = storage.openCheckpointFile(logPath, true, "rw")) {
          cfAction.process(cpFile, node.getNodeName());
        }
      }
    } catch (IOException e) {
      throw new MinetraException(MinetraException.IO_ERROR, e);
    }
  }

  /**
   * Writes a long to a checkpoint file, opening it first if a log path is given
   */
 class LongWriter implements  Callable<Void> {

   private final long filePos;
   private final long value;
   private RandomAccessSource file;
   private final LogDirectory logPath;

   LongWriter(long v, long filePos, RandomAccessSource raf, LogDirectory lp){
     this.value = v;
     this.filePos = filePos;
     this.file = raf;
     this.logPath = lp;

   }
   
   @Override
   public Void call() throws IOException {
     // With a log path, the checkpoint file is opened and closed around this write, as for other
     // nodes. Otherwise the already open file is used and left open.
     if(logPath != null) {
       file = storage.openCheckpointFile(logPath,false,"rw");
     }
     try {
       file.seek(filePos);
       writeLong(file, value);
     } finally {
       if(logPath != null) {
         file.close();
       }
     }
     return null;
   }
 }

  /**
   * A log directory with its opened output and checkpoint files.
   */
  static final class LogDir {
    private final LogDirectory path;
    private boolean usable;
    private RandomAccessSource outputFile;
    private RandomAccessSource checkpointFile;

    public LogDir(LogDirectory lp, boolean usable) {
      this.path = lp;
      this.usable = usable;
    }

    public LogDirectory getPath() {
      return path;
    }

    public RandomAccessSource getOutputFile() {
      return outputFile;
    }

    public void setOutputFile(RandomAccessSource outputFile) {
      this.outputFile = outputFile;
    }

    public RandomAccessSource getCheckpointFile() {
      return checkpointFile;
    }

    public void setCheckpointFile(RandomAccessSource checkpointFile) {
      this.checkpointFile = checkpointFile;
    }

    synchronized boolean isUsable() {
      return usable;
    }

    synchronized void setUsable(boolean usable) {
      this.usable = usable;
    }
  }

  /**
   * An action on the checkpoint file of a node.
   */
  interface NodeFileAction {
    void process(RandomAccessSource file, String nodeName);
  }

}
