/*
 * Runs a local server, writable and in repair mode, whose bootstrap, logs and datafiles come from
 * a backup context. The context also maps paths to working names. Datafiles allocated during the
 * run are recorded in the context, so later lookups resolve them as ordinary files. Datafiles that
 * exist only in the backup are wrapped in a nested datafile that reads pages from the backup and
 * sends every page write to a separate page storage file, which then answers reads of those pages.
 * Bootstrap changes are handed to the context as pending bytes, and log record writes are dropped.
 */
package com.minetra.kernel;

import com.google.common.collect.Maps;
import com.minetra.core.FederationDriver;
import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;
import com.minetra.kernel.schema.ObjectFactory;
import com.minetra.kernel.schema.ServerType;
import com.minetra.util.Pair;
import com.minetra.util.RandomAccessFileWrapper;
import com.minetra.util.RandomAccessSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Backup server.
 */
final class BackupServer extends LocalServer {
  private static final Logger LOGGER = Loggers.getCoreLogger();
  private final WorkFileManager backupContext;
  /**
   * Becomes true once init has loaded the server; nothing here resets it.
   */
  private boolean started;

  /**
   * Constructs the server, then loads it from the context's bootstrap file with forceRecovery
   * passed through, so callers receive an instance that is already started.
   */
  static BackupServer create(FederationDriver driver, WorkFileManager backupContext, PageCacheImpl pageCache, boolean forceRecovery) {
    BackupServer server = new BackupServer(driver, pageCache, backupContext);
    server.init(forceRecovery);
    return server;
  }

  private BackupServer(FederationDriver driver, PageCacheImpl pageCache, WorkFileManager backupContext) {
    super(driver, pageCache);
    this.backupContext = backupContext;
  }

  private void init(boolean forceRec) {
    File bsFile = backupContext.getBootstrapFile();
    loadServer(bsFile.getPath(), null, 0, false, null, null, null, forceRec);
    started = true;
  }

  /**
   * Every path is first translated to its working name by the backup context, including the names
   * of page storage files.
   */
  @Override
  File resolveFile(String path) {
    String mapped = backupContext.getWorkName(path);
    return super.resolveFile(mapped);
  }

  boolean isStarted() {
    return started;
  }

  @Override
  protected boolean isWritable() {
    return true;
  }

  @Override
  public boolean isRepairMode() {
    return true;
  }

  /**
   * Returns a reduced configuration that keeps only the node name and primary path of the full
   * one.
   */
  @Override
  public LogConfiguration getLogConfiguration() {
    LogConfiguration full = super.getLogConfiguration();
    return new LogConfiguration(full.getNodeName(), full.getPrimaryPath());
  }

  /**
   * Logs are read from the backup's source for this node, not from a configured log directory.
   */
  @Override
  protected LogManager createLogManager(long logDirId) {
    FederationBackupReader backupReader = backupContext.getBackups();
    return new LogManager(this, getLogConfiguration(), backupReader.openNodeSource(getNodeName()), logDirId);
  }

  /**
   * After the normal allocation, the new file's name is registered under its segment id so
   * resolveDataFile later treats it as an ordinary file.
   */
  @Override
  DataFile allocateDataFile(String nodeName, boolean redo, Segment segment, String path, int numInSegment, boolean forceCreateOnPrimary) {
    DataFile datafile = super.allocateDataFile(nodeName, redo, segment, path, numInSegment, forceCreateOnPrimary);
    String fileName = datafile.getFilePath(false);
    backupContext.addMappedPath(segment.getId(), fileName);
    return datafile;
  }

  /**
   * Chooses between an ordinary and a backup datafile. The path is mapped to its working name, and
   * that name is looked up under the segment id. A hit means the file was allocated during this
   * run and is resolved normally through the recorded path. A miss means it exists only in the
   * backup and gets a BackupDatafile on the given path.
   */
  @Override
  protected DataFile resolveDataFile(Segment seg, String path, int fileid, String dbName, boolean doNotAccessFile, Map<String, String> renamedDatafiles) {
    File mapped = resolveFile(path);
    String externalPath = backupContext.lookupOriginalPath(seg.getId(), mapped.getName());
    if (externalPath != null) {
      return super.resolveDataFile(seg, externalPath, fileid, dbName, doNotAccessFile, renamedDatafiles);
    }
    else {
      return BackupDatafile.create(this, seg, path, fileid, doNotAccessFile);
    }
  }

  @Override
  protected boolean isBootstrapWritable() {
    return true;
  }

