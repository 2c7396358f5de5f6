/*
 * Serves a federation described by an XML bootstrap file and stored in local data files. The
 * constructor locks and parses the bootstrap and builds databases, segments and the file-id table.
 * When writable, it recovers the log and starts background workers or a replicator slave, upgrades
 * older schemas and, on the primary, builds each database's generation 0 of detachable-segment
 * maps. Structural changes run under the databases map as lock and are persisted by
 * rewriteBootstrap, which returns first-phase failures so callers can undo in-memory changes.
 * Other nodes are reached through cached superuser remote sessions for backup counters, log
 * forcing and LSN queries.
 */
package com.minetra.kernel;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.minetra.core.Loggers;
import com.minetra.core.MinetraDriverImpl;
import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.dom.DomLibrary;
import com.minetra.error.Assert;
import com.minetra.error.MinetraDataCorruptionException;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;
import com.minetra.kernel.authority.BCrypt;
import com.minetra.kernel.authority.GroupIf;
import com.minetra.kernel.authority.LoginTicket;
import com.minetra.kernel.authority.UserImpl;
import com.minetra.kernel.schema.BindingServerType;
import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.FileType;
import com.minetra.kernel.schema.LogType;
import com.minetra.kernel.schema.NodeType;
import com.minetra.kernel.schema.ObjectFactory;
import com.minetra.kernel.schema.ReplicatorType;
import com.minetra.kernel.schema.SegmentType;
import com.minetra.kernel.schema.ServerType;
import com.minetra.security.MinetraNameHandlerIf;
import com.minetra.util.IteratorWrapper;
import com.minetra.util.JaxbContexts;
import com.minetra.util.LicenseKeyCheck;
import com.minetra.util.Pair;
import com.minetra.util.SegmentListMap;
import com.minetra.util.TreeNode;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_3_0.ExternalIndexRegistry;
import com.minetra.xDB_10_3_0.AllLuceneIndexManager;
import com.minetra.xDB_10_3_0.LuceneProperties;
import com.minetra.xDB_10_3_0.ExternalIndexUpgrader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.security.auth.login.Configuration;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.util.JAXBResult;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;

/**
 * Server for a local federation, described by a bootstrap file and a
 * collection of data files on the local file system.
 */
public final class FederationServer extends Server {

  /**
   * Built once for the ObjectFactory schema classes; readServerXml hands it to a JAXBResult, so
   * the output of the XSL transformation is unmarshalled straight into a ServerType.
   */
  private static final JAXBContext jaxbContext = JaxbContexts.newInstance(ObjectFactory.class);
  /**
   * The logger for this class.
   */
  private static final Logger LOGGER = Loggers.getCoreLogger();
  /**
   * Whether this is the primary node, false indicates a secondary node.
   */
  private final boolean primaryNode;
  /**
   * Whether the bootstrap file could only be opened read-only.
   * The transaction manager, log manager, checkpointer and cleaner are
   * null if and only if the federation is read-only.
   */
  private final boolean readOnly;
  /**
   * Reset to the highest transaction id found by log recovery before new work starts, then asked
   * to schedule its timeouts on the shared scheduler; finishReplication and onHalt terminate it.
   */
  private final TransactionManager recoveryLog;
  /**
   * The lock manager.
   */
  private final PageLockManager pageLockManager = new PageLockManager();
  /**
   * The latch and index lock tables are created eagerly; this class only hands them out through
   * their getters.
   */
  private final LatchTable latchTable = new LatchTable();
  private final IndexLockTable indexLockTable = new IndexLockTable();
  /**
   * The log manager is responsible for IO on the log files.
   */
  private final LogManager logManager;
  /**
   * Started after recovery on both the normal and the replicating path. checkSegments queues
   * segments with non-empty queues on it, and dropDatabase and prepareCheckpoint call run2 on it
   * before flushing.
   */
  private final SegmentCleaner checkpointer;
  /**
   * Started when the server comes up as a master or is promoted by turnReplicatorIntoMaster, but
   * not on the replicating path. dropDatabase suspends it while its pages are cleared, and
   * doReplicate suspends it.
   */
  private final IndexCleaner cleaner;
  /**
   * The owner cache and the page lock table are handed out by getMetrics and getRecoveryInfo.
   */
  private final OwnerCache ownerCache = new OwnerCache();
  private final PageLockTable pageLockTable = new PageLockTable();
  /**
   * All the data files, indexed by file id.
   */
  private SegmentFile[] dataFiles = new SegmentFile[0];
  /**
   * The databases by name. This map also serves as the structure lock.
   */
  private final Map<String, KernelDatabase> databases = Maps.newLinkedHashMap();
  /**
   * Base name for the ".lock", ".new" and ".old" sibling files and the anchor for resolving
   * relative data and log paths. It is also part of every thread name built by startThread.
   */
  private final String bootstrapFilename;
  /**
   * Read-only handle on the bootstrap, opened by lockBootstrapFile or shareLockBootstrapFile. A
   * secondary's shared lock lives on this handle's channel, so closing it in onStartup or
   * releaseBootstrapLocks drops that lock.
   */
  private RandomAccessFile bootstrapFile;
  /**
   * Handle on the ".lock" sibling file whose channel carries the primary's exclusive lock; the
   * lock lasts as long as this handle is open. releaseBootstrapLocks closes it only in the branch
   * where bootstrapFile is still open.
   */
  private RandomAccessFile bootstrapLockFile;
  /**
   * Name of the system property that marks the bootstrap file as locked
   * within this JVM.
   *
   * @see #lockBootstrapFile()
   */
  private String serverLockProperty;
  /**
   * Log directory path and log id taken from this node's entry in the bootstrap by readServerXml
   * and passed to the LogManager constructor.
   */
  private String logPath;
  private long logId;
  /**
   * Read under the structure lock by getLicenseKey and replaced by setLicenseKey, which on the
   * primary restores the old value if rewriting the bootstrap fails.
   */
  private String licenseKey;
  /**
   * BCrypt hash checked against superuser passwords; getTicketParaphrase also returns it as the
   * secret for login tickets.
   */
  private String encryptedSuperUserPassword;
  /**
   * Registered with the runtime only at the very end of a successful constructor, so a failed
   * start leaves no hook behind; stopComponents removes it.
   */
  private final ShutdownThread shutdownHook;
  /**
   * When true, canTruncateLog always answers false and incremental backups are allowed;
   * setKeepLogFiles copies the value into every node configuration before persisting it.
   */
  private boolean keepLogFiles;

  /**
   * Counts backups that raised it through setBackupsInProgress on this server. It is guarded by
   * this object's monitor, and a non-zero value stops log truncation.
   */
  private int backupsInProgress;
  /**
   * Guarded by this object's monitor. At most one database backup or non-standalone federation
   * backup holds it at a time, and a second one fails with error 8006.
   */
  private boolean backupActive;
  /**
   * Version string from the bootstrap; compared with the current version by isSchemaCurrent and
   * replaced by it in upgradeSchemaVersion on a writable federation.
   */
  private String schemaVersion;
  /**
   * Performs the data file reads, writes, forces, truncation and closing requested by this class.
   */
  private final DataFilePool fileManager = new DataFilePool();
  /**
   * Bumped by clearNamebaseCache before the cache is cleared, so a reader holding an older value
   * from getNamebaseCacheGeneration can tell its cached names are stale.
   */
  private final AtomicInteger namebaseGeneration = new AtomicInteger();
  /**
   * These three are set together by enableJavaAuthentication and cleared together by
   * disableJavaAuthentication; a non-null nameHandler is what usesJavaAuthentication reports.
   */
  private Configuration javaConfiguration;
  private String javaConfigurationEntry;
  private MinetraNameHandlerIf nameHandler;
  /**
   * The three values of replicationMode; isReplicating treats both REPLICATING and
   * CONVERTING_TO_MASTER as replicating.
   */
  private static final int NOT_REPLICATING = 0;
  private static final int REPLICATING = 1;
  private static final int CONVERTING_TO_MASTER = 2;
  /**
   * Whether the server is a replicator, is being turned into a master, or is not replicating.
   */
  private int replicationMode;
  /**
   * Non-null while the server applies a master's log. It is created in the constructor when a
   * master host is given and dropped by turnReplicatorIntoMaster.
   */
  private ReplicatorSlave replicatorSlave;
  /**
   * Maps every registered replicator id to its live connection, or to null while it is
   * disconnected. Insertion order is kept for the bootstrap file, and the map is also the monitor
   * on which doReplicate waits for connections.
   */
  private final Map<String, ReplicatorConfig> replicators = Maps.newLinkedHashMap();
  /**
   * Last open log file number reported per replicator id. updateOldestOpenLog reads it and treats
   * a registered replicator with no entry as holding file 0.
   */
  private final Map<String, Integer> replicatorOpenLogs = Collections.synchronizedMap(new HashMap<String, Integer>());
  /**
   * Federation id from the bootstrap. It is copied into node configurations, used to find the
   * primary driver for remote connects, and used as the prefix of index temp directory names.
   */
  private String serverId;
  /**
   * Backup locks its final merges during a federation backup, and disk-write suspension holds its
   * merge permit; onHalt shuts it down.
   */
  private AllLuceneIndexManager cacheFlusher;
  /**
   * Indexes that have been taken offline. This is kept in memory only;
   * after a restart, all indexes are online again.
   */
  private final Set<String> offlineIndexes
      = Sets.newSetFromMap(
          new MapMaker().concurrencyLevel(1).<String, Boolean>makeMap());
  /**
   * Mapping from node name to node configuration.
   */
  private final Map<String, NodeConfig> nodes = Maps.newLinkedHashMap();
  /**
   * Mapping from node address to the remote session used for that node.
   */
  private final Map<String, RemoteSession> remoteSessions;
  /**
   * Mapping from node address to the driver that created the remote session.
   */
  private final Map<String, MinetraDriverImpl> remoteDrivers;

  /**
   * Current generation per database page, starting at 0. It is only filled on the primary, by the
   * constructor and createDatabase, and entries are removed by dropDatabase.
   */
  private final Map<Long, Integer> generationNumbers = new ConcurrentHashMap<Long, Integer>();

  /**
   * Per database page, per generation: a reference count and a map from each detachable root
   * segment id to the ids of the segments under that root. A generation is removed once its count
   * drops to 0 and it is no longer current.
   */
  private final Map<Long, Map<Integer, Pair<AtomicInteger, SegmentListMap>>> segmentIdsByGeneration =
      new ConcurrentHashMap<Long, Map<Integer, Pair<AtomicInteger, SegmentListMap>>>();

  /**
   * Same shape as segmentIdsByGeneration, but each root id maps to the ids of its nearest
   * descendant roots. Both maps gain and lose generations together and keep equal counts, which
   * the assertions check.
   */
  private final Map<Long, Map<Integer, Pair<AtomicInteger, SegmentListMap>>> descendantSegmentIdsByGeneration =
      new ConcurrentHashMap<Long, Map<Integer, Pair<AtomicInteger, SegmentListMap>>>();

  /**
   * Detachable segments whose data files could not be opened during a force-recovery start.
   * readServerXml fills it, the constructor marks its segments unusable after recovery, and
   * checkSegments skips them.
   */
  private final Set<Segment> unusableSegments = Sets.newLinkedHashSet();

  /**
   * Five-thread pool on which the transaction manager schedules its timeouts.
   */
  private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(5);

  @Statistic(name="file pages read", id=0) private long filePagesRead;
  @Statistic(name="file pages written", id=1) private long filePagesWritten;
  @Statistic(name="transaction commits", id=2) private long transactionCommits;
  @Statistic(name="transaction rollbacks", id=3) private long transactionRollbacks;
  @Statistic(name="transaction checkpoints", id=4) private long transactionCheckpoints;
  /**
   * True from suspendNewReadOnlyTransactions until notifyDetachPoint; volatile because
   * signalDetachDone reads it without taking detachLock.
   */
  private volatile boolean detachSuspended;
  /**
   * Guards the detach points and the detach conditions.
   *
   * @see #detachPoints
   */
  private final Lock detachLock = new ReentrantLock();
  /**
   * Signalled by notifyDetachPoint and awaited by awaitDetachDone, which holds back new read-only
   * transactions while detaching is suspended.
   */
  private final Condition detachDoneCondition = detachLock.newCondition();
  /**
   * Awaited by suspendNewReadOnlyTransactions until no read-only transactions are left, and
   * signalled by signalDetachDone.
   */
  private final Condition suspendCondition = detachLock.newCondition();
  /**
   * The points at which transactions detached objects, by transaction id.
   */
  private final Multimap<Long, String> detachPoints = LinkedHashMultimap.create();
  /**
   * Written by setStarting: true at the start of the constructor and false in its finally block.
   * Together with forceRecovery it lets detachable segments with I/O errors be marked unusable
   * instead of failing the start.
   */
  private boolean forceRecoveryStarting;
  /**
   * True only while the constructor's schema upgrade steps run; reported by isInUpgrade.
   */
  private boolean inUpgrade;
  private final boolean forceRecovery;
  /**
   * Built in the constructor for this server and handed out by getNodeAddressInfo.
   */
  private final SessionPool sessionPool;

  /**
   * Set by suspendDiskWrites with getAndSet, so a second suspension fails; resumeDiskWrites clears
   * it last.
   */
  private final AtomicBoolean diskWritesSuspended = new AtomicBoolean();

