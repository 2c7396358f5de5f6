/*
 * Keeps the open Lucene external indexes of one server in a map keyed by internal index name, and
 * supplies the executors, permits and locks that their merge and cleanup work uses. Indexes enter
 * the map through createIndex, getOrOpenIndex or addIndex. They leave it through the close
 * methods, which remove the entry before closing the index, and the map is touched only inside
 * methods synchronized on this instance. Merge and cleanup executors are built lazily under their
 * own lock and rebuilt when found shut down; shutdown stops them before closing every index. Merge
 * work is gated by a one-permit semaphore, a fair read-write lock and a merge.lock file next to
 * the bootstrap file, and the parallel search scheduler can be swapped for fixed, failing or
 * latch-driven pools.
 */
package com.minetra.xDB_10_5_11;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.core.Loggers;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneParallelSearcher.ParallelExecutor;
import com.minetra.lucene.merge.AsyncLuceneTask;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.lucene.search.BooleanQuery;
import org.slf4j.Logger;

public final class ExternalIndexManager
{
    private final static Logger LOGGER = Loggers.getIndexingLogger();

    /**
     * Shared by both executors, so merge and cleanup threads get one naming sequence and the same
     * daemon and priority settings.
     */
    private final ThreadFactory threadFactory;
    /**
     * Null until getMergeExecutor first runs; it and cleanupExecutor are created and replaced only
     * while holding executorLock.
     */
    private ScheduledExecutorService mergeExecutor;
    private ScheduledExecutorService cleanupExecutor;
    private final Object executorLock = new Object();

    /**
     * Insertion-ordered map from internal index name to open index; iteration callers get a copy
     * through getOpenIndexes rather than the live map.
     */
    private final Map<String, LuceneExternalIndex> openIndexes = Maps.newLinkedHashMap();

    /**
     * Fair lock handed out by getIndexLock; nothing in this class locks it itself.
     */
    private final ReentrantReadWriteLock indexLock = new ReentrantReadWriteLock(true);
    /**
     * A single permit, so at most one caller at a time sits between acquirePermit and
     * releasePermit.
     */
    private final Semaphore mergePermits = new Semaphore(1);
    /**
     * File named merge.lock in the bootstrap file's directory, used through the static lockFile
     * and unlockFile helpers.
     */
    private final BootstrapFileLock mergeLockFile;

    private final LuceneSettings properties;
    /**
     * Set and read only through its accessors; lockFinalMergesOnCommit and
     * unlockFinalMergesOnCommit do not change it.
     */
    private boolean finalMergesLocked;
    /**
     * Starts as a cached pool; the use... and set methods replace it, and shutdown stops whichever
     * pool is current.
     */
    private ParallelExecutor scheduler;

    private final LocalServer server;

    public ExternalIndexManager(LocalServer serv)
    {
        String bootstrapFileName = serv.getBootstrapFilename();
        File bootstrapFile = new File(bootstrapFileName);

        // The prefix joins node name and bootstrap path with a space; for node n1 the first thread
        // is named "Lucene merger/cleaner[n1 <path>]-1".
        threadFactory = new MergeThreadFactory(serv.getNodeName() + ' ' + bootstrapFileName);
        mergeLockFile = new BootstrapFileLock(bootstrapFile.getParentFile(), "merge.lock");
        this.properties = serv.getLuceneSettings();
        this.server = serv;
        // BooleanQuery's clause limit is static, so this setting applies to every query in the
        // JVM, not just this manager's indexes.
        BooleanQuery.setMaxClauseCount(properties.getMaxBooleanClause());
        this.scheduler = ParallelExecutor.createCachedPool(server);
    }

    public ParallelExecutor getScheduler()
    {
        return scheduler;
    }

    /**
     * Creates a brand-new index, records it in the descriptor's registry with the given root
     * segment and owner, adds it to the open map, and returns it with merging disabled.
     */
    public LuceneExternalIndex createIndex(TransactionSession session, ExternalIndexDescriptor liCtx, String rootSegment,
                        long ownerid) throws IOException
    {
        LOGGER.debug("a new lucene multipath index will be created with specified name: {}", liCtx.getName());
        String masterSegmId = liCtx.getConfigSegment(session).getId();
        LuceneExternalIndex index = new LuceneExternalIndex(this, true, session, liCtx, rootSegment);
        liCtx.getIndexesList(session).addIndexInfo(liCtx.getLIName(), liCtx.getIndexNodeId(), masterSegmId, rootSegment, ownerid);
        this.addIndex(liCtx.getLIName(), index);
        index.setMergeEnabled(false);
        return index;
    }

