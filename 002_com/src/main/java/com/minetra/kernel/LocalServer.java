package com.minetra.kernel;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.minetra.core.Loggers;
import com.minetra.core.StoredObject;
import com.minetra.core.MinetraDriver;
import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentUsage;
import com.minetra.dom.DomLibrary;
import com.minetra.error.Assert;
import com.minetra.error.MinetraDataCorruptionException;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;
import com.minetra.kernel.authority.Group;
import com.minetra.kernel.authority.LoginTicket;
import com.minetra.kernel.authority.PasswordChecker;
import com.minetra.kernel.authority.User;
import com.minetra.kernel.schema.BindingServerType;
import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.FileType;
import com.minetra.kernel.schema.LogType;
import com.minetra.kernel.schema.NodeType;
import com.minetra.kernel.schema.ObjectFactory;
import com.minetra.kernel.schema.ReplicatorType;
import com.minetra.kernel.schema.SegmentType;
import com.minetra.kernel.schema.ServerType;
import com.minetra.lucene.LIList;
import com.minetra.lucene.LuceneExternalIndexManager;
import com.minetra.lucene.LuceneProperties;
import com.minetra.lucene.upgrade.LIUpgrade;
import com.minetra.security.MinetraNameHandlerIf;
import com.minetra.util.IteratorWrapper;
import com.minetra.util.JAXBUtil;
import com.minetra.util.LicenseKeyCheck;
import com.minetra.util.Pair;
import com.minetra.util.SegmentListMap;
import com.minetra.util.SimpleDelete;
import com.minetra.util.Trie;
import com.minetra.util.MinetraInetAddress;
import com.minetra.util.MinetraXalanTransformer;
import com.minetra.util.interfaces.IterableIterator;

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
 * A local server instance. Only one local server instance can
 * be open on one federation.
 */
public final class LocalServer extends Server {

    /**
     * One JAXBContext serves every server in the JVM; JAXBContext instances are thread-safe.
     */
    private static final JAXBContext JAXB_CONTEXT = JAXBUtil.newInstance(ObjectFactory.class);
    
    /**
     * Whether this is the primary node.
     */
    private final boolean isPrimary;
    
    /**
     * Whether the federation is opened read-only.
     */
    private final boolean readonlyFederation;
    
    /**
     * The transaction table ({@code null} for a read-only federation).
     */
    private final TransactionTable transactionTable;
    
    private final LockManager lockManager = new LockManager();
    
    private final LatchTable latchManager = new LatchTable();
    
    private final IndexValueWaitersMap indexValueWaitersMap = new IndexValueWaitersMap();
    
    private final LogManager logManager;
    
    private final SegmentCleaner segmentCleaner;
    
    private final IndexCleaner indexCleaner;
    
    private final OwnerCache ownerCache = new OwnerCache();
    
    private final IndexInConstructionLocks indexInConstructionLocks = new IndexInConstructionLocks();
    
    /**
     * The logger.
     */
    private static final Logger LOGGER = Loggers.getCoreLogger();
    
    // Administration.
    
    /**
     * The bootstrap file name.
     */
    private final String bootstrapFilename;
    
    /**
     * The bootstrap file.
     */
    private RandomAccessFile bootstrapFile;
    
    /**
     * The bootstrap lock file.
     */
    private RandomAccessFile bootstrapLockFile;
    
	/**
	 * The lock system property String for the bootstrap.
	 */
    private String bootstrapLockProperty;

    /**
     * The location of the log directory.
     */
    private String logDirectory;

    /**
     * The log id.
     */
    private long logId;
    
    /**
     * The license key.
     */
    private String licenseKey;
    
    /**
     * Password of the super user or ticket paraphrase
     * (see {@link #getTicketParaphrase()}).
     */
    private String encryptedSuperUserPassword;
    
    /**
     * The server shutdown hook.
     */
    private final ShutdownHook shutdownHook;
    
    /**
     * Whether old log files are kept ad infinitum.
     */
    private boolean keepLogFiles;
    
    /**
     * Number of backups in progress.
     */
    private int backupsInProgress;

    /**
     * Whether a non-standalone backup is in progress.
     */
    private boolean nonStandaloneBackupInProgress;
    
    // Schema.
    
    /**
     * The current schema version.
     */
    private String schemaVersion;
    
    // File administration.
    
    /**
     * The databases by name.
     */
    private final Map<String,Database> databases = Maps.newLinkedHashMap();
    
    /**
     * Files indexed by file id.
     */
    private DataFile[] datafiles = new DataFile[0];
    
    /**
     * The filepool.
     */
    private final FilePool filepool = new FilePool();

    /**
     * The namebase cache generation.
     */
    private final AtomicInteger namebaseCacheGeneration = new AtomicInteger();
    
    // JAAS.

    /**
     * Optional JAAS configuration.
     */
    private Configuration jaasConfiguration;

    /**
     * The JAAS application configuration name.
     */
    private String jaasConfigurationEntry;

    /**
     * The JAAS name handler.
     */
    private MinetraNameHandlerIf jaasNameHandler;
    
    // Replication.
    
    /** Not a replication slave. */
    private static final int REPLICATION_STATE_MASTER = 0;
    
    /** Replication slave. */
    private static final int REPLICATION_STATE_REPLICA = 1;
    
    /** 
     * Replication slave that is currently being turned into a master.
     */
    private static final int REPLICATION_STATE_TRANSFORMING = 2;
    
    /** Current replication state. */
    private int replicationState;  

    /** Replication slave (or slave-in-process-of-becoming-a-master). Can be {@code null}. */
    private ReplicationSlave replicationSlave;

    /** All registered replicators. Values can be {@code null}. */
    private final Map<String,ReplicationMaster> replicators = Maps.newLinkedHashMap();
    
    /** Oldest open log file per replicator. */
    private final Map<String,Integer> replOldestOpenLogFiles = Collections.synchronizedMap(
        new HashMap<String,Integer>());
    
    /** Server id. */
    private String serverId;

    /** Lucene index manager for all lucene indexes. */
    private LuceneExternalIndexManager allLuceneIndexesManager;

    /** Set of corrupted lucene-indexes. */
    private final Set<String> corruptIndexes = Sets.newSetFromMap(
        new MapMaker().concurrencyLevel(1).<String,Boolean>makeMap());
    
    /** Server nodes by name. */
    private final Map<String,Node> nodes = Maps.newLinkedHashMap();
    
    /** Remote sessions by node address. */
    private final Map<String,RemoteSession> remoteSessionMap = Maps.newLinkedHashMap();
    
    /** Remote drivers by node address. */
    private final Map<String,MinetraDriver> remoteDriverMap = Maps.newLinkedHashMap();
    