  /**
   * Creates a {@code Server} for an MinetraDriverImpl, using the specified parameters.
   *
   * @param driver  the parent
   * @param bsFilename
   *          the name of the bootstrap file
   * @param pageCache the memory resource
   * @param mapper The path mapper or null.
   */
  FederationServer(
                   MinetraDriverImpl driver,
                   String bsFilename,
                   PageCache pageCache,
                   String masterhost,
                   int masterport,
                   boolean masterSSL,
                   SocketFactory masterSocketFactory,
                   String replicatorId,
                   MinetraFederationFactoryIf.PathMapper mapper,
                   boolean forceRecovery) {
    // The superclass is set up first because getNodeName and getBufferPool, used below, come from
    // it.
    super(driver, pageCache);
    // Only the node literally named "primary" is the primary. Every other name makes a secondary,
    // which takes a shared lock on the bootstrap.
    this.primaryNode = getNodeName().equals("primary");
    this.remoteSessions = Maps.newLinkedHashMap();
    this.remoteDrivers = Maps.newLinkedHashMap();
    this.forceRecovery = forceRecovery;
    // Stays false until the last step, so the finally block halts the server and releases whatever
    // was opened when any step fails.
    boolean ok = false;
    try {
      // Marks the start as in progress. readServerXml and checkSegments can then turn data-file
      // errors in detachable segments into unusable segments when force recovery was requested.
      setStarting(true);
      bootstrapFilename = bsFilename;
      this.sessionPool = new SessionPool(this);
      // loadBootstrap locks and reads the file and reports whether it can be written; a
      // write-protected bootstrap makes the whole federation read-only.
      readOnly = !loadBootstrap();
      // A master host means this server is a replica that applies the master's log instead of
      // completing its own recovery.
      boolean replicator = masterhost != null;
      this.cacheFlusher = new AllLuceneIndexManager(this);
      // A read-only federation has no transaction manager, log manager or background workers, so
      // it cannot act as a replica either.
      if (readOnly) {
        if (replicator) {
          throw new MinetraException(100, "Cannot replicate to readonly federation");
        }
        recoveryLog = null;
        logManager = null;
        checkpointer = null;
        cleaner = null;
      }
      else {
        // The components are built in dependency order. The buffer pool is attached to this server
        // before log recovery works on pages through it.
        recoveryLog = new TransactionManager(this);
        logManager = new LogManager(this, resolvePath(logPath), logId);
        checkpointer = new SegmentCleaner(this);
        cleaner = new IndexCleaner(this);
        getBufferPool().attach(this);
        // recover the transactions found by scanning the log
        HashMap<Long, TransactionSession> recoveryTransactions = Maps.newHashMap();
        // Recovery fills recoveryTransactions with the sessions still open in the log and returns
        // the highest transaction id seen, so numbering resumes above it after reset.
        long maxTransactionId = logManager.recover(recoveryTransactions, mapper);
        recoveryLog.reset(maxTransactionId);
        if (!replicator) {
          // checkSegments runs after recovery, so queue counts reflect the recovered pages.
          // updateOldestOpenLog then pins the log files still needed by registered replicators.
          checkSegments();
          updateOldestOpenLog();
          // Segments collected by readServerXml whose files failed to open are marked now that
          // recovery has finished. The isUsable check skips segments already marked, for example
          // by handleDataFileException during recovery.
          for (final Segment seg : unusableSegments) {
            if (seg.isUsable()) {
              markSegmentUnusable(seg);
              LOGGER.warn("Segment {} has been marked as "
                  + "unusable during a force-recovery restart due to a data file I/O issue"
                , seg.getId()
              );
            }
          }
          Collection<TransactionSession> sessions = recoveryTransactions.values();
          HashMap<Long, TransactionSession> incompleteSessions = Maps.newHashMap();
          // An XA transaction that reached prepare (XA option set and a non-zero prepare LSN)
          // survives the restart until resolved, so its session is only detached from this thread.
          // All other sessions are closed by closeSessions.
          for (TransactionSession kernelSession : sessions) {
            // prepared XA transactions stay around until they are resolved
            if (kernelSession.getXaOption() && kernelSession.getPrepareLsn() != 0) {
              kernelSession.leave();
            } else {
              incompleteSessions.put(kernelSession.getTransactionId(), kernelSession);
            }
          }
          // After the incomplete sessions are closed, the log is flagged as needing recovery, the
          // checkpoint file is trimmed and the checkpointer is paused, all before the index
          // cleaner starts.
          logManager.closeSessions(incompleteSessions);
          logManager.markRecoveryNeeded();
          logManager.trimCheckpointFile();
          logManager.pauseCheckpointer();
          cleaner.start();
        }
        else {
          // On a replica the slave receives the recovered sessions, so none are closed here and
          // the index cleaner is not started.
          replicationMode = REPLICATING;
          replicatorSlave = new ReplicatorSlave(this, masterhost, masterport,
              masterSSL, masterSocketFactory, replicatorId, mapper, recoveryTransactions);
          updateOldestOpenLog();
          replicatorSlave.start();
        }
        // Runs on both writable paths; timeouts are scheduled only once the transaction manager
        // has been reset.
        checkpointer.start();
        recoveryLog.scheduleTimeouts(scheduler);
      }
      // The oldest schema version is rejected with error 9650 and a conversion-failure message.
      if (schemaVersion.equals("X-Hive/DB 5.0")) {
        throw new MinetraException(9650, "Failed to convert schema version");
      }
      // A 9.0 schema on a writable federation has its detachable libraries upgraded, one
      // transaction per database, all on the one session created here.
      if (schemaVersion.equals("xDB 9.0") && !readOnly) {
        // Upgrade of an xDB 9.0 schema
        TransactionSession session = createSession();
        // Each database runs in its own transaction. If anything throws before commit, the finally
        // block rolls back, so the session is not left open.
        for (KernelDatabase db : databases.values()) {
          try {
            session.setCurrentDatabaseAndUser(db.getDatabasePage(), 0, null);
            session.begin();
            synchronized (getStructureLock()) {
              // alreadyUpgraded records that an upgraded library was seen, libs gathers the
              // libraries still to upgrade, and readonlySegments gathers the read-only roots that
              // must be opened for writing.
              boolean alreadyUpgraded = false;
              Collection<DomLibrary> libs = Sets.newLinkedHashSet();
              Collection<Segment> readonlySegments = Sets.newLinkedHashSet();
              // Only detachable segments are considered. Detach points just become detachable
              // roots and detached ones are skipped; any other segment qualifies only if the page
              // after its super page holds a detachable DOM library.
              for (Segment seg : db.getSegments()) {
                if (seg.getUsage() != MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT && seg
                    .getUsage() != MinetraSegmentIf.SegmentUsage.DETACHABLE) {
                  continue;
                }
                if (seg.getState() == MinetraSegmentIf.SegmentState.DETACH_POINT) {
                  seg.setUsage(MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT, false);
                  continue;
                }
                if (seg.getState() == MinetraSegmentIf.SegmentState.DETACHED) {
                  continue;
                }
                Page p = session.getPage(seg.getSuperPageId() + 1);
                if (!Page.isDomLibraryPage(p.getDataReadOnly())) {
                  continue;
                }
                DomLibrary lib = DomLibrary.readLibrary(p, 0);
                if (!lib.isDetachable()) {
                  continue;
                }
                // The segment becomes a detachable root, each segment the library lists gets the
                // library path, and the root gets the library id. These updates happen for every
                // qualifying library, upgraded or not.
                seg.setUsage(MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT, false);
                String libPath = lib.getLibraryPath();
                for (String segId : lib.getSegmentIds()) {
                  Segment s = db.getSegment(segId);
                  s.updateLibraryPath(libPath, false);
                }
                seg.updateLibraryId(lib.getId(), false);
                // Upgraded and not-upgraded libraries must not be mixed in one database. If the
                // first library is upgraded, alreadyUpgraded turns true; later upgraded ones
                // continue with libs empty, but a later non-upgraded one throws. If a non-upgraded
                // one came first, libs is non-empty and a later upgraded one throws.
                if (alreadyUpgraded || (lib.isUpgraded() && !libs.isEmpty())) {
                  if (libs.isEmpty() && lib.isUpgraded()) {
                    continue;
                  }
                  throw new MinetraException(9650,
                      "Database \"" + db.getName() + "\" was partly upgraded");
                }

                if (lib.isUpgraded()) {
                  alreadyUpgraded = true;
                  continue;
                }

                libs.add(lib);
                if (seg.getState() == MinetraSegmentIf.SegmentState.READ_ONLY) {
                  readonlySegments.add(seg);
                }
              }
              // Only a database with no upgraded libraries is converted. Its read-only roots
              // switch to read-write without logging so updateLibraries can write, then a
              // checkpoint is taken. The finally block switches any still read-write ones back,
              // even when the update fails.
              if (!alreadyUpgraded) {
                try {
                  for (Segment seg : readonlySegments) {
                    seg.setReadWrite(/*log*/false);
                  }
                  DomLibrary.updateLibraries(libs, false, /*transient*/false);
                  session.checkpoint();
                }
                finally {
                  // put the read-only segments back into read-only state
                  for (Segment seg : readonlySegments) {
                    if (seg.getState() == MinetraSegmentIf.SegmentState.READ_WRITE) {
                      seg.setReadOnly(/*log*/false);
                    }
                  }
                }
              }
              else {
                assert libs.isEmpty();
              }
            }
            session.commit();
          }
          finally {
            if (session.isOpen()) {
              session.rollback();
            }
          }
        }
      }

      // Writable primaries with any older schema run the upgrade steps in this order, and
      // inUpgrade is reset in finally even if a step fails.
      if (!schemaVersion.equals("xDB 10.3") && !readOnly && primaryNode) {
        try {
          inUpgrade = true;
          // In order: the log is switched forward past the secondaries' checkpoints and non-empty
          // segments are reopened for writing. Then external index schemas are upgraded, other
          // nodes' data files are closed and flushed, and the primary's log position is recorded
          // as the bump LSN.
          switchLogForSecondaries();
          prepareSegments2();
          loadIndexSchemas();
          unlockDataFiles();
          syncPrimaryLog();
        }
        finally {
          inUpgrade = false;
        }
      }

      // Runs on every start, read-only or not, removing index merge temp directories this node
      // left behind.
      cleanIndexTempDirs();
      if (!readOnly) {
        // Persists the current version string, so later starts skip the upgrade steps.
        upgradeSchemaVersion();
      }
      // Only the primary keeps generations. Each database starts at generation 0 with maps built
      // from its current detachable segments.
      if (primaryNode) {
        synchronized (getStructureLock()) {
          for (KernelDatabase db : databases.values()) {
            SegmentListMap segmentIdsMap = new SegmentListMap();
            SegmentListMap descendantSegmentIdsMap = new SegmentListMap();
            // Segments without a library path come first, ordered by usage ordinal. The rest are
            // grouped by library path and, within one path, ordered by usage ordinal descending.
            // The loop below relies on this to meet each root before the other segments of its
            // path, as its assertion checks.
            List<Segment> sorted = (List<Segment>) Lists.newArrayList(db.getSegments());
            Collections.sort(sorted, new Comparator<Segment>() {

              @Override
              public int compare(Segment s1, Segment s2) {
                if (s1.getLibraryPath() == null && s2.getLibraryPath() == null) {
                  return s1.getUsage().ordinal() - s2.getUsage().ordinal();
                } else if (s1.getLibraryPath() != null && s2.getLibraryPath() != null) {
                  int pathResult = s1.getLibraryPath().compareTo(s2.getLibraryPath());
                  return pathResult != 0 ? pathResult : (s2.getUsage().ordinal() - s1.getUsage().ordinal());
                } else {
                  return s1.getLibraryPath() == null ? -1 : 1;
                }
              }

            });

            // The trie is keyed by library path components. Each root's node carries its segment
            // id, so an ancestor root is any node above that has a user object.
            List<TreeNode<String, String>> roots = Lists.newArrayList();
            TreeNode<String, String> segmentTrie = new TreeNode<String, String>();
            String currentRoot = null;
            String currentPath = null;
            // Active roots and non-reserved detachable segments are mapped to the most recent
            // root; detached segments, detach points and segments without a library path are left
            // out. Each root also gets an empty descendant entry, so both maps have the same keys.
            for (Segment seg : sorted) {
              if (seg.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT
                  || (seg.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE && !seg.isReserved())) {
                if (seg.getState() == MinetraSegmentIf.SegmentState.DETACHED ||
                    seg.getState() == MinetraSegmentIf.SegmentState.DETACH_POINT) {
                  continue;
                }
                if (seg.getLibraryPath() == null) continue;
                Iterable<String> libPathParsed = seg.splitLibraryPath();
                TreeNode<String, String> node = segmentTrie.addAll(libPathParsed);
                String segmentId = seg.getId();
                if (seg.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT) {
                  roots.add(node);
                  node.setUserObject(segmentId);
                  currentRoot = segmentId;
                  currentPath = seg.getLibraryPath();
                  descendantSegmentIdsMap.addAll(currentRoot, Collections.<String>emptySet());
                } else {
                  assert seg.getLibraryPath().equals(currentPath);
                }
                segmentIdsMap.add(currentRoot, segmentId);
              }
            }

            // For each root, the walk climbs to the nearest ancestor node holding a segment id and
            // records this root as that ancestor's descendant. For roots at /a and /a/b/c, c's
            // walk passes the bare node b and stops at a, so only a lists c.
            for (TreeNode<String, String> root : roots) {
              String segmentId = root.getUserObject();
              TreeNode<String, String> ancestorNode = root.getParent();
              while (ancestorNode != null) {
                if (ancestorNode.getUserObject() != null) {
                  assert ancestorNode.isMarked();
                  String ancestorSegmentId = ancestorNode.getUserObject();
                  descendantSegmentIdsMap.add(ancestorSegmentId, segmentId);
                  break;
                }
                ancestorNode = ancestorNode.getParent();
              }
            }
            // Every root was added to both maps, so their key sets must match.
            assert segmentIdsMap.keySet().size() == descendantSegmentIdsMap.keySet().size();
            long dbPage = db.getDatabasePage();
            // Generation 0 starts with reference count 0 in both maps; incrementGenerationRefs
            // raises it when users link to it.
            generationNumbers.put(dbPage, 0);
            Map<Integer, Pair<AtomicInteger, SegmentListMap>> genNumberToSegmentIdsMap = Maps.newLinkedHashMap();
            Map<Integer, Pair<AtomicInteger, SegmentListMap>> genNumberToDescendantSegmentIdsMap = Maps.newLinkedHashMap();
            genNumberToSegmentIdsMap.put(generationNumbers.get(dbPage),
                                         new Pair<AtomicInteger, SegmentListMap>(new AtomicInteger(), segmentIdsMap));
            genNumberToDescendantSegmentIdsMap.put(generationNumbers.get(dbPage),
                                                   new Pair<AtomicInteger, SegmentListMap>(new AtomicInteger(), descendantSegmentIdsMap));
            segmentIdsByGeneration.put(dbPage, genNumberToSegmentIdsMap);
            descendantSegmentIdsByGeneration.put(dbPage, genNumberToDescendantSegmentIdsMap);
          }
        }
      }
      // Registered last, so a failed start never leaves a hook holding this server.
      shutdownHook = new ShutdownThread(this);
      Runtime.getRuntime().addShutdownHook(shutdownHook);
      ok = true;
    }
    catch (IOException ioe) {
      // I/O failures while opening files or the log are reported as error 2006; runtime failures
      // are logged and rethrown unchanged.
      throw new MinetraException(2006, ioe);
    }
    catch (final RuntimeException re) {
      LOGGER.warn("Exception during server start up", re);
      throw re;
    }
    finally {
      // The start flag is cleared either way. On failure, halt releases locks and files; an error
      // during halt is only logged, so the original exception propagates.
      setStarting(false);
      if (!ok) {
        try {
          halt(null);
        }
        catch (final Throwable t) {
          LOGGER.warn("Exception during cleanup after failed server start", t);
        }
      }
    }
  } // End of constructor.

  /**
   * Runs under the structure lock, so the version change and the rewritten bootstrap cannot
   * interleave with other structural changes. rewriteBootstrap returns its error instead of
   * throwing, so it is thrown here.
   */
  private void upgradeSchemaVersion() {
    checkNotReadOnly();
    synchronized (getStructureLock()) {
      if (!isSchemaCurrent()) {
        schemaVersion = "xDB 10.3";
        final MinetraException exc = rewriteBootstrap();
        if (exc != null) {
          throw exc;
        }
      }
    }
  }

  @Override
  public Thread startThread(final Runnable target, final String name) {
    final StringBuilder threadName = new StringBuilder(name);
    threadName.append('[');
    final String driverName = getDriver().getName();
    if (driverName != null) {
      threadName.append(driverName).append('@');
    }
    threadName.append(bootstrapFilename);
    threadName.append(']');
    Thread thread = new Thread(target, threadName.toString());
    thread.setUncaughtExceptionHandler(this);
    thread.setDaemon(true);
    return thread;
  }

  /**
   * Returns whether the federation is read-only.
   */
  boolean isReadOnly() {
    return readOnly;
  }

  /**
   * Check whether the server is read-only.
   *
   * @exception MinetraException
   *              if the federation is read-only
   */
  void checkNotReadOnly() {
    if (isReadOnly()) {
      throw new MinetraException(8009);
    }
  }

  /**
   * Two locks guard the bootstrap. A JVM-wide system property keyed by the canonical path rejects
   * a second server in the same JVM, and an exclusive channel lock on the ".lock" sibling rejects
   * other processes; both failures give error 300.
   */
  private void lockBootstrapFile() throws IOException {
    File bsfile = new File(bootstrapFilename);
    serverLockProperty = "com.minetra.kernel.serverLock" + bsfile.getCanonicalPath();
    final String oldValue = System.getProperty(serverLockProperty);
    if ("true".equals(oldValue)) {
      throw new MinetraException(300, bsfile.getAbsolutePath());
    }
    // The property is set before the file checks below. releaseBootstrapLocks resets it to "false"
    // rather than removing it, which the "true" check above accepts.
    System.setProperty(serverLockProperty, "true");
    if (!bsfile.isFile()) {
      throw new MinetraException(452, bsfile.getAbsolutePath());
    }
    // Opened read-only for reading the XML; the exclusive locking happens on the separate lock
    // file.
    bootstrapFile = new RandomAccessFile(bsfile, "r");

    // Try to lock the lock file
    File lockFile = new File(bootstrapFilename + ".lock");
    if (!lockFile.exists()) {
      if (!lockFile.createNewFile()) {
        throw new MinetraException(2006, "Could not create " + lockFile.getAbsolutePath());
      }
    }
    // "rws" gives a writable channel, which an exclusive FileLock needs. The FileLock is not
    // stored, because it stays held while this handle is open.
    bootstrapLockFile = new RandomAccessFile(lockFile, "rws");
    try {
      // tryLock returns null when another process holds the lock, and throws
      // OverlappingFileLockException when this JVM already holds it.
      FileLock bootstrapFileLock = bootstrapLockFile.getChannel().tryLock();
      if (bootstrapFileLock == null) {
        throw new MinetraException(300, bsfile.getAbsolutePath());
      }
    }
    catch (OverlappingFileLockException e) {
      throw new MinetraException(300, bsfile.getAbsolutePath());
    }
  }

  /**
   * Secondaries take a shared lock on the bootstrap file itself, so several secondaries can hold
   * it at once.
   */
  private void shareLockBootstrapFile() throws IOException {
    File bsfile = new File(bootstrapFilename);
    if (!bsfile.isFile()) {
      throw new MinetraException(452, bsfile.getAbsolutePath());
    }
    bootstrapFile = new RandomAccessFile(bsfile, "r");

    // try at most 5 times
    int i = 0;
    // Up to five tries: attempts 0 to 3 are each followed by a random sleep below 500 ms, and a
    // failure on attempt 4 throws. An interrupt while sleeping becomes error 2.
    while (true) {
      FileLock bootstrapFileLock = bootstrapFile.getChannel().tryLock(0, Long.MAX_VALUE, true);
      if (bootstrapFileLock != null) {
        break;
      }
      if (i >= 4) {
        // 5 times failed
        throw new IOException("Could not lock bootstap file "
            + bsfile.getAbsolutePath() + " during non-primary node startup ");
      }
      try {
        long sleeptime = (long) (500 * Math.random());
        LOGGER.debug("Node {} sleeps {} (ms) before trying to acquire a share lock on " + "bootstrap file again", getNodeName(), sleeptime);
        Thread.sleep(sleeptime);
        i++;
      }
      catch (InterruptedException e) {
        throw new MinetraException(2, e);
      }
    }
    LOGGER.debug("Node {} acquired a share lock on bootstrap file {}", getNodeName(), bsfile.getAbsolutePath());
  }