    /**
     * Returns the cached open index or opens it from its registry entry; the open path throws
     * INTERNAL_ERROR when the registry has no entry for the name.
     */
    public synchronized LuceneExternalIndex getOrOpenIndex(ExternalIndexDescriptor liCtx, TransactionSession session)
    {
        String liName = liCtx.getLIName();
        LOGGER.debug("get Lucene external index: {}", liName);
        LuceneExternalIndex index = openIndexes.get(liName);
        if (index == null)
        {
            if (!liCtx.getIndexesList(session).hasIndex(liName))
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "there is no index with internal name:"
                                    + liName + " list segment: " + liCtx.getIndexSegment(session).getId());
            try
            {
                SegmentBase segment = liCtx.getConfigSegment(session);
                // The root segment id is read through the config segment's own session rather than
                // the caller's.
                String rootSegmentId = liCtx.getIndexesList(segment.getSession()).getRootSegmentId(liCtx.getLIName());
                index = new LuceneExternalIndex(this, false, session, liCtx, rootSegmentId);
                // The index is stored before cleanup is scheduled, so a later call finds it even
                // if scheduling throws.
                openIndexes.put(liName, index);
                // Cleanup tasks are scheduled only for segments in READ_WRITE state.
                if (liCtx.getState(session) == MinetraSegmentIf.SegmentState.READ_WRITE)
                    index.scheduleCleanTasks();
            }
            catch (IOException e)
            {
                throw new MinetraException(MinetraException.IO_ERROR, e, "IO error while loading index");
            }
        }
        return index;
    }

    /**
     * When checkCorrupted is set and the server reports the index offline, throws
     * EXTERNAL_INDEX_OFFLINE instead of closing; otherwise closes without halt.
     */
    public synchronized void closeIndexChecked(String name, boolean checkCorrupted)
    {
        if (checkCorrupted && server.isIndexOffline(name))
            throw new MinetraException(MinetraException.EXTERNAL_INDEX_OFFLINE, name);
        closeIndex(name, false);
    }

    public synchronized void closeIndex(String name, boolean halt)
    {
        // Removing before closing means an index whose close throws is already gone from the map;
        // an unknown name returns quietly.
        LuceneExternalIndex externalIndex = openIndexes.remove(name);
        if (externalIndex == null)
            return;
        try
        {
            LOGGER.debug("trying to close index: {}", name);
            externalIndex.close(halt);
        }
        catch (IOException e)
        {
            throw new MinetraException(MinetraException.IO_ERROR, e, "failed to close the external index '" + name + "'");
        }
        catch (InterruptedException e)
        {
            throw new MinetraException(MinetraException.INTERRUPTED_EXTERNAL_INDEX_MERGING, e, name);
        }
    }

    public synchronized void closeIndexesForSegment(TransactionSession session, String segmentId)
    {
        // Iterates a copy because closeIndex removes entries from the map inside the loop.
        List<LuceneExternalIndex> list = Lists.newArrayList(openIndexes.values());
        for (LuceneExternalIndex index : list)
        {
            ExternalIndexDescriptor liCtx = index.getIndexContext();
            String eiRootSegId = index.getRootSegmentId();
            String segId = liCtx.getIndexSegment(session).getId();
            // An index matches when the given id is either its registry segment or its root
            // segment; matches are closed with halt set.
            if (segmentId.equals(segId) || segmentId.equals(eiRootSegId))
                closeIndex(index.getIndexContext().getLIName(), true);
        }
    }

    public synchronized void closeAllIndexes(boolean halt)
    {
        List<LuceneExternalIndex> list = Lists.newArrayList(openIndexes.values());
        for (LuceneExternalIndex index : list)
        {
            closeIndex(index.getIndexContext().getLIName(), halt);
        }
    }

    /**
     * First asks both executors for an orderly stop so they take no new tasks, then closes all
     * indexes; the finally block forces every executor, including the search scheduler, down even
     * when closing fails.
     */
    public synchronized void shutdown(boolean halt)
    {
        LOGGER.debug("AllLuceneIndexManager is going to shut down");
        try
        {
            if (cleanupExecutor != null)
                cleanupExecutor.shutdown();
            if (mergeExecutor != null)
                mergeExecutor.shutdown();
            closeAllIndexes(halt);
        }
        finally
        {
            if (cleanupExecutor != null)
                cleanupExecutor.shutdownNow();
            if (mergeExecutor != null)
                mergeExecutor.shutdownNow();
            scheduler.shutdownNow();
        }
        LOGGER.debug("AllLuceneIndexManager shut down successfully");
    }

    public synchronized void remove(String name)
    {
        openIndexes.remove(name);
    }

    public synchronized void addIndex(String name, LuceneExternalIndex index)
    {
        openIndexes.put(name, index);
    }

    public ScheduledExecutorService getMergeExecutor()
    {
        synchronized (executorLock)
        {
            // A shut-down executor is replaced, so calling this after shutdown yields a fresh pool
            // sized from the merging policy thread pool setting.
            if (mergeExecutor == null || mergeExecutor.isShutdown())
                mergeExecutor = new ScheduledThreadPoolExecutor(properties.getMergingPolicyThreadPoolSize(), threadFactory);
        }
        return mergeExecutor;
    }

    public ScheduledExecutorService getCleanupExecutor()
    {
        synchronized (executorLock)
        {
            // The cleanup pool always has one thread.
            if (cleanupExecutor == null || cleanupExecutor.isShutdown())
                cleanupExecutor = new ScheduledThreadPoolExecutor(1, threadFactory);
        }
        return cleanupExecutor;
    }

    /**
     * Creates daemon threads one priority step below their creator and logs any exception that
     * escapes their tasks.
     */
    private static final class MergeThreadFactory implements Thread.UncaughtExceptionHandler, ThreadFactory
    {
        private final String threadNamePrefix;
        private final AtomicInteger threadCounter = new AtomicInteger();

        private MergeThreadFactory(String bootstrapFilename)
        {
            this.threadNamePrefix = "Lucene merger/cleaner[" + bootstrapFilename + "]-";
        }

        @Override
        public Thread newThread(Runnable r)
        {
            Thread thread = new Thread(r, threadNamePrefix + threadCounter.incrementAndGet());
            thread.setUncaughtExceptionHandler(this);
            // Daemon threads do not keep the JVM alive after other threads end.
            thread.setDaemon(true);
            int mainThreadPriority = Thread.currentThread().getPriority();
            int targetPriority = mainThreadPriority - 1;
            // A creator at priority 5 yields 4; a creator already at MIN_PRIORITY (1) yields 0,
            // which is raised back to 1.
            thread.setPriority(Math.max(targetPriority, Thread.MIN_PRIORITY));
            return thread;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable uncaught)
        {
            LOGGER.error("Uncaught exception in thread {}", thread);
            LOGGER.error("Uncaught exception was ", uncaught);
        }
    }

    public void acquireMergePermit()
    {
        acquirePermit((AsyncLuceneTask) null);
    }

    /**
     * With a null task, blocks until the permit is free; otherwise polls every 100 ms and calls
     * task.checkInterrupt between attempts so the task can stop waiting. Thread interruption
     * becomes a MinetraException with INTERRUPTED.
     */
    public void acquirePermit(AsyncLuceneTask task)
    {
        try
        {
            if (task == null)
                mergePermits.acquire();
            else
            {
                while (!mergePermits.tryAcquire(100, TimeUnit.MILLISECONDS))
                    task.checkInterrupt();
            }
        }
        catch (InterruptedException e)
        {
            throw new MinetraException(MinetraException.INTERRUPTED, e);
        }
    }

    public void releasePermit()
    {
        // Releases only when no permit is available, so extra releases never raise the count above
        // one; synchronizing on the semaphore keeps two releasers from both passing the check.
        synchronized (mergePermits)
        {
            if (mergePermits.availablePermits() < 1)
                mergePermits.release();
        }
    }

    public ReentrantReadWriteLock getIndexLock()
    {
        return indexLock;
    }

    public BootstrapFileLock getMergeLockFile()
    {
        return mergeLockFile;
    }

    /**
     * Retries lockWithTimeout(100) until it succeeds, calling task.checkInterrupt after each
     * failed attempt; an IOException becomes IO_ERROR naming the file.
     */
    public static void lockFile(BootstrapFileLock fileLock, AsyncLuceneTask task)
    {
        try
        {
            while (!fileLock.lockWithTimeout(100))
                task.checkInterrupt();
        }
        catch (IOException e)
        {
            throw new MinetraException(MinetraException.IO_ERROR, e, "failed to lock the file: " + fileLock.getName());
        }
    }

    /**
     * Unlock failures are logged and not rethrown.
     */
    public static void unlockFile(BootstrapFileLock fileLock)
    {
        try
        {
            fileLock.unlock();
        }
        catch (IOException e)
        {
            LOGGER.error("failed to unlock the file: {}", fileLock.getName(), e);
        }
    }

    public void lockFinalMergesOnCommit()
    {
        // Works on a snapshot taken under the monitor, so per-index locking runs outside it and
        // indexes opened afterward are not affected.
        for (LuceneExternalIndex index : getOpenIndexes())
        {
            index.lockFinalMergesOnCommit();
        }
    }

    public void unlockFinalMergesOnCommit()
    {
        for (LuceneExternalIndex index : getOpenIndexes())
        {
            index.unlockFinalMergesOnCommit();
        }
    }

    public synchronized List<LuceneExternalIndex> getOpenIndexes()
    {
        return Lists.newArrayList(openIndexes.values());
    }

    public boolean isFinalMergesLocked()
    {
        return finalMergesLocked;
    }

    public void setFinalMergesLocked(boolean value)
    {
        this.finalMergesLocked = value;
    }

    /**
     * Replaces the search scheduler with a fixed pool of nThreads threads.
     */
    public void useSchedulerWithThreads(LocalServer server, int nThreads)
    {
        this.scheduler = ParallelExecutor.createFixedPool(server, nThreads);
    }

    public void useFailingScheduler()
    {
        this.scheduler = ParallelExecutor.createFailingPool();
    }

    public void useSchedulerWithLatch(CountDownLatch latch)
    {
        this.scheduler = ParallelExecutor.createLatchPool(latch);
    }

    public void setScheduler(LocalServer server)
    {
        this.scheduler = ParallelExecutor.createCachedPool(server);
    }
}