  @Override
  protected boolean parseBootstrap() throws IOException {
    // The bootstrap comes from the context's stream rather than from a file path.
    RandomAccessSource bsraf = backupContext.openStream();
    // Without a bootstrap stream in the backup, startup fails with MinetraException 452.
    if (bsraf == null) {
      throw new MinetraException(MinetraException.FEDERATION_NOT_FOUND);
    }
    readBootstrapVersioned(bsraf, null);
    return isBootstrapWritable();
  }

  @Override
  void rewriteBootstrap() {
    releaseBootstrapBackup();
  }

  @Override
  protected void closeBootstrap() throws IOException {
    // NOOP
  }

  /**
   * Serializes the current bootstrap into memory and gives the bytes to the context as a pending
   * backup; no file is written and redo is not consulted. IO errors are rethrown as
   * MinetraException.
   */
  @Override
  public void persistBootstrap(boolean redo) {
    Pair<ObjectFactory, ServerType> pair = createBootstrapPair();
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      FederationBootstrap.marshalServer(pair.second, pair.first, baos);
      backupContext.setPendingBackup(baos.toByteArray());
    }
    catch (IOException ioe) {
      throw new MinetraException(MinetraException.IO_ERROR, ioe);
    }
  }

  /**
   * Log records are discarded, so nothing produced in this run is appended to a log.
   */
  @Override
  void writeLogRecords(long recLSN, byte[]... logRecords) {
    // NOOP
  }

  @Override
  protected com.minetra.kernel.SyncBootstrap createSyncBootstrap(String bsFilename) {
    return null;
  }

  /**
   * Only validates and never changes anything. It rejects changes to the node named primary except
   * during startup, and it rejects any request that carries a log path.
   */
  @Override
  protected void updateNode(String nodeName, String host, int port, String logPath, boolean startup) {
    if (nodeName.equals("primary") && !startup) {
      throw new MinetraException(MinetraException.INVALID_PARAMETER, "Cannot update primary node");
    }
    if (logPath != null) {
      throw new MinetraException(MinetraException.INVALID_PARAMETER, "Cannot update node log path of node: " + nodeName + " in backup mode");
    }
  }

  /**
   * Backup datafiles are closed after the base cleanup so their page storage files are released,
   * and the backup context is closed last.
   */
  @Override
  protected void cleanupAtEnd() {
    super.cleanupAtEnd();
    for (DataFile datafile : getDataFiles()) {
      if (datafile instanceof BackupDatafile) {
        ((BackupDatafile) datafile).close();
      }
    }
    backupContext.close();
  }

  /**
   * A datafile which reads pages from the backup and keeps written pages in a
   * separate page storage.
   */
  private static final class BackupDatafile extends DataFile {
    private final FederationBackupReader backupReader; // backup the file is read from
    private final PageStorage pageStorage; // written pages (latest versions)
    private final int pageSize;

    static BackupDatafile create(BackupServer server, Segment seg, String path, int fileid, boolean doNotAccessFile) {
      // Use different name for page storage files (append .DBS).
      String name = seg.getDatabase().getName() + "-" + seg.getId() + "-" + seg.getDataFileCount() + ".MinetraDatabase.DBS";
      // For database "db", segment 3 and 2 existing datafiles, the name is
      // "db-3-2.MinetraDatabase.DBS". It is resolved through the working-name mapping.
      File pageStorageFile = server.resolveFile(name);

      BackupServer.LOGGER.debug("Creating new backup datafile: " + path + ", page storage: " + pageStorageFile);
      try {
        // The page storage file is opened read-write under the resolved name, and init runs only
        // after every field is set.
        PageStorage pageStorage = new PageStorage(new RandomAccessFileWrapper(pageStorageFile, "rw"),
            server.getPageSize(), pageStorageFile.getPath());
        FederationBackupReader backupReader = server.backupContext.getBackups();
        BackupDatafile datafile = new BackupDatafile(backupReader, pageStorage, server.getPageSize(), seg, path, fileid);
        datafile.init(doNotAccessFile);
        return datafile;
      }
      catch (IOException ioe) {
        throw new MinetraException(MinetraException.IO_ERROR, ioe);
      }
    }

    private BackupDatafile(FederationBackupReader backupReader, PageStorage pageStorage, int pageSize, Segment seg, String path, int fileid) {
      super(seg, null, path, fileid);
      this.backupReader = backupReader;
      this.pageSize = pageSize;
      this.pageStorage = pageStorage;
    }

    @Override
    protected void repairFileName() {
      // NOOP
    }

    /** 
     * Temporary segments need header initialization.
     */
    @Override
    protected boolean needsHeaderInit() {
      Segment seg = getSegment();
      return seg.isTemporary();
    }

    @Override
    synchronized void delete() {
      // NOOP
    }

    @Override
    String getFileName() {
      return getPath();
    }

    /**
     * Each open wraps the backup's copy of this path in a PageOrientedFile, so reads see pages
     * stored by earlier writes; read-only opens get the same view.
     */
    @Override
    protected RandomAccessSource createRandomAccessFile() throws IOException {
      return new PageOrientedFile(backupReader.getDatafile(getPath()));
    }

    @Override
    synchronized RandomAccessSource openReadOnly() throws IOException {
      return createRandomAccessFile();
    }

    @Override
    void setFile(File file) {
      throw new MinetraException(MinetraException.NOT_SUPPORTED);
    }

    @Override
    protected boolean exists() {
      return true; // backup file always exists
    }

    @Override
    protected void truncate() {
      // NOOP
    }

    /**
     * Close page storage.
     */
    public void close() {
      pageStorage.close();
    }

    /**
     * Overlays the page storage on one backup file. Reads and writes must be exactly one page at
     * the current file pointer, writes go only to the storage, and reads prefer a stored page over
     * the backup's. Stateful operations lock on the wrapped file, so a pointer lookup and the
     * access that follows cannot interleave with a seek made through this class.
     */
    private final class PageOrientedFile implements RandomAccessSource {
      private final RandomAccessSource wrappedFile;
      /**
       * Logical length: it starts at the backup length and is raised whenever a write reaches past
       * it.
       */
      private long length;

      /**
       * Length from backup datafile is used as initial length, after this we
       * update length based on maximum of filepointer (given at write time) and
       * this length.
       */
      private PageOrientedFile(RandomAccessSource backupRaf) throws IOException {
        this.wrappedFile = backupRaf;
        this.length = backupRaf.length();
      }

      @Override
      public void close() throws IOException {
        BackupServer.LOGGER.debug("Closing backup datafile: " + this);
        wrappedFile.close();
      }

      @Override
      public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException {
        synchronized (wrappedFile) {
          if (len != pageSize) {
            throw new IOException("Only page-oriented write supported, len: " + len + ", expected: " + pageSize);
          }
          final long fp = getFilePointer();
          // Example with 8192-byte pages: with length 20000, a write at pointer 16384 ends at
          // 24576, so length becomes 24576; a write at 0 leaves it unchanged.
          if (fp + pageSize > length) {
            length = fp + pageSize;
          }
          byte[] c = new byte[len]; // new buffer is required because the page cache contains this buffer
          System.arraycopy(b, off, c, 0, len);
          // The page goes to page storage only; the wrapped backup file is never written.
          pageStorage.writePage(fp, c);
        }
      }

      @Override
      public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        synchronized (wrappedFile) {
          if (len != pageSize) {
            throw new IOException("Only page-oriented reads supported, len: " + len + ", expected: " + pageSize);
          }
          final long fp = getFilePointer();
          // A stored page wins; null means the page was never written, and the backup's bytes are
          // read instead.
          byte[] c = pageStorage.readPage(fp);
          if (c != null) {
            if (len != c.length) {
              throw new IOException("Cached read, file pointer: " + fp + " - length must be " + c.length + ", was: " + len);
            }
            System.arraycopy(c, 0, b, off, len);
            return c.length;
          }
          return wrappedFile.read(b, off, len);
        }
      }

      @Override
      public void seek(long pos) throws IOException {
        synchronized (wrappedFile) {
          wrappedFile.seek(pos);
        }
      }

      @Override
      public long length() throws IOException {
        synchronized (wrappedFile) {
          return length;
        }
      }

      /**
       * Length changes only through writes; requests to set it are ignored.
       */
      @Override
      public void setLength(long newLength) throws IOException {
        // NOOP
      }

      @Override
      public long getFilePointer() throws IOException {
        synchronized (wrappedFile) {
          return wrappedFile.getFilePointer();
        }
      }

      @Override
      public FileChannel getChannel() {
        return new FederationBackupReader.FileChannelAdapter(this, wrappedFile);
      }

      /**
       * Whole-file reads come straight from the backup, so they are allowed only while no page has
       * been written; otherwise they would miss the stored pages.
       */
      @Override
      public void readFully(byte[] b) throws IOException {
        synchronized (wrappedFile) {
          if (!pageStorage.isEmpty()) {
            throw new IOException("Not supported");
          }
          wrappedFile.readFully(b);
        }
      }

      /**
       * Only whole-page reads and writes are supported; the typed accessors and skipBytes all
       * throw.
       */
      @Override
      public void writeByte(int v) throws IOException {
        throw new IOException("Not supported");
      }

      @Override
      public void writeInt(int v) throws IOException {
        throw new IOException("Not supported");
      }

      @Override
      public void writeLong(long v) throws IOException {
        throw new IOException("Not supported");
      }

      @Override
      public int readInt() throws IOException {
        throw new IOException("Not supported");
      }

      @Override
      public long readLong() throws IOException {
        throw new IOException("Not supported");
      }

      @Override
      public int skipBytes(int n) throws IOException {
        throw new IOException("Not supported");
      }

      @Override
      public String toString() {
        return wrappedFile.toString();
      }
    }

    /**
     * LRU cache of page contents keyed by logical file pointer. Access order moves each entry to
     * the end on get or put, and once a put leaves more than maxSize entries the least recently
     * used one is dropped. With maxSize 1024, adding a 1025th distinct page evicts the page
     * touched longest ago.
     */
    private static final class PageStorageCache extends LinkedHashMap<Long, byte[]> {
      private final int maxSize;

      PageStorageCache(int initialCapacity, float loadFactor, int maxSize) {
        super(initialCapacity, loadFactor, true); // make access ordered
        this.maxSize = maxSize;
      }

      @Override
      protected boolean removeEldestEntry(Map.Entry<Long, byte[]> eldest) {
        if (size() > maxSize) {
          return true;
        }
        return false;
      }
    }

    /**
     * Page storage keeps written pages in a separate file.
     */
    private static final class PageStorage {
      private RandomAccessSource raf; // working file
      private long length; // length, updated automatically when pages are written
      private final int pageSize; // in bytes
      private final String path; // for debugging & logging
      /**
       * Maps a page's logical file pointer to its offset in the working file; as a TreeMap its
       * first key is the lowest pointer, which checkPageAligned relies on.
       */
      private final Map<Long, Long> entries = Maps.newTreeMap();
      /**
       * Holds up to 1024 pages in memory; an evicted page is read again from the working file,
       * because entries keeps its offset.
       */
      private final PageStorageCache pageCache = new PageStorageCache(256, 0.75f, 1024);

      PageStorage(RandomAccessSource raf, int pageSize, String path) {
        this.raf = raf;
        this.pageSize = pageSize;
        this.path = path;
      }

      @Override
      public String toString() {
        return path;
      }

      /**
       * Clears both maps and closes the working file; raf is set to null even if close throws, so
       * every later read or write fails in checkOpen.
       */
      synchronized void close() {
        entries.clear();
        pageCache.clear();
        if (raf != null) {
          try {
            raf.close();
          }
          catch (IOException ioe) {
            throw new MinetraException(MinetraException.IO_ERROR, ioe);
          }
          finally {
            raf = null;
          }
        }
      }

      synchronized boolean isEmpty() {
        return entries.isEmpty();
      }

      private synchronized void checkOpen() throws IOException {
        if (raf == null) {
          throw new IOException("Page storage closed");
        }
      }

      /**
       * Alignment is measured from the lowest stored pointer, not from zero. With 4096-byte pages
       * and lowest key 4096, pointer 12288 passes, while 10240 leaves a remainder of 2048 and
       * fails. The first write into empty storage sets the reference and is accepted at any
       * pointer.
       */
      private synchronized void checkPageAligned(long fp) throws IOException {
        if (isEmpty()) {
          return;
        }
        long otherFp = entries.keySet().iterator().next();
        if ((fp - otherFp) % pageSize != 0) {
          throw new IOException("Invalid file pointer, not page-aligned: " + fp);
        }
      }

      /**
       * Returns null for a page that was never written; otherwise it returns the cached array, or
       * reads the page from the working file and caches it. The returned array is the cached one,
       * so callers copy it rather than change it.
       */
      synchronized byte[] readPage(long fp) throws IOException {
        checkOpen();
        checkPageAligned(fp);

        Long rafPos = entries.get(fp);
        if (rafPos == null) {
          return null;
        }
        byte[] p = pageCache.get(fp);
        if (p != null) {
          return p;
        }
        raf.seek(rafPos);
        p = new byte[pageSize];
        raf.readFully(p);
        pageCache.put(fp, p);
        return p;
      }

      /**
       * A new pointer gets a slot appended at the end of the working file, and rewriting that
       * pointer reuses the slot. Example with 4096-byte pages: writing pointers 8192 and then 0
       * stores them at offsets 0 and 4096, and length becomes 8192. The array p is cached as
       * given, which is why callers pass their own copy.
       */
      synchronized void writePage(long fp, byte[] p) throws IOException {
        checkOpen();
        checkPageAligned(fp);

        if (p.length != pageSize) {
          throw new IOException("Unexpected block length:" + p.length);
        }

        Long rafp = entries.get(fp);
        if (rafp == null) {
          rafp = length;
          length += p.length;
          entries.put(fp, rafp);
        }
        pageCache.put(fp, p);
        raf.seek(rafp);
        raf.write(p);
      }
    }
  }
}