  /**
   * Closes the bootstrap handle once; the field is cleared before closing, so a second call does
   * nothing. For a secondary this drops its shared lock.
   */
  @Override
  void onStartup() {
    try {
      if (bootstrapFile != null) {
        final RandomAccessFile file = bootstrapFile;
        bootstrapFile = null;
        file.close();
      }
    } catch (final IOException ex) {
      throw new MinetraException(2006, ex);
    }
  }

  /**
   * The version is checked before anything else is read. This node's log settings come from the
   * matching node entry, and data files are registered in the table by their bootstrap file id.
   */
  private void readServerXml(FileInputStream input)
          throws JAXBException, TransformerException {
    // Transform the bootstrap file with server.xsl into the JAXB server type.
    InputStream xslInputStream = getClass().getResourceAsStream("/com/minetra/kernel/server.xsl");
    if (xslInputStream == null) {
      throw new MinetraException(2, "server.xsl file not found");
    }
    TransformerFactory tFactory = TransformerFactory.newInstance();
    Transformer transformer = tFactory.newTransformer(new StreamSource(xslInputStream));

    transformer.setErrorListener(new com.minetra.util.Transformer2.ErrorListener());
    JAXBResult result = new JAXBResult(jaxbContext);
    transformer.transform(new StreamSource(input), result);

    JAXBElement<?> el1 = (JAXBElement<?>) result.getResult();
    ServerType server = (ServerType) el1.getValue();
    schemaVersion = server.getVersion();

    // A non-current version is accepted only if the driver lists it as supported; error 453
    // reports the current and the found version.
    if (!isSchemaCurrent() && !MinetraDriverImpl.isSupportedVersion(schemaVersion)) {
      throw new MinetraException(453, "xDB 10.3", schemaVersion);
    }
    setPageSize(server.getPagesize());
    licenseKey = server.getLicense();
    serverId = server.getId();
    encryptedSuperUserPassword = server.getPasswd();
    boolean nodeFound = false;

    for (Object o : server.getNode()) {
      NodeType node = (NodeType) o;
      LogType log = node.getLog();
      boolean primary = node.getName().equals("primary");
      String host = node.getHost();
      Integer portObject = node.getPort();

      // A node without a port is stored with port 0. Every node is recorded, and the one named
      // like this node also supplies logPath, logId and keepLogFiles.
      int port = portObject == null ? 0 : portObject.intValue();
      nodes.put(node.getName(), new NodeConfig(node.getName(), host, log.getPath(),
          log.getId(), log.isKeepLogFiles(), port, primary, serverId));
      if (getNodeName().equals(node.getName())) {
        nodeFound = true;
        logPath = log.getPath();
        logId = log.getId();
        keepLogFiles = log.isKeepLogFiles();
      }
    }

    // A bootstrap that does not list this node's name cannot be served.
    if (!nodeFound) {
      throw new MinetraException(9501, "Unknown server node name: " + getNodeName());
    }
    for (DatabaseType database : server.getDatabase()) {
      String name = database.getName();
      KernelDatabase db = new KernelDatabase(this, name);
      databases.put(name, db);
      for (SegmentType segment : database.getSegment()) {
        // State and usage are stored as names and matched by upper-casing them to the enum
        // constants.
        MinetraSegmentIf.SegmentState state = MinetraSegmentIf.SegmentState.valueOf(segment.getState().toUpperCase());
        MinetraSegmentIf.SegmentUsage usage = MinetraSegmentIf.SegmentUsage.valueOf(segment.getUsage().toUpperCase());
        Segment seg = Segment.create(null, db, segment.getId(), segment.isTemp(), segment.getVersion(), state, usage, segment.isUsable(), segment.isReserved());
        for (BindingServerType bindingNode : segment.getBindingServer()) {
          seg.addBindingNode(bindingNode.getName());
        }
        // A segment listed without binding servers is bound to the primary.
        if (seg.getBindingNodeCount() == 0){
          seg.addBindingNode("primary");
        }

        if (segment.getLibraryPath() != null) {
          seg.setLibraryPath(segment.getLibraryPath());
        }
        // A library id of -1 in the bootstrap means none was set.
        if (segment.getLibraryId() != -1) {
          seg.setLibraryId(segment.getLibraryId());
        }

        db.addSegment(seg);
        for (FileType file : segment.getFile()) {
          String path = file.getPath();
          int id = file.getId();
          try {
            // The last argument asks for a placeholder SegmentFile rather than a real file. It is
            // used for unusable, reserved, detached and detach-point segments and for segments not
            // bound to this node.
            SegmentFile datafile = new SegmentFile(seg, resolvePath(path), path, id, (!seg.isUsable() || segment.isReserved() || state == MinetraSegmentIf.SegmentState.DETACHED || state == MinetraSegmentIf.SegmentState.DETACH_POINT || !seg.isBoundTo(getNodeName())));
            seg.addDataFile(datafile);
            setDataFile(id, datafile);
          } catch (MinetraException e) {
            // A detachable segment whose file fails with error 2006 during a force-recovery start
            // is recorded in unusableSegments and gets a placeholder file. Every other failure is
            // rethrown and aborts the start.
            if (usage == MinetraSegmentIf.SegmentUsage.DETACHABLE || usage == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT) {
              if (!isForceRecoveryStarting() || !isForceRecovery() || e.getErrorCode() != 2006) {
                throw e;
              }
              unusableSegments.add(seg);

              SegmentFile datafile = new SegmentFile(seg, resolvePath(path), path, id, true);
              seg.addDataFile(datafile);
              setDataFile(id, datafile);
            } else {
              throw e;
            }
          }
        }
      }
    }
    // Registered replicators start without a connection; registerReplicatorConnection fills in the
    // value.
    for (ReplicatorType replicator : server.getReplicator()) {
      replicators.put(replicator.getId(), null);
    }
  }

  /**
   * A writable bootstrap is locked exclusively by the primary or shared by a secondary. A
   * write-protected one is read without any lock and makes the federation read-only.
   */
  private boolean loadBootstrap() throws IOException {
    File bsfile = new File(bootstrapFilename);
    if (!bsfile.isFile()) {
      throw new MinetraException(452, bsfile.getAbsolutePath());
    }
    boolean readwrite = bsfile.canWrite();
    if (readwrite) {
      if (primaryNode){
        lockBootstrapFile();
      } else {
        shareLockBootstrapFile();
      }
    }
    // Errors other than MinetraException are wrapped as error 8000. The input is closed in every
    // case, and a secondary closes its bootstrap handle right after reading.
    FileInputStream input = new FileInputStream(bsfile);
    try {
      readServerXml(input);
    } catch (MinetraException e) {
      throw e;
    }
    catch (Exception e) {
      throw new MinetraException(8000, e);
    }
    finally {
      input.close();
      // a secondary node releases the bootstrap file right away
      if (!isPrimary()) {
        onStartup();
      }
    }
    return readwrite;
  }

  public boolean isSchemaCurrent() {
    return "xDB 10.3".equals(schemaVersion);
  }

  /**
   * Grows the table to exactly id + 1 entries and keeps the existing ones; for length 3 and id 5
   * the new length is 6, with slots 3 and 4 left null. Callers hold the structure lock or run in
   * the constructor.
   */
  private void setDataFile(int id, SegmentFile file) {
    if (id >= dataFiles.length) {
      SegmentFile nf[] = new SegmentFile[id + 1];
      System.arraycopy(dataFiles, 0, nf, 0, dataFiles.length);
      dataFiles = nf;
    }
    dataFiles[id] = file;
  }

  /**
   * The databases map doubles as the monitor; ensureStarted is checked each time before it is
   * handed out.
   */
  Object getStructureLock() {
    ensureStarted();
    return databases;
  }

  /**
   * Serializes the current in-memory fields, so any value a caller changes before rewriteBootstrap
   * ends up in the file.
   */
  private void writeBootstrapFile(File file) throws IOException {
    FederationBootstrap.writeBootstrap(
        file,
        schemaVersion,
        getPageSize(),
        licenseKey,
        encryptedSuperUserPassword,
        nodes,
        replicators,
        databases.values(),
        serverId
    );
  }

  /**
   * Resets the JVM property and closes the bootstrap and lock-file handles, which drops their file
   * locks. Fields are cleared before closing, so a repeated call does nothing.
   */
  private void releaseBootstrapLocks() throws IOException {
    if (serverLockProperty != null) {
      System.setProperty(serverLockProperty, "false");
      serverLockProperty = null;
    }
    if (bootstrapFile != null) {
      RandomAccessFile file = bootstrapFile;
      bootstrapFile = null;
      file.close();
      if (bootstrapLockFile != null) {
        file = bootstrapLockFile;
        bootstrapLockFile = null;
        file.close();
      }
    }
  }

  /**
   * Works in two phases. The first writes ".new", reads it back, releases the locks, replaces
   * ".old" with the current file and appends the given log records; any failure is returned as
   * error 2006 so the caller can undo its in-memory change. The second renames ".new" into place
   * and relocks; failures there go to handleUncaught and are thrown as error 8001.
   */
  MinetraException rewriteBootstrap(byte[]... logRecords) {
    assert Thread.holdsLock(getStructureLock());
    File newfile;
    File currentfile;
    File oldfile;
    try {
      checkNotReadOnly();
      String newfilename = bootstrapFilename + ".new";
      newfile = new File(newfilename);
      writeBootstrapFile(newfile);

      // Reading the new file back rejects output that cannot be parsed before the current file is
      // touched.
      FederationBootstrap.readServerType(newfile);
      // The handles on the current file are closed before it is renamed.
      releaseBootstrapLocks();
      // write is ok, so now rename the file
      currentfile = new File(bootstrapFilename);
      String oldfilename = bootstrapFilename + ".old";
      oldfile = new File(oldfilename);
      // remove a previous old file first
      com.minetra.util.FileUtil.delete(oldfile);
      // Renaming is tried up to five times with 500 ms pauses; the fifth failure throws and is
      // returned as a 2006 error.
      for (int i = 0; i < 5; i++) {
        if (!currentfile.renameTo(oldfile)) {
          if (i >= 4) {
            throw new IOException("Could not rename "
                + currentfile.getAbsolutePath() + " to "
                + oldfile.getAbsolutePath());
          }
          LOGGER.debug("Node {} sleeps 500 ms before trying to rename bootstrap file again", getNodeName());
          Thread.sleep(500);
        }
        else {
          break;
        }
      }

      // Each non-null record is written, and the log is flushed up to the last one. With no
      // records, or only the null record passed on redo, lsn stays -1 and nothing is flushed.
      if (logRecords != null) {
        LogManager logManager = getLogManager();
        long lsn = -1;
        for (byte[] logRecord : logRecords) {
          if (logRecord != null) {
            lsn = logManager.writeRecord(logRecord, logRecord.length);
          }
        }
        if (lsn != -1) {
          logManager.flushUpTo(lsn);
          logManager.updateHighWaterLSN(lsn);
        }
      }
    }
    catch (Throwable t) {
      return new MinetraException(2006, t);
    }

    try {
      // If the new file cannot take the current name, the old file is moved back under that name,
      // and the message notes when that also fails.
      if (!newfile.renameTo(currentfile)) {
        String msg = "Could not rename " + newfile.getAbsolutePath()
            + " to " + currentfile.getAbsolutePath();
        if (!oldfile.renameTo(currentfile)) {
          msg += ". (Moving old file back also failed.)";
        }
        throw new IOException(msg);
      }
      else {
        // The exclusive lock is taken again on the new file, which also sets the JVM property back
        // to "true".
        lockBootstrapFile();
      }
    }
    catch (Throwable t) {
      handleUncaught(t);
      throw new MinetraException(8001, t);
    }

    return null;
  }

  /**
   * Null after onStartup or releaseBootstrapLocks, and while a rewrite is between releasing and
   * relocking.
   */
  RandomAccessFile getBootstrapFile() {
    assert Thread.holdsLock(getStructureLock());
    return bootstrapFile;
  }

  /**
   * Returns the data file for the page, or {@code null} if there is none.
   */
  public SegmentFile getDataFile(long pageid) {
    // getFileNumber extracts the file id from the page id; an id past the end of the table or a
    // cleared slot yields null.
    int fileno = getFileNumber(pageid);
    if (fileno >= dataFiles.length) {
      return null;
    }
    return dataFiles[fileno];
  }

  /**
   * Byte offset of the page in its file: for offset 10 within the file and a page size of 4096 the
   * result is 40960.
   */
  private long getPageOffset(long pageid) {
    return getOffsetInFile(pageid) * getPageSize();
  }

  /**
   * Reads the page from its data file into {@code data}.
   */
  void writePage(long pageid, byte[] data) {
    ensureStarted();
    long offset = getPageOffset(pageid);
    SegmentFile file = getDataFileForPage(pageid);
    // Counted as a file page read. A page without a data file has already failed in
    // getDataFileForPage with a data-corruption error.
    ++filePagesRead;
    fileManager.readPage(file, offset, data);
  }

  void writeDataPage(long pageid, byte[] data) {
    ensureStarted();
    long offset = getPageOffset(pageid);
    SegmentFile file = getDataFileForPage(pageid);
    // Counted as a file page written before DataFilePool writes the bytes at the computed offset.
    ++filePagesWritten;
    fileManager.writePage(file, offset, data);
  }

  void resizeFile(SegmentFile file, long numPages) {
    ensureStarted();
    // The new length is a whole number of pages: 100 pages of 4096 bytes give 409600.
    long newLength = numPages * getPageSize();
    fileManager.truncateFile(file, newLength);
  }

  /**
   * Only pages in a detachable segment get their segment's library path. RAM segment pages, pages
   * without a data file and pages of other segments get the fixed default string.
   */
  public String getLibraryPathForPage(long pageid) {
    String libraryPath = "Dummy-library-path";
    if (!Session.isRamSegmentPage(pageid)) {
      final SegmentFile datafile = getDataFile(pageid);
      if (datafile != null) {
        final Segment segment = datafile.getSegment();
        if (segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT || segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE) {
          libraryPath = segment.getLibraryPath();
        }
      }
    }
    return libraryPath;
  }

  /**
   * Returns the data file for the page, throwing if there is none.
   */
  private SegmentFile getDataFileForPage(long pageid) {
    SegmentFile file = getDataFile(pageid);
    if (file == null) {
      // The message carries the page id in hexadecimal and the library path from
      // getLibraryPathForPage.
      throw new MinetraDataCorruptionException(getLibraryPathForPage(pageid), "No file found for pageid " + Long.toHexString(pageid));
    }
    return file;
  }

  /**
   * Forces every registered data file except empty slots and files of reserved segments; metadata
   * decides whether file metadata is forced too.
   */
  void forceDataFiles(boolean metadata) {
    for (int i = 0; i < dataFiles.length; ++i) {
      SegmentFile f = dataFiles[i];
      if (f != null && !f.getSegment().isReserved()) {
        fileManager.forceFile(f, metadata);
      }
    }
  }

  TransactionManager getTransactionManager() {
    ensureStarted();
    return recoveryLog;
  }

  PageLockManager getLockManager() {
    return pageLockManager;
  }

  public LatchTable getLatchTable() {
    return latchTable;
  }

  IndexLockTable getIndexLockTable() {
    return indexLockTable;
  }

  SegmentCleaner getCheckpointer() {
    ensureStarted();
    return checkpointer;
  }

  IndexCleaner getCleaner() {
    ensureStarted();
    return cleaner;
  }

  public OwnerCache getMetrics() {
    return ownerCache;
  }

  PageLockTable getRecoveryInfo() {
    return pageLockTable;
  }

  LogManager getLogManager() {
    ensureStarted();
    return logManager;
  }

  public String getBootstrapFilename() {
    return bootstrapFilename;
  }

  String getLogPath() {
    return logPath;
  }


  long getLogId() {
    return logId;
  }

  @Override
  public TransactionSession createSession() {
    ensureStarted();
    TransactionSession session = new TransactionSession(this);
    return session;
  }

  /**
   * Creates a session that is not joined to the current thread.
   *
   * @return  a newly created idle session
   */
  public TransactionSession createIdleSession() {
    TransactionSession session = createSession();
    session.leave();
    return session;
  }

  /**
   * Return the page number of the database with the given name.
   */
  @Override
  public long getDatabasePageByDbName(String dbName) {
    return findDatabaseOrFail(dbName).getDatabasePage();
  }

  @Override
  void getRemoteConnectionsAtServer(List<SocketAddress> result) {
    // Local server, do nothing
  }

  @Override
  void getRemoteConnectionsAtServer(String nodeName, List<SocketAddress> result) {
    // Local server, do nothing
  }

  @Override
  boolean closeRemoteConnectionAtServer(SocketAddress address) {
    // Local server, do nothing
    return false;
  }

  @Override
  boolean closeRemoteConnectionAtServer(String nodeName, SocketAddress address) {
    // Local server, do nothing
    return false;
  }

