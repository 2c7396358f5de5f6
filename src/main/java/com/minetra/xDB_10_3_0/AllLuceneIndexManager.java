/*
 * Keeps one registry per server of open LuceneIndex2 instances, keyed by internal index name.
 * Indexes are opened lazily on lookup and closed one at a time, by segment, or all at once. The
 * manager also owns the coordination objects those indexes share: a scheduled pool of low-priority
 * daemon threads that is recreated on demand, a fair read/write lock, a one-permit semaphore so
 * only one merge runs at a time in this JVM, and a merge.lock file next to the bootstrap file.
 * Every access to the map goes through the instance monitor. Shutdown first stops the pool from
 * accepting tasks, then closes every index, then forces the pool down.
 */
package com.minetra.xDB_10_3_0;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.core.Loggers;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.FederationServer;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Session;
import com.minetra.lucene.executor.LuceneIndex2;
import com.minetra.lucene.merge.MergeTask;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.lucene.search.BooleanQuery;
import org.slf4j.Logger;

public final class AllLuceneIndexManager {

    private static final Logger LOGGER = Loggers.getIndexingLogger();

    /**
     * Used only by getScheduledExecutor, so every pool thread it ever creates gets the same name
     * prefix, daemon flag and lowered priority.
     */
    private final ThreadFactory threadFactory;

    /**
     * <code>scheduledExecutor</code> is used for all periodical checks in LI.
     */
    private ScheduledExecutorService scheduledExecutor;

    /**
     * <code>externalIndexes</code> is a container for all external indexes.
     */
    private final Map<String, LuceneIndex2> externalIndexes = Maps.newLinkedHashMap();

    /**
     * <code>indexLock</code> is a global fair read/write lock for the indexes.
     */
    private final ReentrantReadWriteLock indexLock = new ReentrantReadWriteLock(true);

    /**
     * <code>mergePermits</code> is a semaphore for merge operation.
     */
    private final Semaphore mergePermits = new Semaphore(1);

    /**
     * <code>mergeLockFile</code> is a FileLock for merging indexes.
     */
    private final MergeFileLock mergeLockFile;

    /**
     * Source of the pool size and the Boolean clause limit; it is read once in the constructor and
     * again each time a new pool is built.
     */
    private final LuceneProperties luceneProperties;

    /**
     * When true, getIndex still opens and caches indexes but does not start their background
     * tasks.
     */
    private boolean readOnly;

    public AllLuceneIndexManager(FederationServer server) {
        final String bootstrapFileName = server.getBootstrapFilename();
        final File bootstrapFile = new File(bootstrapFileName);
        // The name passed in is node name, a space, then the bootstrap path, so threads are named
        // like "Lucene merger/cleaner[node /data/boot]-1".
        this.threadFactory = new NamedThreadFactory(server.getNodeName() + ' ' + bootstrapFileName);
        // The lock file lives in the directory that holds the bootstrap file, so all managers
        // started from the same bootstrap location contend on one file.
        this.mergeLockFile = new MergeFileLock(bootstrapFile.getParentFile(), "merge.lock");
        this.luceneProperties = server.getIoManager();

        // The clause limit is a static Lucene setting, so constructing a manager changes it for
        // every BooleanQuery in the JVM, not just this server's.
        BooleanQuery.setMaxClauseCount(luceneProperties.getMaxBooleanClause());
    }

    /**
     * Passes true as the second LuceneIndex2 argument, where getIndex passes false. The new name
     * is recorded in the indexes list before the instance is cached, so a later getIndex on
     * another manager can find it.
     */
    public LuceneIndex2 createIndex(Session session, IndexContext liCtx, String rootSegment, long ownerid) throws IOException {
        LOGGER.debug("a new lucene multipath index will be created with specified name: {}", liCtx.getName());

        String masterSegmId = liCtx.getConfigSegmentRef(session).getId();

        LuceneIndex2 index = new LuceneIndex2(this, true, session, liCtx, rootSegment);

        liCtx.getIndexesList(session).addIndex(liCtx.getLiName(), liCtx.getMinetraIdxNodeId(), masterSegmId, rootSegment, ownerid);

        // real registration of this index
        putIndex(liCtx.getLiName(), index);
        // Initialization runs after registration, so during initialize the index is already
        // returned by getIndex under its name instead of being opened a second time.
        index.initialize(false);
        return index;

    }

