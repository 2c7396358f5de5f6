/*
 * Runs one federation node in-process. It reads the bootstrap XML into databases, segments, data
 * files, log nodes and registered replicators, and locks the bootstrap file. On a writable
 * bootstrap it then creates the transaction registry, log manager and cleaners, runs log recovery,
 * and either starts its own checkpointing or becomes a replication slave. Most configuration
 * changes share one pattern: change the in-memory state under the state write lock, log an empty
 * or bootstrap record on the primary through writeLogRecords, undo the change if logging fails,
 * and call persistBootstrap once the lock is released. Page I/O maps page ids to DataFiles through
 * DataFileTable, detachable-library segment ids are kept per database in reference-counted
 * generations, and work meant for other nodes goes through executeRemote on pooled remote
 * sessions.
 */
package com.minetra.kernel;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.minetra.core.DriverFactory;
import com.minetra.core.FederationDriver;
import com.minetra.core.Loggers;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraLogConfigurationIf;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentUsage;
import com.minetra.core.util.AbstractObjectId;
import com.minetra.dom.DomLibrary;
import com.minetra.error.Assert;
import com.minetra.error.MinetraDataCorruptionException;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;
import com.minetra.kernel.authority.AbstractUser;
import com.minetra.kernel.authority.GroupImpl;
import com.minetra.kernel.authority.LoginTicket;
import com.minetra.kernel.authority.PasswordUtil;
import com.minetra.kernel.schema.BindingServerType;
import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.FileType;
import com.minetra.kernel.schema.LogType;
import com.minetra.kernel.schema.NodeType;
import com.minetra.kernel.schema.ObjectFactory;
import com.minetra.kernel.schema.ReplicatorType;
import com.minetra.kernel.schema.SegmentType;
import com.minetra.kernel.schema.ServerType;
import com.minetra.lucene.executor.LuceneParallelSearcher.ParallelExecutor;
import com.minetra.security.MinetraNameHandlerIf;
import com.minetra.util.FileUtils2;
import com.minetra.util.IteratorView;
import com.minetra.util.JaxbContexts;
import com.minetra.util.LicenseKeyCheck;
import com.minetra.util.NetworkUtil;
import com.minetra.util.Pair;
import com.minetra.util.RandomAccessFileWrapper;
import com.minetra.util.RandomAccessSource;
import com.minetra.util.SegmentListMap;
import com.minetra.util.Trie;
import com.minetra.util.XslTransformer;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_5_11.ExternalIndexManager;
import com.minetra.xDB_10_5_11.ExternalIndexUpgrader;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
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
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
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
 * Implements the Server hooks for a node that runs in this JVM: the remote-connection hooks do
 * nothing or return false, and restart and waitForListeningThreadEnd throw.
 */
public class LocalServer extends Server {
    /**
     * Built once for the schema ObjectFactory and used only when a legacy bootstrap is run through
     * the XSL into a JAXBResult.
     */
    private static final JAXBContext jaxbContext = JaxbContexts.newInstance(ObjectFactory.class);
    private static final Logger LOGGER = Loggers.getCoreLogger();
    /**
     * The values replicationRole takes, although the code below writes the plain literals: 0 for a
     * master, 1 for a replica, and 2 while turnReplicatorIntoMaster is running.
     */
    private static final int ROLE_MASTER = 0;
    private static final int ROLE_REPLICA = 1;
    private static final int ROLE_BECOMING_MASTER = 2;
    /**
     * Set in loadServer when the node name is exactly "primary". It decides whether log records
     * are written and whether the bootstrap file gets the exclusive lock.
     */
    private boolean primary;
    /**
     * True when the bootstrap file cannot be written. In that case transactionManager, logManager,
     * segmentCleaner and cleaner stay null, so getters on them return null.
     */
    private boolean readOnly;
    private TransactionRegistry transactionManager;
    private final LockManager lockManager;
    private final LatchTable libraryManager;
    private final SessionWaitMap sessionManager;
    private LogManager logManager;
    private SegmentCleaner segmentCleaner;
    private IndexCleaner cleaner;
    private final PageOwnerMap pageAccessor;
    private final PageLockTable undoLog;
    /**
     * Maps a data file id to its DataFile. A page id is turned into a file id through
     * getFileNumber, so every page read and write goes through this table.
     */
    private final LocalServer.DataFileTable dataFiles;
    /**
     * Ordered by insertion so that iteration follows bootstrap order. putDatabase and
     * removeDatabase assert that the write lock is held, and lookups take the read lock.
     */
    private final Map<String, Database2> databases;
    private String bootstrapFilename;
    /**
     * Read handle on the bootstrap file. On the primary it stays open while the server runs; a
     * non-primary closes it again after parsing through unlockBootstrap.
     */
    private RandomAccessSource bootstrapFile;
    /**
     * Opened with mode "rws" on "<bootstrap>.lock"; its channel holds the exclusive OS lock that
     * keeps a second primary process away.
     */
    private RandomAccessSource bootstrapLockFile;
    /**
     * JVM-wide system property keyed by the canonical bootstrap path. It is set to "true" while a
     * primary in this JVM holds the bootstrap and reset to "false" by closeBootstrap.
     */
    private String serverLockProperty;
    private LogConfiguration logConfiguration;
    /**
     * Id of this node's primary log directory, read from the bootstrap and handed to
     * createLogManager.
     */
    private long logDirId;
    private String licenseKey;
    private String encryptedSuperUserPassword;
    private ShutdownThread shutdownHook;
    private boolean keepLogFiles;
    /**
     * LSN that the bootstrap on disk records. setBootstrapLsn asserts that the node is starting up
     * or holds the write lock, and getBootstrapLsn asserts recovery or any state lock.
     */
    private long bootstrapLsn;
    /**
     * Oldest LSN of bootstrap changes not yet written to disk, or 0 when there is none. It and the
     * two fields below are read and written under logLock.
     */
    private long firstDirtyLsn;
    /**
     * Set while createBootstrapPair takes a snapshot. LSNs logged meanwhile are kept in pendingLsn
     * so that releaseBootstrapBackup can carry them over.
     */
    private boolean checkpointPending;
    private long pendingLsn;
    /**
     * Monitor guarding the dirty and pending LSNs and the checkpoint flag. writeLogRecords also
     * adds records to the log under it.
     */
    private final Object logLock;
    private boolean recoveryInProgress;
    /**
     * Number of backups in progress on this node. canDeleteLogs refuses while it is nonzero, and
     * both paths use synchronized(this).
     */
    private int backupCount;
    /**
     * Set while a backup without option bit 4 runs, so that only one such backup can run at a
     * time.
     */
    private boolean nonStandaloneBackup;
    private String schemaVersion;
    /**
     * Does the real page reads, writes, truncation, forcing and file closing for all data files.
     */
    private final DataFileCache fileIO;
    /**
     * Bumped by clearGenerations each time the namebase cache is cleared, so readers of
     * getNamebaseCacheGeneration can see that it changed.
     */
    private final AtomicInteger namebaseCacheGeneration;
    private Configuration javaConfiguration;
    private String javaConfigurationEntry;
    private MinetraNameHandlerIf nameHandler;
    private int replicationRole;
    /**
     * The replication slave; set only when this node started with a master host, and cleared when
     * it becomes a master.
     */
    private ReplicationSlave replicator;
    /**
     * Registered replicator ids mapped to their attached ReplicationMaster, or to null while not
     * attached. Ids come from the bootstrap and from registerReplicator, and the map is also the
     * monitor that quiesce waits on.
     */
    private final Map<String, ReplicationMaster> replicators;
    /**
     * Last open log file number reported per replicator id. updateOldestOpenLogFile uses it to
     * give the log manager the oldest file still needed.
     */
    private final Map<String, Integer> replicatorOpenLogFiles;
    private String serverId;
    private ExternalIndexManager diskWriter;
    /**
     * Names of indexes taken offline, kept in a set backed by a concurrent map so that readers
     * need no lock.
     */
    private final Set<String> offlineIndexes;
    /**
     * Log node configuration by node name, covering this node and all other nodes listed in the
     * bootstrap.
     */
    private final Map<String, LogNode> nodes;
    /**
     * Current generation number per database page. Only the primary fills it, in loadServer and
     * createDatabase.
     */
    private final Map<Long, Integer> generationNumbers;
    /**
     * Per database page: generation number mapped to a pair of reference count and the
     * detachable-root-to-segment-ids map of that generation.
     */
    private final Map<Long, Map<Integer, Pair<AtomicInteger, SegmentListMap>>> segmentIdsByGeneration;
    /**
     * Same layout as segmentIdsByGeneration, but each map lists the nearest descendant library
     * roots of each root. Both maps are always counted up and down together.
     */
    private final Map<Long, Map<Integer, Pair<AtomicInteger, SegmentListMap>>> descendantSegmentIdsByGeneration;
    /**
     * Detachable segments whose data file failed with code 2006 during a force-recovery start.
     * loadServer activates them after recovery.
     */
    private final Set<Segment> unusableSegments;
    /**
     * Pool with five core threads, handed to the transaction registry to schedule rollbacks.
     */
    private final ScheduledThreadPoolExecutor scheduler;
    /**
     * Statistics counters labelled by FieldAnnotation with a display name and position. The page
     * counters grow on each page read or write, and the others through incrementCommits,
     * incrementRollbacks and incrementCheckpoints.
     */
    @FieldAnnotation(
        name = "file pages read",
        position = 0
    )
    private long filePagesRead;
    @FieldAnnotation(
        name = "file pages written",
        position = 1
    )
    private long filePagesWritten;
    @FieldAnnotation(
        name = "transaction commits",
        position = 2
    )
    private long transactionCommits;
    @FieldAnnotation(
        name = "transaction rollbacks",
        position = 3
    )
    private long transactionRollbacks;
    @FieldAnnotation(
        name = "transaction checkpoints",
        position = 4
    )
    private long transactionCheckpoints;
    /**
     * Volatile so that the check in signalReadOnlyDrained sees it without taking suspendLock. It
     * is changed only while that lock is held.
     */
    private volatile boolean newReadOnlyTxSuspended;
    private final Lock suspendLock;
    /**
     * Both conditions belong to suspendLock, so await and signalAll need that lock to be held.
     */
    private final Condition readOnlyResumed;
    private final Condition activeTxDrained;
    /**
     * Detach point names by transaction id, filled by resumeNewReadOnlyTransactions.
     */
    private final Multimap<Long, String> detachPoints;
    private boolean startingUp;
    private boolean upgrading;
    private boolean forceRecovery;
    private LocalSessionPool localSessionPool;
    private final Map<String, RemoteSessionPool> pools;
    /**
     * getAndSet in suspendDiskWrites lets only one suspension be active until resumeDiskWrites
     * clears the flag.
     */
    private final AtomicBoolean diskWritesSuspended;
    /**
     * Created only for a writable non-primary node. disableLogDirectories uses it to carry
     * unusable-directory changes into that node's bootstrap.
     */
    private SyncBootstrap syncBootstrap;
    /**
     * Guards databases, nodes, the bootstrap LSN and the license and password fields. It is handed
     * out through LockHandle so that try-with-resources releases it.
     */
    private final ReentrantReadWriteLock stateLock;
    private boolean asyncThreadsSuspended;

    /**
     * Builds the server and loads it from the bootstrap file. If loading throws, the exception
     * reaches the caller and no server is returned.
     */
    static LocalServer startServer(FederationDriver driver, String bsFilename, PageCacheImpl pageCache, String masterhost, int masterport, boolean masterSSL, SocketFactory masterSocketFactory, String replicatorId, MinetraFederationFactoryIf.PathMapper mapper, boolean forceRecovery) {
        LocalServer server = new LocalServer(driver, pageCache);
        server.loadServer(bsFilename, masterhost, masterport, masterSSL, masterSocketFactory, replicatorId, mapper, forceRecovery);
        return server;
    }

    /**
     * Creates only the parts that do not depend on the bootstrap. loadServer sets everything that
     * depends on read-only mode or replication.
     */
    protected LocalServer(FederationDriver driver, PageCacheImpl pageCache) {
        super(driver, pageCache);
        this.lockManager = new LockManager();
        this.libraryManager = new LatchTable();
        this.sessionManager = new SessionWaitMap();
        this.pageAccessor = new PageOwnerMap();
        this.undoLog = new PageLockTable();
        this.dataFiles = new LocalServer.DataFileTable();
        this.databases = Maps.newLinkedHashMap();
        this.logLock = new Object();
        this.fileIO = new DataFileCache();
        this.namebaseCacheGeneration = new AtomicInteger();
        this.replicators = Maps.newLinkedHashMap();
        this.replicatorOpenLogFiles = Collections.synchronizedMap(new HashMap<>());
        // concurrencyLevel 1 sets up the backing concurrent map for few concurrent writers.
        this.offlineIndexes = Sets.newSetFromMap(new MapMaker().concurrencyLevel(1).makeMap());
        this.nodes = new ConcurrentHashMap<>();
        this.generationNumbers = new ConcurrentHashMap<>();
        this.segmentIdsByGeneration = new ConcurrentHashMap<>();
        this.descendantSegmentIdsByGeneration = new ConcurrentHashMap<>();
        this.unusableSegments = Sets.newLinkedHashSet();
        this.scheduler = new ScheduledThreadPoolExecutor(5);
        this.suspendLock = new ReentrantLock();
        this.readOnlyResumed = this.suspendLock.newCondition();
        this.activeTxDrained = this.suspendLock.newCondition();
        this.detachPoints = LinkedHashMultimap.create();
        this.pools = Maps.newHashMap();
        this.diskWritesSuspended = new AtomicBoolean();
        this.stateLock = new ReentrantReadWriteLock();
    }