  /**
   * Finds the database by name, then opens a throwaway transaction only to ask for every segment
   * id of the library owned by the given root. The transaction is rolled back since nothing is
   * changed.
   */
  private Collection<MinetraSegmentIf> collectSegmentsToSkip(final MinetraSegmentIf libRootSeg) {
    String dbName = libRootSeg.getDatabase().getName();
    KernelDatabase database = null;
    for (KernelDatabase db : databases.values()) {
      if (db.getName().equals(dbName)) {
        database = db;
        break;
      }
    }
    if (database == null) {
      throw new MinetraException(451, dbName);
    }
    TransactionSession session = createSession();
    session.setCurrentDatabaseAndUser(database.getDatabasePage(), 0, null);
    session.setCurrentDatabase(database);
    session.begin();
    Collection<MinetraSegmentIf> allSegsToSkip = Sets.newLinkedHashSet();
    for (String segId : session
        .getAllSegmentIdsForOwnerLibrary(libRootSeg.getId(), true)) {
      MinetraSegmentIf seg = libRootSeg.getDatabase().getSegment(segId);
      allSegsToSkip.add(seg);
    }
    session.rollback();
    return allSegsToSkip;
  }

  /**
   * Closes the data files held for other nodes and flushes them from the buffer pool.
   */
  public void unlockDataFiles() {
    // DataFilePool closes the files held for other nodes and reports their ids, and each id's
    // pages are then flushed out of the buffer pool.
    Set<Integer> fileids = fileManager.closeFilesOfOtherNodes(getNodeName());
    for (int id : fileids) {
      getBufferPool().flushFile(id);
    }
  }


  /**
   * The skip list is validated and expanded first. The exclusive flag and per-node backup counters
   * are set under this object's monitor, the backup runs under the structure lock with final index
   * merges held back, and the finally block undoes all of it.
   */
  public void backup(final WritableByteChannel out, final int options,
          final Collection<MinetraSegmentIf> rootSegsToSkip) {
    ensureStarted();
    final Collection<MinetraSegmentIf> allSegsToSkip = Sets.newLinkedHashSet();
    if (rootSegsToSkip != null) {
      for (final MinetraSegmentIf segment : rootSegsToSkip) {
        // Segments to skip must not be read-write; all of them are checked before any library is
        // expanded.
        if (segment.getState() == MinetraSegmentIf.SegmentState.READ_WRITE) {
          throw new MinetraException(
              9113,
              "Cannot exclude a read-write segment from a federation backup: "
              + segment.getId());
        }
      }
      for (final MinetraSegmentIf segment : rootSegsToSkip) {
        Collection<MinetraSegmentIf> segments = collectSegmentsToSkip(segment);
        allSegsToSkip.addAll(segments);
      }
    }
    checkNotReadOnly();
    // Options are bit flags. Without bit 4 the backup is non-standalone and claims the single
    // backup slot; bit 1, which the error message calls incremental, requires keepLogFiles.
    final boolean nonStandalone = (options & 4) == 0;
    if ((options & 1) != 0 && !keepLogFiles) {
      throw new MinetraException(100,
          "Cannot create incremental backups since the 'keepLogFiles' option is not set");
    }
    synchronized (this) {
      if (nonStandalone) {
        if (backupActive) {
          throw new MinetraException(8006);
        }
        backupActive = true;
      }
      try {
        // Raising backupsInProgress on every node keeps them from truncating their logs during the
        // backup; if it fails, backupActive is released before the error propagates.
        setBackupsInProgressAll(true);
      } catch (final RuntimeException e) {
        backupActive = false;
        throw e;
      }
    }

    try {
      synchronized (getStructureLock()) {
        getCacheFlusher().lockFinalMergesOnCommit();
        FederationBackup.backupFederation(this, out, options, allSegsToSkip);
      }
    }
    catch (IOException ioe) {
      throw new MinetraException(2006, ioe);
    }

    finally {
      // Releases the merges, clears backupActive and lowers the counters on every node. A
      // MinetraException from lowering them is ignored, so it cannot hide the backup's own
      // outcome.
      getCacheFlusher().unlockFinalMergesOnCommit();
      synchronized (this) {
        backupActive = false;
        try {
          setBackupsInProgressAll(false);
        }
        catch (MinetraException e) {
          // ignored
        }
      }
    }
  }

  /**
   * A database backup always claims the single backup slot, but it does not raise the per-node
   * backup counters and does not take the structure lock.
   */
  public void backupDatabase(final WritableByteChannel out,
          final String database,
          final Collection<LibraryBackupInfo> backupInfoSet) {
    ensureStarted();
    checkNotReadOnly();
    synchronized (this) {
      if (backupActive) {
        throw new MinetraException(8006);
      }
      backupActive = true;
    }
    try {
      FederationBackup.backupLibrary(this, out, database, backupInfoSet);
    }
    catch (final IOException ioe) {
      throw new MinetraException(2006, ioe);
    }
    finally {
      synchronized (this) {
        backupActive = false;
      }
    }
  }

  /**
   * Return whether old logs are kept around.
   *
   * @return whether logs are kept
   */
  public boolean getKeepLogFiles() {
    return keepLogFiles;
  }

  /**
   * Sets whether old log files are kept, for all nodes, and stores the
   * setting in the bootstrap file on the primary.
   *
   * @param keepLogFiles
   *          whether old log files should be kept
   */
  public void setKeepLogFiles(boolean keepLogFiles) {
    checkNotReadOnly();
    synchronized (getStructureLock()) {
      // Nothing happens when the value is unchanged. Otherwise every node configuration gets the
      // new value before the primary persists it.
      if (keepLogFiles != this.keepLogFiles) {
        this.keepLogFiles = keepLogFiles;
        for (NodeConfig node : nodes.values()) {
          node.setKeepLogFiles(keepLogFiles);
        }
        if (isPrimary()) {
          final MinetraException exc = rewriteBootstrap();
          if (exc != null) {
            throw exc;
          }
        }
      }
    }
  }

  /**
   * Find the database with the given name.
   *
   * @param name
   *          the name of the database
   * @return the database, or null if the federation does not contain
   *         the database
   */
  KernelDatabase findDatabase(String name) {
    synchronized (getStructureLock()) {
      return databases.get(name);
    }
  }

  KernelDatabase findDatabaseOrFail(final String name) {
    KernelDatabase db = findDatabase(name);
    if (db == null) {
      throw new MinetraException(451, name);
    }
    return db;
  }

  @Override
  public IterableIterator<String> getDatabaseNames() {
    synchronized (getStructureLock()) {
      // Returns an iterator over a copy of the names taken under the lock, so later changes to the
      // map do not affect it and it cannot modify the map.
      return IteratorWrapper.wrap(Collections.unmodifiableList(
          new ArrayList<String>(databases.keySet())).iterator());
    }
  }

  public Collection<Segment> getSegments() {
    synchronized (getStructureLock()) {
      // A fresh list built under the lock, so callers can iterate it without holding the structure
      // lock.
      Collection<Segment> segments = Lists.newArrayList();
      for (final KernelDatabase db : databases.values()) {
        segments.addAll(db.getSegments());
      }
      return segments;
    }
  }


  /**
   * Returns whether this federation has a database with the given name.
   */
  boolean hasDatabase(String name) {
    synchronized (getStructureLock()) {
      return databases.containsKey(name);
    }
  }

  /**
   * Add a database to this federation.
   * If it existed already, the previous one is overwritten.
   *
   * @param name
   *          the name of the database
   * @param database
   *          the database
   */
  private void putDatabase(String name, KernelDatabase database) {
    assert Thread.holdsLock(getStructureLock());
    databases.put(name, database);
  }

  private void removeDatabaseEntry(String name) {
    assert Thread.holdsLock(getStructureLock());
    databases.remove(name);
  }

  /**
   * Rename a selected database to a given new name.
   *
   * @param database
   *          the database to rename
   * @param oldDatabaseName
   *          the current name of the database
   * @param newDatabaseName
   *          the new name of the database
   */
  void renameDatabase(KernelDatabase database, String oldDatabaseName, String newDatabaseName) {
    // The removed entry must be the given database. On a mismatch it is put back under its own
    // name before throwing; otherwise the database is inserted under the new name, which moves it
    // to the end of the map's order.
    assert Thread.holdsLock(getStructureLock());
    KernelDatabase oldDatabase = databases.remove(oldDatabaseName);
    if (oldDatabase != database) {
      if (oldDatabase != null) {
        databases.put(oldDatabase.getName(), oldDatabase);
      }
      throw new MinetraException(2, "Found incorrect database");
    }
    databases.put(newDatabaseName, database);
  }

  /**
   * Creates a database with the given name, with a default and a temporary
   * segment, and writes it to the bootstrap file on the primary.
   *
   * @param session1
   *          a session that can be used for updates to the database
   * @param databaseName
   *          the name of the database
   * @param dbaPassword
   *          database administrator password
   * @param path
   *          directory of the data files
   * @param redo
   *          whether it is a redo or not
   * @return the new database, or null on redo if it already exists
   */
  KernelDatabase createDatabase(TransactionSession session1, String databaseName,
          String dbaPassword, String path, long maxSize,
          Set<MinetraFederationIf.DatabaseOption> options, boolean redo) {
    // The size limit is checked before any lock is taken or file created.
    SegmentFile.checkMaxFileSize(maxSize);
    synchronized (getStructureLock()) {
      // On redo an existing database is expected and null is returned; otherwise a duplicate name
      // fails with error 450.
      if (hasDatabase(databaseName)) {
        if (redo) {
          return null;
        }
        throw new MinetraException(450, databaseName);
      }
      KernelDatabase db = new KernelDatabase(this, databaseName);
      // Every new database gets a read-write, non-detachable "default" segment and a temporary
      // "temporary" segment, both bound to the primary at version 1.
      Segment segment = Segment.create("primary", db, "default", false, 1, MinetraSegmentIf.SegmentState.READ_WRITE, MinetraSegmentIf.SegmentUsage.NON_DETACHABLE, true, false);
      Segment tempSegment = Segment.create("primary", db, "temporary", true, 1, MinetraSegmentIf.SegmentState.READ_WRITE, MinetraSegmentIf.SegmentUsage.NON_DETACHABLE, true, false);
      db.addSegment(segment);
      db.addSegment(tempSegment);

      // The files are created for node "primary", so only the primary creates real files; other
      // nodes register placeholders under the same ids.
      SegmentFile file = createDataFile("primary", redo, segment, path, 0, false);
      SegmentFile tempFile = createDataFile("primary", redo, tempSegment, path, 0, false);
      segment.addDataFile(file);
      tempSegment.addDataFile(tempFile);
      putDatabase(databaseName, db);
      long dbPage = db.getDatabasePage();

      if (primaryNode) {
        // The bootstrap is rewritten with a create-database log record, or none on redo. On
        // failure, the map entry and both file ids are withdrawn before the error is thrown.
        byte[] log = redo ? null : BootstrapRecord.createDatabaseRecord(databaseName, path);
        MinetraException exc = rewriteBootstrap(log);
        if (exc != null) {
          removeDatabaseEntry(databaseName);
          detachDataFile(file, false);
          detachDataFile(tempFile, false);
          throw exc;
        }
        // Outside redo, files and super pages are initialized in the caller's session. The
        // database content is then initialized and committed in a separate session on the new
        // database page.
        if (!redo) {
          file.initialize(session1);
          segment.writeSuperPage(session1);
          tempFile.initialize(session1);
          tempSegment.writeSuperPage(session1);

          TransactionSession session2 = createSession();
          session2.setSessionName("database");
          session2.setCurrentDatabaseAndUser(dbPage, 0, null);
          session2.begin();
          try {
            db.initialize(session2, dbaPassword, options);
            session2.commit();
          } finally {
            if (session2.isOpen()) {
              session2.rollback();
            }
          }
          // A maxSize of 0 skips setting a size limit.
          if (maxSize != 0) {
            file.setMaxFileSize(session1, maxSize);
          }
        }
      }

      // The new database starts at generation 0 with empty root maps, matching what the
      // constructor builds for existing databases.
      if (isPrimary() && !redo) {
        SegmentListMap emptySegmentsMap = new SegmentListMap();
        SegmentListMap emptyDescendantSegmentsMap = new SegmentListMap();
        Map<Integer, Pair<AtomicInteger, SegmentListMap>> genMap = Maps.newLinkedHashMap();
        genMap.put(0, new Pair<AtomicInteger, SegmentListMap>(new AtomicInteger(), emptySegmentsMap));
        segmentIdsByGeneration.put(dbPage, genMap);
        genMap = Maps.newLinkedHashMap();
        genMap.put(0, new Pair<AtomicInteger, SegmentListMap>(new AtomicInteger(), emptyDescendantSegmentsMap));
        descendantSegmentIdsByGeneration.put(dbPage, genMap);
        generationNumbers.put(dbPage, 0);
      }
      return db;
    }
  }

  /**
   * Drops the database with the given name, removes it from the bootstrap
   * file and releases its data files.
   *
   * @param databaseName the name of the database
   * @param redo whether it is a redo or not
   */
  void dropDatabase(String databaseName, boolean redo) {
    // The log record is built before the structure lock is taken; on redo a missing database is
    // accepted silently.
    checkNotReadOnly();
    ArrayList<SegmentFile> allFiles = new ArrayList<SegmentFile>();
    byte[] log = redo ? null : BootstrapRecord.dropDatabaseRecord(databaseName);
    long dbPage = 0;
    synchronized (getStructureLock()) {
      KernelDatabase db = findDatabase(databaseName);
      if (db == null) {
        if (redo) {
          return;
        }
        throw new MinetraException(451, databaseName);
      }
      dbPage = db.getDatabasePage();
      // The database is locked exclusively. Outside redo, the cleaner's pages are cleared while it
      // is suspended and the checkpointer runs once, both before the entry is removed.
      db.lockExclusive();
      if (!redo) {
        IndexCleaner cleaner = getCleaner();
        cleaner.suspend();
        cleaner.clearPages();
        cleaner.resume();
        getCheckpointer().run2(this);
      }

      // The entry is removed before the rewrite, so the new bootstrap no longer lists it; on
      // failure it is put back.
      removeDatabaseEntry(databaseName);
      if (isPrimary()) {
        MinetraException exc = rewriteBootstrap(log);
        if (exc != null) {
          putDatabase(databaseName, db);
          throw exc;
        }
      }

      db.prepareSegments();
      for (final Segment segment : db.getSegments()) {
        // Files are deleted on redo or when the segment is bound to this node, but every file id
        // is cleared from the table. The deletion itself happens after the structure lock is
        // released.
        final boolean delete = redo || segment.isBoundTo(getNodeName());
        for (final SegmentFile file : segment.getDataFiles()) {
          if (delete) {
            allFiles.add(file);
          }
          detachDataFile(file, false);
        }
      }
    }
    for (final SegmentFile file : allFiles) {
      releaseDataFile(file);
    }
    // Generation data exists only on the primary, so only there is it dropped.
    if (isPrimary() && !redo) {
      generationNumbers.remove(dbPage);
      segmentIdsByGeneration.remove(dbPage);
      descendantSegmentIdsByGeneration.remove(dbPage);
    }
  }

  /**
   * Resolves a path relative to the bootstrap file.
   *
   * @param path A (possibly) relative path.
   * @return The resolved file.
   */
  File resolvePath(String path) {
    return FederationBootstrap.resolveFile(bootstrapFilename, path);
  }

  /**
   * Picks the lowest free file id and makes sure the target directory exists. It then creates a
   * real file on the node the file belongs to, or registers a placeholder under the same id on any
   * other node.
   */
  SegmentFile createDataFile(String nodeName, boolean redo, final Segment segment, String path, final int numInSegment, final boolean forceCreateOnPrimary) {
    assert Thread.holdsLock(getStructureLock());
    // If called for the target, create a real file, otherwise make a placeholder.
    final boolean isTargetNode = forceCreateOnPrimary ? isPrimary() : getNodeName().equals(nodeName);
    int id = 0;
    // Scans for the first empty slot: with slots [file, null, file] the id is 1, and with [file,
    // file] it is 2, which setDataFile appends.
    while ((id < dataFiles.length) && (dataFiles[id] != null)) {
      id += 1;
    }
    // Reaching id 1048575 means no lower slot was free; it is refused with error 8010.
    if (id == 1048575) {
      throw new MinetraException(8010);
    }
    boolean pathEmpty = (path == null) || "".equals(path);
    if (!pathEmpty) {
      // Directory creation is retried up to five times, waiting 500, 1000, 1500 and 2000 ms
      // between attempts; an interrupt only cuts a wait short.
      int retryLimit = 5;
      int retryWaitPeriod = 500;
      File dir = resolvePath(path);
      for (int i = 1; i <= retryLimit; ++i) {
        if (!dir.exists() && !dir.mkdirs()) {
          LOGGER.warn("# {} attempt to create {} failed", i, dir.getAbsolutePath());
          if (i == retryLimit) {
            throw new MinetraException(100, "Could not create " + dir.getAbsolutePath());
          }
          try {
            Thread.sleep(retryWaitPeriod * i);
          }
          catch (InterruptedException e) {
            // continue
          }
        }
        else {
          break;
        }
      }
      // The path may exist as a plain file, which is rejected here.
      if (!dir.isDirectory()) {
        throw new MinetraException(100, dir.getAbsolutePath() + " is not a directory");
      }
    }
    // The name is "<database>-<segment>-<n>.MinetraDatabase.DB", for example
    // "docs-default-0.MinetraDatabase.DB", placed under path when one is given.
    final String name = segment.getDatabase().getName() + "-" + segment.getId() + "-" + numInSegment + ".MinetraDatabase.DB";
    // fullname is stored in the SegmentFile as given, while file is its resolved location.
    final String fullname = pathEmpty ? name : new File(path, name).getPath();
    final File file = resolvePath(fullname);

    if (isTargetNode) {
      boolean createdFile;
      try {
        // An existing file is an error except on redo, where the existing file is reused.
        createdFile = file.createNewFile();
        if (!createdFile && !redo) {
          throw new IOException("File " + file.getCanonicalPath() + " already exists");
        }
      }
      catch (IOException e) {
        throw new MinetraException(2006, e);
      }
      // If building or registering the SegmentFile fails after this call created the file, the
      // file is removed again. It is deleted directly, or detached and closed when the SegmentFile
      // already exists; a file that existed before is left alone.
      boolean ok = false;
      SegmentFile dataFile = null;
      try {
        dataFile = new SegmentFile(segment, file, fullname, id, false);
        setDataFile(id, dataFile);
        ok = true;
        return dataFile;
      }
      finally {
        if (!ok && createdFile) {
          // remove the file that was created here
          if (dataFile == null) {
            com.minetra.util.FileUtil.delete(file);
          }
          else {
            detachDataFile(dataFile, false);
            releaseDataFile(dataFile);
          }
        }
      }
    }
    else {
      // A placeholder on another node still occupies the id in the table.
      final SegmentFile dataFile = new SegmentFile(segment, file, fullname, id, true);
      setDataFile(id, dataFile);
      return dataFile;
    }
  }