    /**
     * Returns the cached index when one exists. Otherwise it checks that the name is in the
     * indexes list, opens the index on its recorded root segment and caches it. An unknown name
     * throws MinetraException 2; an IO failure throws 2006.
     */
    public synchronized LuceneIndex2 getIndex(IndexContext liCtx, Session session) {
        String liName = liCtx.getLiName();
        LOGGER.debug("get Lucene external index: {}", liName);

        LuceneIndex2 index = externalIndexes.get(liName);

        if (index == null) {
            if (!liCtx.getIndexesList(session).containsIndex(liName)) 
            {
                throw new MinetraException(2,
                		"there is no index with internal name:" + liName + " list segment: " + liCtx.getIndexSegmentRef(session).getId());
            }
            try {

                SegmentBase segment = liCtx.getConfigSegmentRef(session);
                // The root segment id is read from the indexes list through the config segment's
                // own session, not the caller's.
                String rootSegmentId = liCtx.getIndexesList(segment.getSession()).getRootSegmentId(liCtx.getLiName());

                index = new LuceneIndex2(this, false, session, liCtx, rootSegmentId);
                externalIndexes.put(liName, index);
                // Background tasks start only for a READ_WRITE segment on a manager that is not
                // read-only. Otherwise the instance is cached without them, and later lookups
                // return it as is, without starting them.
                if ((liCtx.getState2(session) == MinetraSegmentIf.SegmentState.READ_WRITE) && !readOnly) {
                    index.startBackgroundTasks();
                }
            } catch (IOException e) {
                throw new MinetraException(2006, e, "IO error while loading index");
            }
        }
        return index;
    }

    public synchronized void closeIndex(String name) {
        closeIndex(name, false);
    }

    public synchronized void closeIndex(String name, boolean halt) {
        // Removing before closing makes a repeated close a no-op. If close then throws, the entry
        // is already gone from the map.
        LuceneIndex2 externalIndex = externalIndexes.remove(name);
        if (externalIndex == null) {
            return; // Index have been already closed
        }
        try {
            LOGGER.debug("trying to close index: {}", name);
            externalIndex.close(halt);
        } catch (IOException e) {
            throw new MinetraException(2006, e, "failed to close the external index '" + name + "'");
        } catch (InterruptedException e) {
            throw new MinetraException(1901, e, name);
        }
    }

    public synchronized void closeIndexesForSegment(TransactionSession session, String segmentId)
    {
        // Iterates a copy because closeIndex removes entries from the map during the loop.
        List<LuceneIndex2> list = Lists.newArrayList(externalIndexes.values());
        for (LuceneIndex2 index : list) {
            IndexContext liCtx = index.getIndexContext();
            String eiRootSegId = index.getRootSegmentId();
            String segId = liCtx.getIndexSegmentRef(session).getId();
            // An index is closed when the given id matches either its index segment or its root
            // segment. These closes always pass halt = true.
            if (segmentId.equals(segId) || segmentId.equals(eiRootSegId)) {
                closeIndex(index.getIndexContext().getLiName(), true);
            }
        }
    }

    public synchronized void closeAllIndexes(boolean halt) {
        List<LuceneIndex2> list = Lists.newArrayList(externalIndexes.values());
        for (LuceneIndex2 index : list) {
            closeIndex(index.getIndexContext().getLiName(), halt);
        }
    }

    /**
     * The pool is asked to stop before the indexes close, so no new scheduled work is accepted.
     * shutdownNow in the finally block still cancels pending tasks if a close throws.
     */
    public synchronized void shutdown(boolean halt) {
        LOGGER.debug("AllLuceneIndexManager is going to shut down");
        try {
            if (scheduledExecutor != null) {
                scheduledExecutor.shutdown();
            }
            closeAllIndexes(halt);
        } finally {
            if (scheduledExecutor != null) {
                scheduledExecutor.shutdownNow();
            }
        }

        LOGGER.debug("AllLuceneIndexManager shut down successfully");
    }

    public synchronized void remove(String name) {
        externalIndexes.remove(name);
    }

    public synchronized void putIndex(String name, LuceneIndex2 index) {
        externalIndexes.put(name, index);
    }

    public synchronized ScheduledExecutorService getScheduledExecutor() {
        // A pool that was shut down, for example by shutdown, is replaced on the next call, so the
        // manager can hand out a working pool again afterwards.
        if (this.scheduledExecutor == null || this.scheduledExecutor.isShutdown()) {
            this.scheduledExecutor = new ScheduledThreadPoolExecutor(luceneProperties.getMergingPolicyThreadPoolSize(), threadFactory);
        }
        return scheduledExecutor;
    }

    /**
     * Serves as both the factory for pool threads and their uncaught-exception handler, so
     * failures in merge and cleaning threads are logged rather than lost.
     */
    private static final class NamedThreadFactory implements Thread.UncaughtExceptionHandler, ThreadFactory {