    /**
     * Order matters: read-only mode, then locking and parsing the bootstrap, then recovery and
     * services, then schema upgrades, then the schema stamp and generation maps, and last the
     * shutdown hook. Any failure halts the partly started server before rethrowing.
     */
    final void loadServer(String bsFilename, String masterhost, int masterport, boolean masterSSL, SocketFactory masterSocketFactory, String replicatorId, MinetraFederationFactoryIf.PathMapper mapper, boolean forceRec) {
        this.primary = this.getNodeName().equals("primary");
        this.forceRecovery = forceRec;
        this.bootstrapFilename = bsFilename;
        // Stays false until the shutdown hook is registered, so the outer catch halts the server
        // for any failure before that point.
        boolean ok = false;

        try {
            try {
                // Read-only mode comes only from whether the file can be written. A read-only node
                // never locks the bootstrap and runs no recovery.
                boolean readWrite = this.isBootstrapWritable();
                this.readOnly = !readWrite;
                // A writable non-primary node builds its SyncBootstrap and calls syncBootstrap on
                // it before parsing.
                if (!this.primary && !this.isReadOnly()) {
                    this.syncBootstrap = this.createSyncBootstrap(bsFilename);
                }

                // While this is true, setBootstrapLsn may run without the write lock, and
                // readServerFromBootstrap may put detachable segments into force-recovery mode.
                this.setStartingUp(true);
                this.localSessionPool = new LocalSessionPool(this);
                this.parseBootstrap();
                // A master host means this node starts as a replica and takes its log from that
                // master.
                boolean replicator = masterhost != null;
                this.diskWriter = new ExternalIndexManager(this);
                if (this.readOnly) {
                    if (replicator) {
                        throw new MinetraException(100, "Cannot replicate to readonly federation");
                    }

                    // Nulled again explicitly, so that haltServices and cleanupAtEnd skip these
                    // services on a read-only node.
                    this.transactionManager = null;
                    this.logManager = null;
                    this.segmentCleaner = null;
                    this.cleaner = null;
                } else {
                    this.transactionManager = new TransactionRegistry(this);
                    this.logManager = this.createLogManager(this.logDirId);
                    this.segmentCleaner = new SegmentCleaner(this);
                    this.cleaner = new IndexCleaner(this);
                    // The buffer pool flusher starts before recovery, which may change pages.
                    this.getBufferPool().startFlusher(this);
                    // Allows getBootstrapLsn without a state lock until it is cleared after the
                    // upgrade steps below.
                    this.setRecoveryInProgress(true);
                    HashMap<Long, TransactionSession> recoveryTransactions = Maps.newHashMap();
                    // recover fills the map with transactions still open in the log and returns
                    // the highest transaction id, which becomes the registry's starting point.
                    long maxTransactionId = this.logManager.recover(recoveryTransactions, mapper);
                    this.transactionManager.initialize(maxTransactionId);
                    if (!replicator) {
                        this.updateOldestOpenLogFile();
                        // During a force-recovery start, segments whose files failed with 2006
                        // were collected while parsing. Those still usable are activated here and
                        // a warning is logged.
                        for (Segment seg : this.unusableSegments) {
                            if (seg.isUsable()) {
                                this.activateSegment(seg, "System");
                                LOGGER.warn("Segment {} has been marked as unusable during a force-recovery restart due to a data file I/O issue", seg.getId());
                            }
                        }

                        // Splits the recovered transactions: prepared XA sessions leave and wait
                        // for the transaction manager, and all others are handed to
                        // releaseTransactions.
                        Collection<TransactionSession> sessions = recoveryTransactions.values();
                        HashMap<Long, TransactionSession> incompleteSessions = Maps.newHashMap();
                        for (TransactionSession recoverySession : sessions) {
                            // Prepared XA transactions stay open for the transaction manager
                            if (recoverySession.getXaOption() && recoverySession.getPrepareLsn() != 0L) {
                                recoverySession.leave();
                                continue;
                            }

                            incompleteSessions.put(recoverySession.getTransactionId(), recoverySession);
                        }

                        this.logManager.releaseTransactions(incompleteSessions);
                        // These four calls run only on a master, in this order, ending with the
                        // checkpointer. turnReplicatorIntoMaster later starts the checkpointer,
                        // bootstrap flusher and index cleaner for a replica that is promoted.
                        this.logManager.setReplicaFlag();
                        this.logManager.startBootstrapFlusher();
                        this.logManager.restoreBumpLSN();
                        this.logManager.startCheckpointer();
                        if (this.cleaner != null) {
                            this.cleaner.start();
                        }
                    } else {
                        // Role 1 means replica. The slave gets the recovered transactions in place
                        // of releaseTransactions and starts after the oldest open log file is set.
                        this.replicationRole = 1;
                        this.replicator = new ReplicationSlave(this, masterhost, masterport, masterSSL, masterSocketFactory, replicatorId, mapper, recoveryTransactions);
                        this.updateOldestOpenLogFile();
                        this.replicator.start();
                    }

                    // Runs for both masters and replicas, unlike the index cleaner.
                    if (this.segmentCleaner != null) {
                        this.segmentCleaner.start();
                    }

                    this.transactionManager.scheduleRollbacks(this.scheduler);
                }

                // The 5.0 legacy schema is rejected outright with code 9650.
                if (this.schemaVersion.equals("X-Hive/DB 5.0")) {
                    throw new MinetraException(9650, "Failed to convert schema version");
                }

                // Upgrade the detachable libraries of databases created with xDB 9.0
                if (this.schemaVersion.equals("xDB 9.0") && !this.readOnly) {
                    // One session serves every database: it is rebound with
                    // setPrimaryDatabaseAndUser, begun, and committed or rolled back once per
                    // database.
                    TransactionSession session = this.newTransactionSession();
                    for (Database2 db : this.databases.values()) {
                        try {
                            session.setPrimaryDatabaseAndUser(db.getDatabasePage(), 0, null, true, false);
                            session.begin();
                            // The write lock covers both the segment scan and the upgrade, so no
                            // segment changes state in between.
                            try (LockHandle lock = this.writeLock()) {
                                boolean alreadyUpgraded = false;
                                Collection<DomLibrary> libs = Sets.newLinkedHashSet();
                                Collection<Segment> readonlySegments = Sets.newLinkedHashSet();
                                for (Segment seg : db.getSegments()) {
                                    if (seg.getUsage() != SegmentUsage.DETACHABLE_ROOT && seg.getUsage() != SegmentUsage.DETACHABLE) {
                                        continue;
                                    }

                                    // A detach point is only marked as a detachable root; its
                                    // library is not read.
                                    if (seg.getState() == SegmentState.DETACH_POINT) {
                                        seg.setUsage(SegmentUsage.DETACHABLE_ROOT, 0L);
                                        continue;
                                    }

                                    // Detached segments are skipped because their files are not
                                    // accessed.
                                    if (seg.getState() == SegmentState.DETACHED) {
                                        continue;
                                    }

                                    // The library page is the page right after the segment's super
                                    // page. If it is not a DomLibrary page, or the library is not
                                    // detachable, the segment is left alone.
                                    Page page = session.getPage(seg.getSuperPageId() + 1L);
                                    if (!Page.isDomLibraryPage(page.getDataReadOnly())) {
                                        continue;
                                    }

                                    DomLibrary lib = DomLibrary.newDomLibrary(page, 0);
                                    if (!lib.isDetachable()) {
                                        continue;
                                    }

                                    // Marks the segment as a root, logs the library path onto
                                    // every segment the library lists, and logs the library id
                                    // onto the root, all with LSN 0 in this session.
                                    seg.setUsage(SegmentUsage.DETACHABLE_ROOT, 0L);
                                    String libPath = lib.getFullPathInternal();
                                    for (String segId : lib.getSegmentIds()) {
                                        Segment s = db.getSegment(segId);
                                        s.logLibraryPath(libPath, 0L, session.getContext());
                                    }

                                    seg.logLibraryId(lib.getId(), 0L, session.getContext());
                                    // A database must be wholly upgraded or wholly not. Example:
                                    // library A not upgraded and then B upgraded goes to the else
                                    // branch with libs non-empty and throws 9650. B upgraded first
                                    // sets alreadyUpgraded, and a later A that is not upgraded
                                    // throws the same way.
                                    if (!alreadyUpgraded && (libs.isEmpty() || !lib.alreadyUpgraded())) {
                                        if (lib.alreadyUpgraded()) {
                                            alreadyUpgraded = true;
                                        } else {
                                            libs.add(lib);
                                            if (seg.getState() == SegmentState.READ_ONLY) {
                                                readonlySegments.add(seg);
                                            }
                                        }
                                    } else if (!libs.isEmpty() || !lib.alreadyUpgraded()) {
                                        throw new MinetraException(9650, "Database \"" + db.getName() + "\" was partly upgraded");
                                    }
                                }

                                if (!alreadyUpgraded) {
                                    try {
                                        // Read-only segments are made read-write only for the
                                        // upgrade. The finally block turns back only those that
                                        // are still read-write.
                                        for (Segment seg : readonlySegments) {
                                            seg.setReadWrite(0L, session.getContext());
                                        }

                                        DomLibrary.upgradeSegmentList(libs, false, false);
                                        // The checkpoint runs inside the transaction, after
                                        // upgradeSegmentList and before commit.
                                        session.checkpoint();
                                    } finally {
                                        for (Segment seg : readonlySegments) {
                                            if (seg.getState() == SegmentState.READ_WRITE) {
                                                seg.setReadOnly(0L, session.getContext());
                                            }
                                        }
                                    }
                                } else {
                                    assert libs.isEmpty();
                                }
                            }

                            session.commit();
                        } finally {
                            // Rolls back when commit was not reached, so the shared session is
                            // closed before the next database.
                            if (session.isOpen()) {
                                session.rollback();
                            }
                        }
                    }
                }

                // An older schema on a writable primary runs these steps in order. The upgrading
                // flag is visible through isUpgrading while they run, and redoSwitchLog and
                // syncLargestLsn act only because the version is not yet 10.5.
                if (!this.schemaVersion.equals("xDB 10.5") && !this.readOnly && this.primary) {
                    try {
                        this.upgrading = true;
                        this.redoSwitchLog();
                        this.verifySegments();
                        this.cleanupEnv();
                        this.cleanFileIds();
                        this.syncLargestLsn();
                    } finally {
                        this.upgrading = false;
                    }
                }

                // After this, getBootstrapLsn asserts that a state lock is held.
                this.setRecoveryInProgress(false);
                if (!this.readOnly) {
                    // Stamps schema version 10.5 and persists the bootstrap, so a later start
                    // skips the upgrade branches above.
                    this.checkpointAndResetLog();
                }

                // Builds generation 0 of both segment maps for each database on the primary,
                // whether or not the bootstrap is writable.
                if (this.isPrimary()) {
                    try (LockHandle lock = this.writeLock()) {
                        for (Database2 db : this.databases.values()) {
                            SegmentListMap segmentIdsMap = new SegmentListMap();
                            SegmentListMap descendantSegmentIdsMap = new SegmentListMap();
                            List<Segment> sorted = Lists.newArrayList(db.getSegments());
                            // Segments without a library path sort first, by usage ordinal. Those
                            // with a path sort by path, and within one path by usage ordinal,
                            // highest first. The loop below relies on each root coming before the
                            // other segments of its path, which the assert checks.
                            Collections.sort(sorted, new Comparator<Segment>() {
                                public int compareSegments(Segment s1, Segment s2) {
                                    if (s1.getLibraryPath() == null && s2.getLibraryPath() == null) {
                                        return s1.getUsage().ordinal() - s2.getUsage().ordinal();
                                    } else if (s1.getLibraryPath() != null && s2.getLibraryPath() != null) {
                                        int pathResult = s1.getLibraryPath().compareTo(s2.getLibraryPath());
                                        return pathResult != 0 ? pathResult : s2.getUsage().ordinal() - s1.getUsage().ordinal();
                                    } else {
                                        return s1.getLibraryPath() == null ? -1 : 1;
                                    }
                                }

                                @Override
                                public int compare(Segment s1, Segment s2) {
                                    return this.compareSegments(s1, s2);
                                }
                            });
                            List<Trie<String, String>> roots = Lists.newArrayList();
                            Trie<String, String> segmentTrie = new Trie<>();
                            String currentRoot = null;
                            String currentPath = null;

                            for (Segment seg : sorted) {
                                // Keeps detachable roots and unreserved detachable segments that
                                // are neither detached nor a detach point and have a library path.
                                // Everything else, including all segments without a path, is
                                // skipped.
                                if (seg.getUsage() != SegmentUsage.DETACHABLE_ROOT && (seg.getUsage() != SegmentUsage.DETACHABLE || seg.isReserved())
                                        || seg.getState() == SegmentState.DETACHED || seg.getState() == SegmentState.DETACH_POINT
                                        || seg.getLibraryPath() == null) {
                                    continue;
                                }

                                Iterable<String> libPathParsed = seg.splitLibraryPath();
                                // The trie is keyed by path parts. A root stores its segment id as
                                // the user object of its node, and that node is what the ancestor
                                // walk below looks for.
                                Trie<String, String> node = segmentTrie.insert(libPathParsed);
                                String segmentId = seg.getId();
                                if (seg.getUsage() == SegmentUsage.DETACHABLE_ROOT) {
                                    roots.add(node);
                                    node.setUserObject(segmentId);
                                    currentRoot = segmentId;
                                    currentPath = seg.getLibraryPath();
                                    // Each root gets an empty descendant entry right away, so both
                                    // maps end with the same keys, as the assert after the loops
                                    // checks.
                                    descendantSegmentIdsMap.putAll(currentRoot, Collections.emptySet());
                                } else {
                                    assert seg.getLibraryPath().equals(currentPath);
                                }

                                // Every kept segment, root included, is listed under the root most
                                // recently seen, which is the root of its path because of the
                                // sort.
                                segmentIdsMap.add(currentRoot, segmentId);
                            }

                            // Each root becomes a descendant of its nearest ancestor root only.
                            // Example: roots at /a, /a/b/c and /a/b/c/d; /a/b/c goes under /a
                            // because /a/b has no user object, and /a/b/c/d goes under /a/b/c but
                            // not under /a.
                            for (Trie<String, String> root : roots) {
                                String segmentId = root.getUserObject();

                                for (Trie<String, String> ancestorNode = root.getParent(); ancestorNode != null; ancestorNode = ancestorNode.getParent()) {
                                    if (ancestorNode.getUserObject() != null) {
                                        assert ancestorNode.isEndOfWord();

                                        String ancestorSegmentId = ancestorNode.getUserObject();
                                        descendantSegmentIdsMap.add(ancestorSegmentId, segmentId);
                                        break;
                                    }
                                }
                            }

                            assert segmentIdsMap.keySet().size() == descendantSegmentIdsMap.keySet().size();

                            long dbPage = db.getDatabasePage();
                            // Every database starts at generation 0 with reference count 0 in both
                            // maps.
                            this.generationNumbers.put(dbPage, 0);
                            Map<Integer, Pair<AtomicInteger, SegmentListMap>> genNumberToSegmentIdsMap = Maps.newLinkedHashMap();
                            Map<Integer, Pair<AtomicInteger, SegmentListMap>> genNumberToDescendantSegmentIdsMap = Maps.newLinkedHashMap();
                            genNumberToSegmentIdsMap.put(this.generationNumbers.get(dbPage), new Pair<>(new AtomicInteger(), segmentIdsMap));
                            genNumberToDescendantSegmentIdsMap.put(this.generationNumbers.get(dbPage), new Pair<>(new AtomicInteger(), descendantSegmentIdsMap));
                            this.segmentIdsByGeneration.put(dbPage, genNumberToSegmentIdsMap);
                            this.descendantSegmentIdsByGeneration.put(dbPage, genNumberToDescendantSegmentIdsMap);
                        }
                    }
                }

                // Registered only after everything else succeeded; cleanupAtEnd removes it again
                // unless it is running inside the hook thread.
                this.shutdownHook = new ShutdownThread(this);
                Runtime.getRuntime().addShutdownHook(this.shutdownHook);
                ok = true;
            } catch (IOException ioe) {
                this.closeMonitors();
                throw new MinetraException(2006, ioe);
            } catch (RuntimeException re) {
                this.closeMonitors();
                LOGGER.warn("Exception during server start up", re);
                throw re;
            }
        } catch (Throwable e) {
            this.setStartingUp(false);
            if (!ok) {
                try {
                    this.halt((Throwable) null, false);
                    if (this.logManager != null) {
                        this.logManager.closeAfterFailedStart();
                    }
                } catch (Throwable t1) {
                    LOGGER.warn("Exception during cleanup after failed server start", t1);
                }
            }

            throw e;
        }

        this.setStartingUp(false);
    }

    /**
     * Overridable hook. The SyncBootstrap is built for the given file and syncBootstrap is called
     * before it is returned.
     */
    protected SyncBootstrap createSyncBootstrap(String bsFilename) {
        SyncBootstrap syncP = new SyncBootstrap(bsFilename);
        syncP.syncBootstrap();
        return syncP;
    }

    /**
     * Uses the log configuration that readServerFromBootstrap found for this node, so it must run
     * after parseBootstrap.
     */
    protected LogManager createLogManager(long logDirId) {
        return new LogManager(this, this.logConfiguration, logDirId);
    }

    /**
     * Stamps schema version 10.5 only when another version is set. The empty record array makes
     * writeLogRecords set the dirty and bootstrap LSN to the next log LSN, and the bootstrap is
     * persisted once the lock is released.
     */
    private void checkpointAndResetLog() {
        this.checkNotReadOnly();
        try (LockHandle lock = this.writeLock()) {
            if (!this.isXDB105()) {
                this.schemaVersion = "xDB 10.5";
                this.writeLogRecords(0L, new byte[0][]);
            }
        }

        this.persistBootstrap(false);
    }

    @Override
    public Thread createThread(Runnable target, String name) {
        StringBuilder threadName = new StringBuilder(name);
        threadName.append('[');
        String driverName = this.getDriver().getName();
        if (driverName != null) {
            threadName.append(driverName);
            threadName.append('@');
        }

        threadName.append(this.getBootstrapFilename());
        threadName.append(']');
        Thread thread = new Thread(target, threadName.toString());
        thread.setUncaughtExceptionHandler(this);
        thread.setDaemon(true);
        return thread;
    }

    protected boolean isWritable() {
        return !this.isReadOnly();
    }

    boolean isReadOnly() {
        return this.readOnly;
    }

    /**
     * Used by every operation that writes, before any state is touched; code 8009.
     */
    void checkNotReadOnly() {
        if (this.isReadOnly()) {
            throw new MinetraException(8009);
        }
    }