  void releaseDataFile(SegmentFile file) {
    fileManager.closeDataFile(file);
  }


  void closeDataFile(SegmentFile file) {
    fileManager.flushAndClose(file);
  }

  void evictDataFile(SegmentFile datafile) {
    fileManager.closeOpenFiles(datafile);
  }

  /**
   * Only segments bound to this node have pages in the buffer pool to flush. With reserve, the
   * slot stays occupied, so createDataFile cannot hand the id out again.
   */
  void detachDataFile(SegmentFile datafile, boolean reserve) {
    assert Thread.holdsLock(getStructureLock());
    int id = datafile.getFileId();
    if (datafile.getSegment().isBoundTo(getNodeName())){
      getBufferPool().flushFile(id);
    }
    if (!reserve) {
      dataFiles[id] = null;
    }
  }

  /**
   * A shallow copy of the table taken under the lock, so callers can scan it while files are added
   * or removed.
   */
  SegmentFile[] copyDataFiles() {
    synchronized (getStructureLock()) {
      return dataFiles.clone();
    }
  }

  /**
   * Removes the shutdown hook and closes the bootstrap, data and log files.
   */
  private void stopComponents() {
    // The hook is removed unless this code is already running in the hook thread. Then the
    // bootstrap locks, all data files and the log are closed, ignoring I/O errors.
    if ((shutdownHook != null)
        && (Thread.currentThread() != shutdownHook)) {
      Runtime.getRuntime().removeShutdownHook(shutdownHook);
    }
    try {
      releaseBootstrapLocks();
      fileManager.closeAllFiles();
      if (logManager != null) {
        logManager.close2();
      }
    }
    catch (IOException e) {
      // ignored
    }
  }

  /**
   * Returns the next code, so the license errors below are raised as 301.
   */
  private static int nextErrorCode(int base) {
    return base + 1;
  }

  private void checkLicense() {
    String key = getLicenseKey();
    // An empty key fails before the check; LicenseKeyCheck returns null for a valid key and an
    // error message otherwise.
    if ("".equals(key)) {
      throw new MinetraException(nextErrorCode(300), "Please set a licensekey");
    }
    String checkResult = LicenseKeyCheck.checkLicense(key);
    if (checkResult != null) {
      throw new MinetraException(nextErrorCode(300), checkResult);
    }
  }

  /**
   * Authenticate using a username and password, and optionally set up the given session.
   *
   * @param userName  the username to authenticate
   * @param password  the password
   * @param databaseName name of the database to use
   * @param authSession session to set the database and user on, may be null
   * @param prechecked whether the password has already been checked
   * @throws MinetraException  if authentication fails or another error occurs
   */

  void authenticate(String userName, String password, String databaseName,
          TransactionSession authSession, boolean prechecked) {
    // Three routes. A secondary only verifies a login ticket and never looks users up, so it sets
    // user id 0; the primary's superuser is checked against the stored hash or a ticket; any other
    // user on the primary is looked up in the database's user list inside a read-only transaction.
    Assert.paramNotNull(userName, "userName");
    Assert.paramNotNull(password, "password");
    if (!isPrimary()) {
      if (!prechecked) {
        // With prechecked, the ticket check is skipped. The superuser gets database page 0 and no
        // database; others get the named database.
        LoginTicket.verify(password, getTicketParaphrase());
      }
      if (authSession != null) {
        if (userName.equals("superuser")) {
          authSession.setCurrentDatabaseAndUser(0, 0, null);
          authSession.setCurrentDatabase(null);
        }
        else {
          KernelDatabase db = findDatabaseOrFail(databaseName);
          long databasePage = db.getDatabasePage();
          authSession.setCurrentDatabaseAndUser(databasePage, 0, null);
          authSession.setCurrentDatabase(db);
        }
      }
    }
    else if (userName.equals("superuser")) {
      // A password that does not match the hash is accepted only as a ticket starting with
      // "LOGIN_TICKET=" that verifies; any other mismatch is error 304.
      if (!prechecked && !BCrypt.matches(password, encryptedSuperUserPassword)) {
        if (!password.startsWith("LOGIN_TICKET=")) {
          throw new MinetraException(304);
        }
        LoginTicket.verify(password, getTicketParaphrase());
      }

      // The superuser logs in at federation level, so naming a database is error 313.
      if (databaseName != null) {
        throw new MinetraException(313);
      }
      if (authSession != null) {
        authSession.setCurrentDatabaseAndUser(0, 0, null);
        authSession.setCurrentDatabase(null);
      }
    }
    else {
      // Ordinary logins require a valid license key before the database is looked up.
      checkLicense();
      KernelDatabase db = findDatabaseOrFail(databaseName);
      long databasePage = db.getDatabasePage();
      TransactionSession session;
      session = createSession();
      session.setSessionName("login");
      session.setCurrentDatabaseAndUser(databasePage, 0, null);
      session.setReadOnlyMode(true);
      session.begin();
      try {
        DatabaseImpl dbRef = session.getDatabaseInternal();
        final UserImpl user = dbRef.getUserListImpl().findUser(userName);
        // A missing user and a wrong password both give error 304; prechecked skips only the
        // password check, not the lookup.
        if ((user == null) || !(prechecked || user.checkPassword(password))) {
          throw new MinetraException(304);
        }
        if (authSession != null) {
          int uid = user.getId();
          int[] groupIds = null;
          // User id 0 gets no group list. For other users, the group ids are collected and sorted
          // before being set on the session.
          if (uid != 0) {
            int ngroups = user.getNumberOfGroups();
            groupIds = new int[ngroups];
            int i = 0;
            for (final GroupIf g : user.groups()) {
              groupIds[i++] = g.getId();
            }
            Arrays.sort(groupIds);
          }
          authSession.setCurrentDatabaseAndUser(databasePage, uid, groupIds);
          authSession.setCurrentDatabase(db);
        }
      }
      finally {
        // The login transaction is rolled back in every case, since it only read the user list.
        session.rollback();
      }
    }
  }

  @Override
  public void checkLogin(String userName, String password, String databaseName) {
    // Runs the full check without setting up any session.
    authenticate(userName, password, databaseName, null, false);
  }

  void awaitUndoLsn(long lsn) {
    // Only a replica waits for the undo LSN; a master returns at once.
    if (!isReplicating()) {
      return;
    }
    getTransactionManager().waitForUndoLSN(lsn);
  }

  long getLastCheckpointLSN() {
    return getTransactionManager().getOldestId();
  }

  long getOldestReplicatorLSN() {
    // Lowest non-zero oldest-undo LSN among connected replicators: for 0, 500 and 300 the result
    // is 300, and with none it stays Long.MAX_VALUE.
    long lsn = Long.MAX_VALUE;

    synchronized (replicators) {
      for (final ReplicatorConfig master : replicators.values()) {
        if (master != null) {
          final long replicatorLSN = master.getOldestUndoLSN();
          if ((replicatorLSN != 0) && (replicatorLSN < lsn)) {
            lsn = replicatorLSN;
          }
        }
      }
      return lsn;
    }
  }

  /**
   * keepLogFiles forbids truncation outright; otherwise truncation is allowed only while this
   * server's backup counter is zero.
   */
  boolean canTruncateLog() {
    if (keepLogFiles) {
      return false;
    }
    synchronized (this) {
      return backupsInProgress == 0;
    }
  }

  long getNextLogLSN() {
    ReplicatorSlave slave;
    // replicatorSlave is read once into a local, so the value checked for null is the one used; a
    // master asks its own log manager.
    if (isReplicating() && ((slave = replicatorSlave) != null)) {
      return slave.getNextLSN();
    }
    else {
      return getLogManager().getNextLSN();
    }
  }

  @Override
  public String getLicenseKey() {
    synchronized (getStructureLock()) {
      return licenseKey;
    }
  }

  void setLicenseKey(String key, boolean redo) {
    checkNotReadOnly();
    Assert.paramNotNull(key, "licenseKey");
    // The primary stores the key in the bootstrap with a log record (none on redo) and restores
    // the old key if the rewrite fails. A secondary only keeps the key in memory.
    if (primaryNode) {
      byte[] log = redo ? null : BootstrapRecord.keyRecord(key);
      synchronized (getStructureLock()) {
        final String oldkey = licenseKey;
        licenseKey = key;
        MinetraException exc = rewriteBootstrap(log);
        if (exc != null) {
          licenseKey = oldkey;
          throw exc;
        }
      }
    }
    else {
      licenseKey = key;
    }
  }

  void setEncryptedPassword(String encrypted, boolean redo) {
    checkNotReadOnly();
    // Same pattern as setLicenseKey: persisted and restored on failure on the primary, memory only
    // elsewhere.
    if (primaryNode) {
      byte[] log = redo ? null : BootstrapRecord.passwordRecord(encrypted);
      synchronized (getStructureLock()) {
        final String oldpw = encryptedSuperUserPassword;
        encryptedSuperUserPassword = encrypted;
        final MinetraException exc = rewriteBootstrap(log);
        if (exc != null) {
          encryptedSuperUserPassword = oldpw;
          throw exc;
        }
      }
    }
    else {
      encryptedSuperUserPassword = encrypted;
    }
  }

  @Override
  String getEncryptedSuperUserPassword() {
    return encryptedSuperUserPassword;
  }

  @Override
  String getTicketParaphrase() {
    // The stored superuser hash doubles as the secret for creating and verifying login tickets.
    return encryptedSuperUserPassword;
  }

  @Override
  void doReplicate(String[] replicatorIds, boolean wait) {
    // 1. Wait for all the specified replicators to attach.
    if ((replicatorIds != null) && (replicatorIds.length > 0)) {
      // Every id must be registered before waiting begins; an unknown id would never get a
      // connection, so it fails at once.
      for (int i = 0; i < replicatorIds.length; ++i) {
        if (!hasReplicator(replicatorIds[i])) {
          throw new MinetraException(100, "Replicator " + replicatorIds[i] + " has not been registered");
        }
      }
      // Waits until each listed replicator has a live connection; registerReplicatorConnection
      // wakes the waiters. An interrupt does not end the wait but is remembered and restored
      // afterwards.
      boolean interrupted = false;
      synchronized (replicators) {
        for (int i = 0; i < replicatorIds.length; ++i) {
          while (replicators.get(replicatorIds[i]) == null) {
            try {
              replicators.wait();
            }
            catch (InterruptedException e) {
              interrupted = true;
            }
          }
        }
      }
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }

    // 2. Stop the cleaner and checkpointer.
    // 3. Block transaction creation.
    if (!isReadOnly()) {
      // The cleaner and checkpointer are suspended and new transactions blocked; they stay that
      // way for finishReplication unless the check below fails.
      getCleaner().suspend();
      getCheckpointer().suspend();
      getTransactionManager().setCreationBlocked(true);
      // With wait, the call blocks until the server is idle. Without it, any running transaction
      // undoes the three steps and fails with error 408 describing them.
      if (wait) {
        getTransactionManager().waitForIdle();
      }
      else {
        StringBuilder transactionInfo = new StringBuilder();
        if (getTransactionManager().describeTransactions(transactionInfo)) {
          // There are still running transactions on this server,
          // reset transaction creation block and throw an exception
          getTransactionManager().setCreationBlocked(false);
          getCheckpointer().resume();
          getCleaner().resume();
          throw new MinetraException(408, transactionInfo.toString());
        }
      }
    }
  }

  /**
   * Each named replicator must still be connected; the first missing one stops the loop with a
   * 2006 error, leaving later ones without the checkpoint.
   */
  private void sendCheckpointTo(String[] replicatorIds, long lastCheckpointLSN) {
    for (int i = 0; i < replicatorIds.length; ++i) {
      final ReplicatorConfig master = replicators.get(replicatorIds[i]);
      if (master == null) {
        throw new MinetraException(2006, new IOException("Replicator " + replicatorIds[i] + " disconnected"));
      }
      master.sendCheckpoint(lastCheckpointLSN);
    }
  }

  @Override
  void finishReplication(String[] replicatorIds) {
    // Shuts down the background workers, the slave, transactions, the log manager's checkpointer
    // and the buffer pool. A replica then just flushes its log, while a master writes a final
    // checkpoint and sends its LSN to the named replicators; after that the connections end and a
    // clean shutdown is marked.
    if (!isReadOnly()) {
      cleaner.terminate();
      checkpointer.terminate();
      if (replicatorSlave != null) {
        replicatorSlave.terminate();
      }
      recoveryLog.terminate();
      logManager.terminateCheckpointer();
      getBufferPool().shutdown();
      if (isReplicating()) {
        logManager.flushAll();
      }
      else {
        long lastCheckpointLSN = logManager.writeCheckpoint();
        if (replicatorIds != null) {
          sendCheckpointTo(replicatorIds, lastCheckpointLSN);
        }
      }

      for (final ReplicatorConfig master : replicators.values()) {
        if (master != null) {
          master.terminate();
        }
      }

      logManager.markCleanShutdown();
    }
    stopComponents();
  }

  @Override
  public void prepareReplication() {
    // Shuts the index manager down with false, whereas onHalt passes true.
    cacheFlusher.shutdown(false);
  }

  @Override
  void onHalt() {
    // Each component is null-checked because halt also runs after a failed constructor or on a
    // read-only federation; stopComponents runs in finally whatever fails first.
    try {
      for(final ReplicatorConfig master : replicators.values()) {
        if(master != null) {
          master.stop();
        }
      }


      if(cacheFlusher!=null){
        cacheFlusher.shutdown(true);
      }

      if(cleaner!=null){
        cleaner.stop();
      }

      if(checkpointer!=null){
        checkpointer.stop();
      }

      if(replicatorSlave!=null){
        replicatorSlave.stop();
      }

      if(recoveryLog!=null){
        recoveryLog.terminate();
      }
      if(logManager!=null){
        logManager.startCheckpointer();
      }
    }
    finally {
      stopComponents();
    }
  }

  @Override
  public void printSessionInformation(PrintWriter pw) {
    ensureStarted();
    getTransactionManager().printSessionInformation(pw);
  }

  @Override
  public void printSessionInformation(String nodeName, PrintWriter pw) {
    // Only the primary's name or null prints anything, and what prints is this server's own
    // session list.
    if ((nodeName == null) || nodeName.equals("primary")) {
      getTransactionManager().printSessionInformation(pw);
    }
  }

  @Override
  public String retrieveSchemaVersion() {
    return schemaVersion;
  }

  @Override
  public int getMaxOpenDataFiles() {
    return this.fileManager.getMaxOpenDataFiles();
  }

  @Override
  public void setMaxOpenDataFiles(int numFiles) {
    this.fileManager.setMaxOpenDataFiles(numFiles);
  }

  @Override
  int getNamebaseCacheGeneration() {
    return namebaseGeneration.get();
  }

  void clearNamebaseCache() {
    namebaseGeneration.incrementAndGet();
    getMinetraCache().clear();
  }

  @Override
  public void enableJavaAuthentication(String configurationEntry, MinetraNameHandlerIf nameHandler, Configuration configuration) {
    // The name handler is required; the configuration and entry may be null.
    Assert.paramNotNull(nameHandler, "nameHandler");
    this.javaConfiguration = configuration;
    this.javaConfigurationEntry = configurationEntry;
    this.nameHandler = nameHandler;
  }

  @Override
  public void disableJavaAuthentication() {
    this.javaConfiguration = null;
    this.javaConfigurationEntry = null;
    this.nameHandler = null;
  }

  @Override
  public boolean usesJavaAuthentication() {
    if (nameHandler != null){
      return true;
    } else {
      return false;
    }
  }