    /**
     * Creates a server instance.
     * @param driver the calling driver.
     * @param bsFilename the bootstrap filename.
     * @param pageCache the page-cache.
     * @param masterhost the replication master host.
     * @param masterport the replication master port.
     * @param masterSSL true if the network connection to the master should be SSL secured.
     * @param masterSocketFactory alternative socket factory if defined.
     * @param replicatorId the optional id of this replicator.
     * @param mapper an optional path mapper.
     * @param forceRecovery whether a force-recovery start is attempted.
     */
    LocalServer(MinetraDriver driver, String bsFilename, PageCache pageCache, String masterhost, int masterport,
        boolean masterSSL, SocketFactory masterSocketFactory, String replicatorId,
        MinetraFederationFactoryIf.PathMapper mapper, boolean forceRecovery) {
        // Order matters throughout. readBootstrapFile must run before the log manager is built,
        // since it sets logDirectory and logId. Redo must run before the transaction table is
        // initialized. Any failure ends in halt(null) in the finally block.
        super(driver, pageCache);
        // Primary status is decided only by the node name "primary". The same literal is used for
        // default bindings and node checks throughout this class.
        this.isPrimary = getNodeName().equals("primary");
        this.forceRecovery = forceRecovery;
        boolean ok = false;
        try {
            // While startingUp is true, parseBootstrapFileContents and
            // calculateTreeSegmentsQueueLength take damaged detachable segments offline under
            // forceRecovery instead of failing. The finally block clears the flag on every path.
            setStartingUp(true);
            this.bootstrapFilename = bsFilename;
            this.segmentSessionPool = new SegmentSessionPool(this);
            // readBootstrapFile also fills schemaVersion, logDirectory, logId, nodes, databases
            // and replicators. The federation is read-only exactly when the bootstrap file is not
            // writable.
            this.readonlyFederation = ! readBootstrapFile();
            final boolean replicator = masterhost != null;
            allLuceneIndexesManager = new LuceneExternalIndexManager(this);
            if (this.readonlyFederation) {
                // Read only federation.
                if (replicator) {
                    throw new MinetraException(100,
                        "Cannot replicate to readonly federation");
                }
                // These stay null for a read-only federation. doHalt, cleanupAtEnd and
                // getGloballyOldestUndoLSN allow for that.
                this.transactionTable = null;
                this.logManager = null;
                this.segmentCleaner = null;
                this.indexCleaner = null;
            } else {
                // Read-write federation.
                this.transactionTable = new TransactionTable(this);
                // This needs logDirectory and logId, which are only set while parsing the
                // bootstrap file.
                this.logManager = new LogManager(this, getFileForPath(this.logDirectory), this.logId);
                this.segmentCleaner = new SegmentCleaner(this);
                this.indexCleaner = new IndexCleaner(this);
                getBufferPool().startFlusher(this);
                HashMap<Long,TransactionSession> recoveryTransactions = Maps.newHashMap();
                // The redo pass collects every transaction found in the log into
                // recoveryTransactions. The returned maximum transaction id is handed to the
                // transaction table as its starting point.
                long maxTransactionId = this.logManager.runRecoveryRedoPass(recoveryTransactions, mapper);
                this.transactionTable.initialize(maxTransactionId);
                if (! replicator) {
                    calculateTreeSegmentsQueueLength();
                    redetermineOpenLogFiles();
                    // problematicSegments was filled while parsing, for detachable segments whose
                    // data files failed with an I/O error during a force-recovery start.
                    for (Segment seg : problematicSegments) {
                        if (seg.isUsable()) {
                            setSegmentUnusableDuringForceRecovery(seg);
                            LOGGER.warn("Segment {} has been marked as unusable during a force-recovery restart "
                                + "due to a data file I/O issue", seg.getId());
                        }
                    }
                    Collection<TransactionSession> sessions = recoveryTransactions.values();
                    HashMap<Long,TransactionSession> incompleteSessions = Maps.newHashMap();
                    for (TransactionSession t : sessions) {
                        // A prepared XA transaction (XA option and a non-zero prepare LSN) is not
                        // undone. It is detached from this thread and kept for
                        // commitRecoveredXATransaction or rollbackRecoveredXATransaction. Every
                        // other recovered transaction goes to the undo pass.
                        if (t.getXaOption() && t.getLrPrepareLSN() != 0L) {
                            t.leave();
                        } else {
                            incompleteSessions.put(t.getTransactionId(), t);
                        }
                    }
                    // Undo must finish before recovery is marked complete and before the
                    // checkpointer and index cleaner start.
                    this.logManager.runRecoveryUndoPass(incompleteSessions);
                    this.logManager.markCompletionOfRecovery();
                    this.logManager.switchLogFileIfNecessary();
                    this.logManager.startCheckpointer();
                    this.indexCleaner.start();
                } else {
                    // Is replicator.
                    this.replicationState = REPLICATION_STATE_REPLICA;
                    // A replicator skips the undo pass and hands the recovered transactions to the
                    // slave. Its checkpointer and index cleaner are started only by
                    // turnReplicatorIntoMaster.
                    this.replicationSlave = new ReplicationSlave(
                        this, masterhost, masterport, masterSSL, masterSocketFactory, replicatorId, mapper,
                        recoveryTransactions);
                    redetermineOpenLogFiles();
                    this.replicationSlave.start();
                }
                // The segment cleaner runs on masters and replicators alike.
                this.segmentCleaner.start();
                // Set up heuristically completed XA transactions rollback scheduling.
                this.transactionTable.scheduleHeuristicXaTransactionsRollback(rbScheduler);
            }
            // Bootstrap files with this schema version are refused outright, even after
            // readBootstrapFile accepted them.
            if (this.schemaVersion.equals("X-Hive/DB 5.0")) {
                throw new MinetraException(9650, "Failed to convert schema version");
            }
            // Upgrade 9.0 databases.
            final String V90_DBVERSION = "xDB 9.0";
            // For 9.0 federations, each database is handled in its own transaction under the
            // config lock. Detachable segments get DETACHABLE_ROOT usage plus library path and id,
            // and all libraries not yet upgraded are upgraded together. The session is reused
            // across databases.
            if ((this.schemaVersion.equals(V90_DBVERSION)) && !readonlyFederation) {
                final TransactionSession session = createSession();
                for (Database db : this.databases.values()) {
                    try {
                        session.setCurrentDatabaseAndUser(db.getDatabasePage(), 0, null);
                        session.begin();
                        synchronized (getConfigLock()) {
                            boolean alreadyUpgraded = false;
                            final Collection<DomLibrary> libs = Sets.newLinkedHashSet();
                            final Collection<Segment> readonlySegments = Sets.newLinkedHashSet();
                            for (Segment seg : db.getSegments()) {
                                if ((seg.getUsage() == SegmentUsage.DETACHABLE_ROOT)
                                        || (seg.getUsage() == SegmentUsage.DETACHABLE)) {
                                    // A detach point becomes a library root without any of its
                                    // pages being read.
                                    if (seg.getState() == SegmentState.DETACH_POINT) {
                                        seg.setUsage(SegmentUsage.DETACHABLE_ROOT, false);
                                    }
                                    else if (seg.getState() != SegmentState.DETACHED) {
                                        // The page after the segment superblock is read. Only when
                                        // it holds a DomLibrary is the segment treated as a
                                        // library.
                                        final Page p = session.getPage(seg.getSuperblockPageid() + 1);
                                        if (Page.isDomLibraryPage(p.getDataReadOnly())) {
                                            final DomLibrary lib = DomLibrary.newDomLibrary(p, 0);
                                            if (lib.isDetachable()) {
                                                seg.setUsage(SegmentUsage.DETACHABLE_ROOT, false);
                                                String libPath = lib.getFullPathInternal();
                                                for (String segId : lib.getSegmentIds()) {
                                                    Segment s = db.getSegment(segId);
                                                    s.setLibraryPathAndRewriteBootstrapFile(libPath, false);
                                                }
                                                seg.setLibraryIdAndRewriteBootstrapFile(lib.getId(), false);
                                                // A database must be upgraded entirely or not at
                                                // all. Once an already-upgraded library has been
                                                // seen, a library that is not upgraded, or any
                                                // library collected earlier, fails the start as
                                                // "partly upgraded".
                                                if (alreadyUpgraded || (lib.alreadyUpgraded() && !libs.isEmpty())) {
                                                    if (libs.isEmpty()
                                                            && lib.alreadyUpgraded()) {
                                                        // This library was upgraded previously.
                                                        continue;
                                                    }
                                                    throw new MinetraException(
                                                            9650,
                                                            "Database \"" + db.getName() + "\" was partly upgraded");
                                                } else if (lib.alreadyUpgraded()) {
                                                    alreadyUpgraded = true;
                                                    continue;
                                                } else {
                                                    libs.add(lib);
                                                    if (seg.getState() == SegmentState.READ_ONLY) {
                                                        readonlySegments.add(seg);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (!alreadyUpgraded) {
                                try {
                                    // Read-only segments are made writable for the duration of the upgrade.
                                    for (Segment s : readonlySegments) {
                                        s.setToReadWrite(false);
                                    }
                                    DomLibrary.upgradeSegmentList(libs, false, false);
                                    session.checkpoint();
                                } finally {
                                    // The finally block returns the segments to read-only even
                                    // when the upgrade fails. Segments no longer read-write are
                                    // skipped.
                                    for (Segment seg : readonlySegments) {
                                        if (seg.getState() == SegmentState.READ_WRITE) {
                                            seg.setToReadOnly(false);
                                        }
                                    }
                                }
                            } else {
                                assert libs.isEmpty();
                            }
                        }
                        session.commit();
                    } finally {
                        // Commit was not reached, so this database's upgrade is rolled back before
                        // the exception propagates.
                        if (session.isOpen()) {
                            session.rollback();
                        }
                    }
                }
            }
            // On a writable primary, every schema version other than the current one runs the
            // storage upgrade. The primary log is first moved past the largest secondary
            // checkpoint LSN, and the secondary logs are bumped past the primary's next LSN last.
            // Both bump methods return early once the version is current, so updateSchemaVersion
            // must stay after this block.
            if (!schemaVersion.equals("xDB 10.3")) {
                if (!readonlyFederation && isPrimary()) {
                    try {
                        // isUpgradingLI() reports true only while these steps run. The finally
                        // block clears it even on failure.
                        this.upgradingLI = true;
                        bumpPrimaryNodeLogIfNecessary();
                        upgradeSegmentRef();
                        upgradeLuceneIndexes();
                        closeFilesBoundToOtherNodes();
                        bumpSecondaryNodeLogsIfNecessary();
                    } finally {
                        this.upgradingLI = false;
                    }
                }
            }
            // This runs on every start, read-only federations included.
            cleanupTmpDirs();
            if (!readonlyFederation) {
                // The version is written only if it is not yet current. A read-only federation
                // keeps its old version string in memory and on disk.
                updateSchemaVersion();
            }
            // Only the primary builds generation 0 of the segment info. For each library root
            // segment it records the ids of its library's segments, plus the roots of its nearest
            // nested libraries.
            if (isPrimary()) {
                synchronized (getConfigLock()) {
                    for (Database db : this.databases.values()) {
                        SegmentListMap segmentIdsMap = new SegmentListMap();
                        SegmentListMap descendantSegmentIdsMap = new SegmentListMap();
                        List<Segment> sorted = Lists.newArrayList(db.getSegments());
                        // Segments without a library path sort first, by usage ordinal. Library
                        // segments sort by path, and String.compareTo puts a path before any
                        // longer path it prefixes, e.g. "/a" before "/a/b". Within one path the
                        // larger usage ordinal comes first. The loop below needs a path's
                        // DETACHABLE_ROOT before its DETACHABLE segments (see the assert there).
                        Collections.sort(sorted, new Comparator<Segment>() {
                            @Override
                            public int compare(Segment s1, Segment s2) {
                                // Order root library segments before child library segments.
                                if (s1.getLibraryPath() == null && s2.getLibraryPath() == null) {
                                    return s1.getUsage().ordinal() - s2.getUsage().ordinal();
                                } else if (s1.getLibraryPath() != null && s2.getLibraryPath() != null) {
                                    int result = s1.getLibraryPath().compareTo(s2.getLibraryPath());
                                    return result != 0 ? result : s2.getUsage().ordinal() - s1.getUsage().ordinal();
                                } else {
                                    return s1.getLibraryPath() == null ? -1 : 1;
                                }
                            }
                        });
                        List<Trie<String, String>> roots = Lists.newArrayList();
                        Trie<String, String> segmentTrie = new Trie<String, String>();
                        String currentRoot = null;
                        String currentPath = null;
                        for (Segment seg : sorted) {
                            // Reserved DETACHABLE segments are skipped, reserved roots are not.
                            // Detached segments, detach points and segments without a library path
                            // are left out.
                            if ((seg.getUsage() == SegmentUsage.DETACHABLE_ROOT)
                                    || (seg.getUsage() == SegmentUsage.DETACHABLE
                                            && !seg.isReserved())) {
                                if (seg.getState() != SegmentState.DETACHED
                                        && seg.getState() != SegmentState.DETACH_POINT
                                        && seg.getLibraryPath() != null) {
                                    final Iterable<String> libPathParsed = seg.getLibraryPathParsed();
                                    final Trie<String, String> node = segmentTrie.insert(libPathParsed);
                                    final String segmentId = seg.getId();
                                    if (seg.getUsage() == SegmentUsage.DETACHABLE_ROOT) {
                                        // Each root gets a trie node at its library path carrying
                                        // its segment id. It also gets an empty descendant entry,
                                        // so both maps end up with the same keys, as the assert
                                        // after the loops checks.
                                        roots.add(node);
                                        node.setUserObject(segmentId);
                                        currentRoot = segmentId;
                                        currentPath = seg.getLibraryPath();
                                        descendantSegmentIdsMap.addAll(currentRoot, Collections.<String>emptySet());
                                    } else {
                                        assert seg.getLibraryPath().equals(currentPath);
                                    }
                                    // The root adds its own id too, so segmentIdsMap maps each
                                    // root to all segments of its library, itself included.
                                    segmentIdsMap.add(currentRoot, segmentId);
                                }
                            }
                        }
                        // Each root is recorded only under the nearest enclosing root, found by
                        // walking up the trie to the first node carrying a segment id. Example:
                        // roots at /a, /a/b and /a/b/c give /a -> {root of /a/b} and /a/b -> {root
                        // of /a/b/c}.
                        for (Trie<String, String> root : roots) {
                            final String segmentId = root.getUserObject();
                            Trie<String, String> ancestorNode = root.getParent();
                            while (ancestorNode != null) {
                                if (ancestorNode.getUserObject() != null) {
                                    assert ancestorNode.isPathEnd();
                                    final String ancestorSegmentId = ancestorNode.getUserObject();
                                    descendantSegmentIdsMap.add(ancestorSegmentId, segmentId);
                                    break;
                                }
                                ancestorNode = ancestorNode.getParent();
                            }
                        }
                        assert segmentIdsMap.keySet().size() == descendantSegmentIdsMap.keySet().size();
                        final long dbPage = db.getDatabasePage();
                        // Generation 0 starts with a link count of 0 in both maps.
                        segmentInfoGenerationNumberMap.put(dbPage,
                                Integer.valueOf(0));
                        Map<Integer, Pair<AtomicInteger, SegmentListMap>> genNumberToSegmentIdsMap =
                            Maps.newLinkedHashMap();
                        Map<Integer, Pair<AtomicInteger, SegmentListMap>> genNumberToDescendantSegmentIdsMap =
                            Maps.newLinkedHashMap();
                        genNumberToSegmentIdsMap.put(
                                segmentInfoGenerationNumberMap.get(dbPage),
                                new Pair<AtomicInteger, SegmentListMap>(
                                        new AtomicInteger(), segmentIdsMap));
                        genNumberToDescendantSegmentIdsMap
                            .put(segmentInfoGenerationNumberMap.get(dbPage),
                                new Pair<AtomicInteger, SegmentListMap>(
                                        new AtomicInteger(),
                                        descendantSegmentIdsMap));
                        dbToSegmentsMap.put(dbPage, genNumberToSegmentIdsMap);
                        dbToDescendantSegmentsMap.put(dbPage, genNumberToDescendantSegmentIdsMap);
                    }
                }
            }
            // The hook is registered only after every other step succeeded, so a failed start
            // leaves no hook behind. cleanupAtEnd removes it again.
            this.shutdownHook = new ShutdownHook(this);
            Runtime.getRuntime().addShutdownHook(this.shutdownHook);
            ok = true;
        } catch (IOException ioe) {
            // 2006 is the code this class uses for every wrapped I/O failure; the force-recovery
            // checks test for it.
            throw new MinetraException(2006, ioe);
        } catch (RuntimeException re) {
            LOGGER.warn("Exception during server start up", re);
            throw re;
        } finally {
            setStartingUp(false);
            if (!ok) {
                try {
                    halt(null);
                } catch (Throwable t) {
                    // Cleanup failures are only logged, so the original start-up exception is the
                    // one that propagates.
                    LOGGER.warn("Exception during cleanup after failed server start", t);
                }
            }
        }
    }
    
    private void updateSchemaVersion() {
        checkWritableFederation();
        synchronized (getConfigLock()) {
            // The bootstrap file is rewritten only when the stored version differs from the
            // current one.
            if (!checkCurrentVersion()) {
                this.schemaVersion = "xDB 10.3";
                MinetraException exc = rewriteBootstrapFile();
                if (exc != null) {
                    throw exc;
                }
            }
        }
    }

    /**
     * Creates a thread for this server with the right name and the right default exception handler (this server).
     * @param target the runnable for the thread.
     * @param name the thread name.
     * @return the thread.
     */
    @Override
    public Thread createThread(Runnable target, String name) {
        StringBuilder threadName = new StringBuilder(name);
        threadName.append('[');
        String driverName = getDriver().getName();
        if (driverName != null) {
            threadName.append(driverName);
            threadName.append('@');
        }
        threadName.append(this.bootstrapFilename);
        threadName.append(']');
        Thread thread = new Thread(target, threadName.toString());
        // Uncaught exceptions go to this server. Daemon threads do not keep the JVM alive.
        thread.setUncaughtExceptionHandler(this);
        thread.setDaemon(true);
        return thread;
    }
    
    boolean isReadonlyFederation() {
    	return this.readonlyFederation;
    }
    
    void checkWritableFederation() {
    	if (isReadonlyFederation()) {
    		throw new MinetraException(8009);
    	}
    }
    
    private void lockBootstrapFile() throws IOException {
        // Get a file lock, to prevent multiple servers running on
        // the same files.
        final File bsfile = new File(this.bootstrapFilename);
        // The property, keyed by canonical path, catches a second server on the same files within
        // this JVM. The file lock on the .lock file below catches other processes.
        this.bootstrapLockProperty = "com.minetra.kernel.serverLock" + bsfile.getCanonicalPath();
        final String oldValue = System.getProperty(this.bootstrapLockProperty);
        if ("true".equals(oldValue)) {
            throw new MinetraException(300, bsfile.getAbsolutePath());
        }
        // The property is set before the remaining checks. closeBootstrapFile resets it to
        // "false", and only "true" counts as taken.
        System.setProperty(this.bootstrapLockProperty, "true");
        if (!bsfile.isFile()) {
            throw new MinetraException(452, bsfile.getAbsolutePath());
        }
        // The bootstrap file stays open for getBootstrapFileForBackup.
        this.bootstrapFile = new RandomAccessFile(bsfile, "r");
		final File lockFile =
            new File(this.bootstrapFilename + ".lock");
		if (!lockFile.exists() && !lockFile.createNewFile()) {
		    throw new MinetraException(2006,
		        "Could not create " + lockFile.getAbsolutePath());
		}
		// The FileLock is not kept. It holds while this channel is open and is released when
		// closeBootstrapFile closes the file.
		this.bootstrapLockFile = new RandomAccessFile(lockFile, "rws");
		// Try to get a lock on the lock file.
		try {
	        final FileLock bootstrapFileLock = this.bootstrapLockFile.getChannel().tryLock();
	        if (bootstrapFileLock == null) {
	            throw new MinetraException(300, bsfile.getAbsolutePath());
	        }
		} catch (OverlappingFileLockException ex) {
		    // Lock is held by a thread in the same Virtual Machine.
		    throw new MinetraException(300, bsfile.getAbsolutePath());
		}
    }
    
    /**
     * Grabs a shared read lock on the bootstrap file of a node that is not 
     * the primary node.
     * @throws IOException if the lock file does not exist or cannot be locked.
     */
    private void lockBootstrapFileForRead() throws IOException {
        final File bsfile = new File(this.bootstrapFilename);
        if (!bsfile.isFile()) {
            throw new MinetraException(452, bsfile.getAbsolutePath());
        }
        this.bootstrapFile = new RandomAccessFile(bsfile, "r");
        // Try getting a shared lock a couple of times.
        for (int i = 0;; i++) {
            // This is a shared lock over the whole file. There are at most five attempts with
            // random 0 to 500 ms pauses between them: four pauses, under 2 s in total. Closing
            // bootstrapFile in releaseReadLockBootstrapFile releases the lock.
            FileLock bootstrapFileLock = this.bootstrapFile.getChannel().tryLock(
                0L, Long.MAX_VALUE, true);
            if (bootstrapFileLock != null) {
                break;
            } else if (i >= 4) {
                throw new IOException("Could not lock bootstap file " + bsfile.getAbsolutePath() 
                    + " during non-primary node startup ");
            }
            try {
                long sleeptime = (long) (500.0 * Math.random());
                LOGGER.debug("Node {} sleeps {} (ms) before trying to acquire a share lock on " 
                    + "bootstrap file again", getNodeName(), sleeptime);
                Thread.sleep(sleeptime);
            } catch (InterruptedException e) {
                throw new MinetraException(2, e);
            }
        }
        LOGGER.debug("Node {} acquired a share lock on bootstrap file {}", getNodeName(), bsfile.getAbsolutePath());
    }
    
    @Override
    void releaseReadLockBootstrapFile() {
        try {
            if (this.bootstrapFile != null) {
                // The field is cleared before closing, so a repeated call does nothing.
                RandomAccessFile file = this.bootstrapFile;
                this.bootstrapFile = null;
                file.close();
            }
        } catch (IOException ex) {
            throw new MinetraException(2006, ex);
        }
    }
    
    private void parseBootstrapFileContents(FileInputStream input) throws JAXBException, TransformerException {
        
        // Set up transformer and transform the bootstrap file.
        InputStream xslInputStream = getClass().getResourceAsStream("/com/minetra/kernel/server.xsl");
        if (xslInputStream == null) {
            throw new MinetraException(2, "server.xsl file not found");
        }
        TransformerFactory tFactory = TransformerFactory.newInstance();
        Transformer transformer = tFactory.newTransformer(new StreamSource(xslInputStream));
        transformer.setErrorListener(new MinetraXalanTransformer.SilentErrorListener());
        JAXBResult result = new JAXBResult(JAXB_CONTEXT);
        transformer.transform(new StreamSource(input), result);
        JAXBElement<?> element = (JAXBElement<?>) result.getResult();
        ServerType server = (ServerType) element.getValue();

        // First, check if no incompatible schema versions is used.
        schemaVersion = server.getVersion();
        // A version is accepted if it is current or on the driver's accepted list. Otherwise 453
        // reports the expected and the found version.
        if (!checkCurrentVersion() && !MinetraDriver.checkAcceptedVersion(schemaVersion)) {
            throw new MinetraException(
                453, "xDB 10.3", schemaVersion);
        }
        
        setPageSize(server.getPagesize());
        licenseKey = server.getLicense();
        this.serverId = server.getId();
        encryptedSuperUserPassword = server.getPasswd();

        // Get current node information.
        boolean nodeFound = false;
        for (NodeType node : server.getNode()) { 
            LogType log = node.getLog();
            final boolean primary = node.getName().equals("primary");
            final String host = node.getHost();
            final Integer portObject = node.getPort();
            // A node entry without a port gets 0.
            final int port = portObject == null ? 0 : portObject.intValue();
            this.nodes.put(node.getName(), 
                new Node(node.getName(), host, log.getPath(), log.getId(), 
                    log.isKeepLogFiles(), port, primary, this.serverId));
            // Only the entry matching this server's node name supplies the log settings. A missing
            // entry fails with 9501.
            if (this.getNodeName().equals(node.getName())) {
                nodeFound = true;
                logDirectory = log.getPath();
                logId = log.getId();
                keepLogFiles = log.isKeepLogFiles();
            }
        }
        if (!nodeFound) {
            throw new MinetraException(9501,
                "Unknown server node name: " + this.getNodeName());
        }
        
        // Create databases.
        for (DatabaseType database : server.getDatabase()) {
            String name = database.getName();
            Database db = new Database(this, name);
            databases.put(name, db);
            for (SegmentType segment : database.getSegment()) {
                // State and usage are upper-cased and matched to the enum names. An unknown value
                // makes valueOf throw IllegalArgumentException, which readBootstrapFile wraps as
                // 8000.
                SegmentState state = SegmentState.valueOf(segment.getState().toUpperCase());
                SegmentUsage usage = SegmentUsage.valueOf(segment.getUsage().toUpperCase());
                Segment seg = Segment.createSegment(null, db, segment.getId(), segment.isTemp(),
                    segment.getVersion(), state, usage, segment.isUsable(), segment.isReserved());
                for (BindingServerType bindingNode : segment.getBindingServer()) {
                    seg.addBindingNode(bindingNode.getName());
                }
                // A segment listing no bindings is bound to the primary node.
                if (seg.getNumberOfBindings() == 0) {
                    seg.addBindingNode("primary");
                }
                if (segment.getLibraryPath() != null) {
                    seg.setLibraryPath(segment.getLibraryPath());
                }
                // -1 marks a segment without a library id.
                if (segment.getLibraryId() !=  -1L) {
                    seg.setLibraryId(segment.getLibraryId());
                }
                db.addSegment(seg);
                for (FileType file : segment.getFile()) {
                    final String path = file.getPath();
                    final int id = file.getId();
                    try {
                        // The last argument registers the file offline, as createDatafile does on
                        // non-target nodes. This happens when the segment is unusable, reserved,
                        // detached, a detach point or bound elsewhere.
                        DataFile datafile = new DataFile(seg, getFileForPath(path), path, id,
                                    !seg.isUsable()
                                    || segment.isReserved()
                                    || state == SegmentState.DETACHED
                                    || state == SegmentState.DETACH_POINT
                                    || !seg.isBoundTo(getNodeName()));
                        seg.addDatafile(datafile);
                        addDatafile(id, datafile);
                    } catch (MinetraException e) {
                        // Data files of a detachable segment can be damaged (e.g. missing) during a
                        // force-recovery startup. On an I/O error the segment is kept offline ("unusable").
                        if ((usage == SegmentUsage.DETACHABLE
                                || usage == SegmentUsage.DETACHABLE_ROOT)
                                && isStartingUp() && forceRecovery()) {
                            // Only an I/O failure (2006) of a detachable segment during a
                            // force-recovery start is tolerated. The segment is then recorded for
                            // the constructor to mark unusable, and its file is registered
                            // offline. Everything else is rethrown.
                            if (e.getErrorCode() == 2006) {
                                problematicSegments.add(seg);
                                DataFile datafile = new DataFile(seg, getFileForPath(path), path, id, true);
                                seg.addDatafile(datafile);
                                addDatafile(id, datafile);
                            } else {
                                throw e;
                            }
                        } else {
                            throw e;
                        }
                    }
                }
            }
        }
        
        // Register replicators; they are not connected yet.
        for (ReplicatorType replicator : server.getReplicator()) {
            // Registered replicators get a null master until one connects.
            this.replicators.put(replicator.getId(), null);
        }
    }

    /**
     * Reads the bootstrap file contents.
     * @return whether the file can be opened in read/write mode.
     * @throws IOException if something went wrong.
     */
    private boolean readBootstrapFile() throws IOException {
        
        // Check the bootstrap file.
        File bsfile = new File(this.bootstrapFilename);
        if (!bsfile.isFile()) {
            throw new MinetraException(452, bsfile.getAbsolutePath());
        }
        // A non-writable file means a read-only federation, and no lock is taken at all. A
        // writable primary locks exclusively; a writable secondary holds a shared lock only for
        // the parse.
        final boolean readwrite = bsfile.canWrite();
        if (readwrite) {
            if (isPrimary()) {
                lockBootstrapFile();            	
            } else {
                // Non-primary nodes only read the bootstrap file,
                // so a shared read lock is acquired.
                lockBootstrapFileForRead();
            }
        }
        
        // Open input stream and parse its contents.
        FileInputStream input = new FileInputStream(bsfile);
        try {
            parseBootstrapFileContents(input);
        } catch (MinetraException e) {
            // MinetraException passes through unchanged. Any other failure, JAXB and transformer
            // errors included, becomes 8000.
            throw e;
        } catch (Exception e) {
            throw new MinetraException(8000, e);
        } finally {
            input.close();
            // Secondaries release the shared lock right after parsing, so bootstrapFile is null on
            // them afterwards.
            if (!isPrimary()) {
                releaseReadLockBootstrapFile();
            }       
        }
        
        return readwrite;
    }
    
    /**
     * Check that expected schema version is used. 
     * @return whether the schema-version is up-to-date.
     */
    public boolean checkCurrentVersion() {
        return "xDB 10.3".equals(schemaVersion);
    }

    /**
     * Adds a data file to the list of files for this server.
     * @param id the file id to add the file with.
     * @param file data file to add.
     */
    private void addDatafile(int id, DataFile file) {
        if (id >= datafiles.length) {
            // The table grows to exactly id + 1. For example, length 3 and id 7 give length 8,
            // with slots 3 to 6 null.
            DataFile[] nf = new DataFile[id + 1];
            System.arraycopy(datafiles, 0, nf, 0, datafiles.length);
            datafiles = nf;
        }
        datafiles[id] = file;
    }
    
    /**
     * Get lock that must be held to perform changes to the configuration.
     * @return the lock.
     */
    Object getConfigLock() {
        checkServerNotTerminated();
        // The databases map doubles as the configuration lock object. Asking for it on a
        // terminated server throws.
        return this.databases;
    }
    
    private void writeBootstrapFileContents(File file) throws IOException {
        FederationUtil.writeBootstrapFileContents(file, this.schemaVersion, getPageSize(), 
            this.licenseKey, this.encryptedSuperUserPassword, 
            this.nodes, this.replicators, 
            this.databases.values(), this.serverId);
    }

    private void closeBootstrapFile() throws IOException {
        if (this.bootstrapLockProperty != null) {
            // The property is set to "false" rather than removed. lockBootstrapFile treats
            // anything but "true" as free.
            System.setProperty(this.bootstrapLockProperty, "false");
            this.bootstrapLockProperty = null;
        }
        if (this.bootstrapFile != null) {
            RandomAccessFile file = this.bootstrapFile;
            this.bootstrapFile = null;
            file.close();
            // The .lock file, and with it the file lock, is only closed when the bootstrap file
            // was open.
            if (this.bootstrapLockFile != null) {
                file = this.bootstrapLockFile;
                this.bootstrapLockFile = null;
                file.close();
            }
        }
    }
    
    /**
     * Rewrites the bootstrap file and activates it.
     * @param logRecords log records to write after the bootstrap file has been renamed.
     * {@code null} elements are allowed.
     * @return exception if something went wrong, {@code null}
     * if everything went ok.
     */
    MinetraException rewriteBootstrapFile(byte[]... logRecords) {
        // Callers must hold getConfigLock(). The nodes, replicators and databases written into the
        // new file are guarded by that lock.
        assert Thread.holdsLock(getConfigLock());
        final File newfile, currentfile, oldfile;
        try {
            checkWritableFederation();
            // Create a new file and write its contents.
            final String newfilename = this.bootstrapFilename + ".new";
            newfile = new File(newfilename);
            writeBootstrapFileContents(newfile);
            // The new file is read back before the current one is closed. If reading it throws,
            // the call returns an error while the current bootstrap file is still in place and
            // locked.
            FederationUtil.readServerFile(newfile);
            // Close the current bootstrap file.
            closeBootstrapFile();
            // Rename file that is now open to old file.
            currentfile = new File(this.bootstrapFilename);
            final String oldfilename = this.bootstrapFilename + 
                ".old";
            oldfile = new File(oldfilename);
            // Any leftover .old file is removed first, because File.renameTo onto an existing file
            // can fail on some platforms.
            SimpleDelete.attemptDeletion(oldfile);
            // There are at most five rename attempts with 500 ms pauses between them, so no more
            // than 2 s of waiting before giving up.
            for (int i = 0;; i++) {
                if (currentfile.renameTo(oldfile)) {
                    break;
                } else if (i >= 4) {
                    throw new IOException("Could not rename " + currentfile.getAbsolutePath() 
                        + " to " + oldfile.getAbsolutePath());
                }
                LOGGER.debug("Node {} sleeps " + 500 + " ms before trying to rename bootstrap file again", 
                    getNodeName());
                Thread.sleep(500);
            }
            // Write log records before the new bootstrap file gets activated.
            if (logRecords != null) {
                final LogManager lm = getLogManager();
                long lsn = -1L;
                for (byte[] logRecord : logRecords) {
                    if (logRecord != null) {
                        lsn = lm.addRecord(logRecord, logRecord.length);
                    }
                }
                if (lsn != -1L) {
                    lm.force(lsn);
                    lm.setNewUpdateTimeStamp(lsn);
                }
            }
        } catch (Throwable t) {
            // Failures up to here are returned, not thrown, so the caller can undo its in-memory
            // change, as createDatabase, setLicenseKey and addNode do.
            return new MinetraException(2006, t);
        }
        // Rename new bootstrap file and re-acquire locks.
        try {
            // From here on a failure is fatal: fatalError is called and 8001 is thrown instead of
            // returned. If the new file cannot take the real name, the old file is moved back so
            // that a bootstrap file still exists under that name.
            if (!newfile.renameTo(currentfile)) {
                String msg = "Could not rename " + newfile.getAbsolutePath() + " to " 
                    + currentfile.getAbsolutePath();
                // Move old file back to avoid a situation where there is no active bootstrap file. 
                if (!oldfile.renameTo(currentfile)) {
                    msg += ". (Moving old file back also failed.)";
                }
                throw new IOException(msg);
            }
            // This re-takes the lock and sets the property again. The property check passes
            // because closeBootstrapFile set it to "false".
            lockBootstrapFile();
            return null;
        } catch (Throwable t) {
            fatalError(t);
            throw new MinetraException(8001, t);
        }
    }
    
    /**
     * Gets the opened bootstrap file for backing up. This is only allowed within
     * {@code synchronize(getConfigLock())}.
     * @return the opened bootstrap file.
     */
    RandomAccessFile getBootstrapFileForBackup() {
        assert Thread.holdsLock(getConfigLock());
        return this.bootstrapFile;
        
    }
    
    /**
     * Converts path to possibly relative path to actual path.
     * @param path the path to convert.
     * @return the corresponding file.
     */
    File getFileForPath(String path) {
        return FederationUtil.getFileForPath(this.bootstrapFilename, path);
    }
    
    /**
     * Provides access to the data file of a particular page.
     * @param pageid the id of the page contained in the file.
     * @return the data file.
     */
    public DataFile getDatafileForPage(long pageid) {
        int fileno = getFileidForPage(pageid);
        // An id past the table gives null, and so does a freed slot inside it.
        if (fileno >= datafiles.length) {
            return null;
        }
        return datafiles[fileno];
    }

    private long getOffsetFromPageid(long pageid) {
        // This is the byte offset within the file. For example, local page 10 with 4096-byte pages
        // gives 40960.
        return getLocalPageidFromPageid(pageid) * getPageSize();
    }
    
    /**
     * Reads a particular page.
     * @param pageid the page to read.
     * @param data where to place the data.
     */
    void readPage(long pageid, byte[] data) {
        checkServerNotTerminated();
        long offset = getOffsetFromPageid(pageid);
        DataFile file = getDatafileWithCheck(pageid);
        this.statFilePageRead++;
        this.filepool.readPage(file, offset, data);
    }
    
    /**
     * Writes a particular page.
     * @param pageid the page to write.
     * @param data the data for the page.
     */
    void writePage(long pageid, byte[] data) {
        checkServerNotTerminated();
        long offset = getOffsetFromPageid(pageid);
        DataFile file = getDatafileWithCheck(pageid);
        this.statFilePageWrite++;
        this.filepool.writePage(file, offset, data);
    }
    
    /**
     * Shrinks the file.
     * @param file the file to shrink.
     * @param numPages the resulting number of pages in the file.
     */
    void shrinkFile(DataFile file, long numPages) {
        checkServerNotTerminated();
        // For example, 100 pages of 4096 bytes give a length of 409600.
        long newLength = numPages * getPageSize();
        this.filepool.shrinkFile(file, newLength);
	}

    public String getLibraryPath(long pageid) {
        // The placeholder is returned for RAM segment pages, pages without a file and
        // non-detachable segments. Here it only labels the corruption error below.
        String libraryPath = "Dummy-library-path";
        if (!Session.isRamSegmentPage(pageid)) {
            final DataFile datafile = getDatafileForPage(pageid);
            if (datafile != null) {
                final Segment segment = datafile.getSegment();
                if (segment.getUsage() == SegmentUsage.DETACHABLE_ROOT
                        || segment.getUsage() == SegmentUsage.DETACHABLE) {
                    libraryPath = segment.getLibraryPath();
                }
            }
        }
        return libraryPath;
    }
    
    private DataFile getDatafileWithCheck(long pageid) {
        DataFile file = getDatafileForPage(pageid);
        if (file == null) {
            throw new MinetraDataCorruptionException(getLibraryPath(pageid),
                    "No file found for pageid " + Long.toHexString(pageid));
        }
        return file;
    }

    /**
     * Force the operating system to flush any cached changes of all data files to the disk.
     * @param metadata Also flush metadata.
     */
    void syncAllFiles(boolean metadata) {
        for (int i = 0; i < this.datafiles.length; i++) {
            final DataFile f = this.datafiles[i];
            // Empty slots and files of reserved segments are skipped.
            if (f != null && !f.getSegment().isReserved()) {
                this.filepool.force(f, metadata);
            }
        }
    }

    /**
     * Gets the transaction table.
     * @return the transaction table.
     */
    TransactionTable getTransactionTable() {
        checkServerNotTerminated();
        return this.transactionTable;
    }

    /**
     * Gets the lockmanager.
     * @return the lockManager.
     */
    LockManager getLockManager() {
        return this.lockManager;
    }
    
    public LatchTable getLatchManager() {
        return latchManager;
    }
    
    /**
     * Gets the index-value waiters admin.
     * @return the map.
     */
    IndexValueWaitersMap getIndexValueWaitersMap() {
        return this.indexValueWaitersMap;
    }

    /**
     * Gets the segment cleaner of the server.
     * @return the segment cleaner.
     */
    SegmentCleaner getSegmentCleaner() {
        checkServerNotTerminated();
    	return this.segmentCleaner;
    }
    
    /**
     * Gets the index cleaner of the server.
     * @return the index cleaner.
     */
    IndexCleaner getIndexCleaner() {
        checkServerNotTerminated();
        return this.indexCleaner;
    }
    
    /**
	 * Returns the owner cache.
	 * @return the owner cache
	 */
	public OwnerCache getOwnerCache() {
		return this.ownerCache;
	}
    
    IndexInConstructionLocks getIndexInConstructionLocks() {
        return this.indexInConstructionLocks;
    }
    
    /**
     * Returns the logManager.
     * @return the logManager.
     */
    LogManager getLogManager() {
        checkServerNotTerminated();
        return this.logManager;
    }

    /**
     * Get the bootstrap file name.
     * @return the bootstrap file name.
     */
    public String getBootstrapFilename() {
        return this.bootstrapFilename;
    }

    /**
     * The directory containing the log files.
     * @return the log directory.
     */
    String getLogDirectory() {
        return this.logDirectory;
    }

    /**
     * Get the log id.
     * @return the log id.
     */
    long getLogId() {
        return this.logId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TransactionSession createSession() {
        checkServerNotTerminated();
        TransactionSession session = new TransactionSession(this);
        return session;
    }
    
    /**
     * Creates a session that is not joined to the current thread.
     * @return the session.
     */
    public TransactionSession createNotJoinedSession() {
        TransactionSession session = createSession();
        // The session is left right away so that another thread can join it.
        session.leave();
        return session;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public long getDatabasePageByDbName(String dbName) {
        return getDatabaseByName(dbName).getDatabasePage();
    }
    
    /**
     * {@inheritDoc}
     * A local server has no remote connections.
     */
    @Override
    void getRemoteConnectionsAtServer(List<SocketAddress> result) {
        return;
    }
    
    /**
     * {@inheritDoc}
     * A local server has no remote connections.
     */
    @Override
    void getRemoteConnectionsAtServer(String nodeName, List<SocketAddress> result) {
        return;
    }
    
   /**
    * A local server has no remote connections.
    */
   @Override
   boolean closeRemoteConnectionAtServer(SocketAddress address) {
       return false;
   }

   /**
    * A local server has no remote connections.
    */
   @Override
   boolean closeRemoteConnectionAtServer(String nodeName, SocketAddress address) {
       return false;
   }

   /** Collect all segments in a library identified by the library root {@code MinetraSegmentIf}. */
    private Collection<MinetraSegmentIf> getAllLibrarySegments(final MinetraSegmentIf libRootSeg) {
        // Find the database by name.
        String dbName = libRootSeg.getDatabase().getName();
        Database database = null;
        for (Database db : databases.values()) {
            if (db.getName().equals(dbName)) {
                database = db;
                break;
            }
        }
        // The root's database is looked up by name among this server's databases. An unknown name
        // fails with 451.
        if (database == null) {
            throw new MinetraException(451, dbName);
        }
        final TransactionSession session = createSession();
        session.setCurrentDatabaseAndUser(database.getDatabasePage(), 0, null);
        session.setDatabase(database);
        session.begin();
        final Collection<MinetraSegmentIf> allSegsToSkip = Sets.newLinkedHashSet();
        final Collection<String> segIds = session.getAllSegmentIdsForOwnerLibrary(libRootSeg.getId(), true);
        for (final String segId : segIds) {
            MinetraSegmentIf segment = libRootSeg.getDatabase().getSegment(segId);
            allSegsToSkip.add(segment);
        }
        // Nothing was changed, so the read transaction is rolled back.
        session.rollback();
        return allSegsToSkip;
    }
    
    public void closeFilesBoundToOtherNodes() {
        Set<Integer> fileids = this.filepool.closeAllFilesBoundToOtherNodes(getNodeName());
        for (Integer integer : fileids) {
            int id = integer.intValue();
            // Cached pages of the closed files are dropped from the buffer pool too.
            getBufferPool().removeAllPagesForFileid(id);
        }
    }
    
    /**
     * Backs up the federation.
     * @param out the channel to write the backup to.
     * @param options backup option flags.
     * @param rootSegsToSkip library root segments to exclude from the backup, or {@code null}.
     */
    public void backup(WritableByteChannel out, int options, Collection<MinetraSegmentIf> rootSegsToSkip) {
        checkServerNotTerminated();
        final Collection<MinetraSegmentIf> allSegsToSkip = Sets.newLinkedHashSet();
        // Collect all segments to exclude from the backup.
        if (rootSegsToSkip != null) {
            // Read-write segments cannot be excluded.
            for (MinetraSegmentIf segment : rootSegsToSkip) {
                // Every root is checked before any is expanded, so an invalid list fails before a
                // session is opened.
                if (segment.getState() == MinetraSegmentIf.SegmentState.READ_WRITE) {
                    throw new MinetraException(
                        9113,
                        "Cannot exclude a read-write segment from a federation backup: " + segment.getId());
                }
            }
            // Each excluded root expands to every segment of its library.
            for (MinetraSegmentIf rootSeg : rootSegsToSkip) {
                Collection<MinetraSegmentIf> segments = getAllLibrarySegments(rootSeg);
                allSegsToSkip.addAll(segments);
            }
        }
        checkWritableFederation();
        // Check if an incremental backup can be made.
        boolean nonStandalone = (options & 4) == 0;
        if ((options & 1) != 0 && !keepLogFiles) {
            throw new MinetraException(100, 
            "Cannot create incremental backups since the 'keepLogFiles' option is not set");
        }
        synchronized (this) {
            if (nonStandalone) {
                if (this.nonStandaloneBackupInProgress) {
                    throw new MinetraException(8006);
                }
                this.nonStandaloneBackupInProgress = true;
            }
            try {
                // This increments the backup counter on every node. A non-zero count stops
                // checkpoints from truncating the log (see truncateLogOnCheckpoint).
                setAllBackupsInProgress(true);
            } catch (RuntimeException e) {
                // A problem occurred, e.g. a node has become unavailable. Leave
                // non-standalone mode and rethrow the exception.
                this.nonStandaloneBackupInProgress = false;
                throw e;
            }
        }
        try {
            synchronized (getConfigLock()) {
                // Lock LI merges.
                this.getAllLuceneIndexManager().lockFinalMergesOnCommit();
                Backup.backup(this, out, options, allSegsToSkip);
            }
        } catch (IOException ioe) {
            throw new MinetraException(2006, ioe);
        } finally {
            this.getAllLuceneIndexManager().unlockFinalMergesOnCommit();
            synchronized (this) {
                nonStandaloneBackupInProgress = false;
                try {
                    // Failing to reach a node while decrementing is ignored, so the backup's own
                    // outcome is not masked.
                    setAllBackupsInProgress(false);
                } catch (MinetraException e) {
                    // Ignore, this only happens if a node cannot be reached.
                }
            }
        }
    }
    
    public void backupLibrary(WritableByteChannel out, String database, Collection<LibraryBackupInfo> backupInfoSet) {
        checkServerNotTerminated();
        checkWritableFederation();
        synchronized (this) {
            // This shares the non-standalone flag with backup, so a library backup and a
            // non-standalone federation backup exclude each other. Backup counters are not
            // touched.
            if (nonStandaloneBackupInProgress) {
                throw new MinetraException(8006);
            }
            this.nonStandaloneBackupInProgress = true;
        }
        try {
            Backup.backupLibrary(this, out, database, backupInfoSet);
        } catch (IOException ioe) {
            throw new MinetraException(2006, ioe);
        } finally {
            synchronized (this) {
                nonStandaloneBackupInProgress = false;
            }
        }
    }
    
    /**
     * Returns whether old log files are kept.
     * @return the keep log files setting.
     */
    public boolean getKeepLogFiles() {
        return this.keepLogFiles;
    }
    
    /**
     * Sets whether to keep log files ad infinitum.
     * @param keepLogFiles the keep log files setting.
     */
    public void setKeepLogFiles(boolean keepLogFiles) {
        checkWritableFederation();
        synchronized (getConfigLock()) {
            if (keepLogFiles != this.keepLogFiles) {
                this.keepLogFiles = keepLogFiles;
                // The setting is federation-wide: it is copied to every node record, and only the
                // primary writes it to the bootstrap file.
                for (Node node : this.nodes.values()) {
                    node.setKeepLogFiles(keepLogFiles);
                }
                if (isPrimary()) {
                    MinetraException exc = rewriteBootstrapFile();
                    if (exc != null) {
                        throw exc;
                    }
                }
            }
        }
    }

    /**
     * Find database by name.
     * @param name the name of the database.
     * @return the database, or {@code null} if not found.
     */
    Database getDatabaseByNameUnchecked(String name) {
        synchronized (getConfigLock()) {
            return this.databases.get(name);
        }
    }

    /** 
     * Find database by name.
     * @param name the name of the database.
     * @return the database.
     */
    Database getDatabaseByName(String name) {
        Database db = getDatabaseByNameUnchecked(name);
        if (db == null) {
            throw new MinetraException(451, name);
        }
        return db;
    }
    
    /**
     * Returns the name of the databases.
     * @return the set of database names registered.
     */
    @Override
    public IterableIterator<String> getDatabaseNames() {
        synchronized (getConfigLock()) {
            return IteratorWrapper.wrap(Collections.unmodifiableList(
                    new ArrayList<String>(this.databases.keySet()))
                    .iterator());
        }
    }
    
    public Collection<Segment> getSegments() {
        synchronized (getConfigLock()) {
            Collection<Segment> segments = Lists.newArrayList();
            for (Database db : this.databases.values()) {
                segments.addAll(db.getSegments());
            }
            return segments;
        }
    }
    
    public Segment getSegment(String id) {
        synchronized (getConfigLock()) {
            for (Database db : this.databases.values()) {
                for (Segment segment : db.getSegments()) {
                    if (segment.getId().equals(id)) {
                        return segment;
                    }
                }
            }
            return null;
        }
    }
    
    /**
     * Check whether a database exists.
     * @param name the name of the database.
     * @return {@code true} if and only if the database exists.
     */
    boolean hasDatabase(String name) {
        synchronized (getConfigLock()) {
            return this.databases.containsKey(name);
        }
    }

    /**
     * Registers a database with a name.
     * @param name the name of the database.
     * @param database the database to register.
     */
    private void addDatabase(String name, Database database) {
        assert Thread.holdsLock(getConfigLock());
        this.databases.put(name, database);
    }

    /**
     * Removes a database from the list of known databases.
     * @param name the name to remove.
     */
    private void removeDatabase(String name) {
        assert Thread.holdsLock(getConfigLock());
        this.databases.remove(name);
    }
    
    /**
     * Renames a database. Assumes appropriate locks.
     * @param database the database to rename.
     * @param oldDatabaseName the old name of the database.
     * @param newDatabaseName the new name of the database.
     */
    void renameDatabase(Database database, String oldDatabaseName, 
        String newDatabaseName) {
        assert Thread.holdsLock(getConfigLock());
        final Database oldDatabase = databases.remove(oldDatabaseName);
        // If the old name mapped to another database, that mapping is put back before failing, so
        // the map is unchanged on error.
        if (oldDatabase != database) {
            if (oldDatabase != null) {
                databases.put(oldDatabase.getName(), oldDatabase);
            }
            throw new MinetraException(2, "Found incorrect database");
        }
        databases.put(newDatabaseName, database);
    }

    /**
     * Creates a database.
     * @param session the session to create the file and segment headers in.
     * @param databaseName the name of the database.
     * @param dbaPassword the password of the database administrator.
     * @param path the path of the data files.
     * @param maxSize the maximum size of the default file, 0 for no maximum.
     * @param options the database options.
     * @param redo whether this is a redo.
     * @return the database, or {@code null} if it already exists during redo.
     */
    Database createDatabase(
        TransactionSession session, String databaseName, String dbaPassword, String path, 
        long maxSize, Set<MinetraFederationIf.DatabaseOption> options, boolean redo) {

        DataFile.checkMaxFileSize(maxSize);
        
        synchronized (getConfigLock()) {
            
            if (hasDatabase(databaseName)) {
                // During redo an existing database means this step was already applied, so null is
                // returned instead of error 450.
                if (redo) {
                    return null;
                }
                throw new MinetraException(450, databaseName);
            }
            
            // Create the datafile objects.
            Database db = new Database(this, databaseName);
            // Every database starts with a "default" and a "temporary" segment. Each is bound to
            // the primary and has one file numbered 0.
            Segment segment = Segment.createSegment("primary", db, "default", false, 1, 
                SegmentState.READ_WRITE, SegmentUsage.NON_DETACHABLE, true, false);
            Segment tempSegment = Segment.createSegment("primary", db, "temporary", true, 1, 
                SegmentState.READ_WRITE, SegmentUsage.NON_DETACHABLE, true, false);
            db.addSegment(segment);
            db.addSegment(tempSegment);
            DataFile file = createDatafile("primary", redo, segment, path, 0, false);
            DataFile tempFile = createDatafile("primary", redo, tempSegment, path, 0, false);
            segment.addDatafile(file);
            tempSegment.addDatafile(tempFile);
            // The database is registered before the rewrite so the new bootstrap file lists it. A
            // failed rewrite removes it and its file ids again.
            addDatabase(databaseName, db);
            final long dbPage = db.getDatabasePage();
            
            if (isPrimary()) {
                // Register with bootstrap file.
                final byte[] log = redo ? null : BootstrapLogRecords.addDatabase(databaseName, path);
                MinetraException exc = rewriteBootstrapFile(log);
                if (exc != null) {
                    removeDatabase(databaseName);
                    removeDatafile(file, false);
                    removeDatafile(tempFile, false);
                    throw exc;
                }
                // Create files and database administration.
                if (!redo) {
                    // File and segment headers are written only after the bootstrap file lists the
                    // database, and never during redo.
                    file.createFileHeader(session);
                    segment.createSegmentHeader(session);
                    tempFile.createFileHeader(session);
                    tempSegment.createSegmentHeader(session);
                    // Database initialization runs and commits in its own session. The caller's
                    // session only receives the headers and the maximum file size.
                    final TransactionSession session2 = createSession();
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
                    if (maxSize != 0) {
                        file.setMaxFileSize(session, maxSize);
                    }
                }
            }
           
            // Initialize the SegmentInfo for the primary node.
          if (isPrimary() && !redo) {
                // New databases get an empty generation 0, matching what the constructor builds
                // for existing ones.
                SegmentListMap emptySegmentsMap = new SegmentListMap();
                SegmentListMap emptyDescendantSegmentsMap = new SegmentListMap();
                Map<Integer, Pair<AtomicInteger, SegmentListMap>> genMap = 
                    Maps.newLinkedHashMap();
                genMap.put(Integer.valueOf(0), new Pair<AtomicInteger, SegmentListMap>(
                        new AtomicInteger(), emptySegmentsMap));
                dbToSegmentsMap.put(dbPage, genMap);
                genMap = Maps.newLinkedHashMap();
                genMap.put(Integer.valueOf(0), new Pair<AtomicInteger, SegmentListMap>(
                        new AtomicInteger(), emptyDescendantSegmentsMap));
                dbToDescendantSegmentsMap.put(dbPage, genMap);
                segmentInfoGenerationNumberMap.put(dbPage, Integer.valueOf(0));
            }
            return db;
        }
    }
    
    /**
     * Deletes a database.
     * @param databaseName the name of the database.
     * @param redo whether this is a redo.
     */
    void deleteDatabase(String databaseName, boolean redo) {
        
        checkWritableFederation();
        
        // Store it here because it is needed outside synchronized block.
        ArrayList<DataFile> allFiles = new ArrayList<DataFile>();
        
        // The log record is built before the config lock is taken.
        final byte[] log = redo ? null : BootstrapLogRecords.deleteDatabase(databaseName);
        long dbPage = 0L;
        synchronized (getConfigLock()) {
            // Check the passed database.
            Database db = getDatabaseByNameUnchecked(databaseName);
            if (db == null) {
                if (redo) {
                    return;
                }
                throw new MinetraException(451, databaseName);
            }
            dbPage = db.getDatabasePage();
            db.checkDeletionAllowed();
            
            // Clean the cleaner queues.
            if (!redo) {
                // Queued cleaner work is discarded. The index cleaner is suspended around the
                // purge, and the segment cleaner is quiesced.
                final IndexCleaner cleaner = getIndexCleaner();
                cleaner.suspend();
                cleaner.purgeQueue();
                cleaner.resume();
                getSegmentCleaner().quiesce(this);
            }
            
            // Remove the database and register with bootstrap file.
            removeDatabase(databaseName);
            if (isPrimary()) {
                MinetraException exc = rewriteBootstrapFile(log);
                if (exc != null) {
                    addDatabase(databaseName, db);
                    throw exc;
                }            
            }

            db.removeSegmentsFromCleaner();
            
            // Remove database files from the file list and store copy for ordered deletion.
            for (Segment segment : db.getSegments()) {
                // Only files of segments bound to this node are collected for deletion, except
                // during redo, which collects all of them. Every file id is freed either way.
                final boolean delete = redo || segment.isBoundTo(getNodeName());
                for (DataFile file : segment.getFiles()) {
                    if (delete) {
                        allFiles.add(file);
                    }
                    removeDatafile(file, false);
                }
            }
        }
        
        // Delete the files after the bootstrap file has been changed.
        for (DataFile file : allFiles) {
            // Files are deleted outside the config lock, and only once the bootstrap file no
            // longer refers to them.
            deleteFromFilesystem(file);
        }

        // Reset the SegmentInfo.
        if (isPrimary() && !redo) {
            segmentInfoGenerationNumberMap.remove(dbPage);
            dbToSegmentsMap.remove(dbPage);
            dbToDescendantSegmentsMap.remove(dbPage);
        }
    }
    
    /**
     * Creates a datafile object and the backing file. Assumes proper locks.
     * @param nodeName the node on which the file is created.
     * @param redo whether this is a redo.
     * @param segment the segment to create the data file for.
     * @param path Absolute or relative path, null means use federation default.
     * @param numInSegment the number of the file to create within the segment.
     * @param forceCreateOnPrimary whether the file is created on the primary node regardless of {@code nodeName}.
     * @return the newly create datafile.
     */
    @SuppressWarnings("deprecation")
    DataFile createDatafile(String nodeName, boolean redo, Segment segment, String path, int numInSegment,
        boolean forceCreateOnPrimary) {
        assert Thread.holdsLock(getConfigLock());
        boolean isTargetNode;
        if (forceCreateOnPrimary) {
            isTargetNode = isPrimary();
        } else {
            isTargetNode = getNodeName().equals(nodeName);
        }
        // Find the next file id that has not been used yet
        int id = 0;
        // The lowest free id is reused. For example, slots [f, null, f] give id 1, and a full
        // table of length 3 gives id 3. Id 1048575 is never handed out.
        while ((id < datafiles.length) && (datafiles[id] != null)) {
            id++;
        }
        if (id == 1048575) {
            throw new MinetraException(8010);
        }
        boolean pathEmpty = path == null || "".equals(path);
        if (!pathEmpty) {
            // Ensure directory exists.
            final File dir = getFileForPath(path);
            final int retryLimit = 5;
            final long retryWaitPeriod = 500L;
            for (int i = 1; i <= retryLimit; i++) {
                // mkdirs can fail when the directory appears concurrently, so exists() is checked
                // again on each round. Waits grow to 500, 1000, 1500 and 2000 ms, and the fifth
                // failure throws. Interruptions during the wait are swallowed.
                if (dir.exists() || dir.mkdirs()) {
                    break;
                }
                LOGGER.warn("# {} attempt to create {} failed", Integer.valueOf(i), dir.getAbsolutePath());
                if (i == retryLimit) {
                    throw new MinetraException(
                        100, "Could not create " + dir.getAbsolutePath());
                }
                try {
                    Thread.sleep(retryWaitPeriod * (long) i);
                } catch (InterruptedException e) {
                    // Ignore.
                }
            }
            if (!dir.isDirectory()) {
                throw new MinetraException(100,
                    dir.getAbsolutePath() + " is not a directory");
            }
        }
        // For example, database "db1", segment "default" and file 0 give
        // "db1-default-0.MinetraDatabase.DB".
        String name = 
            segment.getDatabase().getName() + "-" + segment.getId() + "-"
            + numInSegment + ".MinetraDatabase.DB";
        final String fullname = pathEmpty ? name : new File(path, name).getPath();
        File file = getFileForPath(fullname);
        // Actually create the file.
        if (isTargetNode) {
            boolean createdFile;
            try {
                createdFile = file.createNewFile();
                // An existing file is an error, except during redo, where the first run may
                // already have created it.
                if (!createdFile && !redo) {
                    throw new IOException("File " + file.getCanonicalPath() + " already exists");
                }
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }
            boolean ok = false;
            DataFile dataFile = null;
            try {
                dataFile = new DataFile(segment, file, fullname, id, false);
                addDatafile(id, dataFile);
                ok = true;
                return dataFile;
            } finally {
                // If registration fails, a file created here is removed again. It is deleted
                // directly when no DataFile exists yet, and otherwise through removeDatafile and
                // the file pool.
                if (!ok && createdFile) {
                    if (dataFile == null) {
                        SimpleDelete.attemptDeletion(file);
                    } else {
                        removeDatafile(dataFile, false);
                        deleteFromFilesystem(dataFile);
                    }
                }
            }
        } else {
            // Not the target node: register the data file as offline.
            DataFile dataFile = new DataFile(segment, file, fullname, id, true);
            addDatafile(id, dataFile);
            return dataFile;
        }
    }
    
    /**
     * Deletes a file from the current filesystem.
     * @param file the file to delete.
     */
    void deleteFromFilesystem(DataFile file) {
        this.filepool.deleteFromFilesystem(file);
    }
    
    /**
     * Closes the supplied file.
     * @param file the file to close.
     */
    void close(DataFile file) {
        this.filepool.close(file);
    }
    
    /**
     * Closes the currently open instances of the supplied file.
     * @param datafile the data file.
     */
    void closeCurrentOpenInstances(DataFile datafile) {
        this.filepool.closeCurrentOpenInstances(datafile);
    }
    
    /**
     * Removes a datafile from the server. Assumes proper locks.
     * @param datafile the data file to remove.
     * @param reserve whether the fileid should be reserved for later use.
     */
    void removeDatafile(DataFile datafile, boolean reserve) {
        assert Thread.holdsLock(getConfigLock());

        int id = datafile.getFileid();
        // Only files bound to this node can have pages in the buffer pool.
        if (datafile.getSegment().isBoundTo(getNodeName())) {
            getBufferPool().removeAllPagesForFileid(id);
        }
        // With reserve set the slot stays occupied, so createDatafile will not hand the id out
        // again.
        if (!reserve) {
            datafiles[id] = null;
        }
    }

    /**
     * Returns a copy of the datafile table. Synchronizes using {@link #getConfigLock()}.
     * @return a copy of the datafiles.
     */
    DataFile[] getDatafiles() {
        synchronized (getConfigLock()) {
            // This is a shallow copy: the array is new, but the DataFile objects are shared.
            return this.datafiles.clone();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Removes the shutdown hook and closes the bootstrap, data and log files.
     */
    private void cleanupAtEnd() {
        // Runtime.removeShutdownHook throws IllegalStateException once the JVM is shutting down,
        // so the hook is left alone when cleanup runs in the hook thread itself.
        if (this.shutdownHook != null && Thread.currentThread() != this.shutdownHook) {
            Runtime.getRuntime().removeShutdownHook(this.shutdownHook);
        }
        try {
            closeBootstrapFile();
            this.filepool.closeAllInstances();
            if (this.logManager != null) {
                this.logManager.closeAllFiles();
            }
        } catch (IOException e) {
            // Ignore.
        }
    }
    
    /**
     * Increments the input value by one.
     * @param base the base number to increment.
     * @return the incremented number.
     */
    private static int incr(int base) {
        return base + 1;
    }
    
    /**
     * Check whether the provided license is valid. Throws an exception if it is not 
     * valid, returns if it is valid.
     */
    private void checkLicense() {
        String key = getLicenseKey();
        if ("".equals(key)) {
            // An empty key is rejected without calling the checker. A non-null result from
            // LicenseKeyCheck is the error message.
            throw new MinetraException(incr(300), "Please set a licensekey");
        }
        String checkResult = LicenseKeyCheck.checkLicense(key);
        if (checkResult != null) {
            throw new MinetraException(incr(300), checkResult);
        }
    }
    
    /**
     * Performs local authentication.
     * @param userName the user name (of an existing user).
     * @param password the password (in plain text).
     * @param databaseName (optional) database name. This argument is {@code null} for superuser login.
     * @param authSession (optional) used for updating authentication state in a pre-existing session.
     * @param prechecked {@code true} if the password has already been checked.
     */
    void authenticateLocal(String userName, String password, String databaseName, TransactionSession authSession, 
        boolean prechecked) {
        
        Assert.paramNotNull(userName, "userName");
        Assert.paramNotNull(password, "password");
        
        // A secondary never looks up passwords. Unless prechecked, the password must be a login
        // ticket made with the ticket paraphrase.
        if (!isPrimary()) {
            // Passwords are only checked on primary node.
            if (!prechecked) {
                LoginTicket.verifyTicket(password, getTicketParaphrase());
            }
            if (authSession != null) {
                if (userName.equals("superuser")) {
                    authSession.setCurrentDatabaseAndUser(0L, 0, null);
                    authSession.setDatabase(null);
                } else {
                    Database db = getDatabaseByName(databaseName);
                    long databasePage = db.getDatabasePage();
                    authSession.setCurrentDatabaseAndUser(databasePage, 0, null);
                    authSession.setDatabase(db);
                }
            }
        } else if (userName.equals("superuser")) {
            if (!prechecked) {
                if (!PasswordChecker.checkPassword(password, encryptedSuperUserPassword)) {
                    // A non-matching superuser password is accepted only as a login ticket,
                    // recognized by its "LOGIN_TICKET=" prefix.
                    if (!password.startsWith("LOGIN_TICKET=")) {
                        throw new MinetraException(304);
                    }
                    LoginTicket.verifyTicket(password, getTicketParaphrase());
                }
            }
            if (databaseName != null) {
                // Only database null is allowed for superuser.
                throw new MinetraException(313);
            }
            if (authSession != null) {
                authSession.setCurrentDatabaseAndUser(0L, 0, null);
                authSession.setDatabase(null);
            }
        } else {
            
            // On the primary the license is checked on every non-superuser login, but never for
            // the superuser.
            checkLicense();
            
            Database db = getDatabaseByName(databaseName);
            long databasePage = db.getDatabasePage();

            // Look up the user and check the password.
            final TransactionSession session = createSession();
            session.setSessionName("login");
            session.setCurrentDatabaseAndUser(databasePage, 0, null);
            session.setReadOnlyMode(true);
            session.begin();
            try {
                DatabaseImpl dbRef = session.getDatabaseInternal();
                User user = dbRef.getUserListInternal().getUserByName(userName);
                // An unknown user and a wrong password give the same error, 304.
                if (user == null || (!prechecked && !user.checkPassword(password))) {
                    throw new MinetraException(304);
                }
                if (authSession != null) {
                    int uid = user.getId();
                    int[] groupIds = null;
                    // User id 0 gets null groups. Every other user gets its group ids sorted
                    // ascending.
                    if (uid != 0) {
                        final int ngroups = user.getNumberOfGroups();
                        groupIds = new int[ngroups];
                        int i = 0;
                        for (Group g : user.groups()) {
                            groupIds[i++] = g.getId();
                        }
                        Arrays.sort(groupIds);
                    }
                    authSession.setCurrentDatabaseAndUser(databasePage, uid, groupIds);
                    authSession.setDatabase(db);
                }
            } finally {
                // The login lookup is read-only and is always rolled back.
                session.rollback();
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void authenticate(String userName, String password, String databaseName) {
        authenticateLocal(userName, password, databaseName, null, false);
    }
    
    /**
     * Waits until the oldest undo-LSN of the slave has become at least the provided value. Only
     * executed for slave nodes and no-op otherwise.
     * @param lsn the lsn to wait for.
     */
    void waitForGloballyOldestUndoLsnOnReplica(long lsn) {
        if (!isReplicationSlave()) {
            return;
        }
        getTransactionTable().waitForGloballyOldestUndoLSN(lsn);
    }
    
    /**
     * Returns the current oldest active transaction id.
     * @return the id.
     */
    long getOldestActiveTransactionId() {
        return getTransactionTable().getOldestActiveTransactionId();
    }
    
    /**
     * Returns the oldest LSN that may be undone by a replicator, i.e. the minimum of all undo LSNs of connected
     * replicators.
     * @return  the oldest undo LSN, {@link Long#MAX_VALUE} if no replicators are active.
     */
    long getOldestReplicatorUndoLSN() {
        long lsn = Long.MAX_VALUE;
        synchronized (replicators) {
            for (ReplicationMaster master : replicators.values()) {
                if (master != null) { // can be null when the replicator is not connected at the moment.
                    long replicatorLSN = master.getOldestUndoLSN();
                    // 0 means the replicator reported no undo LSN, so it is skipped. For example,
                    // 0, 500 and 300 give 300; no usable value leaves Long.MAX_VALUE.
                    if (replicatorLSN != 0L && replicatorLSN < lsn) {
                        lsn = replicatorLSN;
                    }
                }
            }
            return lsn;
        }
    }

    /**
     * Returns whether checkpointing should delete log files that are no longer needed.
     * @return {@code true} if log files should be deleted, otherwise {@code false}
     */
    boolean truncateLogOnCheckpoint() {
        // keepLogFiles is read without the lock. The backup count is read under it, since backup
        // changes it inside synchronized (this).
        if (keepLogFiles) {
            return false;
        }
        synchronized (this) {
            return this.backupsInProgress == 0;
        }
    }

    /**
     * Returns the next possible LSN for a snapshot.
     * @return the next possible snapshot LSN.
     */
    long getNextPossibleSnapshotLSN() {
        final ReplicationSlave slave;
        // The field is read once because turnReplicatorIntoMaster sets it to null.
        if (isReplicationSlave() && (slave = this.replicationSlave) != null) {
            return slave.getNextLSN();
        } else {
            return getLogManager().getNextLSN();
        }
    }

    /**
     * Return the license key.
     * @return the license key.
     */
    public String getLicenseKey() {
        synchronized (getConfigLock()) {
            return licenseKey;
        }
    }

    /**
     * Sets the license key.
     * @param key key to set.
     * @param redo set when re-initializing from bootstrap file.
     */
    void setLicenseKey(String key, boolean redo) {
        checkWritableFederation();
        Assert.paramNotNull(key, "licenseKey");
        // Only the primary persists the key, and it restores the old key if the rewrite fails. A
        // secondary only updates memory.
        if (isPrimary) {
            byte[] log = redo ? null : BootstrapLogRecords.setLicenseKey(key);
            synchronized (getConfigLock()) {
                String oldkey = licenseKey;
                licenseKey = key;
                MinetraException exc = rewriteBootstrapFile(log);
                if (exc != null) {
                    licenseKey = oldkey;
                    throw exc;
                }
            }
        } else {
            licenseKey = key;
        }
    }
    
    /**
     * Sets the super user password.
     * @param encrypted the super user password in encrypted form (see {@link PasswordChecker}).
     * @param redo set when re-initializing from bootstrap file.
     */
    void setSuperUserPassword(String encrypted, boolean redo) {
        checkWritableFederation();
        if (isPrimary) {
            // Redo passes null so the change is not logged again.
            byte[] log = redo ? null : BootstrapLogRecords.setSuperUserPassword(encrypted);
            synchronized (getConfigLock()) {
                String oldpw = encryptedSuperUserPassword;
                encryptedSuperUserPassword = encrypted;
                MinetraException exc = rewriteBootstrapFile(log);
                if (exc != null) {
                    encryptedSuperUserPassword = oldpw;
                    throw exc;
                }
            }
        } else {
            encryptedSuperUserPassword = encrypted;
        }
    }

    /**
     * Returns the password in encrypted form.
     * @return the encrypted super user password.
     */
    String getEncryptedSuperUserPassword() {
        return encryptedSuperUserPassword;
    }

    /**
     * Returns the ticket paraphrase.
     * @return the value used as ticket paraphrase.
     */
    String getTicketParaphrase() {
        // The paraphrase is the encrypted superuser password, so changing that password changes
        // what ticket generation and verification use.
        return getEncryptedSuperUserPassword();
    }

    void checkTermination(String[] replicatorIds, boolean wait) {
        // Check that no unknown replicator ids have been provided.
        if (replicatorIds != null && replicatorIds.length > 0) {
            // Every id is validated before anything waits. A registered replicator whose master is
            // null has not connected yet, and the loop below blocks until it does. Interrupts do
            // not end the wait but are restored afterwards.
            for (int i = 0; i < replicatorIds.length; i++) {
                if (!hasReplicationSlave(replicatorIds[i])) {
                    throw new MinetraException(100, 
                        "Replicator " + replicatorIds[i] + " has not been registered");
                }
            }
            // Wait for replication masters on this server to become available.
            boolean interrupted = false;
            synchronized (replicators) {
                for (int i = 0; i < replicatorIds.length; i++) {
                    while (replicators.get(replicatorIds[i]) == null) {
                        try {
                            replicators.wait();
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
        if (!isReadonlyFederation()) {
            // Suspend background threads and wait for active transactions to finish.
            getIndexCleaner().suspend();
            getSegmentCleaner().suspend();
            // New transactions are refused from here on. Without wait, active transactions make
            // this undo the suspension in reverse order and fail with 408, describing them.
            getTransactionTable().setDisallowNewTransactions(true);
            if (wait) {
                getTransactionTable().waitForNoMoreTransactions();
            } else {
                final StringBuilder transactionInfo = new StringBuilder();
                if (getTransactionTable().hasTransactions(transactionInfo)) {
                    // Transactions are active, undo what we did, then return message.
                    getTransactionTable().setDisallowNewTransactions(false);
                    getSegmentCleaner().resume();
                    getIndexCleaner().resume();
                    throw new MinetraException(408, transactionInfo.toString());
                }
            }
        }
    }

    /**
     * Waits for the given replicators to have received the last checkpoint.
     * @param replicatorIds the replicators to wait for.
     * @param lastCheckpointLSN the LSN of the last checkpoint.
     */
    private void waitForReplicators(String[] replicatorIds, long lastCheckpointLSN) {
        for (int i = 0; i < replicatorIds.length; i++) {
            ReplicationMaster master = this.replicators.get(replicatorIds[i]);
            // A replicator that disconnected after checkTermination fails the shutdown with 2006.
            if (master == null) {
                throw new MinetraException(
                    2006,
                    new IOException("Replicator " + replicatorIds[i] + " disconnected"));
            } else {
                master.waitForCheckpoint(lastCheckpointLSN);
            }
        }
    }

    /**
     * Final steps in termination, assumes {@link #checkTermination(String[], boolean)} was called before.
     * @param replicatorIds (optional)
     */
    @Override
    void doTerminate(String[] replicatorIds) {
        if (!isReadonlyFederation()) {
            // Background workers, the replication slave and the transaction table stop first, then
            // the checkpointer and flusher. This way nothing writes while the final checkpoint is
            // taken, or the log is forced on a replicator. Masters are terminated only after the
            // named replicators received that checkpoint, and uponCleanShutdown comes last.
            this.indexCleaner.terminate();
            this.segmentCleaner.terminate();
            if (replicationSlave != null) {
                replicationSlave.terminate();
            }
            transactionTable.terminate();
            logManager.terminateCheckpointer();
            getBufferPool().terminateFlusher();
            if (isReplicationSlave()) {
                // Force the log.
                this.logManager.forceUnconditionally();
            } else {
                // Do a checkpoint.
                long lastCheckpointLSN = this.logManager.checkpoint();
                if (replicatorIds != null) {
                    waitForReplicators(replicatorIds, lastCheckpointLSN);
                }
            }
            for (ReplicationMaster master : this.replicators.values()) {
                if (master != null) { // can be null at the moment that the replicator is not connected.
                    master.terminate();
                }
            }
            this.logManager.uponCleanShutdown();
        }
        cleanupAtEnd();
    }

    public void suspendAsyncThreads() {
        this.indexCleaner.suspend();
        this.segmentCleaner.suspend();
    }

    public void resumeAsyncThreads() {
        this.indexCleaner.resume();
        this.segmentCleaner.resume();
    }

    public void doTerminateExternalIndexes() {
        this.allLuceneIndexesManager.shutdown(false);
    }

    @Override
    void doHalt() {
        // Unlike doTerminate, nothing is checkpointed or waited for, and queued cleaner work is
        // kept. The null checks cover a read-only federation and a start that failed before these
        // were built.
        try {
            
            // Halt all the replication masters, without waiting for checkpoints.
            for (ReplicationMaster master : this.replicators.values()) {
                if (master != null) { // can be null when the replicator is not connected at the moment.
                    master.halt();
                }
            }
            
            // Shut down the Lucene indexes.
            if (allLuceneIndexesManager != null) {
                allLuceneIndexesManager.shutdown(true);
            }
            
            // Halt these threads but do not clean the queues.
            if (indexCleaner != null) {
                this.indexCleaner.halt();
            }
            if (segmentCleaner != null) {
                this.segmentCleaner.halt();
            }
            
            
            if (replicationSlave != null) {
                replicationSlave.halt();
            }
            if (transactionTable != null) {
                this.transactionTable.terminate();
            }
            if (logManager != null) {
                this.logManager.haltCheckpointer();
            }
        } finally {
            // Dirty pages are not flushed here.
            cleanupAtEnd();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void printSessionInformation(PrintWriter pw) {
        checkServerNotTerminated();
        getTransactionTable().printSessionInformation(pw);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void printSessionInformation(String nodeName, PrintWriter pw) {
        // For null or "primary" this prints this server's own table. Any other name prints
        // nothing.
        if (nodeName == null || nodeName.equals("primary")) {
            getTransactionTable().printSessionInformation(pw);
        }
    }

    /**
     * Returns the current schema version.
     * @return the current schema version.
     */
    public String retrieveSchemaVersion() {
        return schemaVersion;
    }

    /**
     * Returns the current maximum numbers of concurrent open data files.
     * @return the maximum number of concurrent open data files.
     */
    public int getMaxOpenDataFiles() {
        return this.filepool.getMaxOpenDataFiles();
    }

    /**
     * Sets the current maximum number of concurrent open data files.
     * @param numFiles maximum number of concurrent open data files.
     */
    public void setMaxOpenDataFiles(int numFiles) {
        this.filepool.setMaxOpenDataFiles(numFiles);
    }
    
    /**
     * Gets the current namebase cache generation.
     * @return the namebase cache generation.
     */
    int getNamebaseCacheGeneration() {
        return this.namebaseCacheGeneration.get();
    }
    
    /**
     * Increments the current namebase cache generation, clearing the namebase cache.
     */
    void incrementNamebaseCacheGeneration() {
        this.namebaseCacheGeneration.incrementAndGet();
        getNamebaseCache().clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enableJavaAuthentication(String configurationEntry, 
        MinetraNameHandlerIf  nameHandler, Configuration configuration) {
        Assert.paramNotNull(nameHandler, "nameHandler");
        jaasConfiguration = configuration;
        jaasConfigurationEntry = configurationEntry;
        jaasNameHandler = nameHandler;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void disableJavaAuthentication() {
        jaasConfiguration = null;
        jaasConfigurationEntry = null;
        jaasNameHandler = null;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean usesJavaAuthentication() {
        // JAAS counts as enabled whenever a name handler is set, whatever the configuration.
        if (jaasNameHandler != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Gets the JAAS configuration.
     * @return Returns the jaasConfiguration.
     */
    Configuration getJaasConfiguration() {
        return jaasConfiguration;
    }

    /**
     * Gets the JAAS configuration entry.
     * @return Returns the jaasConfigurationEntry.
     */
    String getJaasConfigurationEntry() {
        return jaasConfigurationEntry;
    }
    
    /**
     * Gets the JAAS name handler.
     * @return Returns the jaasNameHandler.
     */
    MinetraNameHandlerIf getJaasNameHandler() {
        return jaasNameHandler;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasRegisteredReplicator() {
        synchronized (this.replicators) {
            return !this.replicators.isEmpty();
        }
    }
    
    /**
     * Whether this is a replication slave.
     * @return whether this server is a replication slave.
     */
    boolean isReplicationSlave() {
        // A replica being turned into a master still counts as a slave until the switch completes.
        if (this.replicationState != REPLICATION_STATE_MASTER) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * If this is a replication slave then throw an exception.
     */
    void checkNotReplicator() {
        if (isReplicationSlave()) {
            throw new MinetraException(8009);
        }
    }
    
    /**
     * Checks that no replication listener thread is associated with this instance.
     */
    void checkNoReplicatorSlaveConnectionThread() {
        if (this.replicationSlave != null) {
            this.replicationSlave.checkNoReplicatorSlaveConnectionThread();
        }
    }
    
    /**
     * Whether a replication slave exists with a given name.
     * @return <code>true</code> replication slave exists.
     */
    boolean hasReplicationSlave(String name) {
        synchronized (this.replicators) {
            return this.replicators.containsKey(name);
        }
    }
    
    /**
     * Associate a replication master thread instance with a given replicator name.
     * @param id the id of the replicator to connect.
     * @param master the replication master.
     */
    void connectReplicator(String id, ReplicationMaster master) {
        checkServerNotTerminated();
        synchronized (this.replicators) {
            // Ids that were never registered are not stored. notifyAll wakes checkTermination
            // calls waiting for this replicator.
            if (this.replicators.containsKey(id)) {
                this.replicators.put(id, master);
                this.replicators.notifyAll();
            }
        }
        // Signal current replicator states.
        synchronized (this.replOldestOpenLogFiles) {
            // The new master is sent every oldest-open-log-file value known so far.
            for (Map.Entry<String,Integer> entry : this.replOldestOpenLogFiles.entrySet()) {
                master.sendCloseLogFileRequest(entry.getKey(), entry.getValue().intValue());
            }
        }

    }
    
    /**
     * Disconnects the association between a replicator ID and a replication master thread instance.
     * @param id the id of the replicator to disconnect.
     * @param master the replication master.
     */
    void disconnectReplicator(String id, ReplicationMaster master) {
        synchronized (this.replicators) {
            if (this.replicators.containsKey(id)) {
                // The id stays registered, with a null master.
                this.replicators.put(id, null);
            }
        }
        // The departing master's oldest undo LSN, if it has one, is passed to the transaction
        // table.
        long oldestUndoLSN = master.getOldestUndoLSN();
        if (oldestUndoLSN != 0L) {
            getTransactionTable().notifyNewOldestUndoLSN(oldestUndoLSN);
        }
    }
    
    /**
     * Finds a (connected) replication master by id. The result can be {@code null} when nothing is
     * connected at the moment.
     * @param id the id of the replicator.
     * @return the registered replicator.
     */
    ReplicationMaster getReplicationMaster(String id) {
        synchronized (this.replicators) {
            return this.replicators.get(id);
        }
    }
    
    /**
     * Registers a replicator.
     * @param id the id of the replicator.
     */
    void registerReplicator(String id) {
        synchronized (getConfigLock()) {
            // The lock order is config lock, then replicators; unregisterReplicator uses the same
            // order.
            synchronized (this.replicators) {
                if (this.replicators.containsKey(id)) {
                    throw new MinetraException(106, id);
                }
                this.replicators.put(id, null);
            }
            MinetraException exc = rewriteBootstrapFile();
            if (exc != null) {
                throw exc;
            }
            // A replicator that has not reported yet counts as log file 0, so registering pins all
            // log files until it reports.
            redetermineOpenLogFiles();
        }
    }
    
    /**
     * Unregisters a replicator.
     * @param id the id of the replicator.
     */
    void unregisterReplicator(String id) {
        boolean ok = false;
        synchronized (getConfigLock()) {
            synchronized (this.replicators) {
                if (this.replicators.containsKey(id)) {
                    this.replicators.remove(id);
                    ok = true;
                }
            }
            if (ok) {
                MinetraException exc = rewriteBootstrapFile();
                if (exc != null) {
                    throw exc;
                }
                redetermineOpenLogFiles();
                return;
            }
        }
        throw new MinetraException(100, 
            "Replicator " + id + " has not been registered");
    }

    /**
     * Returns an iterator over the current replicators.
     * @return the current replicators.
     */
    IterableIterator<String> getReplicators() {
        synchronized (this.replicators) {
            return IteratorWrapper.wrap(Collections.unmodifiableList(
                new ArrayList<String>(this.replicators.keySet()))
                .iterator());
        }
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public String[] getReplicationMasterAndId() {
        if (isReplicationSlave()) {
            return this.replicationSlave.getReplicationMasterAndId();
        } else {
            // A master returns two nulls.
            return new String[2];
        }
    }
    
    /**
     * Records the oldest log file a replicator keeps open and passes the message on.
     * @param replId the id of the replicator.
     * @param openLogFile the log file that must be kept open.
     * @param fromMaster whether this message arrived from the master (<code>true</code>)
     * or from a replicator that is connected directly (<code>false</code>).
     */
    void receiveReplicatorLogFileMessage(String replId, int openLogFile, boolean fromMaster) {
        this.replOldestOpenLogFiles.put(replId, Integer.valueOf(openLogFile));
        redetermineOpenLogFiles();
        // On a master, and for messages from the upstream master, the value goes to every
        // connected replicator. A replica passes a message from a directly connected replicator up
        // to its own master.
        if (fromMaster || !isReplicationSlave()) {
            synchronized (this.replicators) {
                for (ReplicationMaster master : this.replicators.values()) {
                    if (master != null) { // can be null when the replicator is not connected at the moment.
                        master.sendCloseLogFileRequest(replId, openLogFile);
                    }
                }
            }
        } else {
            // If a replication slave, pass it to master.
            this.replicationSlave.sendCloseLogFileRequest(replId, openLogFile);
        }
    }
    
    /**
     * Redetermine the oldest log file that must be kept open by replicators.
     */
    void redetermineOpenLogFiles() {
        // This is the minimum over registered replicators, with an unreported one counting as 0;
        // values for unregistered ids are ignored. For example, reports 7 and 4 give 4, 7 and none
        // give 0, and no replicators give Integer.MAX_VALUE.
        int oldest = Integer.MAX_VALUE;
        synchronized (this.replicators) {
            for (String id : this.replicators.keySet()) {
                Integer openObj = this.replOldestOpenLogFiles.get(id);
                int open = openObj == null ? 0 : openObj.intValue();
                if (open < oldest) {
                    oldest = open;
                }
            }
        }
        getLogManager().setOldestReplicatorLogFile(oldest);
    }
    
    /**
     * Waits for the specified LSN time-stamp if this server is a replication slave.
     * @param lsn the LSN to wait for.
     * @return @code{true}, if the timestamp was found, else @code{false}.
     */
    boolean waitForTimeStamp(long lsn, long timeout) {
        if (isReplicationSlave()) {
            return this.replicationSlave.waitForTimeStamp(lsn, timeout);
        }
        // A non-replica has nothing to wait for.
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void reconfigureReplicator(String master, String replicatorId) {
        if (master == null && replicatorId == null) {
            turnReplicatorIntoMaster();
        } else {
            if (master == null || replicatorId == null) {
                throw new MinetraException(
                    100, 
                    "master and replicatorId must both or neither be null");
            }
            // Only a plain replica can be redirected. One that is being turned into a master is
            // refused as well.
            if (this.replicationState != REPLICATION_STATE_REPLICA) {
                throw new MinetraException(100, "Cannot turn master into replica");
            }
            this.replicationSlave.reconfigureReplicator(master, replicatorId);
            // Reflect the change in the server master and replication id.
            getDriver().resetReplicationMasterAndId(master, replicatorId);
        }
    }
    
    /**
     * Turn this replication slave into a replication master.
     */
    private void turnReplicatorIntoMaster() {
        if (this.replicationState == REPLICATION_STATE_MASTER) {
            throw new MinetraException(100, 
                "Server is already a master");
        }
        if (this.replicationState == REPLICATION_STATE_TRANSFORMING) {
            throw new MinetraException(100, 
                "Server is already being turned into a master");
        }
        // The intermediate state rejects a second promotion and keeps isReplicationSlave true
        // while the slave hands over.
        this.replicationState = REPLICATION_STATE_TRANSFORMING;
        getDriver().resetReplicationMasterAndId(null, null);
        this.replicationSlave.turnReplicatorIntoMaster();
        redetermineOpenLogFiles();
        this.replicationState = REPLICATION_STATE_MASTER;
        this.replicationSlave = null;
        // The replica start never launched these, so they start now.
        getLogManager().startCheckpointer();
        getIndexCleaner().start();
    }
    
    /** Whether disk writes are currently suspended. */
    private final AtomicBoolean diskWritesSuspended = new AtomicBoolean();
    
    /**
     * Suspend writes to the data, log or Lucene index files.
     *
     * @param options option flags: 1 flushes the cache, 2 makes a checkpoint, 4 syncs all files.
     */
    void suspendDiskWrites(int options) {
        // getAndSet rejects a second suspension without a resume in between.
        if (diskWritesSuspended.getAndSet(true)) {
            throw new MinetraException(100, "Disk writes are already suspended");
        }
        allLuceneIndexesManager.suspendDiskWritesEnter();
        final boolean flushCache = (options & 1) != 0;
        final boolean checkpoint = (options & 2) != 0;
        final boolean sync = (options & 4) != 0;
        getBufferPool().suspendDiskWrites(flushCache);
        getLogManager().suspendDiskWrites(checkpoint);
        if (sync) {
            syncAllFiles(true);
            getLogManager().sync();
        }
    }

    /**
     * Resume writes to the data, log or Lucene index files.
     */
    void resumeDiskWrites() {
        allLuceneIndexesManager.suspendDiskWritesLeave();
        getBufferPool().resumeDiskWrites();
        getLogManager().resumeDiskWrites();
        // The flag clears last, after every component has resumed.
        diskWritesSuspended.set(false);
    }
    
    /**
     * Return whether writes to the data, log or index files were suspended.
     * @return whether disks writes are suspended.
     */
    boolean isDiskWritesSuspended() {
        return diskWritesSuspended.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Map<String,Number> createStatisticsMap() {
        return new LocalStatisticsMap(this);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    Map<String,Number> createStatisticsMap(String nodeName) {
        Map<String,Number> statisticsMap = null;
        // Any other node name gives null.
        if (nodeName.equals("primary")) {
            statisticsMap = createStatisticsMap();
        }
        return statisticsMap;
    }
    
    /**
     * Retrieve whether locks store a stack trace when they are acquired.
     * @return {@code true} if locks keep a stack trace of the threads holding the lock.
     */
    @Override
    public boolean getStoreStackTraceInLock() {
        return getLockManager().getStoreStackTraceInLock();
    }
    
    /**
     * Set whether locks store a stack trace when they are acquired.
     * @param storeStackTraceInLock {@code true} if locks should keep a stack trace
     * of the threads holding the lock, {@code false} otherwise.
     */
    @Override
    public void setStoreStackTraceInLock(boolean storeStackTraceInLock) {
        getLockManager().setStoreStackTraceInLock(storeStackTraceInLock);
    }
    
    @Override
    public void suspendNewReadOnlyTransactions(String nodeName) {
        // A null node name applies to this node. Another node's name is ignored.
        if (nodeName != null && !nodeName.equals(getNodeName())) {
            return;
        }
        detachLock.lock();
        try {
            if (suspendNewReadOnlyTransactions) {
                throw new MinetraException(
                        9103,
                        "Only one transaction at a time is allowed to suspend " + 
                        "the creation of new read-only transactions");
            }
            suspendNewReadOnlyTransactions = true;
            // This waits until no read-only transactions remain, woken by
            // signalNoReadOnlyTransactions.
            while (transactionTable.hasReadOnlyTransactions()) {
                try {
                    canProceedDetachTransaction.await();
                } catch (InterruptedException e) {
                    throw new MinetraInterruptedException(e);
                }
            }
        } finally {
            detachLock.unlock();
        }
    }

    @Override
    public void resumeNewReadOnlyTransactions(String nodeName, long transactionId, String detachPoint) {
        if (nodeName != null && !nodeName.equals(getNodeName())) {
            return;
        }
        detachLock.lock();
        try {
        	// A resume without a prior suspension does nothing. The detach point is recorded
        	// against the transaction id in detachingSegments.
        	if (suspendNewReadOnlyTransactions) {
	            suspendNewReadOnlyTransactions = false;
	            if (detachPoint != null) {
	                detachingSegments.put(transactionId, detachPoint);
	            }
	            // This wakes threads blocked in waitReadOnlySuspensionIfNecessary.
	            canProceedNewReadOnlyTransaction.signalAll();
        	}
        } finally {
            detachLock.unlock();
        }
    }

	void waitReadOnlySuspensionIfNecessary() {
		detachLock.lock();
		try {
			while (suspendNewReadOnlyTransactions) {
				try {
					canProceedNewReadOnlyTransaction.await();
				} catch (InterruptedException e) {
					throw new MinetraInterruptedException(e);
				}
			}
		} finally {
			detachLock.unlock();
		}
	}

	void signalNoReadOnlyTransactions() {
	    // The volatile flag avoids signalling when nothing is suspended. Condition.signalAll
	    // throws IllegalMonitorStateException unless the caller holds detachLock (see
	    // getDetachLock).
	    if (suspendNewReadOnlyTransactions) {
	        canProceedDetachTransaction.signalAll();
	    }
	}

	public void flushAllDirtyPages(boolean redo) {
		// Outside redo, the segment cleaner is quiesced and the index queue purged before
		// flushing, and a checkpoint follows the flush. Redo only flushes.
		if (!redo) {
			checkServerNotTerminated();
			getSegmentCleaner().quiesce(this);
			getIndexCleaner().purgeQueue();
		}
	    flushAllDirtyPagesWithoutThreadsProcessing(redo);
	}
	
	public void flushAllDirtyPagesWithoutThreadsProcessing(boolean redo) {
        getBufferPool().flushAllDirtyPages();
        if (!redo) {
            getLogManager().checkpoint();
        }
	}
    
    /**
     * Switches to a new log-file for the passed node if necessary, when the LSN is beyond the next LSN.
     * @param nodeName the name of the node.
     * @param lsn the requested LSN.
     */
    @Override
    public void switchLogIfNecessary(String nodeName, long lsn) {
        if (!getNodeName().equals(nodeName)) {
            return;
        }
        // Only an LSN beyond the next LSN can require a switch.
        if (lsn > getNextLSN()) {
            getLogManager().switchLogFileIfNecessary(lsn);
        }
    }

    /**
     * Switches to a new log-file for the passed node if necessary.
     * @param nodeName the name of the node.
     */
    @Override
    public void switchLogIfNecessary(String nodeName) {
        if (!getNodeName().equals(nodeName)) {
            return;
        }
        getLogManager().switchLogFileIfNecessary();
    }

    /**
     * Switches to a new log-file for the local node if necessary.
     * @param lsn the requested LSN.
     */
    @Override
    void switchLogFileIfNecessary(long lsn) {
        switchLogIfNecessary(getNodeName(), lsn);
    }

    /**
     * Switches to a new log-file for the local node if necessary.
     */
    @Override
    void switchLogFileIfNecessary() {
        switchLogIfNecessary(getNodeName());
    }
    
    /**
     * Returns the ids of all prepared or heuristically completed XA transactions.
     * @return the XA transaction ids.
     */
    public Xid[] getPreparedOrHeristicallyCompletedXaTransactionsXids() {
        return getTransactionTable().getPreparedOrHeuristicallyCompletedXaTransactionsXids();
    }
    
    /**
     * Commits a recovered prepared XA transaction.
     * @param xid the XA transaction to commit.
     */
    public void commitRecoveredXATransaction(Xid xid) throws XAException {
        Session t = getTransactionTable().getPreparedXaTransaction(xid);
        // A transaction that is not prepared gives XA_HEURRB if it was heuristically rolled back,
        // and XAER_NOTA otherwise.
        if (t == null) {
            if (getTransactionTable().checkInHeuristicallyAbortedTransaction(xid)) {
                // Transaction was heuristically rolled back.
                throw new XAException(XAException.XA_HEURRB);
            } else {
                // Unknown transaction.
                throw new XAException(XAException.XAER_NOTA);
            }
        } else {
            t.waitedJoin();
            try {
                t.commit();
            } catch (MinetraException xe) {
                // 400 maps to XA_HEURRB without another rollback. Other MinetraExceptions roll back
                // and pass through, and anything else rolls back and becomes XAER_RMFAIL with the
                // cause. An exception thrown inside a catch clause is not caught by the later
                // catch (Throwable) of the same try.
                if (xe.getErrorCode() == 400) {
                    final XAException xa = new XAException(XAException.XA_HEURRB);
                    throw xa;
                }
                try {
                    t.rollback();
                } catch (Throwable e) {
                    // Ignored
                }
                throw xe;
            } catch (Throwable e) {
                try {
                    t.rollback();
                } catch (Throwable e2) {
                    // Ignored
                }
                XAException xa = new XAException(XAException.XAER_RMFAIL);
                xa.initCause(e);
                throw xa;
            } finally {
                // The session is terminated on every path.
                t.terminate();
            }
        }
    }
    
    /**
     * Rollback a recovered prepared XA transaction.
     * @param xid the XA transaction to rollback.
     */
    public void rollbackRecoveredXATransaction(Xid xid) throws XAException {
        Session t = getTransactionTable().getPreparedXaTransaction(xid);
        if (t == null) {
            if (getTransactionTable().checkInHeuristicallyAbortedTransaction(xid)) {
                // Transaction was heuristically rolled back.
                throw new XAException(XAException.XA_HEURRB);
            } else {
                // Unknown transaction.
                throw new XAException(XAException.XAER_NOTA);
            }
        } else {
            t.waitedJoin();
            try {
                t.rollback();
            } catch (MinetraException xe) {
                // The mapping is the same as for commit, but no second rollback is attempted.
                if (xe.getErrorCode() == 400) {
                    XAException xa = new XAException(XAException.XA_HEURRB);
                    throw xa;
                }
                throw xe;
            } catch (Throwable e) {
                XAException xa = new XAException(XAException.XAER_RMFAIL);
                xa.initCause(e);
                throw xa;
            } finally {
                t.terminate();
            }
        }
    }
    
    /**
     * Forgets a recovered heuristically completed XA transaction.
     * @param xid the XA transaction to forget.
     */
    public void forgetRecoveredXaTransaction(Xid xid) throws XAException {
        boolean removed = getTransactionTable().removeHeuristicallyAbortedTransaction(xid);
        // Only heuristically aborted transactions can be forgotten.
        if (!removed) {
            // Unknown transaction.
            throw new XAException(XAException.XAER_NOTA);
        }
    }
 	
    /**
     * Set the tracing of the log. Debug method
     * @param value whether to set debugging mode on the log.  
     */
    public void setDebugMode(boolean value) {
        this.logManager.setDebugMode(value);
    }
    
    /**
     * Create the checkpoint. Debug method
     */
    public void createCheckpoint() {
        this.logManager.createCheckpoint();
    }

    public void destroyCheckpointer() {
        this.logManager.destroyCheckpointer();
    }
    
    /**
     * Add a node to the current federation
     * @param nodeName name of the node
     * @param host host of the node
     * @param port port of the node
     * @param logPath log file path
     */
    void addNode(String nodeName, String host, int port, String logPath) {
    	synchronized (getConfigLock()) {
    		checkNodeInfo(nodeName, host, port, true);
    		String path = null;
            // For node "n2": no path gives "n2_log", and "/logs/" gives "/logs" + separator +
            // "n2_log". The path is resolved through getFileForPath.
            if (logPath == null || "".equals(logPath)) {
                path = nodeName + "_log";
            } else {
                path = logPath;
                if (path.endsWith("\\") || path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
                path += File.separator + nodeName + "_log";
            }
            // The new log id is the creation time in milliseconds.
            long newLogId = System.currentTimeMillis();
            Node node = new Node(nodeName, host, path, newLogId,
                getKeepLogFiles(), port, false, this.serverId);
            this.nodes.put(nodeName, node);
            // Only the primary creates the log directory and persists the node, and a failed
            // rewrite removes both again. A secondary only updates memory.
            if (isPrimary) {
            	LogManager.createLogDirectory(getFileForPath(path), getPageSize(), newLogId);
            	MinetraException exc = rewriteBootstrapFile();
            	if (exc != null) {
            		this.nodes.remove(nodeName);
            		LogManager.deleteLogDirectory(getFileForPath(path));
            		throw exc;
            	}
            }
		}
    }
    
    /**
     * Remove an existing node from the current federation
     * @param nodeName name of the node to be removed
     */
    void removeNode(String nodeName) {
    	if (nodeName.equals("primary")) {
    		throw new MinetraException(100,
    			"Cannot remove primary node");
    		}

    	synchronized (getConfigLock()) {
			// Check whether there are segments still bound to this node
    		for (Database database : this.databases.values()) {
    			for (Segment segment : database.getSegments()) {
    				// A node still bound to any segment cannot be removed (9618).
    				if (segment.isBoundTo(nodeName)) {
    					throw new MinetraException(
    						9618, nodeName, segment.getId());
    				}
    			}
			}

			Node node = null;
			if (this.nodes.containsKey(nodeName)) {
				node = this.nodes.remove(nodeName);
			} else {
				throw new MinetraException(9501, nodeName);
			}
			
			if (isPrimary()) {
				MinetraException exc = rewriteBootstrapFile();
				if (exc != null) {
					this.nodes.put(nodeName, node);
					throw exc;
				}
				// Delete files only after bootstrap file has been rewritten 
				LogManager.deleteLogDirectory(getFileForPath(node.getLogPath()));
			}
		}
    }
    
    /**
     * Copy file from srcFile to dstFile
     * @param srcFile file to be copied
     * @param dstFile file to copy to
     */
    void copyFile(File srcFile, File dstFile) {
        try {
            final FileInputStream in = new FileInputStream(srcFile);
            FileOutputStream out = new FileOutputStream(dstFile);
            final byte[] buf = new byte[1024 * 16];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (FileNotFoundException e) {
            throw new MinetraException(2007, e);
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Update an existing node from the current federation.
     * @param nodeName node name to be updated
     * @param host new host of the node
     * @param port new port of the node
     * @param logPath the new log path
     * @param startup whether this is called during startup
     */
    void updateNode(String nodeName, String host, int port, String logPath, 
        boolean startup) {
    	// The primary entry may change only at startup, through setPrimaryServerAddress.
    	if (nodeName.equals("primary") && !startup) {
    		throw new MinetraException(
                100,
    			"Cannot update primary node");
    	}

    	synchronized (getConfigLock()) {
    		synchronized (this.nodes) {
				Node node = this.nodes.get(nodeName);
				if (node == null) {
					throw new MinetraException(9501, nodeName);
				}
				checkNodeInfo(nodeName, host, port, false);

                String oldHost = node.getHost();
                int oldPort = node.getPort();
                String oldLogPath = node.getLogPath();

                node.setHost(host);
                node.setPort(port);

                // A trailing separator is trimmed and separator + node + "_log" appended, but only
                // when the trimmed path differs from the stored one. A null or empty path keeps
                // the old log path.
                String path = logPath;
                if (path != null && !"".equals(path)) {
                    if (path.endsWith("\\") || path.endsWith("/")) {
                        path = path.substring(0, path.length() - 1);
                    }
                    if (!path.equals(oldLogPath)) {
                        path += File.separator + nodeName + "_log";
                        node.setLogPath(path);
                    }
                }

                if (isPrimary()) {
                    MinetraException exc = rewriteBootstrapFile();
                    if (exc != null) {
                        // A failed rewrite restores host, port and, when a path was given, the log
                        // path.
                        node.setHost(oldHost);
                        node.setPort(oldPort);
                        if (logPath != null && !"".equals(logPath)) {
                            node.setLogPath(oldLogPath);
                        }
                        throw exc;
                    }
                }

                // After the rewrite the log files are copied, not moved, so the old directory
                // remains. The isDirectory check covers mkdirs failing because the directory
                // appeared concurrently.
                if (path != null && !"".equals(path) && !path.equals(oldLogPath)) {
                    File newLogDirectory = getFileForPath(path);
                    if (newLogDirectory.exists()) {
                        if (!newLogDirectory.isDirectory()) {
                            throw new MinetraException(100,
                                newLogDirectory.getAbsolutePath() + " is not a directory");
                        }
                    } else {
                        if (!newLogDirectory.mkdirs() && !newLogDirectory.isDirectory()) {
                            throw new MinetraException(100,
                                "Could not create " + newLogDirectory.getAbsolutePath());
                        }
                    }
                    File oldLogDirectory = getFileForPath(oldLogPath);
                    for (File file : oldLogDirectory.listFiles()) {
                        String srcFileName = file.getName();
                        File dstFile = getFileForPath(path + File.separator + srcFileName);
                        copyFile(file, dstFile);
                    }
                }
            }
		}
    }

    /**
     * Check the correctness of the node information
     * @param nodeName node name to be checked
     * @param host host to be checked
     * @param port port to be checked
     * @param add boolean tag to show if it is an add or update operation
     */
    private void checkNodeInfo(
        String nodeName, String host, int port, boolean add) {
    	
    	if (add) {
	    	// Names must be new, made of letters and digits only (at least one), and not equal
	    	// another name when case is ignored. The host must resolve, and the port must lie in 1
	    	// to 65535.
	    	if (this.nodes.containsKey(nodeName)) {
	    		throw new MinetraException(9502, nodeName);
	        }
	    	
	    	// Check the node name contains only a-z, A-Z and 0-9 characters
	        if (Pattern.matches("[a-zA-Z0-9]++", nodeName) == false) {
	        	throw new MinetraException(
                    9506, "Cannot use the characters other than " +
	        		                      "a-z, A-Z and 0-9 in server node name");
	        }
    	}

        // Check that the host is valid
        try {
            InetAddress.getByName(host);
        } catch (UnknownHostException e) {
        	throw new MinetraException(2008, e);
        }

        if (port > 65535 || port < 1) {
        	throw new MinetraException(9508, "Cannot use a port number out of the range 1~65535");
        }
        
        try {
            // Check that the host/port combination is not already occupied by an open server node
        	// or by another existing server node
            if (MinetraInetAddress.onSameHost(InetAddress.getByName(host))) {
                for (ServerSocket ss : getListenerThreads()) {
                    if (port == ss.getLocalPort() && !getNodeName().equals(nodeName)) {
                        throw new MinetraException(
                            9509,
                            host + ":" + port + " is already occupied by another server node");
                    }
                }
            }

            for (Map.Entry<String,Node> entry :this.nodes.entrySet()) {
                final String key = entry.getKey();
                if (add && key.equalsIgnoreCase(nodeName)) {
                    throw new MinetraException(9507,
                        "Cannot add a server node with name \"" + nodeName 
                            + "\" since it equals another existing server node name "
                            + "\"" + key + "\" by ignoring case");
                }
                final Node value = entry.getValue();
                // The primary entry is skipped because its address uses the listening port, not
                // the stored one (see getAddressForNode). An update may keep the node's own host
                // and port.
                if (!value.isPrimary()
                    && InetAddress.getByName(value.getHost()).equals(InetAddress.getByName(host))
                    && value.getPort() == port) {
                    if (add || !nodeName.equals(key)) {
                        throw new MinetraException(9509,
                            host + ":" + port + " is already occupied by another server node");
                    }
                }
            }
        } catch (UnknownHostException e) {
            throw new MinetraException(2008, e);
        }
    }

    @Override
    protected Set<String> getNodeNames() {
        Set<String> result = new HashSet<String>();
        // This returns a snapshot copy taken under the nodes lock.
        synchronized (this.nodes) {
            Iterator<Node> valueIterator = this.nodes.values().iterator();
            int count = this.nodes.size();
            for (int index = 0;index < count;index++) {
                Node node = valueIterator.next();
                result.add(node.getName());
            }
            return result;
        }
    }
    
    Node getRegisteredNode(String nodeName) {
        synchronized (this.nodes) {
            checkNodeExists(nodeName);
            return this.nodes.get(nodeName);
        }
    }

    void checkIsPrimary() {
        if (!isPrimary) {
            throw new MinetraException(
                9500, "Cannot perform the operation on a non-primary node");
        }
    }
    
    void checkNodeExists(String nodeName) {
        synchronized (this.nodes) {
            if (!this.nodes.containsKey(nodeName)) {
                throw new MinetraException(
                    9501, "Server node name not registered: " + nodeName);
            }
        }
    }
    
    int getNumberOfNodes() {
        synchronized (this.nodes) {
            return this.nodes.size();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<MinetraNodeServerInfoIf> getAllNodeServerInfo() {
        List<MinetraNodeServerInfoIf> nodeInfoList = Lists.newArrayList();
        for (Node nodeEntry : this.nodes.values()) {
            // The primary is left out of the list.
            if (nodeEntry.getName().equals("primary")) {
                continue;
            }
            MinetraNodeServerInfoIf nodeInfo = new NodeServerInfo(nodeEntry.getName(), nodeEntry.getHost(), 
                    nodeEntry.getPort(), nodeEntry.getLogPath());
            nodeInfoList.add(nodeInfo);
        }
        return nodeInfoList;
    }

    @Override
    protected String getAddressForNode(String nodeName, boolean ssl) {
        Node node = getRegisteredNode(nodeName);
        try {
            String addr = (ssl ? "xhives://" : "minetra://") + InetAddress.getByName(node.getHost()).getHostAddress() + ":";
            addr += nodeName.equals("primary") ? getListeningPort() : node.getPort();
            return addr;
        } catch (UnknownHostException e) {        
            throw new MinetraException(2008, e);
        }
    }

    /**
     * Gets the segment a certain file belongs to.
     * @param fileid the fileid.
     * @return the segment.
     */
    protected Segment getSegmentForFileid(int fileid) {
        if (fileid < this.datafiles.length && this.datafiles[fileid] != null) {
            return this.datafiles[fileid].getSegment();
        } else {
            throw new MinetraException(2, 
                "No file found for file id " + fileid);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPrimary() {
        return isPrimary;
    }
    
    /**
     * Return true if an external index has been marked as corrupt.
     * @param indexName the name of the external index.
     * @return {@code true} if the external index has been marked as corrupt.
     */
    public boolean isCorruptIndex(String indexName) {
        return this.corruptIndexes.contains(indexName);
    }
    
    /**
     * Marks an Lucene-index as corrupted and takes it offline.
     *@param indexName the name of the index that failed.
     *@param exception the exception where the failure occurred.
     */
    void markExternalIndexAsCorrupt(String indexName, Throwable exception) {
        LOGGER.warn("Taking index {} offline", indexName);
        if (exception != null) {
            LOGGER.warn("Exception was", exception);
        }
        this.corruptIndexes.add(indexName);
    }
    
    /**
     * Returns a list of all corrupted external indexes (taken offline earlier).
     * @return list of corrupted external indexes.
     */
    public Set<String> getAllCorruptedExternalIndexes() {
        // This returns the live concurrent set, not a copy.
        return this.corruptIndexes;
    }
    
    /**
     * Retrieve or create a remote session for communicating with a node.
     * @return the session.
     */
    private RemoteSession getSessionForNode(String nodeName) {
        // Determine whether we are listening on SSL and/or non-SSL sockets.
        Iterator<ServerSocket> sockets = getListenerThreads().iterator();
        boolean ssl = false;
        boolean nonSSL = false;
        Node node = this.nodes.get(nodeName);
        // With no listener sockets both kinds are allowed. When this server listens on SSL, SSL is
        // tried first and non-SSL only serves as a fallback.
        if (!sockets.hasNext()) {
            // Listen to neither SSL nor non-SSL. Just try both.
            return getSessionForNodeInternal(node, true, true);
        }
        while (sockets.hasNext()) {
            final ServerSocket socket = sockets.next();
            if (socket instanceof SSLServerSocket) {
                ssl = true;
            } else {
                nonSSL = true;
            }
            if (ssl && nonSSL) { // Already discovered both.
                break;
            }
        }
        assert ssl || nonSSL;
        assert node != null;
        return getSessionForNodeInternal(node, ssl, nonSSL);
    }

    /**
     * Creates a connection to a node (but first connects to a driver) if none exists yet. 
     * @param node the node to connect to.
     * @param ssl if SSL connection should be attempted.
     * @param nonSSL if non-SSL connection should be attempted.
     * @return the remote session.
     */
    private RemoteSession getSessionForNodeInternal(Node node, boolean ssl, boolean nonSSL) {
        assert ssl || nonSSL;
        // Sessions and drivers are cached per address string, which uses the configured host, not
        // a resolved one.
        String nodeAddress = (ssl ? "xhives://" : "minetra://") + 
            node.getHost() + ":" + node.getPort();
        RemoteSession session = this.remoteSessionMap.get(nodeAddress);
        if (session == null) {
            MinetraDriver remoteDriver = this.remoteDriverMap.get(nodeAddress);
            if (remoteDriver == null) {
                final MinetraDriver primaryDriver = MinetraDriver.getPrimaryDriverWithServerId(serverId);
                remoteDriver = MinetraDriver.getDriverInternal(nodeAddress, node.getName(), primaryDriver);
                            if (!remoteDriver.isInitialized()) {
                                        try {
                                                    remoteDriver.init(1024);
                                        } catch (MinetraException e) {
                                                    // Remote driver not initialized correctly, close it.
                                                    try {
                                                                remoteDriver.close();
                                                    } catch (Exception e2) {
                                                                // Ignore.
                                                    }
                                                    // An I/O failure (2006) over SSL, when non-SSL is
                                                    // also allowed, is retried once over plain sockets.
                                                    // That retry has its own cache key.
                                                    if (e.getErrorCode() == 2006 && ssl
                                                                            && nonSSL) {
                                                                // Try a non-SSL connection then.
                                                                return getSessionForNodeInternal(node, false, true);
                                                    }
                                                    throw e;
                                        }
                            }
                            this.remoteDriverMap.put(nodeAddress, remoteDriver);
            }
            session = (RemoteSession) remoteDriver.createSession();
            // Server-to-server communication uses a login ticket.
            String nodeTicket = LoginTicket.generateTicket("superuser", null, getTicketParaphrase());
            session.connect("superuser", nodeTicket, null);
            this.remoteSessionMap.put(nodeAddress, session);
        }
        return session;
    }
    
    /**
     * Returns the globally oldest undo LSN, {@code Long.MAX_VALUE} for a read-only federation.
     * @return the globally oldest undo LSN.
     */
    @Override
    public long getGloballyOldestUndoLSN() {
        // A read-only federation has no transaction table.
        return this.readonlyFederation ? Long.MAX_VALUE : getTransactionTable().getGloballyOldestUndoLSN();
    }
    
    /**
     * Get the globally oldest undo LSN in the specified node.
     * @param nodeName the name of the node.
     * @return globally oldest undo LSN.
     */
    long getGloballyOldestUndoLSN(String nodeName) {
        if (nodeName.equals(getNodeName())) {
            return getGloballyOldestUndoLSN();
        } else {
            RemoteSession session = getSessionForNode(nodeName);
            // The cached session is joined to this thread only for the call and left again in
            // finally.
            session.join();
            try {
                return session.getGloballyOldestUndoLSN();
            } finally {
                session.leave();
            }
        }
    }
    
    /**
     * Returns the most recent checkpoint data of the server.
     * @return the most recent checkpoint data of the server
     */
    @Override
    CheckpointData getCheckpointData() {
        return getLogManager().getCheckpointData();
    }
    
    /**
     * Returns the most recent checkpoint data of the specified node.
     * @param nodeName the name of the node.
     * @return the most recent checkpoint data of the node.
     */
    CheckpointData getCheckpointData(String nodeName) {
        if (nodeName.equals(getNodeName())) {
            return getCheckpointData();
        } else {
            RemoteSession session = getSessionForNode(nodeName);
            session.join();
            try {
                return session.getCheckpointData();
            } finally {
                session.leave();
            }
        }
    }

    /**
     * Get the LSN after the most recent log record.
     * @return the LSN after the most recent log record.
     */
    @Override
    public long getNextLSN() {
        return getLogManager().getNextLSN();
    }

    /**
     * Get the LSN after the most recent log record.
     * @param nodeName the name of the node.
     * @return the LSN after the most recent log record.
     */
    long getNextLSN(String nodeName) {
        if (nodeName.equals(getNodeName())) {
            return getNextLSN();
        } else {
            RemoteSession session = getSessionForNode(nodeName);
            session.join();
            try {
                return session.getNextLSN();
            } finally {
                session.leave();
            }
        }
    }

    /**
     * Forces the log in this node unconditionally.
     */
    void forceLogUnconditionally() {
        getLogManager().forceUnconditionally();
    }
    
    /**
     * Forces the log in the specified node unconditionally.
     * @param nodeName the name of the node to force the log for.
     */
    void forceLogUnconditionally(String nodeName) {
        if (nodeName.equals(getNodeName())) {
            forceLogUnconditionally();
        } else {
            RemoteSession session = getSessionForNode(nodeName);
            session.join();
            try {
                session.forceLog(Long.MAX_VALUE);
            } finally {
                session.leave();
            }
        }
    }
    
    /**
     * Forces the log in this node.
     * @param lsn the LSN to flush up to.
     */
    @Override
    public void forceLog(long lsn) {
        getLogManager().force(lsn);
    }
    
    /**
     * Forces the log in the specified node.
     * @param nodeName the name of the node to flush for.
     * @param lsn the LSN to flush up to.
     */
    void forceLog(String nodeName, long lsn) {
        if (nodeName.equals(getNodeName())) {
            forceLog(lsn);
        } else {
            RemoteSession session = getSessionForNode(nodeName);
            session.join();
            try {
                session.forceLog(lsn);
            } finally {
                session.leave();
            }
        }
    }
    
    /**
     * Truncates the log in this node on the specified LSN.
     * @param truncateLSN the LSN to truncate up to.
     */
    @Override
    void truncateLog(long truncateLSN) {
    	getLogManager().truncateLog(truncateLSN);
    }
    
    /**
     * Truncates the log in the specified node.
     * @param nodeName the name of the node.
     * @param truncateLSN the LSN to truncate up to.
     */
    void truncateLog(String nodeName, long truncateLSN) {
        if (nodeName.equals(getNodeName())) {
        	truncateLog(truncateLSN);
        } else {
            RemoteSession session = getSessionForNode(nodeName);
            session.join();
            try {
            	session.truncateLog(truncateLSN);
            } finally {
                session.leave();
            }
        }
    }

    /**
     * Closes all remote sessions and remote drivers.
     */
    void closeAllRemoteSessions() {
        if (remoteSessionMap != null && remoteSessionMap.size() > 0) {
            for (String nodeAddress : remoteSessionMap.keySet()) {
                RemoteSession session = remoteSessionMap.get(nodeAddress);
                // Sessions are disconnected before the drivers are closed.
                session.join();
                session.disconnect();
            }
            remoteSessionMap.clear();
        }
        if (remoteDriverMap != null && remoteDriverMap.size() > 0) {
            for (MinetraDriverIf driver : remoteDriverMap.values()) {
                driver.close();
            }
            remoteDriverMap.clear();
        }
    }

    /**
     * Sets the primary server address.
     * @param host the new host name or address.
     * @param port the new port.
     */
    @Override
    void setPrimaryServerAddress(String host, int port) throws IOException {
        if (isPrimary()) {
            // startup = true is what lets updateNode change the primary entry.
            updateNode("primary", host, port, null, true);
            // Rewrite bootstrap file.
            synchronized (getConfigLock()) {
                MinetraException exception = rewriteBootstrapFile();
                if (exception != null) {
                    throw exception;
                }
            }
        }
    }

    /**
     * If true, Lucene indexes are being upgraded while opening this server.
     */
    private boolean upgradingLI;
    
    /** If true, this server is starting up (i.e. the constructor has not finished yet).
     */
    private boolean startingUp;
    
    /** Whether a force-recovery start is attempted. */
    private final boolean forceRecovery;

    /**
     * Whether this server is upgrading Lucene indexes.
     * @return true the server is upgrading lucene indexes, false otherwise.
     */
    public boolean isUpgradingLI() {        
        return upgradingLI;
    }
    
    public boolean isStartingUp() {
        return this.startingUp;
    }
    
    public void setStartingUp(boolean value) {
        this.startingUp = value;
    }
    
    void setSegmentUnusableDuringForceRecovery(Segment segment) {
        // An already unusable segment needs nothing.
        if (!segment.isUsable()) {
            return;
        }
        Collection<Segment> segs = segment.setUnusableDuringForceRecovery();
        // A secondary also tells the primary that each segment returned by
        // setUnusableDuringForceRecovery is not usable on this node.
        if (!isPrimary()) {
            RemoteSession session = getSessionForNode("primary");
            String databaseName = segment.getDatabase().getName();
            DatabaseImpl databaseRef = session.getFederation().getDatabase(databaseName);
            for (Segment seg : segs) {
                RemoteSegment remoteSegmentRef = session.getSegmentRef(databaseRef,
                    seg.getId(), false);
                session.setSegmentUsable(remoteSegmentRef, false, getNodeName());
            }
        }
    }
    
    public void handleExceptionDuringForceRecovery(DataFile datafile, RuntimeException e) {
        if (datafile != null) {
            Segment seg = datafile.getSegment();
            // An already unusable segment is ignored. Only detachable segments can be taken
            // offline; a null data file or a non-detachable segment rethrows.
            if (!seg.isUsable()) {
                return;
            }
            if ((seg.getUsage() == SegmentUsage.DETACHABLE)
                    || (seg.getUsage() == SegmentUsage.DETACHABLE_ROOT)) {
                setSegmentUnusableDuringForceRecovery(seg);
                LOGGER.warn("Segment {} has been marked as unusable during a force-recovery restart "
                    + "due to an exception in redo/undo pass", seg.getId());
                return; // Error caught.
            }
        }
        throw e; // Pass through.
    }
    
    boolean forceRecovery() {
        return this.forceRecovery;
    }

    /**
     * Sets how many backups are in progress on all nodes. Throws an exception when an error
     * occurred at a node.
     * @param increase whether to increase or decrease the counter.
     */
    void setAllBackupsInProgress(boolean increase) {
        for (String node : getNodeNames()) {
            if (node.equals(getNodeName())) {
                setBackupsInProgress(increase);
            } else {
                RemoteSession session = getSessionForNode(node);
                session.join();
                try {
                    session.setBackupsInProgress(increase);
                } finally {
                    session.leave();
                }
            }
        }
    }

    /**
     * Sets how many backups are in progress on this node.
     * @param increase whether to increase or decrease the counter.
     */
    @Override
    void setBackupsInProgress(boolean increase) {
        // backup calls this through setAllBackupsInProgress inside synchronized (this), the same
        // lock truncateLogOnCheckpoint reads the count under.
        if (increase) {
            this.backupsInProgress++;
        } else {
            this.backupsInProgress--;
        }
    }
    
    /** Map of transaction ids to detaching segment ids. */
    private final Multimap<Long, String> detachingSegments = LinkedHashMultimap.create();
    
    private final Lock detachLock = new ReentrantLock();
    
    private final Condition canProceedNewReadOnlyTransaction = detachLock.newCondition();
    
    private volatile boolean suspendNewReadOnlyTransactions;
    
    Multimap<Long, String> getDetachingSegments() {
        return detachingSegments;
    }
    
    Lock getDetachLock() {
        return detachLock;
    }

    /** Signalled when no read-only transactions are left. */
    private final Condition canProceedDetachTransaction = detachLock.newCondition();
    
    /* Statistics */
    @Statistic(name = "file pages read", order = 0)
    private long statFilePageRead;
    @Statistic(name = "file pages written", order = 1)
    private long statFilePageWrite;
    @Statistic(name = "transaction commits", order = 2)
    private long statTransactionCommit;
    @Statistic(name = "transaction rollbacks", order = 3)
    private long statTransactionRollback;
    @Statistic(name = "transaction checkpoints", order = 4)
    private long statTransactionCheckpoint;
    
    void increaseStatTransactionCommit() {
    	statTransactionCommit++;
    }

    void increaseStatTransactionRollback() {
    	statTransactionRollback++;
    }

    void increaseStatTransactionCheckpoint() {
    	statTransactionCheckpoint++;
    }

	@Override
	void closeErrorChannel(int id) {
	    // -1 means there is no channel to close.
	    if (id == -1) {
	        return;
	    }
	    removeErrorChannel(id);
	}

	// Only called for client server connections
	@Override
	public void waitForListeningThreadEnd() {
		throw new MinetraException(2, 
		    "waitForListeningThreadEnd should not be called on LocalServer");
	}

	// Only called on client server connections
	@Override
	boolean startServerErrorsListeningThread(boolean firstStart,
			Throwable halting) {
		throw new MinetraException(2, 
		    "Should not start listening thread on local server");
	}

    /**
     * Returns the id of this server.
     * @return the id of this server.
     */
    @Override
    public String getId() {
        return this.serverId;
    }
    
    public LuceneExternalIndexManager getAllLuceneIndexManager() {
        return this.allLuceneIndexesManager;
    }

    /**
     * Obtains the length of the queue of all tree segments
     * and register those with a non-empty queue to segment cleaner
     * for asynchronous cleaning.
     */
    private void calculateTreeSegmentsQueueLength() {
        final Collection<Segment> segments = getSegments();
        for (final Segment segment : segments) {
            // Only usable, non-reserved, read-write segments bound to this node and not already
            // problematic are considered. The cast below relies on the version-1 check.
            if (segment.isBoundTo(getNodeName())
                    && segment.isUsable()
                    && !segment.isReserved()
                    && segment.getState() == SegmentState.READ_WRITE
                    && !problematicSegments.contains(segment)
                    && segment.getSegmentVersion() == 1) {
                final TreeSegment treeSeg = (TreeSegment) segment;
                try {
                    treeSeg.initializeQueueLengthIfNecessary();
                    if (treeSeg.getState() == SegmentState.READ_WRITE && !treeSeg.isQueueEmpty()) {
                        getSegmentCleaner().registerSegment(treeSeg, true);
                    }
                } catch (final MinetraDataCorruptionException e) {
                    // During a force-recovery startup a damaged detachable segment is taken
                    // offline ("unusable") instead of failing the startup.
                    if ((treeSeg.getUsage() == SegmentUsage.DETACHABLE_ROOT
                            || treeSeg.getUsage() == SegmentUsage.DETACHABLE)
                            && isStartingUp()
                            && forceRecovery()) {
                        if (treeSeg.isUsable()) {

                            setSegmentUnusableDuringForceRecovery(treeSeg);
                            LOGGER.warn("Segment {} has been marked as unusable during queue length calculation",
                                treeSeg.getId());
                        }
                    } else {
                        throw e;
                    }
                }
            }
        }
    }
    
    private void upgradeLuceneIndexes() {
        LIUpgrade.upgradeLuceneIndexes(this.bootstrapFilename, this, null, null, true);
    }
    
    /**
     * Gets whether in repair mode.
     * @return true when in repair mode.
     */
    @Override
    public boolean isRepairMode() {
        return getDriver().isRepairMode();
    }

    @Override
    protected SegmentAccessInfo getSegmentAccessInfo(int fileid) {
        return convertSegmentToSegmentAccessInfo(getSegmentForFileid(fileid));
    }

    @Override
    protected SegmentAccessInfo getSegmentAccessInfo(SegmentBase segmentRef) {
        return convertSegmentToSegmentAccessInfo(segmentRef.getSegment());
    }
    
    private SegmentAccessInfo convertSegmentToSegmentAccessInfo(Segment segment) {
        final long dbpage = segment.getDatabase().getDatabasePage();
        final String segmentId = segment.getId();
        boolean detachable = segment.getUsage() == SegmentUsage.DETACHABLE_ROOT
                || segment.getUsage() == SegmentUsage.DETACHABLE;
        boolean readonly = segment.getState() == SegmentState.READ_ONLY;
        boolean isDetachableRoot = segment.getUsage() == SegmentUsage.DETACHABLE_ROOT;
        boolean temporary = segment.isTemporary();
        Collection<String> boundNodes = segment.getAllBindings();
        String selectedNode = segment.selectNode();
        int defaultFileid = segment.getDefaultFile().getFileid();
        Collection<Integer> fileids = segment.getAllFileids();
        return new SegmentAccessInfo(dbpage, segmentId, detachable, readonly, boundNodes,
            selectedNode, isDetachableRoot, temporary, defaultFileid, fileids);
    }
    
    /**
     * Removes a lucene-index from the corrupt list.
     * @param liName the name of the lucene index.
     */
    public void removeCorruptIndex(String liName) {
        this.corruptIndexes.remove(liName);
    }
    
    /**
     * Upgrades the segment refs of all databases.
     */
    private void upgradeSegmentRef() {
        final TransactionSession session = createSession();
        for (Database db : this.databases.values()) {
            session.setCurrentDatabaseAndUser(db.getDatabasePage(), 0, null);
            session.begin();
            try {
                for (Segment seg : db.getSegments()) {
                    if (!seg.isTemporary() && !seg.isReserved() && seg.isUsable()) {
                        DatabaseImpl dbRef = session.getDatabase();
                        LocalSegment segmRef = session.getSegmentRef(dbRef, seg.getId(), false);
                        MinetraSegmentIf.SegmentState state = segmRef.getState();
                        if (state == MinetraSegmentIf.SegmentState.READ_ONLY
                                || state == MinetraSegmentIf.SegmentState.READ_WRITE) {
                            DataFile defaultFile = seg.getDefaultFile();
                            if (!seg.getAllBindings().contains("primary")) {
                                // Load the default file if the segment is not bound to the primary node.
                                defaultFile.loadFile();
                            }
                            // Segments whose default file is empty are skipped.
                            if (defaultFile.isEmptyWhenLoaded()) {
                                continue;
                            }
                            segmRef.upgradeSegmentRefIfNecessary(false);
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
     * Cleans up the temporary Lucene merge directories of this server node on startup, both the
     * default one and the ones configured per external index.
     */
    private void cleanupTmpDirs() {
		final LuceneProperties props = getLuceneProperties();
        String defaultPath = props.getLuceneTmpDirForMerge();
        deleteLuceneDirs(defaultPath);

        // Check the temporary directories configured by each LI.
        final TransactionSession session = createSession();
        for (final Database db : this.databases.values()) {
            session.setCurrentDatabaseAndUser(db.getDatabasePage(), 0, null);
            session.begin();

            try {
                final DatabaseImpl dbRef = session.getDatabase();
                for (final SegmentBase segmentRef : session.getNotTemporarySegment(dbRef)) {
                    final String nodeName = this.getNodeName();
                    final SegmentState state = segmentRef.getState();
                    // Only usable, non-reserved, attached segments bound to this node are scanned.
                    if (segmentRef.isReserved() || !segmentRef.getBindingNodes().contains(nodeName)
                        || state == SegmentState.DETACH_POINT
                        || state == SegmentState.DETACHED || !segmentRef.isUsable()) {
                        continue;
                    }
                    try {
                        final LIList list = session.getLIList(segmentRef);
                        if (list == null) {
                            // Only segments whose id starts with "EI-" are expected to have no LI
                            // list.
                            assert segmentRef.getId().startsWith("EI-");
                            continue;
                        }

                        // Each index may configure its own merge directory, and only those set are
                        // cleaned.
                        for (final ExternalIndex extIndex : getAllExtIndexesInSegment(list, session)) {
                            final String tmpDir = extIndex.getLIContext().getExternalIndexConfig(session)
                                .getTmpMergeFilesPath();
                            if (tmpDir != null) {
                                deleteLuceneDirs(tmpDir);
                            }
                        }
                    } catch (MinetraDataCorruptionException e) {
                       // Ignore.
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
     * Returns all LI indexes in passed segment.
     * @param list LIList containing the indexes. 
     * @param session current session.
     * @return all LI indexes in a segment.
     */
    @SuppressWarnings("deprecation")
    private List<ExternalIndex> getAllExtIndexesInSegment(LIList list, TransactionSession session) {
        List<ExternalIndex> result = Lists.newArrayList();
        for (Long indexNodeid : list.getAllLuceneIndexes()) {
            // Each entry packs a page id and a slot.
            final long pageid = StoredObject.getPageidFromPS(indexNodeid.longValue());
            final int slot = StoredObject.getSlotFromPS(indexNodeid.longValue());
            final Page page = session.getPage(pageid);
            final MinetraIndex minetraIndex = MinetraIndex.newMinetraIndex(page, slot);
            final ExternalIndex luceneIndex = (ExternalIndex) minetraIndex.getIndexImpl();
            result.add(luceneIndex);
        }
        return result;
    }

    private void deleteLuceneDirs(String path) {
        final File dir = new File(path);
        // Only entries prefixed with this server id and node name are deleted, so other nodes
        // sharing the directory keep theirs. For example, id "S1" and node "n2" give prefix
        // "S1-n2".
        final String prefix = getId() + "-" + getNodeName();
        if (dir.exists()) {
            File[] files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(prefix);
                }
            });
            for (File file: files) { 
                assert (file.isDirectory()) : file.getAbsolutePath();
                LogManager.deleteDir(file);
            }
        }        
    }
    
    // 2 data structures to track Segment generations for databases.
    // <databasePageId, Segment generation number>
    private final Map<Long, Integer> segmentInfoGenerationNumberMap =
        new ConcurrentHashMap<Long, Integer>();

    // <databasePageId, <Segment generation number, <# of links, Segment list map>>>
    private final Map<Long, Map<Integer, Pair<AtomicInteger, SegmentListMap>>> 
        dbToSegmentsMap = new ConcurrentHashMap<Long, Map<Integer, Pair<AtomicInteger, SegmentListMap>>>();

    // <databasePageId, <Segment generation number, <# of links, Segment list map>>>
    private final Map<Long, Map<Integer, Pair<AtomicInteger, SegmentListMap>>> 
            dbToDescendantSegmentsMap = new ConcurrentHashMap<Long, Map<Integer, Pair<AtomicInteger, SegmentListMap>>>();
    
    /**
     * This is filled while parsing under force recovery, and read by the constructor and
     * calculateTreeSegmentsQueueLength.
     */
    private final Set<Segment> problematicSegments = Sets.newLinkedHashSet();
    
    /**
     * Five core threads, handed to the transaction table to schedule rollback of heuristically
     * completed XA transactions.
     */
    private final ScheduledThreadPoolExecutor rbScheduler = new ScheduledThreadPoolExecutor(5);

    /**
     * Increment SegmentInfo generation number.
     * @param dbPage database page number of which a generation number needs to increment.
     * @return a new generation number.
     */
    int incrementSegmentInfoGenerationNumber(long dbPage) {
        // dbPage must already have a generation, set by the constructor or createDatabase;
        // otherwise get returns null and unboxing throws NullPointerException. For example, 3 is
        // stored as 4 and 4 is returned.
        int gen = segmentInfoGenerationNumberMap.get(dbPage).intValue();
        segmentInfoGenerationNumberMap.put(dbPage, ++gen);
        return gen;
    }
    
    /**
     * Get the current SegmentInfo generation number. 
     * @param dbPage database page number.
     * @return current generation number.
     */
    int getSegmentInfoGenerationNumber(long dbPage) {
        return segmentInfoGenerationNumberMap.get(dbPage);
    }
    
    /**
     * Whether the current SegmentInfo generation number exists.
     * @param dbPage database page number.
     * @return {@code true} this SegmentInfo generation number has been allocated 
     */
    boolean hasSegmentInfoGenerationNumber(long dbPage) {
        return segmentInfoGenerationNumberMap.containsKey(dbPage);
    }

    /**
     * Links a user to the segment list maps of the specified generation.
     * @param dbPage database page number.
     * @param generation generation number of the segment list map.
     */
    void linkSegmentInfo(long dbPage, int generation) {
        @SuppressWarnings("deprecation")
        Map<Integer, Pair<AtomicInteger, SegmentListMap>> genMap = dbToSegmentsMap.get(dbPage);
        assert (genMap != null);
        Pair<AtomicInteger, SegmentListMap> segInfo = genMap.get(generation);
        assert (segInfo != null);
        // Both maps count links in step, and the asserts check that they agree.
        final int segmentsCount = segInfo.first.incrementAndGet();
        assert (segmentsCount > 0);
        genMap = dbToDescendantSegmentsMap.get(dbPage);
        assert (genMap != null);
        segInfo = genMap.get(generation);
        assert (segInfo != null);
        final int descendantCount = segInfo.first.incrementAndGet();
        assert (segmentsCount == descendantCount);
    }
    
    /**
     * Unlinks a user from the segment list maps of the specified generation.
     * The maps are removed when no links are left and it is not the latest generation.
     * @param dbPage database page number.
     * @param generation generation number of the segment list map.
     */
    void unlinkSegmentInfo(long dbPage, int generation) {
        Map<Integer, Pair<AtomicInteger, SegmentListMap>> segmentsGenMap = 
            dbToSegmentsMap.get(dbPage);
        assert (segmentsGenMap != null);
        Pair<AtomicInteger, SegmentListMap> segmentsInfo = segmentsGenMap.get(generation);
        assert (segmentsInfo != null);
        final int segmentsCount = segmentsInfo.first.decrementAndGet();
        assert (segmentsCount >= 0);
        Map<Integer, Pair<AtomicInteger, SegmentListMap>> descendantGenMap =
                dbToDescendantSegmentsMap.get(dbPage);
        assert (descendantGenMap != null);
        Pair<AtomicInteger, SegmentListMap> descendantInfo = descendantGenMap.get(generation);
        assert (descendantInfo != null);
        final int descendantCount = descendantInfo.first.decrementAndGet();
        assert (segmentsCount == descendantCount);
        // A generation with no links is removed only if it is older than the current one. The
        // current generation stays even at zero so new users can link to it. For example, with
        // current 4, gen 3 dropping to 0 is removed, while gen 4 dropping to 0 stays.
        if (segmentsCount == 0) {
            if (generation < segmentInfoGenerationNumberMap.get(dbPage)) {
                segmentsGenMap.remove(generation);
                descendantGenMap.remove(generation);
            }
        }
    }

    /**
     * Creates a new generation with the given segment info.
     * @param dbPage database page number.
     * @param segmentIdsMap new segment id map.
     * @param descendantSegmentIdsMap new descendant segment map.
     */
    void createNewGenerationSegmentInfo(long dbPage, SegmentListMap segmentIdsMap,
            SegmentListMap descendantSegmentIdsMap) {
        // The new generation starts with no links. Older ones remain until their last user
        // unlinks.
        int nextGen = incrementSegmentInfoGenerationNumber(dbPage);
        Map<Integer, Pair<AtomicInteger, SegmentListMap>> genMap =
            dbToSegmentsMap.get(dbPage);
        genMap.put(nextGen, new Pair<AtomicInteger, SegmentListMap>(
                new AtomicInteger(), segmentIdsMap)
            );
        genMap = dbToDescendantSegmentsMap.get(dbPage);
        genMap.put(nextGen, new Pair<AtomicInteger, SegmentListMap>(
                new AtomicInteger(), descendantSegmentIdsMap)
            );

    }

   /**
    * Get the  segment map corresponding to a generation number.
    * @param dbPage database page number.
    * @param generation generation number of which we want the segment info.
    * @param linked must the generation have links?.
    * @return segment list map for a generation.
    */
    SegmentListMap getSegmentIdsMap(long dbPage, int generation, boolean linked) {
        @SuppressWarnings("deprecation")
        Map<Integer, Pair<AtomicInteger, SegmentListMap>> genMap =
            dbToSegmentsMap.get(dbPage);
        assert (genMap != null);
        Pair<AtomicInteger, SegmentListMap> segInfo = genMap.get(generation);
        assert (segInfo != null);
        if (linked) {
            assert (segInfo.first.get() > 0);
        }
        return segInfo.second;
    }

    /**
     * Get the descendant segment map corresponding to a generation number.
     * @param dbPage database page number.
     * @param generation generation number of which we want the segment info.
     * @param linked must the generation have links?.
     * @return descendant segment list map for a generation.
     */
    SegmentListMap getDescendantSegmentIdsMap(long dbPage, int generation, boolean linked) {
        Map<Integer, Pair<AtomicInteger, SegmentListMap>> genMap =
            dbToDescendantSegmentsMap.get(dbPage);
        assert (genMap != null);
        Pair<AtomicInteger, SegmentListMap> segInfo = genMap.get(generation);
        assert (segInfo != null);
        if (linked) {
            assert (segInfo.first.get() > 0);
        }
        return segInfo.second;
    }

    /**
     * The segment session pool.
     */
    private final SegmentSessionPool segmentSessionPool;
    
    /**
     * Returns the segment session pool.
     * @return the segment session pool.
     */
    SegmentSessionPool getSegmentSessionPool() {
        return this.segmentSessionPool;
    }
    
    /**
     * Checks whether the secondary nodes shut down cleanly.
     * @return names of the secondary nodes that did not shut down cleanly.
     */
    public Collection<String> checkSecondaryNodesShutDownCleanly() {
        return logManager.checkSecondaryNodesShutDownCleanly();
    }

    /**
     * Switches the primary node log to a new log file starting at the largest checkpoint LSN of the
     * secondary nodes when upgrading the storage format. Assumes it's been called on the primary node.
     */
    private void bumpPrimaryNodeLogIfNecessary() {
        // This is a no-op once the version is current, so it must run before updateSchemaVersion;
        // the same holds for bumpSecondaryNodeLogsIfNecessary.
        if (checkCurrentVersion()) {
            return;
        }
        final long largestSecondaryLSN = logManager.calculateLargestCheckpointLSNOnSecondaryNodes();
        switchLogIfNecessary(getNodeName(), largestSecondaryLSN);
    }

    /**
     * Signals the secondary nodes to switch to a new log starting at the next LSN of the primary log
     * when upgrading the storage format. Assumes it's been called on the primary node.
     */
    private void bumpSecondaryNodeLogsIfNecessary() {
        if (checkCurrentVersion()) {
            return;
        }
        final long primaryLargestLSN = logManager.getNextLSN();
        logManager.signalToBumpAllSecondaryNodeLogsIfNecessary(primaryLargestLSN);
    }

}