    /**
     * Takes three guards in order: the JVM system property, a read handle on the bootstrap, and an
     * OS lock on "<bootstrap>.lock". A null from tryLock means another process holds the lock, and
     * OverlappingFileLockException means this JVM already holds it; both give code 300.
     */
    private void lockBootstrapForPrimary() throws IOException {
        File bsfile = new File(this.bootstrapFilename);
        // Example: bootstrap /data/fed.bootstrap gives property
        // "com.minetra.kernel.serverLock/data/fed.bootstrap".
        this.serverLockProperty = "com.minetra.kernel.serverLock" + bsfile.getCanonicalPath();
        String oldValue = System.getProperty(this.serverLockProperty);
        if ("true".equals(oldValue)) {
            throw new MinetraException(300, bsfile.getAbsolutePath());
        } else {
            System.setProperty(this.serverLockProperty, "true");
            if (!bsfile.isFile()) {
                throw new MinetraException(452, bsfile.getAbsolutePath());
            } else {
                this.bootstrapFile = new RandomAccessFileWrapper(bsfile, "r");
                File lockFile = new File(this.bootstrapFilename + ".lock");
                if (!lockFile.exists() && !lockFile.createNewFile()) {
                    throw new MinetraException(2006, "Could not create " + lockFile.getAbsolutePath());
                } else {
                    this.bootstrapLockFile = new RandomAccessFileWrapper(lockFile, "rws");

                    try {
                        FileLock bootstrapFileLock = this.bootstrapLockFile.getChannel().tryLock();
                        if (bootstrapFileLock == null) {
                            throw new MinetraException(300, bsfile.getAbsolutePath());
                        }
                    } catch (OverlappingFileLockException e) {
                        throw new MinetraException(300, bsfile.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Takes a shared lock on the bootstrap file itself so that several non-primary nodes can read
     * at once. There are up to five attempts with three to four random pauses of 0 to 500 ms: when
     * the fifth tryLock fails, i is 4 and IOException is thrown.
     */
    private void lockBootstrapForReplica() throws IOException {
        File bsfile = new File(this.bootstrapFilename);
        if (!bsfile.isFile()) {
            throw new MinetraException(452, bsfile.getAbsolutePath());
        } else {
            this.bootstrapFile = new RandomAccessFileWrapper(bsfile, "r");

            int i;
            for (i = 0; this.bootstrapFile.getChannel().tryLock(0L, Long.MAX_VALUE, true) == null; ++i) {
                if (i >= 4) {
                    throw new IOException("Could not lock bootstap file " + bsfile.getAbsolutePath() + " during non-primary node startup ");
                }

                try {
                    long sleeptime = (long) (500.0D * Math.random());
                    LOGGER.debug("Node {} sleeps {} (ms) before trying to acquire a share lock on bootstrap file again", this.getNodeName(), Long.valueOf(sleeptime));
                    Thread.sleep(sleeptime);
                } catch (InterruptedException e) {
                    // An interrupt while waiting ends the attempt with code 2.
                    throw new MinetraException(2, e);
                }
            }

            LOGGER.debug("Node {} acquired a share lock on bootstrap file {}", this.getNodeName(), bsfile.getAbsolutePath());
        }
    }

    /**
     * The field is cleared before close, so a close that throws leaves no handle behind. Closing
     * the channel also frees the shared lock from lockBootstrapForReplica.
     */
    private void unlockBootstrap() {
        try {
            if (this.bootstrapFile != null) {
                RandomAccessSource file = this.bootstrapFile;
                this.bootstrapFile = null;
                file.close();
            }

        } catch (IOException ex) {
            throw new MinetraException(2006, ex);
        }
    }

    /**
     * Fills the server from the bootstrap XML. Legacy formats first go through
     * /com/minetra/kernel/server.xsl into the current JAXB model. Parsing fails when the version is
     * neither xDB 10.5 nor supported, when a node does not have exactly one primary log, or when
     * this server's node name is not listed.
     */
    protected final void readServerFromBootstrap(RandomAccessSource bsraf, boolean needsUpgrade, Map<String, String> renamedDatafiles) throws JAXBException, TransformerException, IOException {
        // The stream reads from the channel's current position; readBootstrapVersioned has reset
        // it to 0.
        try (InputStream stream = Channels.newInputStream(bsraf.getChannel())) {
            ServerType rootnode;
            if (needsUpgrade) {
                InputStream xslInputStream = this.getClass().getResourceAsStream("/com/minetra/kernel/server.xsl");
                if (xslInputStream == null) {
                    throw new MinetraException(2, "server.xsl file not found");
                }

                TransformerFactory tFactory = TransformerFactory.newInstance();
                Transformer transformer = tFactory.newTransformer(new StreamSource(xslInputStream));
                transformer.setErrorListener(new XslTransformer.ThrowingErrorListener());
                JAXBResult jaxbResult = new JAXBResult(jaxbContext);
                transformer.transform(new StreamSource(stream), jaxbResult);
                JAXBElement<?> element = (JAXBElement<?>) jaxbResult.getResult();
                rootnode = (ServerType) element.getValue();
            } else {
                rootnode = FederationBootstrap.parseServer(stream);
            }

            this.schemaVersion = rootnode.getVersion();
            // Runs while startingUp is true, which satisfies the assert in setBootstrapLsn.
            this.setBootstrapLsn(rootnode.getLsn());
            if (!this.isXDB105() && !FederationDriver.isSupportedVersion(this.schemaVersion)) {
                throw new MinetraException(453, "xDB 10.5", this.schemaVersion);
            }

            this.setPageSize(rootnode.getPagesize());
            this.licenseKey = rootnode.getLicense();
            this.serverId = rootnode.getId();
            this.encryptedSuperUserPassword = rootnode.getPasswd();
            boolean nodeFound = false;

            for (NodeType node : rootnode.getNode()) {
                LogType primaryLog = null;
                // Counts the primary logs of each node; any count other than one gives 9640, with
                // the count in the message.
                int npld = 0;
                for (LogType log : node.getLog()) {
                    if (log.isPrimary()) {
                        primaryLog = log;
                        ++npld;
                    }
                }

                if (npld != 1) {
                    throw new MinetraException(9640, node.getName(), String.valueOf(npld));
                }

                List<LogType> logs = node.getLog();
                List<LogDirectory> logPaths = Lists.newArrayListWithCapacity(logs.size());
                // The primary directory always goes to index 0 and the others follow in document
                // order with their usable flag. removeLogDirectory relies on this when it refuses
                // index 0.
                logPaths.add(0, new LogDirectory(primaryLog.getPath(), this.resolveFile(primaryLog.getPath())));
                for (LogType log : logs) {
                    if (log.isPrimary()) {
                        continue;
                    }

                    logPaths.add(new LogDirectory(log.getPath(), this.resolveFile(log.getPath()), log.isUsable()));
                }

                boolean primary = node.getName().equals("primary");
                String host = node.getHost();
                Integer portObject = node.getPort();
                // A node without a port gets 0.
                int port = portObject == null ? 0 : portObject.intValue();
                LogConfiguration logConf = new LogDirectoryNode(node.getName(), logPaths, this);
                this.nodes.put(node.getName(), new LogNode(node.getName(), host, logConf, primaryLog.getId(), primaryLog.isKeepLogFiles(), port, primary, this.serverId));
                // Only the entry whose name matches this node supplies logConfiguration, logDirId
                // and keepLogFiles. The other nodes are only recorded in nodes.
                if (this.getNodeName().equals(node.getName())) {
                    nodeFound = true;
                    this.logConfiguration = logConf;
                    this.logDirId = primaryLog.getId();
                    this.keepLogFiles = primaryLog.isKeepLogFiles();
                }
            }

            if (!nodeFound) {
                throw new MinetraException(9501, "Unknown server node name: " + this.getNodeName());
            }

            for (DatabaseType database : rootnode.getDatabase()) {
                String name = database.getName();
                Database2 db = new Database2(this, name);
                this.databases.put(name, db);

                for (SegmentType segment : database.getSegment()) {
                    // Bootstrap strings are upper-cased to enum names, for example "read_only" to
                    // READ_ONLY. An unknown value throws IllegalArgumentException, which
                    // readBootstrapVersioned wraps with code 8000.
                    SegmentState state = SegmentState.valueOf(segment.getState().toUpperCase());
                    SegmentUsage usage = SegmentUsage.valueOf(segment.getUsage().toUpperCase());
                    Segment seg = Segment.createSegment(null, db, segment.getId(), segment.isTemp(), segment.getVersion(), state, usage, segment.isUsable(), segment.isReserved());
                    for (BindingServerType bindingNode : segment.getBindingServer()) {
                        seg.addBindingNode(bindingNode.getName());
                    }

                    // A segment with no binding server is bound to "primary".
                    if (seg.getBindingNodeCount() == 0) {
                        seg.addBindingNode("primary");
                    }

                    if (segment.getLibraryPath() != null) {
                        seg.setLibraryPath(segment.getLibraryPath());
                    }

                    // A library id of -1 means the segment has none.
                    if (segment.getLibraryId() != -1L) {
                        seg.setLibraryId(segment.getLibraryId());
                    }

                    db.addSegment(seg);

                    for (FileType file : segment.getFile()) {
                        String path = file.getPath();
                        int id = file.getId();

                        try {
                            // Files are registered without being opened when the segment is
                            // unusable, reserved, detached, a detach point, or not bound to this
                            // node.
                            DataFile datafile = this.resolveDataFile(seg, path, id, name, !seg.isUsable() || segment.isReserved() || state == SegmentState.DETACHED || state == SegmentState.DETACH_POINT || !seg.isBoundTo(this.getNodeName()), renamedDatafiles);
                            seg.addDataFile(datafile);
                            this.putDataFile(id, datafile);
                        } catch (MinetraException e1) {
                            // Fallback for force recovery: only a detachable segment, only during
                            // startup, and only for code 2006. The segment goes to
                            // unusableSegments and its file is registered without access and
                            // without renaming; any other failure is rethrown.
                            if (usage == SegmentUsage.DETACHABLE || usage == SegmentUsage.DETACHABLE_ROOT) {
                                if (this.isStartingUp() && this.isForceRecovery() && e1.getErrorCode() == 2006) {
                                    this.unusableSegments.add(seg);
                                    DataFile datafile = this.resolveDataFile(seg, path, id, name, true, null);
                                    seg.addDataFile(datafile);
                                    this.putDataFile(id, datafile);
                                    continue;
                                }
                            }

                            throw e1;
                        }
                    }
                }
            }

            for (ReplicatorType replicatorType : rootnode.getReplicator()) {
                // Registered replicators start unattached; attachReplicator fills in the master
                // later.
                this.replicators.put(replicatorType.getId(), null);
            }
        }
    }

    /**
     * Returns the data file for path. With a non-null renamedDatafiles, a file whose name breaks
     * the <db>-<segment>-<fileid>.MinetraDatabase.DB convention is moved in its directory, and the
     * old and new relative paths are recorded. Example: db "db1", segment "default", file id 3
     * gives db1-default-3.MinetraDatabase.DB. A failed move is logged and the old path is kept.
     */
    protected DataFile resolveDataFile(Segment seg, String path, int fileid, String dbName, boolean doNotAccessFile, Map<String, String> renamedDatafiles) {
        String usePath = path;
        File df = this.resolveFile(usePath);
        // Renaming happens only when parseBootstrap passed a map, which it does on a writable
        // primary. A wrong name whose file does not exist is only logged.
        if (renamedDatafiles != null) {
            Path dfPath = df.toPath();
            String dfName = dfPath.getFileName().toString();
            if (!DataFile.matchesName(dfName, dbName, seg.getId())) {
                LOGGER.warn("Data file violates the naming convention: database: {}, segment: {}, data file: {}", new Object[]{dbName, seg.getId(), usePath});
                if (df.exists()) {
                    Path parent = dfPath.getParent();
                    Path newDfName = Paths.get(dbName + "-" + seg.getId() + "-" + fileid + ".MinetraDatabase.DB");
                    Path newDfPath = parent == null ? newDfName : parent.resolve(newDfName);

                    try {
                        Files.move(dfPath, newDfPath);
                        df = newDfPath.toFile();
                        // The relative directory part of the path is kept. Example: usePath
                        // "data/old.DB" and dfName "old.DB" give position 5, so newPath is "data/"
                        // plus the new file name.
                        int dfNamePosition = usePath.length() - dfName.length();

                        assert dfNamePosition >= 0;

                        String newPath = usePath.substring(0, dfNamePosition) + newDfName;
                        renamedDatafiles.put(usePath, newPath);
                        LOGGER.warn("Renamed {} to {}", usePath, newPath);
                        usePath = newPath;
                    } catch (IOException e) {
                        LOGGER.warn("Failed to fix the data file naming violation: database: {}, segment: {}, data file: {}", new Object[]{dbName, seg.getId(), usePath});
                    }
                }
            }
        }

        return DataFile.create(seg, df, usePath, fileid, doNotAccessFile);
    }

    /**
     * A missing bootstrap file gives code 452 before writability is checked.
     */
    protected boolean isBootstrapWritable() {
        File bsfile = new File(this.bootstrapFilename);
        if (!bsfile.isFile()) {
            throw new MinetraException(452, bsfile.getAbsolutePath());
        } else {
            return bsfile.canWrite();
        }
    }

    /**
     * Returns whether the bootstrap is writable. Only a writable bootstrap is locked, exclusively
     * on the primary and shared elsewhere, and parsing uses its own read handle apart from the
     * locked one.
     */
    protected boolean parseBootstrap() throws IOException {
        boolean readwrite = this.isBootstrapWritable();
        File bsfile = new File(this.bootstrapFilename);
        if (readwrite) {
            if (this.primary) {
                this.lockBootstrapForPrimary();
            } else {
                this.lockBootstrapForReplica();
            }
        }

        // Data file renaming is allowed only on a writable primary; otherwise resolveDataFile gets
        // null and renames nothing.
        Map<String, String> renamedDatafiles = this.primary && readwrite ? Maps.newHashMap() : null;
        boolean parsingCompleted = false;

        try {
            try (RandomAccessSource bsraf = new RandomAccessFileWrapper(bsfile, "r")) {
                this.readBootstrapVersioned(bsraf, renamedDatafiles);
                parsingCompleted = true;
            }
        } catch (Throwable e) {
            // A non-primary releases its shared lock after parsing, whether parsing succeeded or
            // not.
            if (!this.isPrimary()) {
                this.unlockBootstrap();
            }

            // Files already renamed on disk are still listed under their old names in the
            // bootstrap, so the list is logged for a manual fix.
            if (!parsingCompleted && renamedDatafiles != null && !renamedDatafiles.isEmpty()) {
                this.logRenamedDatafiles(renamedDatafiles);
            }

            throw e;
        }

        if (!this.isPrimary()) {
            this.unlockBootstrap();
        }

        // After a successful parse with renames, the bootstrap is rewritten with the new paths. If
        // the rewrite fails, the manual list is logged instead.
        if (renamedDatafiles != null && !renamedDatafiles.isEmpty()) {
            boolean rewriteCompleted = false;

            try {
                this.rewriteBootstrap();
                rewriteCompleted = true;
                LOGGER.warn("Bootstrap file was updated as result of automatic data file renaming.");
            } catch (Throwable e) {
                if (!rewriteCompleted) {
                    this.logRenamedDatafiles(renamedDatafiles);
                }

                throw e;
            }
        }

        return readwrite;
    }

    /**
     * detectVersion reads from the start of the file, so the position is reset to 0 before the
     * full parse. MinetraExceptions pass through unchanged, and any other failure is wrapped with
     * code 8000.
     */
    protected final void readBootstrapVersioned(RandomAccessSource bsraf, Map<String, String> renamedDatafiles) {
        try {
            String bsVersion = FederationBootstrap.detectVersion(Channels.newInputStream(bsraf.getChannel()));
            bsraf.seek(0L);
            // The detected version decides whether readServerFromBootstrap goes through the XSL.
            this.readServerFromBootstrap(bsraf, FederationDriver.isLegacyVersion(bsVersion), renamedDatafiles);
        } catch (MinetraException e) {
            throw e;
        } catch (Exception e) {
            throw new MinetraException(8000, e);
        }
    }

    private void logRenamedDatafiles(Map<String, String> renamedDatafiles) {
        // Called only when at least one data file was renamed; one error line per old and new path
        // pair.
        assert renamedDatafiles != null && !renamedDatafiles.isEmpty();

        LOGGER.error("Must manually rename below {} data file(s) in the bootstrap file: ", Integer.valueOf(renamedDatafiles.size()));
        for (Map.Entry<String, String> fileMap : renamedDatafiles.entrySet()) {
            LOGGER.error("Must rename {} to {}", fileMap.getKey(), fileMap.getValue());
        }

    }

    private boolean isXDB105() {
        return "xDB 10.5".equals(this.schemaVersion);
    }

    boolean isWriteLockHeld() {
        this.checkStarted();
        return this.stateLock.isWriteLockedByCurrentThread();
    }

    /**
     * True for either a read or a write hold by the calling thread.
     */
    boolean isLockHeld() {
        this.checkStarted();
        return this.stateLock.isWriteLockedByCurrentThread() || this.stateLock.getReadHoldCount() > 0;
    }

    /**
     * Both lock methods check that the server has started and return a handle for
     * try-with-resources. A thread holding only the read lock must not call writeLock, since
     * ReentrantReadWriteLock does not upgrade a read lock and would block. A writer may take the
     * read lock, as createDatabase does through hasDatabase.
     */
    LocalServer.LockHandle readLock() {
        this.checkStarted();
        Lock lock = this.stateLock.readLock();
        lock.lock();
        return new LocalServer.LockHandle(lock);
    }

    LocalServer.LockHandle writeLock() {
        this.checkStarted();
        Lock lock = this.stateLock.writeLock();
        lock.lock();
        return new LocalServer.LockHandle(lock);
    }

    private void writeBootstrapFile(File file, boolean check) throws IOException {
        Pair<ObjectFactory, ServerType> pair = this.createBootstrapPair();
        // The check flag is handed to FederationBootstrap.writeServerFile; rewriteBootstrap passes
        // true.
        FederationBootstrap.writeServerFile(file, pair.first, pair.second, check);
    }

    /**
     * Marks a checkpoint as pending before the snapshot, so the first LSN logged while the new
     * file is written becomes pendingLsn. The snapshot itself is taken under the read lock.
     */
    protected Pair<ObjectFactory, ServerType> createBootstrapPair() {
        try (LockHandle lock = this.readLock()) {
            this.setCheckpointPending(true);
            long bsLSN = this.getBootstrapLsn();
            return FederationBootstrap.buildServer(this.schemaVersion, bsLSN, this.getPageSize(), this.licenseKey, this.encryptedSuperUserPassword, this.nodes, this.replicators, this.databases.values(), this.serverId);
        }
    }

    /**
     * Resets the JVM property to "false" and closes the read handle, then the lock file, which
     * frees the OS lock. The lock file is closed only when the bootstrap handle was still open.
     */
    protected void closeBootstrap() throws IOException {
        if (this.serverLockProperty != null) {
            System.setProperty(this.serverLockProperty, "false");
            this.serverLockProperty = null;
        }

        if (this.bootstrapFile != null) {
            RandomAccessSource f = this.bootstrapFile;
            this.bootstrapFile = null;
            f.close();
            if (this.bootstrapLockFile != null) {
                f = this.bootstrapLockFile;
                this.bootstrapLockFile = null;
                f.close();
            }
        }

    }

    /**
     * Needs the write lock. Null entries are skipped, so a redo caller passes {null}. Records are
     * added under the log monitor, the last one's LSN marks the bootstrap dirty, and the flush
     * runs outside the monitor. If no record was written, recLSN 0 uses the next log LSN, a
     * positive recLSN is used as is, and a negative one changes nothing. Example: a redo with
     * recLSN 500 sets the bootstrap LSN to 500.
     */
    void writeLogRecords(long recLSN, byte[]... logRecords) {
        assert this.isWriteLockHeld();

        long lsn = -1L;

        try {
            this.checkNotReadOnly();
            if (logRecords != null) {
                LogManager lm = this.getLogManager();
                synchronized (this.getLogMonitor()) {
                    byte[][] records = logRecords;
                    int length = logRecords.length;

                    for (int i = 0; i < length; ++i) {
                        byte[] logRecord = records[i];
                        if (logRecord != null) {
                            lsn = lm.addLogRecord(logRecord, logRecord.length);
                        }
                    }

                    if (lsn != -1L) {
                        this.updateDirtyLsns(lsn);
                        this.setBootstrapLsn(lsn);
                    }
                }

                if (lsn != -1L) {
                    lm.flushToLSN(lsn);
                    lm.setBumpLSN(lsn);
                }
            }

            if (lsn == -1L) {
                synchronized (this.getLogMonitor()) {
                    if (recLSN >= 0L) {
                        long modifyLSN = recLSN == 0L ? this.getNextLSN() : recLSN;
                        this.updateDirtyLsns(modifyLSN);
                        this.setBootstrapLsn(modifyLSN);
                    }
                }
            }

        } catch (Throwable t) {
            // Any failure, including the read-only check, is reported as uncaught and rethrown
            // with code 8001.
            this.reportUncaught(t);
            throw new MinetraException(8001, t);
        }
    }

    /**
     * Does nothing on a non-primary or read-only node. A primary in replica role rewrites the
     * whole file under the write lock, redo also rewrites it, and otherwise the log manager is
     * asked to flush the bootstrap file.
     */
    public void persistBootstrap(boolean redo) {
        if (this.isPrimary() && !this.isReadOnly()) {
            if (this.isReplica()) {
                try (LockHandle lock = this.writeLock()) {
                    this.rewriteBootstrap();
                }
            } else if (redo) {
                this.rewriteBootstrap();
            } else {
                this.getLogManager().flushBootstrapFile();
            }

        }
    }

    /**
     * Writes the pages of the given segments (none when null) before the bootstrap, so that
     * segments changed without logging are on disk when the bootstrap records them.
     */
    public void saveBootstrap(boolean redo, Set<String> segmIds) {
        if (segmIds != null) {
            this.getBufferPool().flushSegments(segmIds);
        }
        this.persistBootstrap(redo);
    }

    /**
     * Needs the log monitor. Each LSN is kept only if nothing older is there. Example: 100 then
     * 150 leaves firstDirtyLsn at 100; while a checkpoint is pending, LSN 200 sets pendingLsn to
     * 200 only if it was 0.
     */
    void updateDirtyLsns(long lsn) {
        assert Thread.holdsLock(this.getLogMonitor());

        if (this.firstDirtyLsn == 0L) {
            this.firstDirtyLsn = lsn;
        }

        if (this.isCheckpointPending() && this.pendingLsn == 0L) {
            this.pendingLsn = lsn;
        }

    }

    /**
     * Called after a new bootstrap file is in place. Changes before the snapshot are now on disk,
     * so the oldest needed LSN becomes what was logged during the write, or 0 if nothing was.
     */
    void releaseBootstrapBackup() {
        synchronized (this.getLogMonitor()) {
            this.firstDirtyLsn = this.pendingLsn;
            this.pendingLsn = 0L;
            this.setCheckpointPending(false);
        }
    }

    /**
     * 0 means the bootstrap on disk holds every change.
     */
    long getOldestLogLsn() {
        synchronized (this.getLogMonitor()) {
            return this.firstDirtyLsn;
        }
    }

    Object getLogMonitor() {
        return this.logLock;
    }

    void setBootstrapLsn(long lsn) {
        assert this.isStartingUp() || this.isWriteLockHeld();

        this.bootstrapLsn = lsn;
    }

    long getBootstrapLsn() {
        assert this.isRecoveryInProgress() || this.isLockHeld();

        return this.bootstrapLsn;
    }

    void setCheckpointPending(boolean val) {
        synchronized (this.getLogMonitor()) {
            this.checkpointPending = val;
        }
    }

    boolean isCheckpointPending() {
        synchronized (this.getLogMonitor()) {
            return this.checkpointPending;
        }
    }

    void setRecoveryInProgress(boolean value) {
        this.recoveryInProgress = value;
    }

    public boolean isRecoveryInProgress() {
        return this.recoveryInProgress;
    }

    /**
     * Writes "<bootstrap>.new" with checking, releases the current handles and lock, deletes
     * ".old", and renames the current file to ".old" with up to five attempts 500 ms apart. It
     * then renames ".new" into place, trying to restore ".old" on failure, and finally relocks as
     * primary.
     */
    void rewriteBootstrap() {
        File newfile;
        File currentfile;
        File oldfile;
        try {
            this.checkNotReadOnly();
            String newfilename = this.bootstrapFilename + ".new";
            newfile = new File(newfilename);
            this.writeBootstrapFile(newfile, true);
            this.closeBootstrap();
            currentfile = new File(this.bootstrapFilename);
            String oldfilename = this.bootstrapFilename + ".old";
            oldfile = new File(oldfilename);
            FileUtils2.deleteFile(oldfile);
            int i = 0;

            while (!currentfile.renameTo(oldfile)) {
                if (i >= 4) {
                    throw new IOException("Could not rename " + currentfile.getAbsolutePath() + " to " + oldfile.getAbsolutePath());
                }

                LOGGER.debug("Node {} sleeps 500 ms before trying to rename bootstrap file again", this.getNodeName());
                Thread.sleep(500L);
                ++i;
            }
        } catch (Throwable t) {
            // Failures before the swap are wrapped with code 2006; failures from the swap onward
            // are reported and wrapped with 8001.
            throw new MinetraException(2006, t);
        }

        try {
            if (!newfile.renameTo(currentfile)) {
                String msg = "Could not rename " + newfile.getAbsolutePath() + " to " + currentfile.getAbsolutePath();
                if (!oldfile.renameTo(currentfile)) {
                    msg = msg + ". (Moving old file back also failed.)";
                }

                throw new IOException(msg);
            }

            // releaseBootstrapBackup runs only after the new file is in place.
            // lockBootstrapForPrimary is needed again because closeBootstrap reset the property
            // and freed the OS lock.
            this.releaseBootstrapBackup();
            this.lockBootstrapForPrimary();
        } catch (Throwable t) {
            this.reportUncaught(t);
            throw new MinetraException(8001, t);
        }
    }

    RandomAccessSource getBootstrapRaf() {
        assert this.isLockHeld();

        return this.bootstrapFile;
    }

    /**
     * Returns null when the page's file number has no entry, for example beyond the highest id
     * used.
     */
    public DataFile getDataFile(long pageid) {
        int fileno = this.getFileNumber(pageid);
        return this.dataFiles.getFile(fileno);
    }

    /**
     * Example: page offset 3 with page size 4096 gives byte offset 12288 in the data file.
     */
    private long getFileOffset(long pageid) {
        return this.getPageOffset(pageid) * this.getPageSize();
    }

    void readPageData(long pageid, byte[] data, String sessionContext) {
        this.checkStarted();
        long offset = this.getFileOffset(pageid);
        DataFile file = this.getDataFileOrFail(pageid);
        // The counter is raised before the read, so a failed read is still counted.
        ++this.filePagesRead;
        long timeBeforeRead = System.currentTimeMillis();
        this.fileIO.readPage(file, offset, data, sessionContext);
        long timeAfterRead = System.currentTimeMillis();
        // Statistics are recorded only when the page monitor keeps stats for "System". Read time
        // is wall-clock milliseconds around the fileIO call.
        if (this.getPageMonitor().hasStats("System")) {
            int pageType = Page.readPageType(data);
            // A page type above 15 is recorded in bucket 0.
            if (pageType > 15) {
                this.getPageMonitor().recordPageRead(sessionContext, 0, data.length);
                this.getPageMonitor().recordPageReadTime(sessionContext, 0, timeAfterRead - timeBeforeRead);
            } else {
                this.getPageMonitor().recordPageRead(sessionContext, pageType, data.length);
                this.getPageMonitor().recordPageReadTime(sessionContext, pageType, timeAfterRead - timeBeforeRead);
            }
        }

    }

    void writePageData(long pageid, byte[] data) {
        this.checkStarted();
        long offset = this.getFileOffset(pageid);
        DataFile file = this.getDataFileOrFail(pageid);
        ++this.filePagesWritten;
        long beforeWrite = System.currentTimeMillis();
        this.fileIO.writePage(file, offset, data);
        long afterWrite = System.currentTimeMillis();
        if (this.getPageMonitor().hasStats("System")) {
            int pageType = Page.readPageType(data);
            // As in readPageData, a page type above 15 is recorded as 0; write stats carry no
            // session context.
            if (pageType > 15) {
                this.getPageMonitor().recordPageWritten(0, data.length);
                this.getPageMonitor().recordPageWriteTime(0, afterWrite - beforeWrite);
            } else {
                this.getPageMonitor().recordPageWritten(pageType, data.length);
                this.getPageMonitor().recordPageWriteTime(pageType, afterWrite - beforeWrite);
            }
        }

    }

    /**
     * Example: 10 pages with page size 8192 truncate the file to 81920 bytes.
     */
    void reportPageCount(DataFile file, long numPages) {
        this.checkStarted();
        long newLength = numPages * this.getPageSize();
        this.fileIO.truncateFile(file, newLength);
    }

    /**
     * Gives the library path only for pages of detachable segments. RAM-segment pages, pages with
     * no file and other segments keep the fixed placeholder. getDataFileOrFail uses it for its
     * corruption error.
     */
    public String getLibraryPathForPage(long pageid) {
        String libraryPath = "Dummy-library-path";
        if (!Session.isRamSegmentPage(pageid)) {
            DataFile datafile = this.getDataFile(pageid);
            if (datafile != null) {
                Segment segment = datafile.getSegment();
                if (segment.getUsage() == SegmentUsage.DETACHABLE_ROOT || segment.getUsage() == SegmentUsage.DETACHABLE) {
                    libraryPath = segment.getLibraryPath();
                }
            }
        }

        return libraryPath;
    }

    private DataFile getDataFileOrFail(long pageid) {
        DataFile file = this.getDataFile(pageid);
        if (file == null) {
            throw new MinetraDataCorruptionException(this.getLibraryPathForPage(pageid), "No file found for pageid " + Long.toHexString(pageid));
        } else {
            return file;
        }
    }

    /**
     * The loop runs one past the last id, where getFile returns null. Files of reserved segments
     * are not forced.
     */
    void forceDataFiles(boolean metadata) {
        for (int i = 0; i <= this.dataFiles.getLength(); ++i) {
            DataFile f = this.dataFiles.getFile(i);
            if (f != null && !f.getSegment().isReserved()) {
                this.fileIO.forceFile(f, metadata);
            }
        }

    }

    /**
     * Returns null on a read-only node, where no registry was created.
     */
    TransactionRegistry getTransactionManager() {
        this.checkStarted();
        return this.transactionManager;
    }

    public LockManager getLockManager() {
        return this.lockManager;
    }

    public LatchTable getLatchTable() {
        return this.libraryManager;
    }

    public SessionWaitMap getSessionWaitMap() {
        return this.sessionManager;
    }

    SegmentCleaner getSegmentCleaner() {
        this.checkStarted();
        return this.segmentCleaner;
    }

    /**
     * Delegates to the segment cleaner's runCleanup, the same call the checkpoint and
     * database-drop paths make.
     */
    public void checkpointNow() {
        this.getSegmentCleaner().runCleanup(this);
    }

    IndexCleaner getCleaner() {
        this.checkStarted();
        return this.cleaner;
    }

    public PageOwnerMap getPageAccessor() {
        return this.pageAccessor;
    }

    PageLockTable getUndoLog() {
        return this.undoLog;
    }

    LogManager getLogManager() {
        this.checkStarted();
        return this.logManager;
    }

    public String getBootstrapFilename() {
        return this.bootstrapFilename;
    }

    public LogConfiguration getLogConfiguration() {
        return this.logConfiguration;
    }

    long getLogDirId() {
        return this.logDirId;
    }

    public TransactionSession newTransactionSession() {
        this.checkStarted();
        return new TransactionSession(this);
    }

    /**
     * The session is created and then left, as recovery does with prepared XA sessions.
     */
    public TransactionSession newDetachedSession() {
        TransactionSession session = this.newTransactionSession();
        session.leave();
        return session;
    }

    @Override
    public long getDatabasePageByDbName(String dbName) {
        return this.getDatabaseOrFail(dbName).getDatabasePage();
    }

    /**
     * A local server has no remote connections: the list is left unchanged and close attempts
     * return false.
     */
    @Override
    void getRemoteConnectionsAtServer(List<SocketAddress> result) {
    }

    @Override
    void getRemoteConnectionsAtServer(String nodeName, List<SocketAddress> result) {
    }

    @Override
    boolean closeRemoteConnectionAtServer(SocketAddress address) {
        return false;
    }

    @Override
    boolean closeRemoteConnectionAtServer(String nodeName, SocketAddress address) {
        return false;
    }

    /**
     * Checks that each root's database is known here (code 451), then adds every segment the
     * session lists for the root's library. The linked set removes duplicates and keeps order.
     */
    private Collection<MinetraSegmentIf> collectLibrarySegments(Collection<MinetraSegmentIf> libRootSegments, TransactionSession session) {
        Collection<MinetraSegmentIf> allLibSegments = Sets.newLinkedHashSet();

        for (MinetraSegmentIf libRootSeg : libRootSegments) {
            String dbName = libRootSeg.getDatabase().getName();
            Database2 database = null;

            for (Database2 db : this.databases.values()) {
                if (db.getName().equals(dbName)) {
                    database = db;
                    break;
                }
            }

            if (database == null) {
                throw new MinetraException(451, dbName);
            }

            for (String segId : session.getAllSegmentIdsForOwnerLibrary(libRootSeg.getId(), true)) {
                MinetraSegmentIf seg1 = libRootSeg.getDatabase().getSegment(segId);
                allLibSegments.add(seg1);
            }
        }

        return allLibSegments;
    }

    /**
     * Closes data files that fileIO reports as not belonging to this node and drops their cached
     * pages from the buffer pool.
     */
    public void cleanFileIds() {
        Set<Integer> fileids = this.fileIO.closeFilesNotOnNode(this.getNodeName());

        for (Integer fileid : fileids) {
            int id = fileid;
            this.getBufferPool().discardFilePages(id);
        }

    }

    /**
     * Option bits: 1 asks for an incremental backup and needs keepLogFiles, and 4 marks a
     * standalone backup. Without bit 4 only one backup can run, with code 8006. The backup count
     * on every node is raised before copying, which blocks log deletion until the finally block
     * lowers it.
     */
    public void backup(WritableByteChannel out, int options, Collection<MinetraSegmentIf> rootSegsToSkip) {
        this.checkStarted();
        Collection<MinetraSegmentIf> allSegsToSkip = Sets.newLinkedHashSet();
        if (rootSegsToSkip != null) {
            allSegsToSkip = this.collectSkippedSegments(rootSegsToSkip);
        }

        this.checkNotReadOnly();
        boolean nonStandalone = (options & 4) == 0;
        if ((options & 1) != 0 && !this.keepLogFiles) {
            throw new MinetraException(100, "Cannot create incremental backups since the 'keepLogFiles' option is not set");
        }

        synchronized (this) {
            if (nonStandalone) {
                if (this.nonStandaloneBackup) {
                    throw new MinetraException(8006);
                }

                this.nonStandaloneBackup = true;
            }

            try {
                this.adjustBackupsInProgress(true);
            } catch (RuntimeException e) {
                this.nonStandaloneBackup = false;
                throw e;
            }
        }

        try {
            // Final merges are locked and the read lock is held while the federation is copied, so
            // the database set cannot change meanwhile.
            try (LockHandle lock = this.readLock()) {
                this.getDiskWriter().lockFinalMergesOnCommit();
                BackupRestore.backupFederation(this, out, options, allSegsToSkip);
            }
        } catch (IOException ioe) {
            throw new MinetraException(2006, ioe);
        } finally {
            this.getDiskWriter().unlockFinalMergesOnCommit();
            synchronized (this) {
                this.nonStandaloneBackup = false;

                // Lowering the count swallows its own exception, so a failure there does not
                // replace the backup's outcome.
                try {
                    this.adjustBackupsInProgress(false);
                } catch (MinetraException e) {
                }
            }
        }
    }

    /**
     * A read-write segment cannot be excluded (code 9113). Roots are grouped by database, and each
     * group is widened to all segments of their libraries through a short transaction that is
     * always rolled back. Expansion stops at the first database name not found here.
     */
    private Collection<MinetraSegmentIf> collectSkippedSegments(Collection<MinetraSegmentIf> rootSegsToSkip) {
        Map<String, Collection<MinetraSegmentIf>> databasesAndSegmentsToSkip = Maps.newHashMap();

        for (MinetraSegmentIf segment : rootSegsToSkip) {
            if (segment.getState() == SegmentState.READ_WRITE) {
                throw new MinetraException(9113, "Cannot exclude a read-write segment from a federation backup: " + segment.getId());
            }

            String segmentDbName = segment.getDatabase().getName();
            if (!databasesAndSegmentsToSkip.containsKey(segmentDbName)) {
                databasesAndSegmentsToSkip.put(segmentDbName, new LinkedHashSet<>());
            }

            databasesAndSegmentsToSkip.get(segmentDbName).add(segment);
        }

        TransactionSession session = this.newTransactionSession();

        for (Map.Entry<String, Collection<MinetraSegmentIf>> databaseSegmentsSet : databasesAndSegmentsToSkip.entrySet()) {
            Database2 db = this.databases.get(databaseSegmentsSet.getKey());
            if (db == null) {
                break;
            }

            session.setPrimaryDatabaseAndUser(db.getDatabasePage(), 0, null, true, false);
            Collection<MinetraSegmentIf> segments = databaseSegmentsSet.getValue();
            session.begin();

            try {
                databasesAndSegmentsToSkip.get(databaseSegmentsSet.getKey()).addAll(this.collectLibrarySegments(segments, session));
            } finally {
                session.rollback();
            }
        }

        List<MinetraSegmentIf> segmentsToSkip = Lists.newArrayList();

        for (Collection<MinetraSegmentIf> skippableSegmentsPerDatabase : databasesAndSegmentsToSkip.values()) {
            segmentsToSkip.addAll(skippableSegmentsPerDatabase);
        }

        return segmentsToSkip;
    }

    public void backupLibrary(WritableByteChannel out, String database, Collection<LibraryBackupInfo> backupInfoSet) {
        this.checkStarted();
        this.checkNotReadOnly();

        try {
            BackupRestore.backupLibrary(this, out, database, backupInfoSet);
        } catch (IOException ioe) {
            throw new MinetraException(2006, ioe);
        }
    }

    public boolean getKeepLogFiles() {
        return this.keepLogFiles;
    }

    /**
     * All nodes get the new value. On the primary an empty record moves the bootstrap LSN; the
     * bootstrap is persisted even when the value did not change.
     */
    public void setKeepLogFiles(boolean keepLogFiles) {
        this.checkNotReadOnly();
        try (LockHandle lock = this.writeLock()) {
            if (keepLogFiles != this.keepLogFiles) {
                this.keepLogFiles = keepLogFiles;

                for (LogNode node : this.nodes.values()) {
                    node.setKeepLogFiles(keepLogFiles);
                }

                if (this.isPrimary()) {
                    this.writeLogRecords(0L, new byte[0][]);
                }
            }
        }

        this.persistBootstrap(false);
    }

    Database2 findDatabase(String name) {
        try (LockHandle lock = this.readLock()) {
            return this.databases.get(name);
        }
    }

    Database2 getDatabaseOrFail(String name) {
        Database2 db = this.findDatabase(name);
        if (db == null) {
            throw new MinetraException(451, name);
        } else {
            return db;
        }
    }

    @Override
    public IterableIterator<String> getDatabaseNames() {
        try (LockHandle lock = this.readLock()) {
            // The key list is copied under the read lock, so the iterator does not see later
            // changes.
            return IteratorView.wrap(Collections.unmodifiableList(new ArrayList<>(this.databases.keySet())).iterator());
        }
    }

    public Collection<Segment> getAllSegments() {
        try (LockHandle lock = this.readLock()) {
            Collection<Segment> segments = Lists.newArrayList();

            for (Database2 db : this.databases.values()) {
                segments.addAll(db.getSegments());
            }

            return segments;
        }
    }

    boolean hasDatabase(String name) {
        try (LockHandle lock = this.readLock()) {
            return this.databases.containsKey(name);
        }
    }

    private void putDatabase(String name, Database2 database) {
        assert this.isWriteLockHeld();

        this.databases.put(name, database);
    }

    private void removeDatabase(String name) {
        assert this.isWriteLockHeld();

        this.databases.remove(name);
    }

    /**
     * Moves a database to a new key only if the old key maps to that same database. Example: if
     * "a" maps to another database X, X is put back under its own name and code 2 is thrown.
     */
    void replaceDatabaseName(Database2 database, String oldDatabaseName, String newDatabaseName) {
        assert this.isWriteLockHeld();

        Database2 oldDatabase = this.databases.remove(oldDatabaseName);
        if (oldDatabase != database) {
            if (oldDatabase != null) {
                this.databases.put(oldDatabase.getName(), oldDatabase);
            }

            throw new MinetraException(2, "Found incorrect database");
        }
        this.databases.put(newDatabaseName, database);
    }

    /**
     * recLSN 0 creates a new database, and a positive recLSN replays one from the log, where an
     * existing name returns null instead of failing with 450. It creates the "default" and
     * "temporary" segments with one data file each. A failed log write undoes the registration and
     * releases both files.
     */
    Database2 createDatabase(TransactionSession session, String databaseName, String dbaPassword, String path, long maxSize, Set<MinetraFederationIf.DatabaseOption> options, long recLSN) {
        // The size limit is checked before any lock or file is taken.
        DataFile.validateMaxSize(this.getPageSize(), maxSize);
        assert recLSN >= 0L;

        boolean redo = recLSN > 0L;
        Database2 db;
        try (LockHandle lock = this.writeLock()) {
            // hasDatabase takes the read lock while this thread holds the write lock, which
            // ReentrantReadWriteLock allows.
            if (this.hasDatabase(databaseName)) {
                if (redo) {
                    return null;
                }

                throw new MinetraException(450, databaseName);
            }

            db = new Database2(this, databaseName);
            Segment segment = Segment.createSegment("primary", db, "default", false, 1, SegmentState.READ_WRITE, SegmentUsage.NON_DETACHABLE, true, false);
            Segment tempSegment = Segment.createSegment("primary", db, "temporary", true, 1, SegmentState.READ_WRITE, SegmentUsage.NON_DETACHABLE, true, false);
            db.replaceSegment(segment);
            db.replaceSegment(tempSegment);
            DataFile file = this.allocateDataFile("primary", redo, segment, path, 0, false);
            DataFile tempFile = this.allocateDataFile("primary", redo, tempSegment, path, 0, false);
            segment.addDataFile(file);
            tempSegment.addDataFile(tempFile);
            this.putDatabase(databaseName, db);
            long dbPage = db.getDatabasePage();
            if (this.primary) {
                byte[] log = redo ? null : BootstrapLogRecord.createDatabaseRecord(databaseName, path);

                try {
                    this.writeLogRecords(recLSN, new byte[][]{log});
                } catch (MinetraException exc) {
                    this.removeDatabase(databaseName);
                    this.releaseDataFile(file, false);
                    this.releaseDataFile(tempFile, false);
                    throw exc;
                }

                // Only a new database gets file headers, super pages and initialization.
                // Initialization runs in its own "database" session and is committed apart from
                // the caller's session.
                if (!redo) {
                    file.createHeader(session);
                    segment.writeSuperPage(session);
                    tempFile.createHeader(session);
                    tempSegment.writeSuperPage(session);
                    TransactionSession dbSession = this.newTransactionSession();
                    dbSession.setSessionName("database");
                    dbSession.setPrimaryDatabaseAndUser(dbPage, 0, null, true, false);
                    dbSession.begin();

                    try {
                        db.initialize(dbSession, dbaPassword, options);
                        dbSession.commit();
                    } finally {
                        if (dbSession.isOpen()) {
                            dbSession.rollback();
                        }

                    }

                    // A maxSize of 0 leaves the file's maximum size unset.
                    if (maxSize != 0L) {
                        file.setMaxSize(session, maxSize);
                    }
                }
            }

            // Generation maps start empty at generation 0 for a new database on the primary, or
            // for a replayed one on a replica.
            if (this.isPrimary() && (!redo || this.replicationRole == 1)) {
                assert this.replicationRole != 1 || redo;

                SegmentListMap emptySegmentsMap = new SegmentListMap();
                SegmentListMap emptyDescendantSegmentsMap = new SegmentListMap();
                Map<Integer, Pair<AtomicInteger, SegmentListMap>> genMap = Maps.newLinkedHashMap();
                genMap.put(0, new Pair<>(new AtomicInteger(), emptySegmentsMap));
                this.segmentIdsByGeneration.put(dbPage, genMap);
                genMap = Maps.newLinkedHashMap();
                genMap.put(0, new Pair<>(new AtomicInteger(), emptyDescendantSegmentsMap));
                this.descendantSegmentIdsByGeneration.put(dbPage, genMap);
                this.generationNumbers.put(dbPage, 0);
            }
        }

        this.persistBootstrap(redo);
        return db;
    }

    /**
     * recLSN 0 drops a database, and a positive recLSN replays a drop, where an unknown name
     * returns quietly instead of failing with 451. Only the primary logs, and on failure the
     * database is put back. Files are removed from disk only after persistBootstrap, outside the
     * lock.
     */
    void dropDatabaseSession(String databaseName, long recLSN) {
        this.checkNotReadOnly();
        assert recLSN >= 0L;

        boolean redo = recLSN > 0L;
        ArrayList<DataFile> allFiles = new ArrayList<>();
        byte[] log = redo ? null : BootstrapLogRecord.dropDatabaseRecord(databaseName);
        long dbPage;
        try (LockHandle lock = this.writeLock()) {
            Database2 db = this.findDatabase(databaseName);
            if (db == null) {
                if (redo) {
                    return;
                }

                throw new MinetraException(451, databaseName);
            }

            dbPage = db.getDatabasePage();
            db.lockExclusive();
            // Outside redo, pending index and segment cleaner work finishes before removal.
            if (!redo) {
                IndexCleaner indexCleaner = this.getCleaner();
                indexCleaner.resetPages();
                this.getSegmentCleaner().runCleanup(this);
            }

            this.removeDatabase(databaseName);
            if (this.isPrimary()) {
                try {
                    this.writeLogRecords(recLSN, new byte[][]{log});
                } catch (MinetraException exc) {
                    this.putDatabase(databaseName, db);
                    throw exc;
                }
            }

            db.checkpointSegments();

            for (Segment segment : db.getSegments()) {
                // Every file leaves the table, but only files bound to this node are deleted from
                // disk, or all of them during redo.
                boolean delete = redo || segment.isBoundTo(this.getNodeName());

                for (DataFile file : segment.getDataFiles()) {
                    if (delete) {
                        allFiles.add(file);
                    }

                    this.releaseDataFile(file, false);
                }
            }
        }

        this.persistBootstrap(redo);

        for (DataFile file : allFiles) {
            this.removeDataFile(file);
        }

        // Generation maps are dropped only on the primary outside redo.
        if (this.isPrimary() && !redo) {
            this.generationNumbers.remove(Long.valueOf(dbPage));
            this.segmentIdsByGeneration.remove(Long.valueOf(dbPage));
            this.descendantSegmentIdsByGeneration.remove(Long.valueOf(dbPage));
        }

    }

    File resolveFile(String path) {
        return FederationBootstrap.resolveFile(this.getBootstrapFilename(), path);
    }

    /**
     * Needs the write lock. This node is the target when forceCreateOnPrimary is set and this is
     * the primary, or when the node names match. File ids must stay below 1048575 (code 8010). The
     * directory is created with up to five attempts, pausing 500, 1000, 1500 and 2000 ms; the
     * fifth failure throws code 100.
     */
    DataFile allocateDataFile(String nodeName, boolean redo, Segment segment, String path, int numInSegment, boolean forceCreateOnPrimary) {
        assert this.isWriteLockHeld();

        boolean isTargetNode = forceCreateOnPrimary ? this.isPrimary() : this.getNodeName().equals(nodeName);
        int id = this.nextFileId();
        if (id >= 1048575) {
            throw new MinetraException(8010);
        }

        boolean pathEmpty = path == null || "".equals(path);
        if (!pathEmpty) {
            File dir = this.resolveFile(path);
            for (int i = 1; i <= 5 && (!dir.exists() && !dir.mkdirs()); ++i) {
                LOGGER.warn("# {} attempt to create {} failed", Integer.valueOf(i), dir.getAbsolutePath());
                if (i == 5) {
                    throw new MinetraException(100, "Could not create " + dir.getAbsolutePath());
                }

                try {
                    Thread.sleep(500 * i);
                } catch (InterruptedException e) {
                }
            }

            if (!dir.isDirectory()) {
                throw new MinetraException(100, dir.getAbsolutePath() + " is not a directory");
            }
        }

        // Example: database "db1", segment "default", numInSegment 0 gives
        // db1-default-0.MinetraDatabase.DB.
        String name = segment.getDatabase().getName() + "-" + segment.getId() + "-" + numInSegment + ".MinetraDatabase.DB";
        // Example: path "data" with database "db1", segment "default" and number 0 gives
        // "data/db1-default-0.MinetraDatabase.DB"; an empty path leaves only the name.
        String fullname = pathEmpty ? name : (new File(path, name)).getPath();
        File file = this.resolveFile(fullname);
        if (isTargetNode) {
            boolean createdFile;
            try {
                createdFile = file.createNewFile();
                // An existing file is an error except during redo, where the file may already
                // exist.
                if (!createdFile && !redo) {
                    throw new IOException("File " + file.getCanonicalPath() + " already exists");
                }
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }

            boolean ok = false;
            DataFile dataFile = null;

            try {
                dataFile = this.createDataFile(segment, file, fullname, id);
                this.putDataFile(id, dataFile);
                ok = true;
                return dataFile;
            } catch (Throwable e) {
                // Cleanup happens only for a file this call created: it is deleted directly, or
                // released and removed once a DataFile exists.
                if (!ok && createdFile) {
                    if (dataFile == null) {
                        FileUtils2.deleteFile(file);
                    } else {
                        this.releaseDataFile(dataFile, false);
                        this.removeDataFile(dataFile);
                    }
                }

                throw e;
            }
        } else {
            // On any other node only a DataFile entry is registered, with file access turned off.
            DataFile dataFile = DataFile.create(segment, file, fullname, id, true);
            this.putDataFile(id, dataFile);
            return dataFile;
        }
    }

    protected DataFile createDataFile(Segment segment, File file, String fullname, int id) {
        return DataFile.create(segment, file, fullname, id, false);
    }

    protected int nextFileId() {
        return this.dataFiles.nextId();
    }

    protected void putDataFile(int id, DataFile dataFile) {
        this.dataFiles.putFile(id, dataFile);
    }

    void removeDataFile(DataFile file) {
        this.fileIO.removeDataFile(file);
    }

    void closeDataFile(DataFile file) {
        this.fileIO.closeDataFile(file);
    }

    /**
     * A failure writing the log is fatal: the server halts (unless another thread already does).
     */
    void reportDataFileError(Throwable t) {
        halt(t, true);
    }

    void unregisterDataFile(DataFile datafile) {
        this.fileIO.evictDataFile(datafile);
    }

    /**
     * Needs the write lock. Cached pages are dropped only when the segment is bound to this node.
     * With reserve set, the table entry stays.
     */
    void releaseDataFile(DataFile datafile, boolean reserve) {
        assert this.isWriteLockHeld();

        int id = datafile.getFileId();
        if (datafile.getSegment().isBoundTo(this.getNodeName())) {
            this.getBufferPool().discardFilePages(id);
        }

        if (!reserve) {
            this.dataFiles.remove(id);
        }

    }

    /**
     * The copy has maxId + 1 slots and may contain null holes.
     */
    DataFile[] getDataFiles() {
        try (LockHandle lock = this.readLock()) {
            return this.dataFiles.getFilesCopy();
        }
    }

    /**
     * removeShutdownHook throws IllegalStateException once shutdown has begun, so the hook is not
     * removed from inside itself. Errors while closing are only logged.
     */
    protected void cleanupAtEnd() {
        if (this.shutdownHook != null && Thread.currentThread() != this.shutdownHook) {
            Runtime.getRuntime().removeShutdownHook(this.shutdownHook);
        }

        try {
            this.closeBootstrap();
            this.fileIO.closeAll();
            if (this.logManager != null) {
                this.logManager.closeLogFiles();
                this.logManager.shutdownWorkers();
            }
        } catch (MinetraException | IOException e) {
            LOGGER.warn("cleanupAtEnd exception:", e);
        }

    }

    /**
     * Example: nextCode(300) gives 301, the code both license failures use.
     */
    private static int nextCode(int base) {
        return base + 1;
    }

    /**
     * An empty key, or a non-null message from LicenseKeyCheck, fails with 301 and that message.
     */
    private void checkLicense() {
        String key = this.getLicenseKey();
        if ("".equals(key)) {
            throw new MinetraException(nextCode(300), "Please set a licensekey");
        } else {
            String checkResult = LicenseKeyCheck.checkLicense(key);
            if (checkResult != null) {
                throw new MinetraException(nextCode(300), checkResult);
            }
        }
    }

    /**
     * On a non-primary the password must be a login ticket, parsed unless prechecked, and the
     * session is bound without a user lookup. On the primary, superuser checks the encrypted
     * password or a "LOGIN_TICKET=" ticket and may name no database (313). Other users need a
     * license and a password that matches a stored user.
     */
    void authenticate(String userName, String password, String databaseName, TransactionSession authSession, boolean prechecked, boolean secondaryDatabase) {
        assert !secondaryDatabase || databaseName != null;

        Assert.paramNotNull(userName, "userName");
        Assert.paramNotNull(password, "password");
        if (!this.isPrimary()) {
            if (!prechecked) {
                LoginTicket.parseTicket(password, this.getTicketParaphrase(), userName, databaseName);
            }

            if (authSession != null) {
                if (userName.equals("superuser")) {
                    assert !secondaryDatabase;

                    // Database page 0 binds the superuser session to no database.
                    authSession.setPrimaryDatabaseAndUser(0L, 0, null, false, false);
                } else {
                    Database2 db = this.getDatabaseOrFail(databaseName);
                    long dbPage = db.getDatabasePage();
                    if (secondaryDatabase) {
                        authSession.setSecondaryDatabaseAndUser(databaseName, userName, dbPage, 0, null, false);
                    } else {
                        authSession.setPrimaryDatabaseAndUser(dbPage, 0, null, false, false);
                    }
                }
            }
        } else if (userName.equals("superuser")) {
            if (!prechecked && !PasswordUtil.check(password, this.encryptedSuperUserPassword)) {
                if (!password.startsWith("LOGIN_TICKET=")) {
                    throw new MinetraException(304);
                }

                assert databaseName == null;

                LoginTicket.parseTicket(password, this.getTicketParaphrase(), "superuser", databaseName);
            }

            if (databaseName != null) {
                throw new MinetraException(313);
            }

            if (authSession != null) {
                assert !secondaryDatabase;

                authSession.setPrimaryDatabaseAndUser(0L, 0, null, false, false);
            }
        } else {
            this.checkLicense();
            Database2 db = this.getDatabaseOrFail(databaseName);
            long dbPage = db.getDatabasePage();
            // Looks the user up in a read-only "login" transaction that the finally block always
            // rolls back.
            TransactionSession session = this.newTransactionSession();
            session.setSessionName("login");
            session.setPrimaryDatabaseAndUser(dbPage, 0, null, true, false);
            session.setReadOnlyMode(true);
            session.begin();

            try {
                DatabaseImpl dbRef = session.getDatabaseInternal();
                AbstractUser user = dbRef.createUserList().getUserByName(userName);
                if (user == null || !prechecked && !user.checkPassword(password)) {
                    throw new MinetraException(304);
                }

                if (authSession != null) {
                    int uid = user.getId();
                    int[] groupIds = null;
                    // User id 0 gets no group array. Other users get their group ids sorted, for
                    // example {7, 2, 5} becomes [2, 5, 7].
                    if (uid != 0) {
                        int ngroups = user.getNumberOfGroups();
                        groupIds = new int[ngroups];
                        int idx = 0;

                        for (GroupImpl g : user.groups()) {
                            groupIds[idx++] = g.getId();
                        }

                        Arrays.sort(groupIds);
                    }

                    if (secondaryDatabase) {
                        authSession.setSecondaryDatabaseAndUser(databaseName, userName, dbPage, uid, groupIds, false);
                    } else {
                        authSession.setPrimaryDatabaseAndUser(dbPage, uid, groupIds, false, false);
                    }
                }
            } finally {
                session.rollback();
            }
        }

    }

    @Override
    public void authenticate(String userName, String password, String databaseName) {
        // Checks the credentials only; no session is bound.
        this.authenticate(userName, password, databaseName, null, false, false);
    }

    /**
     * Waits only on a replica; on a master it returns at once.
     */
    void awaitUndoLSN(long lsn) {
        if (this.isReplica()) {
            this.getTransactionManager().awaitUndoLSN(lsn);
        }
    }

    long getMinUndoLsn() {
        return this.getTransactionManager().getOldestTransactionId();
    }

    /**
     * Smallest nonzero oldest-undo LSN among attached masters. Example: 0, 400 and 250 give 250.
     * With none attached, Long.MAX_VALUE is returned.
     */
    long getMinReplicatorLsn() {
        long lsn = Long.MAX_VALUE;
        synchronized (this.replicators) {
            for (ReplicationMaster master : this.replicators.values()) {
                if (master != null) {
                    long replicatorLSN = master.getOldestUndoLSN();
                    if (replicatorLSN != 0L && replicatorLSN < lsn) {
                        lsn = replicatorLSN;
                    }
                }
            }

            return lsn;
        }
    }

    /**
     * keepLogFiles always forbids deletion; otherwise no backup may be in progress.
     */
    boolean canDeleteLogs() {
        if (this.keepLogFiles) {
            return false;
        } else {
            synchronized (this) {
                return this.backupCount == 0;
            }
        }
    }

    long getNextLsnForSlave() {
        if (this.isReplica()) {
            ReplicationSlave slave = this.replicator;
            if (slave != null) {
                return slave.getNextLSN();
            }
        }

        // A master, or a replica without a slave, reads the next LSN from its own log manager.
        return this.getLogManager().getNextLSN();
    }

    @Override
    public String getLicenseKey() {
        try (LockHandle lock = this.readLock()) {
            return this.licenseKey;
        }
    }

    /**
     * On the primary the key is set under the write lock and logged, restored on failure, and the
     * bootstrap persisted. Elsewhere the field is only assigned, with no lock or log.
     */
    void createDatabaseLog(String key, long recLSN) {
        this.checkNotReadOnly();
        assert recLSN >= 0L;

        boolean redo = recLSN > 0L;
        Assert.paramNotNull(key, "licenseKey");
        if (this.primary) {
            byte[] log = redo ? null : BootstrapLogRecord.createKeyRecord(key);
            try (LockHandle lock = this.writeLock()) {
                String oldkey = this.licenseKey;
                this.licenseKey = key;

                try {
                    this.writeLogRecords(recLSN, new byte[][]{log});
                } catch (MinetraException exc) {
                    this.licenseKey = oldkey;
                    throw exc;
                }
            }

            this.persistBootstrap(redo);
        } else {
            this.licenseKey = key;
        }

    }

    /**
     * Same pattern as createDatabaseLog, for the encrypted superuser password.
     */
    void setLicenseKeyReplay(String encrypted, long recLSN) {
        this.checkNotReadOnly();
        assert recLSN >= 0L;

        boolean redo = recLSN > 0L;
        if (this.primary) {
            byte[] bsRec = redo ? null : BootstrapLogRecord.createPasswordRecord(encrypted);
            try (LockHandle lock = this.writeLock()) {
                String oldpw = this.encryptedSuperUserPassword;
                this.encryptedSuperUserPassword = encrypted;

                try {
                    this.writeLogRecords(recLSN, new byte[][]{bsRec});
                } catch (MinetraException exc) {
                    this.encryptedSuperUserPassword = oldpw;
                    throw exc;
                }
            }

            this.persistBootstrap(redo);
        } else {
            this.encryptedSuperUserPassword = encrypted;
        }

    }

    @Override
    String getEncryptedSuperUserPassword() {
        return this.encryptedSuperUserPassword;
    }

    @Override
    String getTicketParaphrase() {
        // The ticket phrase is the encrypted superuser password, so changing the password changes
        // what tickets are checked against.
        return this.encryptedSuperUserPassword;
    }

    /**
     * Waits, with no time limit, until every named replicator is attached, then quiets this node.
     * The index and segment cleaners are suspended, new transactions are blocked, running ones get
     * timeout to end, and the rest are interrupted. Unknown ids fail before any waiting.
     */
    @Override
    void quiesce(String[] replicatorIds, long timeout) {
        if (replicatorIds != null && replicatorIds.length > 0) {
            for (int i = 0; i < replicatorIds.length; ++i) {
                if (!this.hasReplicator(replicatorIds[i])) {
                    throw new MinetraException(100, "Replicator " + replicatorIds[i] + " has not been registered");
                }
            }

            boolean interrupted = false;
            synchronized (this.replicators) {
                for (int i = 0; i < replicatorIds.length; ++i) {
                    // Waits on the replicators monitor, which attachReplicator wakes with
                    // notifyAll. An interrupt is noted, the wait goes on, and the interrupt flag
                    // is set again afterwards.
                    while (this.replicators.get(replicatorIds[i]) == null) {
                        try {
                            this.replicators.wait();
                        } catch (InterruptedException e) {
                            interrupted = true;
                        }
                    }
                }
            }

            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }

        if (this.isWritable()) {
            this.getCleaner().suspend();
            this.getSegmentCleaner().suspend();
            this.getTransactionManager().setNewTransactionsBlocked(true);
            this.getTransactionManager().awaitTransactionsEnd(timeout);
            TransactionRegistry table = this.getTransactionManager();
            // addFirst reverses the registry's order, so the sessions are interrupted newest-first
            // if allSessions lists them oldest-first.
            Deque<TransactionSession> sessions = new ArrayDeque<>();
            synchronized (table) {
                for (TransactionSession session : table.allSessions()) {
                    sessions.addFirst(session);
                }
            }

            boolean hasLocalUserSessions = false;

            for (TransactionSession session : sessions) {
                SocketRequestHandler receiver = session.getReceiver();
                // Remote sessions are ended by closing their receiver. Local ones are interrupted,
                // and a local non-system session means a user may still be active.
                if (receiver != null) {
                    receiver.interruptAndClose();
                } else {
                    session.interrupt();
                    if (!session.isSystemSession()) {
                        hasLocalUserSessions = true;
                    }
                }
            }

            // With only system or remote sessions left, it waits without limit (-1) for them to
            // end. If dumpTransactions reports something, blocking and both cleaners are undone
            // before failing with 408.
            if (!hasLocalUserSessions) {
                table.awaitTransactionsEnd(-1L);
            } else {
                StringBuilder transactionInfo = new StringBuilder();
                if (table.dumpTransactions(transactionInfo)) {
                    table.setNewTransactionsBlocked(false);
                    this.getSegmentCleaner().resume();
                    this.getCleaner().resume();
                    throw new MinetraException(408, transactionInfo.toString());
                }
            }

        }
    }

    /**
     * Blocks until each attached replicator has received the log up to lsn.
     */
    void waitForReplication(long lsn) {
        List<ReplicationMaster> masters;
        synchronized (this.replicators) {
            // The masters are copied under the monitor and waited on outside it, so attach and
            // detach can go on meanwhile.
            masters = new ArrayList<>(this.replicators.values());
        }
        for (ReplicationMaster master : masters) {
            if (master != null) {
                master.waitForLSN(lsn);
            }
        }
    }

    /**
     * A replicator that is unknown or not attached now fails with 2006 wrapping an IOException.
     */
    private void waitForReplicators(String[] replicatorIds, long lastCheckpointLSN) {
        for (int i = 0; i < replicatorIds.length; ++i) {
            ReplicationMaster master = this.replicators.get(replicatorIds[i]);
            if (master == null) {
                throw new MinetraException(2006, new IOException("Replicator " + replicatorIds[i] + " disconnected"));
            }

            master.waitForLSN(lastCheckpointLSN);
        }

    }

    /**
     * On a writable node the steps run in this order: stop cleaners, slave and registry, stop the
     * checkpointer and buffer pool, persist the bootstrap and stop its flusher. A replica then
     * flushes its log; a master writes a final checkpoint and waits until the named replicators
     * have its LSN. cleanupAtEnd always runs.
     */
    @Override
    void shutdownServices(String[] replicatorIds) {
        if (this.isWritable()) {
            this.cleaner.terminate();
            this.segmentCleaner.terminate();
            if (this.replicator != null) {
                this.replicator.terminate();
            }

            this.transactionManager.terminate();
            this.logManager.stopCheckpointer();
            this.getBufferPool().shutdown();
            this.persistBootstrap(false);
            this.logManager.stopBootstrapFlusher();
            if (this.isReplica()) {
                this.logManager.flushAll();
            } else {
                long lastCheckpointLSN = this.logManager.checkpoint();
                if (replicatorIds != null) {
                    this.waitForReplicators(replicatorIds, lastCheckpointLSN);
                }
            }

            for (ReplicationMaster master : this.replicators.values()) {
                if (master != null) {
                    master.terminate();
                }
            }

            for (RemoteSessionPool pool : this.pools.values()) {
                pool.clear();
            }

            this.logManager.markCheckpointValid();
        }

        this.cleanupAtEnd();
    }

    /**
     * Guarded by the flag, so calling twice does nothing the second time; resumeAsyncThreads
     * mirrors it.
     */
    public void suspendAsyncThreads() {
        if (!this.asyncThreadsSuspended) {
            this.cleaner.suspend();
            this.segmentCleaner.suspend();
            this.asyncThreadsSuspended = true;
        }

    }

    public void resumeAsyncThreads() {
        if (this.asyncThreadsSuspended) {
            this.cleaner.resume();
            this.segmentCleaner.resume();
            this.asyncThreadsSuspended = false;
        }

    }

    public boolean isAsyncThreadsSuspended() {
        return this.asyncThreadsSuspended;
    }

    @Override
    public void prepareShutdown() {
        // Passes false, where haltServices passes true.
        this.diskWriter.shutdown(false);
    }

    /**
     * Each service is null-checked because a read-only node or a failed start leaves it unset.
     * cleanupAtEnd runs even if a step throws.
     */
    @Override
    void haltServices() {
        try {
            for (ReplicationMaster master : this.replicators.values()) {
                if (master != null) {
                    master.disconnect();
                }
            }

            if (this.diskWriter != null) {
                this.diskWriter.shutdown(true);
            }

            if (this.cleaner != null) {
                this.cleaner.stop();
            }

            if (this.segmentCleaner != null) {
                this.segmentCleaner.stop();
            }

            if (this.replicator != null) {
                this.replicator.disconnect();
            }

            if (this.transactionManager != null) {
                this.transactionManager.terminate();
            }

            if (this.logManager != null) {
                this.logManager.awaitCheckpointer();
            }

            if (this.logManager != null) {
                this.logManager.waitForBootstrapFlusher();
            }

            for (RemoteSessionPool pool : this.pools.values()) {
                pool.clear();
            }
        } finally {
            this.cleanupAtEnd();
        }

    }

    @Override
    public void printSessionInformation(PrintWriter pw) {
        this.checkStarted();
        this.getTransactionManager().printSessionInformation(pw);
    }

    @Override
    public void printSessionInformation(String nodeName, PrintWriter pw) {
        // Only null or "primary" prints, and it prints this node's sessions.
        if (nodeName == null || nodeName.equals("primary")) {
            this.getTransactionManager().printSessionInformation(pw);
        }

    }

    @Override
    public String retrieveSchemaVersion() {
        return this.schemaVersion;
    }

    @Override
    public int getMaxOpenDataFiles() {
        return this.fileIO.getMaxOpenDataFiles();
    }

    @Override
    public void setMaxOpenDataFiles(int numFiles) {
        this.fileIO.setMaxOpenDataFiles(numFiles);
    }

    @Override
    int getNamebaseCacheGeneration() {
        return this.namebaseCacheGeneration.get();
    }

    /**
     * Raises the generation before clearing, so getNamebaseCacheGeneration shows a change before
     * the cache is empty.
     */
    void clearGenerations() {
        this.namebaseCacheGeneration.incrementAndGet();
        this.getNamebaseCache().clear();
    }

    @Override
    public void enableJavaAuthentication(String configurationEntry, MinetraNameHandlerIf nameHandler, Configuration configuration) {
        // Only the handler is required; usesJavaAuthentication is decided by the handler alone.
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
        return this.nameHandler != null;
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

    /**
     * Logging cannot be switched off while replication is used.
     */
    void checkLoggingSwitchAllowed() {
        if (this.hasRegisteredReplicator()) {
            throw new MinetraException(100, "Cannot switch off logging while replication is used");
        }
    }

    @Override
    public boolean hasRegisteredReplicator() {
        synchronized (this.replicators) {
            return !this.replicators.isEmpty();
        }
    }

    /**
     * True for role 1, and also for role 2 while promotion runs.
     */
    public boolean isReplica() {
        return this.replicationRole != 0;
    }

    void checkNotReplica() {
        if (this.isReplica()) {
            throw new MinetraException(8009);
        }
    }

    void forwardToReplicator() {
        if (this.replicator != null) {
            this.replicator.ensureStopped();
        }

    }

    boolean hasReplicator(String name) {
        synchronized (this.replicators) {
            return this.replicators.containsKey(name);
        }
    }

    /**
     * Only registered ids are attached, and notifyAll wakes quiesce waiting on them.
     * The new master is then sent the open log file of every replicator known so far.
     */
    void attachReplicator(String id, ReplicationMaster master) {
        this.checkStarted();
        synchronized (this.replicators) {
            if (this.replicators.containsKey(id)) {
                this.replicators.put(id, master);
                this.getConnectionMonitor().addReplicaId(id);
                this.replicators.notifyAll();
            }
        }

        // The new master is given every open log file recorded so far, even if its id was not
        // registered.
        synchronized (this.replicatorOpenLogFiles) {
            for (Map.Entry<String, Integer> entry : this.replicatorOpenLogFiles.entrySet()) {
                master.queueOpenLog(entry.getKey(), entry.getValue().intValue());
            }
        }
    }

    /**
     * The id stays registered with a null master. The master's nonzero oldest undo LSN is passed
     * on so the registry can move past it.
     */
    void detachReplicator(String id, ReplicationMaster master) {
        synchronized (this.replicators) {
            if (this.replicators.containsKey(id)) {
                this.replicators.put(id, null);
                this.getConnectionMonitor().removeReplicaId(id);
            }
        }

        long oldestUndoLSN = master.getOldestUndoLSN();
        if (oldestUndoLSN != 0L) {
            this.getTransactionManager().onUndoLSNAdvanced(oldestUndoLSN);
        }

    }

    ReplicationMaster getReplicator(String id) {
        synchronized (this.replicators) {
            return this.replicators.get(id);
        }
    }

    /**
     * A duplicate id gives 106. The new id has no open log file yet and counts as 0 in
     * updateOldestOpenLogFile, holding log files until it reports.
     */
    void registerReplicator(String id) {
        try (LockHandle lock = this.writeLock()) {
            synchronized (this.replicators) {
                if (this.replicators.containsKey(id)) {
                    throw new MinetraException(106, id);
                }

                this.replicators.put(id, null);
            }

            this.writeLogRecords(0L, new byte[0][]);
            this.updateOldestOpenLogFile();
        }

        this.persistBootstrap(false);
    }

    /**
     * An unknown id gives code 100. The empty record and the recomputed oldest log file run under
     * the write lock.
     */
    void unregisterReplicator(String id) {
        boolean ok = false;
        try (LockHandle lock = this.writeLock()) {
            synchronized (this.replicators) {
                if (this.replicators.containsKey(id)) {
                    this.replicators.remove(id);
                    ok = true;
                }
            }

            if (!ok) {
                throw new MinetraException(100, "Replicator " + id + " has not been registered");
            }

            this.writeLogRecords(0L, new byte[0][]);
            this.updateOldestOpenLogFile();
        }

    }

    IterableIterator<String> getReplicators() {
        synchronized (this.replicators) {
            return IteratorView.wrap(Collections.unmodifiableList(new ArrayList<>(this.replicators.keySet())).iterator());
        }
    }

    @Override
    public String[] getReplicationMasterAndId() {
        // A master returns a two-element array of nulls.
        return this.isReplica() ? this.replicator.getReplicationMasterAndId() : new String[2];
    }

    void recordOpenLogFile(String replId, int openLogFile, boolean fromMaster) {
        this.replicatorOpenLogFiles.put(replId, openLogFile);
        this.updateOldestOpenLogFile();
        // Reports from a master, or on a master node, go to every attached master. A replica
        // passes its own report up through its slave.
        if (fromMaster || !this.isReplica()) {
            synchronized (this.replicators) {
                for (ReplicationMaster master : this.replicators.values()) {
                    if (master != null) {
                        master.queueOpenLog(replId, openLogFile);
                    }
                }
            }
        } else {
            this.replicator.queueOpenLog(replId, openLogFile);
        }

    }

    /**
     * Smallest open log file among registered replicators, with 0 for one that never reported.
     * Example: A at 5 and B at 3 give 3; B missing gives 0; with none registered it is
     * Integer.MAX_VALUE.
     */
    void updateOldestOpenLogFile() {
        int oldest = Integer.MAX_VALUE;
        synchronized (this.replicators) {
            for (String id : this.replicators.keySet()) {
                Integer openObj = this.replicatorOpenLogFiles.get(id);
                int open = openObj == null ? 0 : openObj.intValue();
                if (open < oldest) {
                    oldest = open;
                }
            }
        }

        this.getLogManager().setOldestFileNumber(oldest);
    }

    boolean waitUntilApplied(long lsn, long timeout) {
        // On a master every LSN counts as applied at once.
        return this.isReplica() ? this.replicator.waitUntilApplied(lsn, timeout) : true;
    }

    @Override
    public void reconfigureReplicator(String master, String replicatorId) {
        // Both null promotes this replica. Only one null fails, and only a replica in role 1 can
        // be pointed at a new master.
        if (master == null && replicatorId == null) {
            this.turnReplicatorIntoMaster();
        } else {
            if (master == null || replicatorId == null) {
                throw new MinetraException(100, "master and replicatorId must both or neither be null");
            }

            if (this.replicationRole != 1) {
                throw new MinetraException(100, "Cannot turn master into replica");
            }

            this.replicator.reconfigureReplicator(master, replicatorId);
            this.getDriver().setReplicator(master, replicatorId);
        }

    }

    /**
     * Role 2 marks the change so a second promotion fails. After the slave hands over, this node
     * starts the checkpointer, bootstrap flusher and index cleaner that a master start runs; the
     * segment cleaner was already started for both roles.
     */
    private void turnReplicatorIntoMaster() {
        if (this.replicationRole == 0) {
            throw new MinetraException(100, "Server is already a master");
        } else if (this.replicationRole == 2) {
            throw new MinetraException(100, "Server is already being turned into a master");
        } else {
            this.replicationRole = 2;
            this.getDriver().setReplicator(null, null);
            this.replicator.turnReplicatorIntoMaster();
            this.updateOldestOpenLogFile();
            this.replicationRole = 0;
            this.replicator = null;
            this.getLogManager().startCheckpointer();
            this.getLogManager().startBootstrapFlusher();
            this.getCleaner().start();
        }
    }

    /**
     * Only one suspension at a time. The merge permit is taken first. Option bits: 1 flushes the
     * cache, 2 checkpoints the log, and 4 forces data files with metadata and syncs the log; for
     * example, 5 flushes and syncs with no checkpoint.
     */
    void suspendDiskWrites(int options) {
        if (this.diskWritesSuspended.getAndSet(true)) {
            throw new MinetraException(100, "Disk writes are already suspended");
        } else {
            this.diskWriter.acquireMergePermit();
            boolean flushCache = (options & 1) != 0;
            boolean checkpoint = (options & 2) != 0;
            boolean sync = (options & 4) != 0;
            this.getBufferPool().suspendDiskWrites(flushCache);
            this.getLogManager().suspendDiskWrites(checkpoint);
            if (sync) {
                this.forceDataFiles(true);
                this.getLogManager().sync();
            }

        }
    }

    /**
     * Releases in the order of suspension and clears the flag last, so a new suspension cannot
     * start until all parts are resumed.
     */
    void resumeDiskWrites() {
        this.diskWriter.releasePermit();
        this.getBufferPool().resumeDiskWrites();
        this.getLogManager().resumeDiskWrites();
        this.diskWritesSuspended.set(false);
    }

    boolean isDiskWritesSuspended() {
        return this.diskWritesSuspended.get();
    }

    @Override
    Map<String, Number> getRawStatistics() {
        return new StatisticsMap(this);
    }

    @Override
    Map<String, Number> getNodeStatistics(String nodeName) {
        Map<String, Number> statisticsMap = null;
        // Only "primary" gets statistics; any other name returns null.
        if (nodeName.equals("primary")) {
            statisticsMap = this.getRawStatistics();
        }

        return statisticsMap;
    }

    @Override
    public boolean getStoreStackTraceInLock() {
        return this.getLockManager().getStoreStackTraceInLock();
    }

    @Override
    public void setStoreStackTraceInLock(boolean storeStackTraceInLock) {
        this.getLockManager().setStoreStackTraceInLock(storeStackTraceInLock);
    }

    /**
     * Only one caller at a time may suspend. It blocks until the transaction manager reports no
     * read-only transactions, woken through activeTxDrained. New read-only transactions then wait
     * in awaitReadOnlyResumed until resumeNewReadOnlyTransactions lifts the suspension. A null node name means
     * this node.
     */
    @Override
    public void suspendNewReadOnlyTransactions(String nodeName) {
        if (nodeName == null || nodeName.equals(this.getNodeName())) {
            this.suspendLock.lock();

            try {
                if (this.newReadOnlyTxSuspended) {
                    throw new MinetraException(9103, "Only one transaction at a time is allowed to suspend the creation of new read-only transactions");
                }

                // Set before waiting, so read-only transactions that start during the drain
                // already block in awaitReadOnlyResumed.
                this.newReadOnlyTxSuspended = true;

                // The loop checks the registry again after each wake-up, since
                // signalReadOnlyDrained wakes waiters whenever the flag is set.
                while (this.transactionManager.hasReadOnlyTransactions()) {
                    try {
                        this.activeTxDrained.await();
                    } catch (InterruptedException e) {
                        throw new MinetraInterruptedException(e);
                    }
                }
            } finally {
                this.suspendLock.unlock();
            }
        }

    }

    @Override
    public void resumeNewReadOnlyTransactions(String nodeName, long transactionId, String detachPoint) {
        if (nodeName == null || nodeName.equals(this.getNodeName())) {
            this.suspendLock.lock();

            try {
                // A resume without an active suspension changes nothing. The detach point is
                // recorded under the transaction id only when one is given.
                if (this.newReadOnlyTxSuspended) {
                    this.newReadOnlyTxSuspended = false;
                    if (detachPoint != null) {
                        this.detachPoints.put(transactionId, detachPoint);
                    }

                    this.readOnlyResumed.signalAll();
                }
            } finally {
                this.suspendLock.unlock();
            }
        }

    }

    /**
     * Returns at once when nothing is suspended; otherwise it waits for
     * resumeNewReadOnlyTransactions. An interrupt ends the wait with an exception.
     */
    void awaitReadOnlyResumed() {
        this.suspendLock.lock();

        try {
            while (this.newReadOnlyTxSuspended) {
                try {
                    this.readOnlyResumed.await();
                } catch (InterruptedException e) {
                    throw new MinetraInterruptedException(e);
                }
            }
        } finally {
            this.suspendLock.unlock();
        }

    }

    /**
     * Condition.signalAll needs suspendLock to be held, so callers must hold the lock from
     * getSuspendLock when they call this.
     */
    void signalReadOnlyDrained() {
        if (this.newReadOnlyTxSuspended) {
            this.activeTxDrained.signalAll();
        }

    }

    /**
     * Outside redo, index and segment cleaner work finishes before the segments are flushed, and
     * the log is checkpointed afterwards.
     */
    public void checkpoint(boolean redo, Set<String> segmIds) {
        if (!redo) {
            this.checkStarted();
            this.getSegmentCleaner().runCleanup(this);
            this.getCleaner().resetPages();
        }

        this.flushSegmentsLocal(redo, segmIds);
    }

    /**
     * Redo only flushes the segments; a normal call also checkpoints the log.
     */
    public void flushSegmentsLocal(boolean redo, Set<String> segmIds) {
        this.getBufferPool().flushSegments(segmIds);
        if (!redo) {
            this.getLogManager().checkpoint();
        }

    }

    /**
     * Acts only for this node and only forward. Example: next LSN 1000 and lsn 1200 advance the
     * log to 1200, and lsn 900 does nothing.
     */
    @Override
    public void switchLogIfNecessary(String nodeName, long lsn) {
        if (this.getNodeName().equals(nodeName)) {
            if (lsn > this.getNextLSN()) {
                this.getLogManager().advanceToLSN(lsn);
            }

        }
    }

    @Override
    public void switchLogOnNode(String nodeName) {
        if (this.getNodeName().equals(nodeName)) {
            this.getLogManager().restoreBumpLSN();
        }
    }

    @Override
    void switchLogIfNecessary(long lsn) {
        this.switchLogIfNecessary(this.getNodeName(), lsn);
    }

    @Override
    void shutdownSubsystems() {
        this.switchLogOnNode(this.getNodeName());
    }

    @Override
    public Xid[] getPreparedXids() {
        return this.getTransactionManager().getPreparedXids();
    }

    /**
     * With no session, a known prepared xid gives XAException 6 and an unknown one -4 (XAER_NOTA).
     * Error 400 from commit gives 6 with no rollback; other errors roll back and are rethrown; any
     * other throwable rolls back and gives -7 (XAER_RMFAIL) with its cause. The session always
     * ends.
     */
    @Override
    public void commitRecoveredXATransaction(Xid xid) throws XAException {
        Session t = this.getTransactionManager().findPreparedSession(xid);
        if (t == null) {
            if (this.getTransactionManager().isPreparedXid(xid)) {
                throw new XAException(6);
            } else {
                throw new XAException(-4);
            }
        } else {
            t.waitedJoin();

            try {
                t.commit();
            } catch (MinetraException xe) {
                // An exception thrown inside this catch is not caught by the Throwable catch below
                // it, so it reaches the caller directly.
                if (xe.getErrorCode() == 400) {
                    XAException xa = new XAException(6);
                    throw xa;
                } else {
                    try {
                        t.rollback();
                    } catch (Throwable e) {
                    }

                    throw xe;
                }
            } catch (Throwable e) {
                try {
                    t.rollback();
                } catch (Throwable e1) {
                }

                XAException xa = new XAException(-7);
                xa.initCause(e);
                throw xa;
            } finally {
                t.terminate();
            }

        }
    }

    /**
     * Same codes as commitRecoveredXATransaction, but no second rollback is tried.
     */
    @Override
    public void rollbackRecoveredXATransaction(Xid xid) throws XAException {
        Session t = this.getTransactionManager().findPreparedSession(xid);
        if (t == null) {
            if (this.getTransactionManager().isPreparedXid(xid)) {
                throw new XAException(6);
            } else {
                throw new XAException(-4);
            }
        } else {
            t.waitedJoin();

            try {
                t.rollback();
            } catch (MinetraException xe) {
                if (xe.getErrorCode() == 400) {
                    XAException xa = new XAException(6);
                    throw xa;
                } else {
                    throw xe;
                }
            } catch (Throwable e) {
                XAException xa = new XAException(-7);
                xa.initCause(e);
                throw xa;
            } finally {
                t.terminate();
            }

        }
    }

    @Override
    public void forgetRecoveredXaTransaction(Xid xid) throws XAException {
        // Forgetting an xid that is not prepared gives -4 (XAER_NOTA).
        boolean removed = this.getTransactionManager().removePreparedXid(xid);
        if (!removed) {
            throw new XAException(-4);
        }
    }

    @Override
    public void setDebugMode(boolean value) {
        this.logManager.setDebugMode(value);
    }

    @Override
    public void createCheckpoint() {
        this.logManager.createCheckpoint();
    }

    @Override
    public void destroyCheckpointer() {
        this.logManager.destroyCheckpointer();
    }

    /**
     * Each configured path becomes this node's standard log directory below it, named through
     * FederationBootstrap.getWalDirectory.
     */
    private LogConfiguration createLogConfiguration(String nodeName, MinetraLogConfigurationIf lC) {
        List<LogDirectory> lPs = Lists.newArrayList();

        for (String path : lC.getPaths()) {
            String standardLogDirName = this.getStandardLogDir(nodeName, path);
            lPs.add(new LogDirectory(standardLogDirName, this.resolveFile(standardLogDirName)));
        }

        return new LogDirectoryNode(nodeName, lPs, this);
    }

    private String getStandardLogDir(String nodeName, String logPath) {
        return FederationBootstrap.getWalDirectory(nodeName, logPath);
    }

    /**
     * A log configuration with no directories gets one empty path. The new log id is the current
     * time in milliseconds. On the primary the directories are created and an empty record is
     * logged, and a failure removes the node and deletes the directories.
     */
    void addNode(String nodeName, String host, int port, LogConfiguration logConfig) {
        try (LockHandle lock = this.writeLock()) {
            this.validateNode(nodeName, host, port, true);
            if (logConfig.isEmpty()) {
                logConfig.addDirectory(new LogDirectory("", null));
            }

            LogConfiguration logConfNew = this.createLogConfiguration(nodeName, logConfig);
            long newLogId = System.currentTimeMillis();
            LogNode node = new LogNode(nodeName, host, logConfNew, newLogId, this.getKeepLogFiles(), port, false, this.serverId);
            this.nodes.put(nodeName, node);
            if (this.primary) {
                try {
                    LogManager.createLogDirectories(logConfNew, this.getPageSize(), newLogId);
                    this.writeLogRecords(0L, new byte[0][]);
                } catch (MinetraException exc) {
                    this.nodes.remove(nodeName);
                    this.logManager.deleteLogDirectories(logConfNew);
                    throw exc;
                }
            }
        }

        this.persistBootstrap(false);
    }

    /**
     * The "primary" node, a node with bound segments (9618) and an unknown node (9501) are
     * refused. The primary logs the removal, puts the node back on failure, and deletes its log
     * directories. Once the bootstrap is persisted, the node's remote session pool is dropped.
     */
    void removeNode(String nodeName) {
        if (nodeName.equals("primary")) {
            throw new MinetraException(100, "Cannot remove primary node");
        } else {
            try (LockHandle lock = this.writeLock()) {
                for (Database2 database : this.databases.values()) {
                    for (Segment segment : database.getSegments()) {
                        if (segment.isBoundTo(nodeName)) {
                            throw new MinetraException(9618, nodeName, segment.getId());
                        }
                    }
                }

                if (!this.nodes.containsKey(nodeName)) {
                    throw new MinetraException(9501, nodeName);
                }

                LogNode node = this.nodes.remove(nodeName);
                if (this.isPrimary()) {
                    try {
                        this.writeLogRecords(0L, new byte[0][]);
                    } catch (MinetraException exc) {
                        this.nodes.put(nodeName, node);
                        throw exc;
                    }

                    this.logManager.deleteLogDirectories(node.getLogConfiguration());
                }
            }

            this.persistBootstrap(false);
            this.removeNodeWithSegments(nodeName, true);
        }
    }

    /**
     * Copies in 16 KB blocks. FileNotFoundException gives code 2007 and other I/O errors 2006.
     */
    void copyFile(File srcFile, File dstFile) {
        try {
            FileInputStream in = new FileInputStream(srcFile);
            FileOutputStream out = new FileOutputStream(dstFile);
            byte[] buf = new byte[16384];

            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            in.close();
            out.close();
        } catch (FileNotFoundException e1) {
            throw new MinetraException(2007, e1);
        } catch (IOException e2) {
            throw new MinetraException(2006, e2);
        }
    }

    /**
     * A new log path loses one trailing separator and, if it differs from the current one, gets
     * "<node>_log" appended. Example: "/logs/" for node n1 becomes "/logs/n1_log". Host, port and
     * path are restored if logging fails. The top-level files of the old log directory are then
     * copied into the new one, and the node's session pool is cleared but kept.
     */
    void updateNode(String nodeName, String host, int port, String logPath, boolean startup) {
        this.checkNodeUpdatable(nodeName, host, port, logPath, startup);
        try (LockHandle lock = this.writeLock()) {
            LogNode node = this.nodes.get(nodeName);
            if (node == null) {
                throw new MinetraException(9501, nodeName);
            }

            this.validateNode(nodeName, host, port, false);
            String oldHost = node.getHost();
            int oldPort = node.getPort();
            node.setHost(host);
            node.setPort(port);
            if (!this.isReadOnly()) {
                String oldLogPath = node.getLogConfiguration().getPrimaryPath();
                String path = logPath;
                if (path != null && !"".equals(path)) {
                    if (path.endsWith("\\") || path.endsWith("/")) {
                        path = path.substring(0, path.length() - 1);
                    }

                    if (!path.equals(oldLogPath)) {
                        path = path + File.separator + nodeName + "_log";
                        node.setPrimaryPath(path);
                    }
                }

                if (this.isPrimary()) {
                    try {
                        this.writeLogRecords(0L, new byte[0][]);
                    } catch (MinetraException exc) {
                        node.setHost(oldHost);
                        node.setPort(oldPort);
                        if (logPath != null && !"".equals(logPath)) {
                            node.setPrimaryPath(oldLogPath);
                        }

                        throw exc;
                    }
                }

                // The copy runs after the log record, and only when the final path differs from
                // the old one.
                if (path != null && !"".equals(path) && !path.equals(oldLogPath)) {
                    File newLogDirectory = this.resolveFile(path);
                    if (newLogDirectory.exists()) {
                        if (!newLogDirectory.isDirectory()) {
                            throw new MinetraException(100, newLogDirectory.getAbsolutePath() + " is not a directory");
                        }
                    } else if (!newLogDirectory.mkdirs() && !newLogDirectory.isDirectory()) {
                        throw new MinetraException(100, "Could not create " + newLogDirectory.getAbsolutePath());
                    }

                    File oldLogDirectory = this.resolveFile(oldLogPath);
                    File[] files = oldLogDirectory.listFiles();
                    int length = files.length;

                    for (int i = 0; i < length; ++i) {
                        File file = files[i];
                        String srcFileName = file.getName();
                        File dstFile = this.resolveFile(path + File.separator + srcFileName);
                        this.copyFile(file, dstFile);
                    }
                }
            }
        }

        this.persistBootstrap(false);
        this.removeNodeWithSegments(nodeName, false);
    }

    /**
     * A non-primary node's directory is turned into its standard log directory name. On the
     * primary, an existing directory already used by any node is refused (9637), and the log
     * manager sets up the new directory from the node's primary one. A failed log write removes
     * and deletes it again.
     */
    void addLogDirectory(String nodeName, String logDir) {
        try (LockHandle lock = this.writeLock()) {
            LogNode node = this.nodes.get(nodeName);
            if (node == null) {
                throw new MinetraException(9501, nodeName);
            }

            String stdDir = logDir;
            if (!node.isPrimary()) {
                stdDir = this.getStandardLogDir(nodeName, logDir);
            }

            File dir = this.resolveFile(stdDir);
            LogDirectory logPath = new LogDirectory(stdDir, dir);
            if (this.primary) {
                if (dir.exists()) {
                    for (LogNode n : this.nodes.values()) {
                        if (n.getLogConfiguration().getLogDirectories().contains(logPath)) {
                            throw new MinetraException(9637, n.getName());
                        }
                    }
                }

                LogDirectory primaryLogPath = node.getLogConfiguration().getPrimaryDirectory();
                this.logManager.initLogDirectory(primaryLogPath, logPath, node.isPrimary());
            }

            node.addDirectory(logPath);
            if (this.isPrimary()) {
                try {
                    this.writeLogRecords(0L, new byte[0][]);
                } catch (MinetraException exc) {
                    node.removeDirectory(logPath);
                    this.logManager.deleteLogDirectory(logPath);
                    throw exc;
                }
            }
        }

        this.persistBootstrap(false);
    }

    /**
     * Only on the primary: the path must be an existing directory, index 0 (the primary log
     * directory) cannot be removed (9639), and a path that is not listed gives 9638. The directory
     * is retired only after the record is logged.
     */
    void removeLogDirectory(String nodeName, String logDir) {
        try (LockHandle lock = this.writeLock()) {
            LogNode node = this.nodes.get(nodeName);
            if (node == null) {
                throw new MinetraException(9501, nodeName);
            }

            File dir = this.resolveFile(logDir);
            if (this.primary) {
                if (!dir.isDirectory()) {
                    throw new MinetraException(100, dir + " is not a directory");
                }

                LogDirectory logPath = new LogDirectory(logDir, dir);
                int idx = node.getLogConfiguration().getLogDirectories().indexOf(logPath);
                if (idx == 0) {
                    throw new MinetraException(9639, logPath.toString());
                }

                if (idx == -1) {
                    throw new MinetraException(9638, logPath.toString());
                }

                node.removeDirectory(logPath);

                try {
                    this.writeLogRecords(0L, new byte[0][]);
                } catch (MinetraException exc) {
                    node.addDirectory(logPath);
                    throw exc;
                }

                this.logManager.retireLogDirectory(node, idx, logPath);
            }
        }

        this.persistBootstrap(false);
    }

    /**
     * The integers are directory indexes. During recovery no record is logged and the bootstrap is
     * rewritten through the redo path. A non-primary node also passes the change to its
     * SyncBootstrap.
     */
    void disableLogDirectories(String nodeName, Integer[] dirs) {
        boolean recoveryRedo = this.isRecoveryInProgress();
        try (LockHandle lock = this.writeLock()) {
            LogNode node = this.nodes.get(nodeName);
            Integer[] indexes = dirs;
            int length = dirs.length;

            for (int i = 0; i < length; ++i) {
                int dirIdx = indexes[i];
                node.disableDirectory(dirIdx);
            }

            if (this.isPrimary() && !recoveryRedo) {
                this.writeLogRecords(0L, new byte[0][]);
            }
        }

        this.persistBootstrap(recoveryRedo);
        if (!this.isPrimary()) {
            this.syncBootstrap.syncBootstrapLogDirsUnusable(nodeName, dirs);
        }

    }

    /**
     * Overridable check: "primary" may be updated only during startup, as registerListenerAddress
     * does.
     */
    protected void checkNodeUpdatable(String nodeName, String host, int port, String logPath, boolean startup) {
        if (nodeName.equals("primary") && !startup) {
            throw new MinetraException(100, "Cannot update primary node");
        }
    }

    /**
     * On add: the name must be new (9502) and alphanumeric (9506). The port must be 1 to 65535
     * (9508). Against each existing node, an added name may not match ignoring case (9507), and
     * the host and port may not clash (9509). An unresolvable host gives 2008.
     */
    private void validateNode(String nodeName, String host, int port, boolean add) {
        assert this.isLockHeld();

        if (add) {
            if (this.nodes.containsKey(nodeName)) {
                throw new MinetraException(9502, nodeName);
            }

            if (!Pattern.matches("[a-zA-Z0-9]+", nodeName)) {
                throw new MinetraException(9506, "Cannot use the characters other than a-z, A-Z and 0-9 in server node name");
            }
        }

        if (port > 65535 || port < 1) {
            throw new MinetraException(9508, "Cannot use a port number out of the range 1~65535");
        }

        try {
            InetAddress hostAddress = InetAddress.getByName(host);

            for (Map.Entry<String, LogNode> entry : this.nodes.entrySet()) {
                String key = entry.getKey();
                // Example: adding "Node1" while "node1" exists passes the exact containsKey check
                // above but fails here with 9507.
                if (add && key.equalsIgnoreCase(nodeName)) {
                    throw new MinetraException(9507, "Server node name: " + nodeName + " conflicts with an existing server node name: " + key);
                }

                LogNode value = entry.getValue();
                InetAddress nodeAddress = InetAddress.getByName(value.getHost());
                // For the primary entry the port is checked against this server's listener
                // sockets, and only when the host is the primary's address or this machine.
                // Another node with the same host and port clashes unless it is the node being
                // updated.
                if (value.isPrimary()) {
                    if (!sameAddress(nodeAddress, hostAddress) && !NetworkUtil.onSameHost(hostAddress)) {
                        continue;
                    }

                    for (ServerSocket ss : this.getListenerThreads()) {
                        if (port == ss.getLocalPort() && !this.getNodeName().equals(nodeName)) {
                            throw new MinetraException(9509, host + ":" + port + " is already occupied by node: " + value.getName());
                        }
                    }

                    continue;
                }

                if (sameAddress(nodeAddress, hostAddress) && value.getPort() == port && (add || !nodeName.equals(key))) {
                    throw new MinetraException(9509, host + ":" + port + " is already occupied by node:" + value.getName());
                }
            }
        } catch (UnknownHostException e) {
            throw new MinetraException(2008, e);
        }
    }

    /**
     * InetAddress.equals compares the IP addresses, so two host names for one address count as the
     * same.
     */
    private static boolean sameAddress(InetAddress addr1, InetAddress addr2) {
        return addr1.equals(addr2);
    }

    @Override
    protected Set<String> getNodeNames() {
        return Sets.newHashSet(this.nodes.keySet());
    }

    LogNode getNodeOrFail(String nodeName) {
        try (LockHandle lock = this.readLock()) {
            this.checkNodeRegistered(nodeName);
            return this.nodes.get(nodeName);
        }
    }

    void checkPrimary() {
        if (!this.primary) {
            throw new MinetraException(9500, "Cannot perform the operation on a non-primary node");
        }
    }

    void checkNodeRegistered(String nodeName) {
        assert this.isLockHeld();

        if (!this.nodes.containsKey(nodeName)) {
            throw new MinetraException(9501, "Server node name not registered: " + nodeName);
        }
    }

    int getNumberOfNodes() {
        return this.nodes.size();
    }

    @Override
    public List<MinetraNodeServerInfoIf> getAllNodeServerInfo() {
        List<MinetraNodeServerInfoIf> nodeInfoList = Lists.newArrayList();

        for (LogNode nodeEntry : this.nodes.values()) {
            if (!nodeEntry.getName().equals("primary")) {
                MinetraNodeServerInfoIf nodeInfo = new NodeServerInfo(nodeEntry.getName(), nodeEntry.getHost(), nodeEntry.getPort(), nodeEntry.getLogConfiguration().getLogDirectories());
                nodeInfoList.add(nodeInfo);
            }
        }

        return nodeInfoList;
    }

    /**
     * Builds scheme, resolved host address, ":" and port. The primary uses this server's listener
     * port; other nodes use their configured port.
     */
    @Override
    protected String getAddressForNode(String nodeName, boolean ssl) {
        LogNode node = this.getNodeOrFail(nodeName);

        try {
            String scheme = ssl ? "xhives://" : "minetra://";
            String addr = scheme + NetworkUtil.getHostAddressByName(node.getHost()) + ":";
            addr = addr + (nodeName.equals("primary") ? this.getListenerPort() : node.getPort());
            return addr;
        } catch (UnknownHostException e) {
            throw new MinetraException(2008, e);
        }
    }

    /**
     * An unknown file id gives code 2.
     */
    protected Segment getSegment(int fileid) {
        DataFile df = this.dataFiles.getFile(fileid);
        if (df == null) {
            throw new MinetraException(2, "No file found for file id " + fileid);
        } else {
            return df.getSegment();
        }
    }

    @Override
    public boolean isPrimary() {
        return this.primary;
    }

    public boolean isIndexOffline(String indexName) {
        return this.offlineIndexes.contains(indexName);
    }

    void takeIndexOffline(String indexName, Throwable exception) {
        LOGGER.warn("Taking index {} offline", indexName);
        if (exception != null) {
            LOGGER.warn("Exception was", exception);
        }

        this.offlineIndexes.add(indexName);
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<String> getOfflineIndexes() {
        return this.offlineIndexes;
    }

    @Override
    public long getGloballyOldestUndoLSN() {
        // A read-only node has no registry and reports Long.MAX_VALUE, as getOldestUndoLSNForSet
        // does.
        return this.isReadOnly() ? Long.MAX_VALUE : this.getTransactionManager().getGloballyOldestUndoLSN();
    }

    /**
     * This node answers locally; other nodes are asked through a pooled remote session, like the
     * other "ForNode" methods below.
     */
    long getOldestUndoLsnForNode(String nodeName) {
        return (nodeName.equals(this.getNodeName())) ? this.getGloballyOldestUndoLSN() :
                this.executeRemote(nodeName, new LocalServer.RemoteRequest<Long>() {
                    @Override
                    Long execute(RemoteSession session) {
                        return Long.valueOf(session.getGloballyOldestUndoLSN());
                    }
                }).longValue();
    }

    public long getOldestUndoLsnValue() {
        return this.getTransactionManager().getOldestUndoLSNOfUserSessions();
    }

    void addToSet(TransactionSession session, AbstractObjectId setId) {
        Assert.paramNotNull(session, "session");
        Assert.paramNotNull(setId, "setId");
        this.getTransactionManager().addToSet(session, setId);
    }

    @Override
    public long getOldestUndoLSNForSet(AbstractObjectId setId) {
        Assert.paramNotNull(setId, "setId");
        return this.isReadOnly() ? Long.MAX_VALUE : this.getTransactionManager().getOldestUndoLSNForSet(setId);
    }

    @Override
    CheckpointState getCheckpointData() {
        return this.getLogManager().getCheckpointData();
    }

    CheckpointState getCheckpointDataForNode(String nodeName) {
        return (nodeName.equals(this.getNodeName())) ? this.getCheckpointData() :
                this.executeRemote(nodeName, new LocalServer.RemoteRequest<CheckpointState>() {
                    @Override
                    CheckpointState execute(RemoteSession session) {
                        return session.getCheckpointData();
                    }
                });
    }

    @Override
    public long getNextLSN() {
        return this.getLogManager().getNextLSN();
    }

    long getNextLSN(String nodeName) {
        return (nodeName.equals(this.getNodeName())) ? this.getNextLSN() :
                this.executeRemote(nodeName, new LocalServer.RemoteRequest<Long>() {
                    @Override
                    Long execute(RemoteSession session) {
                        return Long.valueOf(session.getNextLSN());
                    }
                }).longValue();
    }

    void flushLogNow() {
        this.getLogManager().flushAll();
    }

    void forceLogOnNode(String nodeName) {
        if (nodeName.equals(this.getNodeName())) {
            this.flushLogNow();
        } else {
            this.executeRemote(nodeName, new LocalServer.RemoteRequest<Void>() {
                @Override
                Void execute(RemoteSession session) {
                    session.flushLogNow();
                    return null;
                }
            });
        }

    }

    @Override
    public void forceLog(long lsn) {
        this.getLogManager().flushToLSN(lsn);
    }

    void forceLogForNode(String nodeName, long lsn) {
        if (nodeName.equals(this.getNodeName())) {
            this.forceLog(lsn);
        } else {
            this.executeRemote(nodeName, new LocalServer.RemoteRequest<Void>() {
                @Override
                Void execute(RemoteSession session) {
                    session.forceLog(lsn);
                    return null;
                }
            });
        }

    }

    @Override
    void truncateLog(long truncateLSN) {
        this.getLogManager().truncateLog(truncateLSN, false);
    }

    void truncateLogOnNode(String nodeName, long truncateLSN) {
        if (nodeName.equals(this.getNodeName())) {
            this.truncateLog(truncateLSN);
        } else {
            this.executeRemote(nodeName, new LocalServer.RemoteRequest<Void>() {
                @Override
                Void execute(RemoteSession session) {
                    session.truncateLog(truncateLSN);
                    return null;
                }
            });
        }

    }

    /**
     * Only the primary registers its listener. The startup flag lets updateNode change "primary",
     * and a writable node then logs an empty record and persists the bootstrap.
     */
    @Override
    void registerListenerAddress(String host, int port) throws IOException {
        if (this.isPrimary()) {
            this.updateNode("primary", host, port, null, true);
            if (!this.isReadOnly()) {
                try (LockHandle lock = this.writeLock()) {
                    this.writeLogRecords(0L, new byte[0][]);
                }

                this.persistBootstrap(false);
            }
        }
    }

    public boolean isUpgrading() {
        return this.upgrading;
    }

    public boolean isStartingUp() {
        return this.startingUp;
    }

    public void setStartingUp(boolean value) {
        this.startingUp = value;
    }

    /**
     * Does nothing for an unusable segment. On a non-primary node the primary is told about the
     * segment and the library segments that were activated.
     */
    void activateSegment(Segment segment, String sessionContext) {
        if (segment.isUsable()) {
            Collection<Segment> segs = segment.activateLibrarySegments(sessionContext);
            if (!this.isPrimary()) {
                this.executeRemote("primary", new LocalServer.RemoteRequest<Void>() {
                    @Override
                    Void execute(RemoteSession session) {
                        session.activateSegments(segment, segs);
                        return null;
                    }
                });
            }

        }
    }

    /**
     * A null file or a non-detachable segment rethrows the error. A segment already unusable is
     * ignored, and a usable detachable one is activated and logged instead of failing.
     */
    public void handleDataFileError(DataFile datafile, RuntimeException e, String sessionContext) {
        if (datafile != null) {
            Segment seg = datafile.getSegment();
            if (!seg.isUsable()) {
                return;
            }

            if (seg.getUsage() != SegmentUsage.DETACHABLE && seg.getUsage() != SegmentUsage.DETACHABLE_ROOT) {
                throw e;
            }

            this.activateSegment(seg, sessionContext);
            LOGGER.warn("Segment {} has been marked as unusable during a force-recovery restart due to an exception in redo/undo pass", seg.getId());
        } else {
            throw e;
        }
    }

    boolean isForceRecovery() {
        return this.forceRecovery;
    }

    /**
     * Every node from getNodeNames is adjusted: this one directly, the others through
     * executeRemote.
     */
    void adjustBackupsInProgress(boolean increase) {
        for (String node : this.getNodeNames()) {
            if (node.equals(this.getNodeName())) {
                this.setBackupsInProgress(increase);
            } else {
                this.executeRemote(node, new LocalServer.RemoteRequest<Void>() {
                    @Override
                    Void execute(RemoteSession session) {
                        session.setBackupsInProgress(increase);
                        return null;
                    }
                });
            }
        }

    }

    /**
     * backup calls this inside synchronized(this), the same monitor canDeleteLogs reads the count
     * under.
     */
    @Override
    void setBackupsInProgress(boolean increase) {
        if (increase) {
            ++this.backupCount;
        } else {
            --this.backupCount;
        }

    }

    Multimap<Long, String> getDetachPoints() {
        return this.detachPoints;
    }

    Lock getSuspendLock() {
        return this.suspendLock;
    }

    void incrementCommits() {
        ++this.transactionCommits;
    }

    void incrementRollbacks() {
        ++this.transactionRollbacks;
    }

    void incrementCheckpoints() {
        ++this.transactionCheckpoints;
    }

    @Override
    void closeErrorChannel(int id) {
        // -1 means there is no error channel to remove.
        if (id != -1) {
            this.removeErrorChannel(id);
        }
    }

    @Override
    public void waitForListeningThreadEnd() {
        throw new MinetraException(2, "waitForListeningThreadEnd should not be called on LocalServer");
    }

    @Override
    public boolean restart(boolean firstStart, Throwable halting) {
        throw new MinetraException(2, "Should not start listening thread on local server");
    }

    @Override
    public String getId() {
        return this.serverId;
    }

    public ExternalIndexManager getDiskWriter() {
        return this.diskWriter;
    }

    private void cleanupEnv() {
        ExternalIndexUpgrader.upgradeExternalIndexes(this.getBootstrapFilename(), this, null, null, true);
    }

    @Override
    public boolean isRepairMode() {
        return this.getDriver().isRepairMode();
    }

    @Override
    protected SegmentInfo getSegmentInfo(int fileid) {
        return this.buildSegmentInfo(this.getSegment(fileid));
    }

    @Override
    protected SegmentInfo getSegmentInfo(SegmentBase segmentRef) {
        return this.buildSegmentInfo(segmentRef.getSegment());
    }

    /**
     * nextBindingNode picks the selected node, and the default file id is that of the segment's
     * first data file.
     */
    private SegmentInfo buildSegmentInfo(Segment segment) {
        long dbpage = segment.getDatabase().getDatabasePage();
        String segmentId = segment.getId();
        boolean detachable = segment.getUsage() == SegmentUsage.DETACHABLE_ROOT || segment.getUsage() == SegmentUsage.DETACHABLE;
        boolean readonly = segment.getState() == SegmentState.READ_ONLY;
        boolean isDetachableRoot = segment.getUsage() == SegmentUsage.DETACHABLE_ROOT;
        boolean temporary = segment.isTemporary();
        Collection<String> boundNodes = segment.getBindingNodes();
        String selectedNode = segment.nextBindingNode();
        int defaultFileid = segment.getFirstDataFile().getFileId();
        Collection<Integer> fileids = segment.getFileIds();
        return new SegmentInfo(dbpage, segmentId, detachable, readonly, boundNodes, selectedNode, isDetachableRoot,
                temporary, defaultFileid, fileids);
    }

    public void removeOfflineIndex(String liName) {
        this.offlineIndexes.remove(liName);
    }

    /**
     * One transaction per database. For each non-temporary, unreserved, usable segment whose
     * reference is read-only or read-write, the first file is opened when the segment is not bound
     * to "primary". The reference is upgraded unless that file is empty.
     */
    private void verifySegments() {
        TransactionSession session = this.newTransactionSession();

        for (Database2 db : this.databases.values()) {
            session.setPrimaryDatabaseAndUser(db.getDatabasePage(), 0, null, true, false);
            session.begin();

            try {
                for (Segment seg : db.getSegments()) {
                    if (!seg.isTemporary() && !seg.isReserved() && seg.isUsable()) {
                        DatabaseImpl dbRef = session.getDatabase();
                        LocalSegment segmRef = session.findSegmentRef(dbRef, seg.getId(), false);
                        SegmentState state = segmRef.getState();
                        if (state == SegmentState.READ_ONLY || state == SegmentState.READ_WRITE) {
                            DataFile defaultFile = seg.getFirstDataFile();
                            if (!seg.getBindingNodes().contains("primary")) {
                                defaultFile.open();
                            }

                            if (!defaultFile.isEmptyFile()) {
                                segmRef.upgradeSegmentRefIfNecessary(false);
                            }
                        }
                    }
                }

                session.commit();
            } finally {
                if (session.isOpen()) {
                    session.rollback();
                }

            }
        }

    }

    /**
     * Deletes the entries of path whose names start with prefix; a missing directory is left
     * alone. The assert expects every match to be a directory.
     */
    public void cleanPrefixedDirs(String path, String prefix) {
        File dir = new File(path);
        if (dir.exists()) {
            File[] files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File directory, String name) {
                    return name.startsWith(prefix);
                }
            });
            int length = files.length;

            for (int i = 0; i < length; ++i) {
                File file = files[i];
                assert file.isDirectory() : file.getAbsolutePath();

                FileUtils2.deleteEntry(file, true);
            }

        }
    }

    /**
     * Example: current generation 0 becomes 1, and 1 is returned.
     */
    int nextGeneration(long dbPage) {
        int gen = this.generationNumbers.get(dbPage).intValue();
        this.generationNumbers.put(dbPage, ++gen);
        return gen;
    }

    int currentGeneration(long dbPage) {
        return this.generationNumbers.get(dbPage).intValue();
    }

    boolean hasGeneration(long dbPage) {
        return this.generationNumbers.containsKey(dbPage);
    }

    /**
     * Adds one reference to the generation in both maps; the two counts must stay equal.
     */
    void updateGeneration(long dbPage, int generation) {
        Map<Integer, Pair<AtomicInteger, SegmentListMap>> genMap = this.segmentIdsByGeneration.get(dbPage);

        assert genMap != null;

        Pair<AtomicInteger, SegmentListMap> segInfo = genMap.get(generation);

        assert segInfo != null;

        int cnt1 = segInfo.first.incrementAndGet();

        assert cnt1 > 0;

        genMap = this.descendantSegmentIdsByGeneration.get(dbPage);

        assert genMap != null;

        segInfo = genMap.get(generation);

        assert segInfo != null;

        int cnt2 = segInfo.first.incrementAndGet();

        assert cnt1 == cnt2;

    }

    /**
     * The current generation stays even at zero references. Example: with current generation 2,
     * releasing generation 1 down to 0 removes it from both maps, while generation 2 at 0 is kept.
     */
    void releaseGeneration(long dbPage, int generation) {
        Map<Integer, Pair<AtomicInteger, SegmentListMap>> genMap1 = this.segmentIdsByGeneration.get(dbPage);

        assert genMap1 != null;

        Pair<AtomicInteger, SegmentListMap> segInfo1 = genMap1.get(generation);

        assert segInfo1 != null;

        int cnt1 = segInfo1.first.decrementAndGet();

        assert cnt1 >= 0;

        Map<Integer, Pair<AtomicInteger, SegmentListMap>> genMap2 = this.descendantSegmentIdsByGeneration.get(dbPage);

        assert genMap2 != null;

        Pair<AtomicInteger, SegmentListMap> segInfo2 = genMap2.get(generation);

        assert segInfo2 != null;

        int cnt2 = segInfo2.first.decrementAndGet();

        assert cnt1 == cnt2;

        // An older generation is dropped once nobody references it any more
        if (cnt1 == 0 && generation < this.generationNumbers.get(dbPage).intValue()) {
            genMap1.remove(Integer.valueOf(generation));
            genMap2.remove(Integer.valueOf(generation));
        }

    }

    /**
     * Starts the new generation with zero references. Older generations remain until
     * releaseGeneration drops them.
     */
    void registerGeneration(long dbPage, SegmentListMap segmentIdsMap, SegmentListMap descendantSegmentIdsMap) {
        int nextGen = this.nextGeneration(dbPage);
        Map<Integer, Pair<AtomicInteger, SegmentListMap>> genMap = this.segmentIdsByGeneration.get(dbPage);
        genMap.put(nextGen, new Pair<>(new AtomicInteger(), segmentIdsMap));
        genMap = this.descendantSegmentIdsByGeneration.get(dbPage);
        genMap.put(nextGen, new Pair<>(new AtomicInteger(), descendantSegmentIdsMap));
    }

    /**
     * linked means the caller holds a reference, so unless the node is read-only the count must be
     * above zero.
     */
    SegmentListMap getSegmentIdsMap(long dbPage, int generation, boolean linked) {
        Map<Integer, Pair<AtomicInteger, SegmentListMap>> genMap = this.segmentIdsByGeneration.get(dbPage);

        assert genMap != null;

        Pair<AtomicInteger, SegmentListMap> segInfo = genMap.get(generation);

        assert segInfo != null;

        assert this.isReadOnly() || !linked || segInfo.first.get() > 0;

        return segInfo.second;
    }

    SegmentListMap getDescendantSegmentIdsMap(long dbPage, int generation, boolean linked) {
        Map<Integer, Pair<AtomicInteger, SegmentListMap>> genMap = this.descendantSegmentIdsByGeneration.get(dbPage);

        assert genMap != null;

        Pair<AtomicInteger, SegmentListMap> segInfo = genMap.get(generation);

        assert segInfo != null;

        assert this.isReadOnly() || !linked || segInfo.first.get() > 0;

        return segInfo.second;
    }

    LocalSessionPool getBufferState() {
        return this.localSessionPool;
    }

    public Collection<String> getLogPaths() {
        return this.logManager.getLogPaths();
    }

    /**
     * Runs only while upgrading an older schema: this node's log moves past the largest secondary
     * checkpoint LSN.
     */
    private void redoSwitchLog() {
        if (this.isXDB105()) {
            return;
        }

        long largestSecondaryLSN = this.logManager.getLargestSecondaryCheckpointLSN();
        this.switchLogIfNecessary(this.getNodeName(), largestSecondaryLSN);
    }

    /**
     * Also only for an older schema: the primary's next LSN becomes the bump LSN of the secondary
     * logs.
     */
    private void syncLargestLsn() {
        if (this.isXDB105()) {
            return;
        }

        long primaryLargestLSN = this.logManager.getNextLSN();
        this.logManager.updateSecondaryBumpLSNs(primaryLargestLSN);
    }

    public ParallelExecutor getLuceneExecutor() {
        return this.getDiskWriter().getScheduler();
    }

    /**
     * Creates a node's pool on first use under the pools monitor and reuses it afterwards.
     */
    RemoteSessionPool getPoolForNode(String node) {
        synchronized (this.pools) {
            RemoteSessionPool pool = this.pools.get(node);
            if (pool == null) {
                pool = new RemoteSessionPool(this, node);
                this.pools.put(node, pool);
            }

            return pool;
        }
    }

    /**
     * Borrows and joins a pooled session for node, then runs the request. Success or an error
     * other than 2006 leaves the session and returns it to the pool. Code 2006 disconnects the
     * session and closes its driver without returning it, so the pool does not hand out a broken
     * connection.
     */
    private <T> T executeRemote(String node, LocalServer.RemoteRequest<T> req) {
        RemoteSessionPool sessionPool = this.getPoolForNode(node);
        RemoteSession session = (RemoteSession) sessionPool.borrowSession(null, 0L);
        session.join();
        boolean ioError = false;

        T result;
        try {
            try {
                result = req.execute(session);
            } catch (MinetraException e) {
                if (e.getErrorCode() == 2006) {
                    ioError = true;
                }

                throw e;
            }
        } catch (Throwable e) {
            // A broken connection is dropped instead of being returned to the pool
            if (!ioError) {
                session.leave();
                sessionPool.release(session);
            } else {
                session.disconnect();
                session.getDriver().close();
            }

            throw e;
        }

        session.leave();
        sessionPool.release(session);
        return result;
    }

    /**
     * remove true drops the node's pool; false clears it but keeps it for later use.
     */
    void removeNodeWithSegments(String nodeName, boolean remove) {
        synchronized (this.pools) {
            RemoteSessionPool pool;
            if (remove) {
                pool = this.pools.remove(nodeName);
            } else {
                pool = this.pools.get(nodeName);
            }

            if (pool != null) {
                pool.clear();
            }

        }
    }

    @Override
    String getServerVersion() {
        return DriverFactory.getInstance().getMinetraVersion();
    }

    @Override
    public TransactionSession createSession() {
        return this.newTransactionSession();
    }

    /**
     * close calls unlock, so try-with-resources frees the lock once. A holder that calls unlock
     * early must not close the handle as well, since each call unlocks one hold.
     */
    static final class LockHandle implements Closeable {
        private final Lock lock;

        private LockHandle(Lock lock) {
            this.lock = lock;
        }

        @Override
        public void close() {
            this.unlock();
        }

        public void unlock() {
            this.lock.unlock();
        }
    }

    /**
     * Array indexed by file id. maxId is the highest used id, or -1 when empty. The table has no
     * locking of its own; allocateDataFile and releaseDataFile assert the write lock, and
     * getDataFiles takes the read lock.
     */
    private static final class DataFileTable {
        private DataFile[] files = new DataFile[0];
        private int firstFreeId = -1;
        private int maxId = -1;

        /**
         * Growth doubles the array or reaches id + 1, whichever is larger. Example: length 4 with
         * id 9 gives length 10.
         */
        public void putFile(int id, DataFile file) {
            if (id >= this.files.length) {
                DataFile[] nf = new DataFile[Math.max(this.files.length * 2, id + 1)];
                System.arraycopy(this.files, 0, nf, 0, this.files.length);
                this.files = nf;
            }

            this.files[id] = file;
            if (id > this.maxId) {
                this.maxId = id;
            }

            if (this.firstFreeId == id) {
                this.firstFreeId = this.findFreeSlot(this.firstFreeId);
            }

        }

        public DataFile getFile(int id) {
            assert id >= 0;

            // Ids above maxId give null without touching the array.
            return id > this.maxId ? null : this.files[id];
        }

        /**
         * Copies exactly maxId + 1 slots, so the copy is empty when maxId is -1.
         */
        public DataFile[] getFilesCopy() {
            DataFile[] nf = new DataFile[this.maxId + 1];
            System.arraycopy(this.files, 0, nf, 0, this.maxId + 1);
            return nf;
        }

        public int getLength() {
            return this.maxId + 1;
        }

        /**
         * findFreeSlot starts at firstFreeId itself, which is still empty, so repeated calls
         * return the same id until putFile fills it. Example: [A, null, C] with firstFreeId 1
         * returns 1 twice, and putFile(1, B) sets it to -1.
         */
        public int nextId() {
            if (this.firstFreeId != -1) {
                int result = this.firstFreeId;
                this.firstFreeId = this.findFreeSlot(this.firstFreeId);
                return result;
            } else {
                return this.maxId + 1;
            }
        }

        /**
         * Freeing the top id moves maxId down past trailing empty slots. Example: [A, null, C]
         * with remove(2) ends with maxId 0, so nextId returns 1.
         */
        public void remove(int id) {
            this.files[id] = null;
            if (this.maxId == id) {
                while (this.maxId >= 0 && this.files[this.maxId] == null) {
                    --this.maxId;
                }
            }

            if (this.firstFreeId >= this.maxId) {
                this.firstFreeId = -1;
            }

        }

        /**
         * Scans from from up to maxId inclusive; -1 means there is no hole.
         */
        private int findFreeSlot(int from) {
            for (int i = from; i <= this.maxId; ++i) {
                if (this.files[i] == null) {
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * One operation run against a borrowed remote session by executeRemote; being an inner class,
     * it can use this server's fields.
     */
    abstract class RemoteRequest<T> {
        abstract T execute(RemoteSession session);
    }
}