  Configuration getJavaConfiguration() {
    return this.javaConfiguration;
  }

  String getJavaConfigurationEntry() {
    return this.javaConfigurationEntry;
  }

  MinetraNameHandlerIf getNameHandler() {
    return this.nameHandler;
  }

  @Override
  public boolean hasRegisteredReplicator() {
    synchronized (replicators) {
      return !replicators.isEmpty();
    }
  }

  boolean isReplicating() {
    // Both REPLICATING and CONVERTING_TO_MASTER count as replicating.
    if (replicationMode!=NOT_REPLICATING) {
      return true;
    }
    return false;
  }

  void checkNotReplicating() {
    // A replica refuses changes with error 8009, the same code checkNotReadOnly uses.
    if (isReplicating()){
      throw new MinetraException(8009);
    }
  }

  /**
   * Resets the state of the replicator slave, if any.
   */
  void resetReplicatorState() {
    if (replicatorSlave != null) {
      replicatorSlave.resetReplicatorState();
    }
  }

  boolean hasReplicator(String name) {
    synchronized (replicators) {
      return replicators.containsKey(name);
    }
  }

  void registerReplicatorConnection(String id, ReplicatorConfig master) {
    // Only an id that is already registered gets its connection stored and wakes the waiters in
    // doReplicate. The connection is then given every known open-log number either way.
    ensureStarted();
    synchronized (replicators) {
      if (replicators.containsKey(id)) {
          replicators.put(id, master);
          replicators.notifyAll();
      }
    }
    // pass the known open log files on to the new connection
    synchronized (replicatorOpenLogs) {
      for (Map.Entry<String, Integer> entry : replicatorOpenLogs.entrySet()) {
        master.setOpenLogFile(entry.getKey(), entry.getValue());
      }
    }
  }

  void unregisterReplicatorConnection(String id, ReplicatorConfig master) {
    // The registration stays and only the connection is cleared; the replicator's oldest undo LSN
    // is handed to the transaction manager when it is non-zero.
    synchronized (replicators) {
      if (replicators.containsKey(id)) {
        replicators.put(id, null);
      }
    }
    long oldestUndoLSN = master.getOldestUndoLSN();
    if (oldestUndoLSN != 0) {
      getTransactionManager().updateOldestUndoLSN(oldestUndoLSN);
    }
  }

  ReplicatorConfig getReplicator(String id) {
    synchronized (replicators) {
      return replicators.get(id);
    }
  }

  void registerReplicator(String id) {
    // A duplicate id is error 106. The new id is persisted, and updateOldestOpenLog then counts
    // the new replicator as holding file 0 until it reports an open log.
    synchronized (getStructureLock()) {
      synchronized (replicators) {
        if (replicators.containsKey(id)) {
          throw new MinetraException(106, id);
        }
        replicators.put(id, null);
      }
      MinetraException exc = rewriteBootstrap();
      if (exc != null) {
        throw exc;
      }
      updateOldestOpenLog();
    }
  }

  void unregisterReplicator(String id) {
    // The removal is persisted and the oldest open log recomputed; an unknown id is error 100.
    synchronized (getStructureLock()) {
      boolean ok = false;
      synchronized (replicators) {
        if (replicators.containsKey(id)) {
          replicators.remove(id);
          ok = true;
        }
      }
      if (ok) {
        MinetraException exc = rewriteBootstrap();
        if (exc != null) {
          throw exc;
        }
        updateOldestOpenLog();
      }
      else {
        throw new MinetraException(100, "Replicator " + id + " has not been registered");
      }
    }
  }

  IterableIterator<String> getReplicators() {
    synchronized (replicators) {
      return IteratorWrapper.wrap(Collections.unmodifiableList(
        new ArrayList<String>(replicators.keySet())).iterator());
    }
  }

  /**
   * Returns the master and id of this replicator, or an array of nulls if not replicating.
   */
  @Override
  public String[] getReplicationMasterAndId() {
    // A master returns a two-element array of nulls.
    if (isReplicating()){
      return replicatorSlave.getReplicationMasterAndId();
    } else {
      return new String[2];
    }
  }

  /**
   * The report is stored and the oldest open log recomputed. Reports from the master, or any
   * report on a master, go to every connected replicator; a replica's own report goes to its slave
   * instead.
   */
  void updateReplicatorLog(String replId, int openLogFile, boolean fromMaster) {
    replicatorOpenLogs.put(replId, openLogFile);
    updateOldestOpenLog();
    if (fromMaster || !isReplicating()) {
      synchronized (replicators) {
        for (final ReplicatorConfig master : replicators.values()) {
          if (master != null) {
            master.setOpenLogFile(replId, openLogFile);
          }
        }
      }
    }
    else {
      replicatorSlave.setOpenLogFile(replId, openLogFile);
    }
  }

  void updateOldestOpenLog() {
    // Find oldest log file that is used by any replicator.
    int oldest = Integer.MAX_VALUE;
    // Minimum over registered ids, with a missing report counting as 0: A at 7 and C at 4 give 4,
    // and A at 7 with B unreported gives 0. With no replicators, Integer.MAX_VALUE reaches the log
    // manager.
    synchronized (replicators) {
      for (final String id : replicators.keySet()) {
        Integer openObj = replicatorOpenLogs.get(id);
        int open = openObj == null ? 0 : openObj.intValue();
        if (open < oldest) {
          oldest = open;
        }
      }
    }
    getLogManager().setOldestFileNo(oldest);
  }

  boolean awaitLsnOnSlave(long lsn, long timeout) {
    // A master has nothing to wait for and reports success.
    if (isReplicating()){
      return replicatorSlave.awaitLsn(lsn, timeout);
    }
    return true;
  }

  @Override
  public void reconfigureReplicator(String master, String replicatorId) {
    // Both null promotes this replica to master. Both set repoints a replica at another master and
    // records it in the driver; any other combination is error 100.
    if (master == null && replicatorId == null) {
      turnReplicatorIntoMaster();
    }
    else if (master != null && replicatorId != null) {
      if (replicationMode != REPLICATING) {
        throw new MinetraException(100, "Cannot turn master into replica");
      }

      replicatorSlave.reconfigureReplicator(master, replicatorId);
      getDriver().setReplicator(master, replicatorId);
    }
    else {
      throw new MinetraException(100, "master and replicatorId must both or neither be null");
    }
  }

  /**
   * The mode is CONVERTING_TO_MASTER while the slave finishes, so isReplicating stays true.
   * Afterwards the mode returns to NOT_REPLICATING, the slave is dropped, the checkpointer is
   * paused and the cleaner started, as on a normal master start.
   */
  private void turnReplicatorIntoMaster() {
    if (replicationMode == NOT_REPLICATING) {
      throw new MinetraException(100, "Server is already a master");
    }
    else if (replicationMode == CONVERTING_TO_MASTER) {
      throw new MinetraException(100, "Server is already being turned into a master");
    }
    replicationMode = CONVERTING_TO_MASTER;
    getDriver().setReplicator(null, null);
    replicatorSlave.turnReplicatorIntoMaster();
    updateOldestOpenLog();

    replicationMode = NOT_REPLICATING;
    replicatorSlave = null;
    getLogManager().pauseCheckpointer();
    getCleaner().start();
  }

  void suspendDiskWrites(int options) {
    // getAndSet makes a second suspension fail until resumeDiskWrites clears the flag.
    if (diskWritesSuspended.getAndSet(true)) {
      throw new MinetraException(100, "Disk writes are already suspended");
    }

    // The index merge permit is taken before the buffer pool and the log stop writing.
    cacheFlusher.acquireMergePermit();
    // Bit 1 is passed to the buffer pool as flushCache and bit 2 to the log manager as checkpoint.
    // Bit 4 forces data files with metadata and syncs the log, so options 5 gives flushCache and
    // the sync but no checkpoint.
    boolean flushCache = (options & 1) != 0;
    boolean checkpoint = (options & 2) != 0;
    boolean sync = (options & 4) != 0;
    getBufferPool().suspendDiskWrites(flushCache);
    getLogManager().suspendDiskWrites(checkpoint);
    if (sync) {
      forceDataFiles(true);
      getLogManager().sync();
    }
  }

  void resumeDiskWrites() {
    // Undoes suspendDiskWrites and clears the flag last, so a new suspension cannot start before
    // everything has resumed.
    cacheFlusher.releaseMergePermit();
    getBufferPool().resumeDiskWrites();
    getLogManager().resumeDiskWrites();
    diskWritesSuspended.set(false);
  }

  boolean isDiskWritesSuspended() {
    return diskWritesSuspended.get();
  }

  Map<String, Number> getStatistics2() {
    return new ServerStatisticsMap(this);
  }

  @Override
  Map<String, Number> createStatistics(String nodeName) {
    Map<String, Number> statisticsMap = null;
    // Only the primary's name gets statistics built from this server; any other name yields null.
    if (nodeName.equals("primary")) {
      statisticsMap = getStatistics2();
    }
    return statisticsMap;
  }

  @Override
  public boolean getStoreStackTraceInLock() {
    return getLockManager().getStoreStackTraceInLock();
  }

  @Override
  public void setStoreStackTraceInLock(boolean storeStackTraceInLock) {
    getLockManager().setStoreStackTraceInLock(storeStackTraceInLock);
  }

  @Override
  public void suspendNewReadOnlyTransactions(String nodeName) {
    // Another node's name is ignored, and null means this node. Only one caller at a time may
    // suspend; a second gets error 9103.
    if (nodeName != null && !nodeName.equals(getNodeName())) {
      return;
    }
    detachLock.lock();
    try {
      if (detachSuspended) {
        throw new MinetraException(9103,
          "Only one transaction at a time is allowed to suspend the creation of new read-only transactions");
      }
      // The flag is set before waiting, so awaitDetachDone holds back new read-only transactions
      // while the running ones finish; signalDetachDone wakes this wait.
      detachSuspended = true;
      // block until all readonly transactions have finished
      while (recoveryLog.hasReadOnlyTransactions()) {
        try {
          suspendCondition.await();
        } catch (final InterruptedException e) {
          throw new MinetraInterruptedException(e);
        }
      }
    } finally {
      detachLock.unlock();
    }
  }

  @Override
  public void notifyDetachPoint(String nodeName, long transactionId, String detachPoint) {
    // Does nothing unless detaching is suspended. It then lifts the suspension, records the detach
    // point under the transaction id when one is given, and wakes every transaction blocked in
    // awaitDetachDone.
    if (nodeName != null && !nodeName.equals(getNodeName())) {
      return;
    }
    detachLock.lock();
    try {
      if (detachSuspended) {
        detachSuspended = false;
        // LinkedHashMultimap keeps insertion order and stores a repeated
        // transaction-and-detach-point pair only once.
        if (detachPoint != null) {
          detachPoints.put(transactionId, detachPoint);
        }
        // wake up the waiting read-only transactions
        detachDoneCondition.signalAll();
      }
    } finally {
      detachLock.unlock();
    }
  }

  void awaitDetachDone() {
    detachLock.lock();
    try {
      // The loop re-checks the flag after every wake-up, including spurious ones.
      while (detachSuspended) {
        try {
          detachDoneCondition.await();
        } catch (final InterruptedException e) {
          throw new MinetraInterruptedException(e);
        }
      }
    } finally {
      detachLock.unlock();
    }
  }

  void signalDetachDone() {
    // The caller must hold detachLock, because signalling a ReentrantLock condition without owning
    // the lock throws IllegalMonitorStateException.
    if (detachSuspended) {
      suspendCondition.signalAll();
    }
  }

  public void prepareCheckpoint(boolean redo) {
    // Outside redo, the checkpointer runs and the cleaner's pages are cleared first. The buffer
    // pool is then flushed, and a checkpoint record is written only outside redo.
    if (!redo) {
      ensureStarted();
      getCheckpointer().run2(this);
      getCleaner().clearPages();
    }
    flushAndCheckpoint(redo);
  }

  public void flushAndCheckpoint(boolean redo) {
    getBufferPool().flushAll();
    if (!redo) {
      getLogManager().writeCheckpoint();
    }
  }

  @Override
  public void switchLogIfNecessary(String nodeName, long lsn) {
    // Acts only for this node's name. When lsn lies beyond the next LSN the log is written up to
    // it: for next 1000 and lsn 1500, ensureLSNWritten(1500) runs, and for lsn 800 nothing
    // happens.
    if (!getNodeName().equals(nodeName)) return;
    if (lsn > getNextLSN()) {
      getLogManager().ensureLSNWritten(lsn);
    }
  }

  @Override
  public void awaitNodeQuiescence(String nodeName) {
    // For this node, quiescence means trimming the checkpoint file.
    if (!getNodeName().equals(nodeName)) return;
    getLogManager().trimCheckpointFile();
  }

  @Override
  void switchLogIfNecessary(long lsn) {
    switchLogIfNecessary(getNodeName(), lsn);
  }

  @Override
  void awaitQuiescence() {
    awaitNodeQuiescence(getNodeName());
  }

  @Override
  public Xid[] recoverXids() {
   return getTransactionManager().getPreparedXids();
  }

  /**
   * Resolves the transaction with a commit. An unknown xid is XA_HEURRB when still listed as
   * prepared and XAER_NOTA otherwise. Commit error 400 becomes XA_HEURRB, other MinetraExceptions
   * roll back and rethrow, and any other failure rolls back and becomes XAER_RMFAIL; the session
   * is terminated in every case.
   */
  @Override
  public void xaStart(Xid xid) throws XAException {
    Session xaSession = getTransactionManager().findSession(xid);
    if (xaSession == null) {
      if (getTransactionManager().isPrepared(xid)) {
        throw new XAException(XAException.XA_HEURRB);
      }
      else {
        throw new XAException(XAException.XAER_NOTA);
      }
    }
    xaSession.waitedJoin();
    try {
      xaSession.commit();
    }
    catch (MinetraException xe) {
      // An exception thrown inside this handler is not caught by the Throwable handler below; only
      // failures of commit itself reach it.
      if (xe.getErrorCode() == 400) {
        XAException xa = new XAException(XAException.XA_HEURRB);
        throw xa;
      }
      else {
        try {
          xaSession.rollback();
        }
        catch (Throwable t) {
        }
        throw xe;
      }
    }
    catch (Throwable t) {
      try {
        xaSession.rollback();
      }
      catch (Throwable t2) {
      }
      XAException xa = new XAException(XAException.XAER_RMFAIL);
      xa.initCause(t);
      throw xa;
    }
    finally {
      xaSession.terminate();
    }
  }

  /**
   * The rollback counterpart of xaStart, with the same mapping of unknown xids and of error 400;
   * other failures are not followed by a second rollback.
   */
  @Override
  public void xaEnd(Xid xid) throws XAException {
    Session xaSession = getTransactionManager().findSession(xid);
    if (xaSession == null) {
      if (getTransactionManager().isPrepared(xid)) {
        throw new XAException(XAException.XA_HEURRB);
      }
      else {
        throw new XAException(XAException.XAER_NOTA);
      }
    }
    xaSession.waitedJoin();
    try {
      xaSession.rollback();
    }
    catch (MinetraException xe) {
      if (xe.getErrorCode() == 400) {
        XAException xa = new XAException(XAException.XA_HEURRB);
        throw xa;
      }
      else {
        throw xe;
      }
    }
    catch (Throwable t) {
      XAException xa = new XAException(XAException.XAER_RMFAIL);
      xa.initCause(t);
      throw xa;
    }
    finally {
      xaSession.terminate();
    }
  }

  @Override
  public void xaPrepare(Xid xid) throws XAException {
    // The xid is only removed from the prepared set; an xid that was not there is XAER_NOTA.
    boolean x = getTransactionManager().removePrepared(xid);
    if (!x) {
      throw new XAException(XAException.XAER_NOTA);
    }
  }

  @Override
  public void setDebugMode(boolean value) {
    logManager.setDebugMode(value);
  }

  @Override
  public void createCheckpoint() {
   logManager.createCheckpoint();
  }

  @Override
  public void destroyCheckpointer() {
    logManager.destroyCheckpointer();
  }

  /**
   * Validates the node, derives its log directory and gives it a fresh log id from the current
   * time. On the primary it also creates the log directory and persists; a failed rewrite removes
   * the node and the new directory again.
   */
  void addNode(String nodeName, String host, final int port, String logPath) {
    synchronized (getStructureLock()) {
      validateNode(nodeName, host, port, true);
      String path;
      // Without a path the directory is "<node>_log". With one, a trailing separator is dropped
      // and the node directory appended, so "logs/" for node2 becomes "logs" + separator +
      // "node2_log".
      if ((logPath == null) || "".equals(logPath)) {
        path = nodeName + "_log";
      } else {
        path = logPath;
        if (path.endsWith("\\") || path.endsWith("/")) {
          path = path.substring(0, path.length() - 1);
        }
        path = path + File.separator + nodeName + "_log";
      }

      final long newLogId = System.currentTimeMillis();
      final NodeConfig node = new NodeConfig(nodeName, host, path, newLogId,
        getKeepLogFiles(), port, false, serverId);
      nodes.put(nodeName, node);
      if (primaryNode) {
        LogManager.createLogDirectory(resolvePath(path), getPageSize(), newLogId);
        final MinetraException exc = rewriteBootstrap();
        if (exc != null) {
          nodes.remove(nodeName);
          LogManager.deleteLogDirectory(resolvePath(path));
          throw exc;
        }
      }
    }
  }