        private final String threadNamePrefix;

        /**
         * Starts at zero, and incrementAndGet is applied before use, so the first thread gets
         * suffix 1.
         */
        private final AtomicInteger threadCounter = new AtomicInteger();

        private NamedThreadFactory(String bootstrapFilename) {
            threadNamePrefix = "Lucene merger/cleaner[" + bootstrapFilename + "]-"; //$NON-NLS-1$ //$NON-NLS-2$
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, threadNamePrefix + threadCounter.incrementAndGet());
            thread.setUncaughtExceptionHandler(this);
            // Daemon threads do not keep the JVM alive if shutdown is never called.
            thread.setDaemon(true);
            // The priority is one below the creating thread's, with MIN_PRIORITY as the floor. A
            // creator at 5 yields 4, while a creator at MIN_PRIORITY yields MIN_PRIORITY.
            int mainThreadPriority = Thread.currentThread().getPriority();
            int targetPriority = mainThreadPriority - 1;
            thread.setPriority(Math.max(targetPriority, Thread.MIN_PRIORITY));
            return thread;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable uncaught) {
            // The thread is passed as an extra argument with no placeholder in the message.
            LOGGER.error("Uncaught exception in thread", thread);
            LOGGER.error("Uncaught exception was ", uncaught);
        }
    }

    /**
     * Blocks with no way to abort except thread interruption, which waitForMergePermit turns into
     * MinetraException 8011.
     */
    public void acquireMergePermit() {
        waitForMergePermit(null);
    }

    /**
     * With no task this blocks until the single permit frees, so only one merge runs at a time.
     * With a task it retries every 100 ms so task.checkInterrupt() can abort the wait. Thread
     * interruption becomes MinetraException 8011.
     */
    public void waitForMergePermit(MergeTask task) {
        try {
            if (task == null) {
                mergePermits.acquire();
            } else {
                while (!mergePermits.tryAcquire(100, TimeUnit.MILLISECONDS)) {
                    task.checkInterrupt();
                }
            }
        } catch (InterruptedException e) {
            throw new MinetraException(8011, e);
        }
    }

    public void releaseMergePermit() {
        synchronized (mergePermits) {
            // Releases only when the permit is held, so extra or repeated releases never raise the
            // count above one. The monitor on the semaphore makes this check-then-release atomic
            // against other releasers.
            if (mergePermits.availablePermits() < 1) {
                mergePermits.release();
            }
        }
    }

    /**
     * @return the indexLock
     */
    public ReentrantReadWriteLock getIndexLock() {
        return indexLock;
    }

    /**
     * @return the mergeFile
     */
    public MergeFileLock getMergeLockFile() {
        return mergeLockFile;
    }

    /**
     * Retries obtainLock until it succeeds, calling task.checkInterrupt() between attempts. An IO
     * failure becomes MinetraException 2006.
     */
    public static void lockFile(MergeFileLock fileLock, MergeTask task) {
        try {
            // Each attempt passes 100 to obtainLock. Between failed attempts, checkInterrupt gives
            // the task a chance to throw and abandon the wait.
            while (!fileLock.obtainLock(100)) {
                task.checkInterrupt();
            }
        } catch (IOException e) {
            throw new MinetraException(2006, e, "failed to lock the file: " + fileLock.getName());
        }
    }

    /**
     * An unlock failure is only logged, so calling this from a finally block does not replace an
     * exception already in flight.
     */
    public static void unlockFile(MergeFileLock fileLock) {
        try {
            fileLock.unlock();
        } catch (IOException e) {
            LOGGER.error("failed to unlock the file: {}", fileLock.getName(), e);
        }
    }

    /**
     * Runs over a snapshot, so the per-index calls happen without holding this manager's monitor.
     * Indexes added after the snapshot are not visited.
     */
    public void lockFinalMergesOnCommit() {
        for (LuceneIndex2 index : snapshotIndexes()) {
            index.lockFinalMergesOnCommit();
        }
    }

    /**
     * Visits a fresh snapshot, which may differ from the set locked earlier if indexes were opened
     * or closed in between.
     */
    public void unlockFinalMergesOnCommit() {
        for (LuceneIndex2 index : snapshotIndexes()) {
            index.unlockFinalMergesOnCommit();
        }
    }

    /**
     * The copy is taken under the monitor, so it is consistent with concurrent put and remove.
     */
    private synchronized List<LuceneIndex2> snapshotIndexes() {
        return Lists.newArrayList(externalIndexes.values());
    }
}