  void removeNode(String nodeName) {
    // The primary cannot be removed, nor any node that still has segments bound to it (error
    // 9618). An unknown name is error 9501, raised after the lock is released.
    if (nodeName.equals("primary")) {
      throw new MinetraException(100, "Cannot remove primary node");
    }
    NodeConfig node = null;
    synchronized (getStructureLock()) {
      for (final KernelDatabase database : databases.values()) {
        for (final Segment segment : database.getSegments()) {
          if (segment.isBoundTo(nodeName)) {
            throw new MinetraException(9618,
              nodeName, segment.getId());
          }
        }
      }
      if (nodes.containsKey(nodeName)) {
        node = nodes.remove(nodeName);
        // Only the primary persists the change. A failed rewrite puts the node back, and only a
        // successful one deletes its log directory.
        if (isPrimary()) {
          final MinetraException exc = rewriteBootstrap();
          if (exc != null) {
            nodes.put(nodeName, node);
            throw exc;
          } else {
            // delete log directory
            LogManager.deleteLogDirectory(resolvePath(node.getLogPath()));
          }
        }
      }
    }
    if (node == null) {
      throw new MinetraException(9501, nodeName);
    }
  }

  void copyFile(File srcFile, File dstFile) {
    try {
      FileInputStream in = new FileInputStream(srcFile);
      FileOutputStream out = new FileOutputStream(dstFile);
      // Copies in 16 KiB chunks until read returns no more data.
      byte[] buf = new byte[1024 * 16];
      int len;
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
      in.close();
      out.close();
    }
    catch (final FileNotFoundException e) {
      throw new MinetraException(2007, e);
    }
    catch (final IOException e) {
      throw new MinetraException(2006, e);
    }
  }

  void updateNode(String nodeName, String host, int port, String logPath, final boolean startup) {
    // The primary may only be updated during startup, as registerListenerAddress does.
    if (nodeName.equals("primary") && !startup) {
      throw new MinetraException(100, "Cannot update primary node");
    }
    synchronized (getStructureLock()) {
      synchronized (nodes) {
        final NodeConfig node = nodes.get(nodeName);
        if (node == null) {
          throw new MinetraException(9501, nodeName);
        }
        validateNode(nodeName, host, port, false);

        // The old values are kept so a failed rewrite can restore the host, the port and, when a
        // new log path was given, the log path.
        String oldHost = node.getHost();
        int oldPort = node.getPort();
        String oldLogPath = node.getLogPath();

        node.setHost(host);
        node.setPort(port);
        String path = logPath;
        // A given path is trimmed of one trailing separator and compared with the stored path;
        // only if they differ is "<path>/<node>_log" stored. For stored "logs/n2_log", giving
        // "logs/n2_log/" changes nothing, while giving "other" stores "other/n2_log".
        if ((path != null) && !"".equals(path)) {
          if (path.endsWith("\\") || path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
          }
          if (!path.equals(oldLogPath)) {
            path = path + File.separator + nodeName + "_log";
            node.setLogPath(path);
          }

        }

        if (isPrimary()) {
          final MinetraException exc = rewriteBootstrap();
          if (exc != null) {
            node.setHost(oldHost);
            node.setPort(oldPort);
            if ((logPath != null) && !"".equals(logPath)) {
              node.setLogPath(oldLogPath);
            }
            throw exc;
          }
        }
        // When the log path changed, the new directory is created if needed and every file of the
        // old directory is copied into it; the old directory is left in place.
        if ((path != null) && !"".equals(path) && !path.equals(oldLogPath)) {
          File newLogDirectory = resolvePath(path);
          if (newLogDirectory.exists()) {
            if (!newLogDirectory.isDirectory()) {
              throw new MinetraException(100, newLogDirectory
                .getAbsolutePath()
                                       + " is not a directory");
            }
          }
          else {
            if (!newLogDirectory.mkdirs()) {
              if (!newLogDirectory.isDirectory()) {
                throw new MinetraException(100, "Could not create "
                                         + newLogDirectory.getAbsolutePath());
              }
            }
          }
          File oldLogDirectory = resolvePath(oldLogPath);
          for (final File file : oldLogDirectory.listFiles()) {
            String srcFileName = file.getName();
            File dstFile = resolvePath(path + File.separator + srcFileName);
            copyFile(file, dstFile);
          }
        }
      }
    }
  }

  private void validateNode(String nodeName, String host, final int port, final boolean add) {
    // On add, the name must be new and consist only of letters and digits. On every call the host
    // must resolve (error 2008) and the port must lie in 1 to 65535.
    if (add) {
      if (nodes.containsKey(nodeName)) {
        throw new MinetraException(9502, nodeName);
      }
      // nodeName cannot contain characters other than a-z, A-Z, and 0-9
      if (!Pattern.matches("[a-zA-Z0-9]++", nodeName)) {
        throw new MinetraException(9506,
          "Cannot use the characters other than a-z, A-Z and 0-9 in server node name");
      }
    }
    try {
      InetAddress.getByName(host);
    } catch (final UnknownHostException e) {
      throw new MinetraException(2008, e);
    }
    if (port > 65535 || port < 1) {
      throw new MinetraException(9508, "Cannot use a port number out of the range 1~65535");
    }

    try {
      final InetAddress hostAddress = InetAddress.getByName(host);
      // On this host, a port used by one of this server's own listeners is taken, unless the node
      // being validated is this node.
      if (com.minetra.util.NetUtil.onSameHost(hostAddress)) {
        final Collection<ServerSocket> sockets = getListenerThreads();
        for (final ServerSocket ss : sockets) {
          if (port == ss.getLocalPort() && !getNodeName().equals(nodeName)) {
            throw new MinetraException(9509, host + ":" + port + " is already occupied by another server node");
          }
        }
      }

      for (Map.Entry<String, NodeConfig> entry : nodes.entrySet()) {
        String key = entry.getKey();

        // On add, names differing only in case clash, so "Node1" is refused when "node1" exists.
        if (add && key.equalsIgnoreCase(nodeName)) {
          throw new MinetraException(9507,
            "Cannot add a server node with name \"" + nodeName + "\" since it equals another existing server node name \"" + key + "\" by ignoring case");
        }

        NodeConfig value = entry.getValue();
        if (value.isPrimary()) {
          continue;
        }

        // No two non-primary nodes may share a resolved host and port, but an update may keep its
        // own address.
        if (InetAddress.getByName(value.getHost()).equals(InetAddress.getByName(host)) && value.getPort() == port) {
          if (add || !nodeName.equals(key)) {
            throw new MinetraException(9509, host + ":" + port + " is already occupied by another server node");
          }
        }
      }
    } catch (final UnknownHostException e) {
      throw new MinetraException(2008, e);
    }
  }

  @Override
  protected Set<String> getNodeNames() {
    // Copies the names under the nodes monitor, so the returned set can be used without locking.
    final Set<String> result = new HashSet<String>();
    synchronized (nodes) {
      Iterator<NodeConfig> valueIterator = nodes.values().iterator();
      int count = nodes.size();
      for (int index = 0; index < count; ++index) {
        NodeConfig node = valueIterator.next();
        result.add(node.getName());
      }
      return result;
    }
  }

  NodeConfig getNodeConfig(String nodeName) {
    synchronized (nodes) {
      checkNodeRegistered(nodeName);
      return nodes.get(nodeName);
    }
  }

  void checkNodeRegistered(String nodeName) {
    synchronized (nodes) {
      if (!nodes.containsKey(nodeName)) {
        throw new MinetraException(9501,
          "Server node name not registered: " + nodeName);
      }
    }
  }


  int getNumberOfNodes() {
    synchronized (nodes) {
      return nodes.size();
    }
  }

  @Override
  public List<MinetraNodeServerInfoIf> getAllNodeServerInfo() {
    List<MinetraNodeServerInfoIf> nodeInfoList = Lists.newArrayList();
    // Lists every node except the primary, with its configured host, port and log path.
    for (final NodeConfig nodeEntry : nodes.values()) {
      if (nodeEntry.getName().equals("primary")) {
        continue;
      }
      MinetraNodeServerInfoIf nodeInfo = new NodeServerInfo(
          nodeEntry.getName(),
          nodeEntry.getHost(),
          nodeEntry.getPort(),
          nodeEntry.getLogPath()
      );
      nodeInfoList.add(nodeInfo);
    }
    return nodeInfoList;
  }

  protected String getAddressForNode(String nodeName, boolean ssl) {
    final NodeConfig node = getNodeConfig(nodeName);
    try {
      // The scheme depends on ssl and the host is resolved to its IP address. For the primary, the
      // port is this server's first listener port rather than the stored one.
      String addr = (ssl ? "xhives://" : "minetra://")
          + InetAddress.getByName(node.getHost()).getHostAddress() + ":";
      addr += nodeName.equals("primary") ? getFirstListenerPort() : node.getPort();
      return addr;

    } catch (final UnknownHostException e) {
      throw new MinetraException(2008, e);
    }
  }

  protected Segment getSegmentForFileid(final int fileid) {
    // An id beyond the table or an empty slot is error 2.
    if (fileid < dataFiles.length && dataFiles[fileid] != null) {
      return dataFiles[fileid].getSegment();
    }
    else {
      throw new MinetraException(2, "No file found for file id " + fileid);
    }
  }

  @Override
  public boolean isPrimary() {
    return primaryNode;
  }

  public boolean isIndexOffline(final String indexName) {
    return offlineIndexes.contains(indexName);
  }

  /**
   * Takes an index offline by adding it to the offline indexes set.
   * @param indexName  name of the index to take offline
   * @param exception  cause that is logged, may be {@code null}
   */
  void takeIndexOffline(final String indexName, final Throwable exception) {
    LOGGER.warn("Taking index {} offline", indexName);
    if (exception != null) {
      LOGGER.warn("Exception was", exception);
    }
    offlineIndexes.add(indexName);
  }

  /**
   * Returns the remote session for the given node, connecting with SSL
   * and/or plain sockets depending on the listeners of this server.
   */
  private RemoteSession getRemoteSession(String nodeName) {
    // Picks connection types from this server's own listeners. With none, SSL is tried first with
    // plain as fallback. Otherwise SSL is used when an SSL listener exists, with plain as fallback
    // only when a plain listener exists too; with only plain listeners, only plain is tried.
    Iterator<ServerSocket> sockets = getListenerThreads().iterator();
    boolean ssl = false;
    boolean nonSSL = false;

    NodeConfig node = nodes.get(nodeName);
    if (!sockets.hasNext()) {
      // No listening sockets: try SSL first, then plain
      return connectRemote(node, true, true);
    }

    while (sockets.hasNext()) {
      ServerSocket socket = sockets.next();
      if (socket instanceof SSLServerSocket) {
        ssl = true;
      } else {
        nonSSL = true;
      }
      if (ssl && nonSSL) {
        break;
      }
    }

    assert ssl || nonSSL;
    assert node != null;

    return connectRemote(node, ssl, nonSSL);
  }

  /**
   * Connects a superuser session to the specified node, reusing the
   * cached session and driver for its address. If the SSL connect fails
   * and plain sockets are allowed, a plain connection is tried.
   */
  private RemoteSession connectRemote(final NodeConfig node, final boolean ssl, final boolean nonSSL) {
    // Sessions and drivers are cached by the address string built from scheme, host and port. A
    // new driver is linked to the primary driver of this federation id and initialized before use.
    assert ssl || nonSSL;

    String nodeAddress = (ssl ? "xhives://" : "minetra://") + node.getHost() + ":" + node.getPort();
    RemoteSession session = remoteSessions.get(nodeAddress);

    if (session == null) {
      MinetraDriverImpl remoteDriver = remoteDrivers.get(nodeAddress);
      if (remoteDriver == null) {
        MinetraDriverImpl primaryDriver = MinetraDriverImpl.findPrimaryDriverByServerId(serverId);
        remoteDriver = MinetraDriverImpl.getDriver(nodeAddress, node.getName(), primaryDriver);
        if (!remoteDriver.isInitialized()) {
          try {
            remoteDriver.init(1024);
          } catch (MinetraException e) {
            try {
              remoteDriver.close();
            } catch (Exception e1) {
              // continue
            }
            // A failure with error 2006 on SSL is retried as plain when plain is allowed; the
            // failed driver is closed first, and any error from closing is ignored.
            if (e.getErrorCode() == 2006 && ssl && nonSSL) {
              return connectRemote(node, false, true);
            }
            throw e;
          }
        }
        remoteDrivers.put(nodeAddress, remoteDriver);
      }
      session = (RemoteSession) remoteDriver.createSession();

      // The session logs in as superuser with a login ticket made from the stored superuser hash.
      String loginTicket = LoginTicket.create(
        "superuser",
        null,
        getTicketParaphrase()
      );
      session.connect(
        "superuser",
        loginTicket,
        null
      );
      remoteSessions.put(nodeAddress, session);
    }
    return session;
  }

  @Override
  public long getGloballyOldestUndoLSN() {
    // A read-only federation returns Long.MAX_VALUE.
    return readOnly ? Long.MAX_VALUE : getTransactionManager().getGloballyOldestUndoLSN();
  }

  long getOldestUndoLSNFor(String nodeName) {
    if (nodeName.equals(getNodeName())) {
      return getGloballyOldestUndoLSN();
    }
    else {
      // The cached remote session is joined to this thread for the call and left in finally, even
      // when the call fails; the per-node helpers below follow the same pattern.
      RemoteSession session = getRemoteSession(nodeName);
      session.join();
      try {
        return session.getGloballyOldestUndoLSN();
      }
      finally {
        session.leave();
      }
    }
  }

  @Override
  CheckpointData getCheckpointData() {
    return getLogManager().getCheckpointData();
  }

  CheckpointData getCheckpointDataFor(String nodeName) {
    if (nodeName.equals(getNodeName())) {
      return getCheckpointData();
    }
    else {
      RemoteSession session = getRemoteSession(nodeName);
      session.join();
      try {
        return session.getCheckpointData();
      }
      finally {
        session.leave();
      }
    }
  }

  @Override
  public long getNextLSN() {
    return getLogManager().getNextLSN();
  }

  long getNextLSN(String nodeName) {
    if (nodeName.equals(getNodeName())) {
      return getNextLSN();
    }
    else {
      RemoteSession session = getRemoteSession(nodeName);
      session.join();
      try {
        return session.getNextLSN();
      }
      finally {
        session.leave();
      }
    }
  }

  void forceLogOnLocal() { // For local node only
    getLogManager().flushAll();
  }

  void forceLogOn(String nodeName) {
    if (nodeName.equals(getNodeName())) {
      forceLogOnLocal();
    }
    else {
      RemoteSession session = getRemoteSession(nodeName);
      session.join();
      try {
        // For a remote node, forcing up to Long.MAX_VALUE forces the whole log, matching flushAll
        // on this node.
        session.forceLog(Long.MAX_VALUE);
      }
      finally {
        session.leave();
      }
    }
  }

  @Override
  public void forceLog(long lsn) {
    getLogManager().flushUpTo(lsn);
  }

  void forceLogOnNode(String nodeName, long lsn) {
    if (nodeName.equals(getNodeName())) {
      forceLog(lsn);
    }
    else {
      RemoteSession session = getRemoteSession(nodeName);
      session.join();
      try {
        session.forceLog(lsn);
      }
      finally {
        session.leave();
      }
    }
  }

  @Override
  void truncateLog(final long truncateLSN) {
    getLogManager().truncateLog(truncateLSN);
  }

  void truncateLogOn(String nodeName, final long truncateLSN) {
    if (nodeName.equals(getNodeName())) {
      truncateLog(truncateLSN);
    }
    else {
      RemoteSession session = getRemoteSession(nodeName);
      session.join();
      try {
        session.truncateLog(truncateLSN);
      }
      finally {
        session.leave();
      }
    }
  }

  void disconnectRemotes() {
    // Each cached session is joined before it is disconnected. The drivers are then closed and
    // both caches emptied, so the next use reconnects.
    if (remoteSessions != null && remoteSessions.size() > 0) {
      for (String nodeAddress : remoteSessions.keySet()) {
        RemoteSession session = remoteSessions.get(nodeAddress);
        session.join();
        session.disconnect();
      }
      remoteSessions.clear();
    }
    if (remoteDrivers != null && remoteDrivers.size() > 0) {
      for (MinetraDriverIf driver : remoteDrivers.values()) {
        driver.close();
      }
      remoteDrivers.clear();
    }
  }

  @Override
  void registerListenerAddress(String host, int port) throws IOException {
    // The primary stores its listener host and port in its own node entry. updateNode already
    // persists on the primary, so the file is written twice.
    if (isPrimary()) {
      updateNode("primary", host, port, null, true);
      synchronized (getStructureLock()) {
        MinetraException exception = rewriteBootstrap();
        if (exception != null) {
          throw exception;
        }
      }
    }
  }

  public boolean isInUpgrade() {
    return inUpgrade;
  }

  public boolean isForceRecoveryStarting() {
    return forceRecoveryStarting;
  }

  public void setStarting(boolean value) {
    forceRecoveryStarting = value;
  }

  void markSegmentUnusable(Segment segment) {
    // Does nothing for an unusable segment. On a secondary it asks the primary, through a remote
    // session, to mark every segment from getDetachableSegments unusable for this node; on the
    // primary this method changes nothing.
    if (!segment.isUsable()) return;
    Collection<Segment> segs = segment.getDetachableSegments();
    if (!isPrimary()) {
      RemoteSession session = getRemoteSession("primary");
      String databaseName = segment.getDatabase().getName();
      DatabaseImpl databaseRef = session.getFederation().getDatabase(databaseName);
      for (Segment seg : segs) {
        RemoteSegment remoteSegmentRef = session.getSegmentRef(databaseRef, seg.getId(), false);
        session.setSegmentUsable(remoteSegmentRef, false, getNodeName());
      }
    }
  }

  /**
   * If the segment is already unusable, the error is swallowed; a detachable segment is marked
   * unusable and the error swallowed. A null file or a non-detachable segment rethrows it.
   */
  public void handleDataFileException(final SegmentFile datafile, final RuntimeException e) {
    if (datafile != null) {
      final Segment seg = datafile.getSegment();
      if(!seg.isUsable()){
        return;
      }
      if (seg.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE ||
          seg.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT) {
        markSegmentUnusable(seg);
        LOGGER.warn("Segment {} has been marked as unusable "
            + "during a force-recovery restart due to an exception in redo/undo pass"
          , seg.getId()
        );
        return;
      }
    }
    throw e;
  }

  boolean isForceRecovery() {
    return forceRecovery;
  }

  void setBackupsInProgressAll(final boolean increase) {
    // Every node, this one included, changes its counter; remote nodes are reached through their
    // cached sessions.
    for (String node : getNodeNames()) {
      if (node.equals(getNodeName())) {
        setBackupsInProgress(increase);
      } else {
        RemoteSession session = getRemoteSession(node);
        session.join();
        try {
          session.setBackupsInProgress(increase);
        } finally {
          session.leave();
        }
      }
    }
  }

  @Override
  void setBackupsInProgress(boolean increase) {
    // backup calls this under this object's monitor, which canTruncateLog also uses to read the
    // count.
    if (increase) {
      ++backupsInProgress;
    } else {
      --backupsInProgress;
    }
  }

  Multimap<Long, String> getDetachPoints() {
    return detachPoints;
  }

  Lock getDetachLock() {
    return detachLock;
  }

  void incrementCommits() {
    ++transactionCommits;
  }

  void incrementRollbacks() {
    ++transactionRollbacks;
  }

  void incrementCheckpoints() {
    ++transactionCheckpoints;
  }

  @Override
  void closeErrorChannel(int id) {
    // -1 means there is no error channel to close.
    if (id == -1) {
      return;
    } else {
      closeErrorSocket(id);
    }
  }

  @Override
  boolean startWithError(boolean firstStart, Throwable halting) {
    // A local server never starts a listening thread this way.
    throw new MinetraException(2, "Should not start listening thread on local server");
  }

  @Override
  public String getId(){
    return serverId;
  }

  public AllLuceneIndexManager getCacheFlusher() {
      return cacheFlusher;
  }

  /**
   * Initializes the queue counts of the usable read-write segments bound to
   * this node and queues the non-empty ones at the checkpointer.
   */
  private void checkSegments() {
    // Only segments that are bound to this node, usable, not reserved, read-write, not already
    // known unusable and at version 1 are treated as TreeSegments. Their queue count is computed,
    // and non-empty ones are queued at the checkpointer.
    for (Segment segment : getSegments()) {
      if (!segment.isBoundTo(getNodeName())) {
        continue;
      } else if (!segment.isUsable()) {
        continue;
      } else if (segment.isReserved()) {
        continue;
      } else if (segment.getState() != MinetraSegmentIf.SegmentState.READ_WRITE) {
        continue;
      } else if (unusableSegments.contains(segment)) {
        continue;
      } else if (segment.getVersion() != 1) {
        continue;
      }

      final TreeSegment treeSeg = (TreeSegment) segment;
      try {
        treeSeg.initQueueCount();
        if (treeSeg.getState() == MinetraSegmentIf.SegmentState.READ_WRITE) {
          if (!treeSeg.isQueueEmpty()) {
            this.getCheckpointer().enqueue(treeSeg);
          }
        }
      }
      catch (final MinetraDataCorruptionException e) {
        // A corrupt queue in a non-detachable segment, or outside a force-recovery start, aborts
        // the start; otherwise the segment is marked unusable and skipped.
        if (treeSeg.getUsage() != MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT &&
            treeSeg.getUsage() != MinetraSegmentIf.SegmentUsage.DETACHABLE
        ) {
          throw e;
        }
        else if (!isForceRecoveryStarting() || !isForceRecovery()) {
          throw e;
        } else {
          if (treeSeg.isUsable()) {
            markSegmentUnusable(treeSeg);
            LOGGER.warn("Segment {} has been marked as unusable during queue length calculation"
              , treeSeg.getId()
            );
          }
          continue;
        }
      }
    }
  }

  private void loadIndexSchemas() {
    // Upgrades the external index schemas of the segments; called only from the constructor's
    // upgrade steps.
    ExternalIndexUpgrader.upgradeSegments(bootstrapFilename, this, null, null, true);
  }

  @Override
  public boolean isRepairMode() {
    return getDriver().isRepairMode();
  }

  @Override
  protected SegmentInfo getPageGroup(int fileid) {
    return buildSegmentInfo(getSegmentForFileid(fileid));
  }

  @Override
  protected SegmentInfo getPageGroupByKey(SegmentBase segmentRef) {
    return buildSegmentInfo(segmentRef.getSegment());
  }

  /**
   * Collects the segment's database page, id, usage, state, bindings and file ids into one
   * SegmentInfo. Detachable covers both roots and members, and the default file id is that of the
   * first data file.
   */
  private SegmentInfo buildSegmentInfo(final Segment segment) {
    long dbpage = segment.getDatabase().getDatabasePage();
    String segmentId = segment.getId();
    boolean detachable = (segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT
                       || segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE);
    boolean readonly = segment.getState() == MinetraSegmentIf.SegmentState.READ_ONLY;
    boolean isDetachableRoot = segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT;
    boolean temporary = segment.isTemporary();
    Collection<String> boundNodes = segment.getBindingNodes();
    String selectedNode = segment.getRotatingBindingNode();
    int defaultFileid = segment.getFirstDataFile().getFileId();
    Collection<Integer> fileids = segment.getDataFileIds();
    return new SegmentInfo(dbpage, segmentId, detachable, readonly, boundNodes,
      selectedNode, isDetachableRoot, temporary, defaultFileid, fileids);
  }

    /**
     * Brings the named index back online by removing it from the in-memory offline set.
     */
    public void removeDetachedPoint(String liName) {
        offlineIndexes.remove(liName);
    }

    /**
     * One session is reused, with one transaction begun and committed per database; the finally
     * block rolls back a failed one.
     */
    private void prepareSegments2() {
        TransactionSession session = createSession();
        // mark the non-empty read-only and read-write segments read-write
        for (KernelDatabase db : databases.values()) {
            session.setCurrentDatabaseAndUser(db.getDatabasePage(), 0, null);
            session.begin();
            try {
                for (Segment seg : db.getSegments()) {
                    if (seg.isTemporary() || seg.isReserved() || !seg.isUsable()) {
                        continue;
                    }
                    DatabaseImpl dbRef = session.getDatabase();
                    LocalSegment segmRef = session.getSegmentRef(dbRef, seg.getId(), false);
                    MinetraSegmentIf.SegmentState state = segmRef.getState();
                    if (state == MinetraSegmentIf.SegmentState.READ_ONLY || state == MinetraSegmentIf.SegmentState.READ_WRITE) {
                        // Files of segments not bound to the primary are loaded before isEmpty is
                        // asked, and segments with an empty default file keep their state.
                        SegmentFile defaultFile = seg.getFirstDataFile();
                        if (!seg.getBindingNodes().contains("primary")) {
                            defaultFile.load();
                        }
                        if (defaultFile.isEmpty()) {
                            continue;
                        }
                        segmRef.setReadOnly(false);
                    }
                }
                session.commit();
            }
            finally {
                if (session.isOpen()) {
                    session.rollback();
                }
            }
        }
    }

  private void cleanIndexTempDirs() {
    // The default temp path is cleaned first. Then, for each database, the external indexes on
    // usable, non-reserved, attached segments bound to this node are cleaned.
    LuceneProperties props = getIoManager();
    String defaultPath = props.getTempPath();
    cleanTempDir(defaultPath);
    TransactionSession session = createSession();
    for (KernelDatabase db : databases.values()) {
      session.setCurrentDatabaseAndUser(db.getDatabasePage(), 0, null);
      session.begin();
      try {
        for (final SegmentBase segmentRef : session.getNonTemporarySegments(session.getDatabase())) {
          final String nodeName = getNodeName();
          MinetraSegmentIf.SegmentState state = segmentRef.getState();
          if (!segmentRef.isReserved() && segmentRef.getBindingNodes().contains(nodeName)
                 && state != MinetraSegmentIf.SegmentState.DETACH_POINT && state != MinetraSegmentIf.SegmentState.DETACHED && segmentRef.isUsable()) {
            ExternalIndexRegistry list;
            try {
                list = session.getIndexListForSegment(segmentRef);
                // A segment without an index list is expected only for ids starting with "EI-",
                // which the assertion checks. A corrupt segment is skipped without failing the
                // start.
                if (list == null) {
                    assert segmentRef.getId().startsWith("EI-");
                    continue;
                }
                for (final ExternalIndex extIndex : getExternalIndexes(list, session)) {
                    String tmpDir = extIndex.getInfoRecord().open(session).getTmpMergeFilesPath();
                    if (tmpDir != null) {
                        cleanTempDir(tmpDir);
                    }
                }
            }
            catch (MinetraDataCorruptionException e) {
                // ignored
            }
          }
        }
        session.commit();
      }
      finally {
        if (session.isOpen()) {
          session.rollback();
        }
      }
    }
  }

  private List<ExternalIndex> getExternalIndexes(ExternalIndexRegistry list, TransactionSession session) {
      List<ExternalIndex> result = Lists.newArrayList();
      // Each stored id packs a page id and a slot; StoredObject unpacks them so the index can be
      // loaded from its page.
      for (Long indexNodeid : list.getIndexNodeIds()) {
          long pageid = com.minetra.core.StoredObject.getPageidFromPS(indexNodeid);
          int slot = com.minetra.core.StoredObject.getSlotFromPS(indexNodeid);
          Page page = session.getPage(pageid);
          MinetraIndex minetraIndex = MinetraIndex.load2(page, slot);
          ExternalIndex luceneIndex = (ExternalIndex) minetraIndex.getIndexBase();
          result.add( luceneIndex );
      }
      return result;
  }

  /**
   * Only subdirectories whose names start with "<serverId>-<nodeName>" are deleted, so temp
   * directories of other federations or nodes in the same place survive. For id "fed1" on node
   * "primary" the prefix is "fed1-primary".
   */
  private void cleanTempDir(String path) {
    File dir = new File(path);
    final String prefix = getId() + "-" + getNodeName();
    if (dir.exists()) {
      for (final File file : dir.listFiles(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
          return name.startsWith(prefix);
        }
      })) {
        assert file.isDirectory() : file.getAbsolutePath();
        LogManager.deleteDir(file);
      }
    }
  }

  int nextGeneration(final long dbPage) {
    // Raises the current generation by one. The page must already have a generation, because
    // unboxing a missing entry throws NullPointerException.
    int gen = generationNumbers.get(dbPage) + 1;
    generationNumbers.put(dbPage, gen);
    return gen;
  }

  int getCurrentGeneration(final long dbPage) {
    // Same precondition; hasGeneration tells whether a database page has a generation.
    return generationNumbers.get(dbPage);
  }

  boolean hasGeneration(final long dbPage) {
    return generationNumbers.containsKey(dbPage);
  }

  /**
   * Both maps count the same users, so the two counters rise together and must stay equal.
   */
  void incrementGenerationRefs(final long dbPage, final int generation) {
    Map<Integer, Pair<AtomicInteger, SegmentListMap>> genMap = segmentIdsByGeneration.get(dbPage);
    assert genMap != null;
    Pair<AtomicInteger, SegmentListMap> segInfo = genMap.get(generation);
    assert segInfo != null;
    int cnt1 = segInfo.first.incrementAndGet();
    assert cnt1 > 0;
    genMap = descendantSegmentIdsByGeneration.get(dbPage);
    assert genMap != null;
    segInfo = genMap.get(generation);
    assert segInfo != null;
    int cnt2 = segInfo.first.incrementAndGet();
    assert cnt1 == cnt2;
  }

  void decrementGenerationRefs(final long dbPage, final int generation) {
    // segment- and descendant-map
    Map<Integer, Pair<AtomicInteger, SegmentListMap>> segmentGenMap = segmentIdsByGeneration.get(dbPage);
    assert segmentGenMap != null;
    Pair<AtomicInteger, SegmentListMap> segmentInfo = segmentGenMap.get(generation);
    assert segmentInfo != null;
    int segmentCount = segmentInfo.first.decrementAndGet();
    assert segmentCount >= 0;
    Map<Integer, Pair<AtomicInteger, SegmentListMap>> descendantGenMap = descendantSegmentIdsByGeneration.get(dbPage);
    assert descendantGenMap != null;
    Pair<AtomicInteger, SegmentListMap> descendantInfo = descendantGenMap.get(generation);
    assert descendantInfo != null;
    int descendantCount = descendantInfo.first.decrementAndGet();
    assert segmentCount == descendantCount;
    // A generation is dropped once it is unused and older than the current one; the current one
    // stays even at count 0, so new users can link to it. With current 3, generation 2 falling to
    // 0 is removed and generation 3 is kept.
    if (segmentCount == 0 && generation < generationNumbers.get(dbPage)) {
      segmentGenMap.remove(generation);
      descendantGenMap.remove(generation);
    }
  }

  /**
   * The new generation becomes current with count 0. The database page must already have
   * generation maps, which only the primary creates.
   */
  void addGeneration(final long dbPage, final SegmentListMap segmentIdsMap, final SegmentListMap descendantSegmentIdsMap) {
    int nextGen = nextGeneration(dbPage);
    Map<Integer, Pair<AtomicInteger, SegmentListMap>> genMap = segmentIdsByGeneration.get(dbPage);
    genMap.put(nextGen, new Pair<AtomicInteger, SegmentListMap>(new AtomicInteger(), segmentIdsMap));
    genMap = descendantSegmentIdsByGeneration.get(dbPage);
    genMap.put(nextGen, new Pair<AtomicInteger, SegmentListMap>(new AtomicInteger(), descendantSegmentIdsMap));
  }

  /**
   * Returns a map from root segment ID to the IDs of the segments under that root.
   * @throws AssertionError if the requested generation was already removed or is invalid
   */
  SegmentListMap getSegmentIdsMap(final long dbPage, final int generation, final boolean linked) {
    Map<Integer, Pair<AtomicInteger, SegmentListMap>> genMap = segmentIdsByGeneration.get(dbPage);
    assert genMap != null;
    Pair<AtomicInteger, SegmentListMap> segInfo = genMap.get(generation);
    assert segInfo != null;
    // With linked, the caller claims to hold a reference, so the count must be positive.
    if (linked)  {
      assert segInfo.first.get() > 0;
    }
    return segInfo.second;
  }

  /**
   * Returns a map from root segment ID to the root segment IDs of the nearest descendant roots.
   * @throws AssertionError if the requested generation was already removed or is invalid
   */
  SegmentListMap getDescendantSegmentIdsMap(final long dbPage, final int generation, final boolean linked) {
    Map<Integer, Pair<AtomicInteger, SegmentListMap>> genMap = descendantSegmentIdsByGeneration.get(dbPage);
    assert genMap != null;
    Pair<AtomicInteger, SegmentListMap> segInfo = genMap.get(generation);
    assert segInfo != null;
    if (linked)  {
      assert segInfo.first.get() > 0;
    }
    return segInfo.second;
  }

  SessionPool getNodeAddressInfo() {
    return sessionPool;
  }

  public Collection<String> getLogNames() {
    return logManager.getUncheckedNodes();
  }

  private void switchLogForSecondaries() {
    // Runs only for a non-current schema: the log is switched forward to at least the largest
    // checkpoint LSN recorded for the secondaries.
    if (isSchemaCurrent()) {
      return;
    }
    long largestSecondaryLSN = logManager.getLargestSecondaryCheckpointLSN();
    switchLogIfNecessary(getNodeName(), largestSecondaryLSN);
  }

  private void syncPrimaryLog() {
    // Also only for a non-current schema: the primary's next LSN is recorded as the log manager's
    // bump LSN.
    if (isSchemaCurrent()) return;
    long primaryLargestLSN = logManager.getNextLSN();
    logManager.updateBumpLSN(primaryLargestLSN);
  }
}
