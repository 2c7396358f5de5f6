/*
 * Keeps a cache of open Lucene external indexes keyed by internal name, together with the
 * coordination objects they share. Indexes are created on demand, or loaded from disk and started,
 * and closed one at a time, by segment, or all together at shutdown. The manager also owns a
 * lazily built scheduled thread pool for background merge and cleanup tasks, a fair read-write
 * merge lock, a merge.lock file lock beside the bootstrap file, and a one-permit semaphore that
 * suspends disk writes. The cache and the scheduler are only touched while holding the manager's
 * monitor.
 */
package com.minetra.lucene;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.core.Loggers;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.merge.LITask;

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

public final class LuceneExternalIndexManager
{
    private static final Logger LOGGER = Loggers.getIndexingLogger();
    private final ThreadFactory threadFactory;
    private ScheduledExecutorService scheduler;
    /**
     * A linked map keeps insertion order, so snapshots and closeAllLuceneIndexes visit indexes in
     * the order they were added.
     */
    private final Map<String, LuceneExternalIndex> indexes = Maps.newLinkedHashMap();
    /**
     * Fair mode grants the lock to waiting threads roughly in arrival order; the manager only
     * hands it out through getMergeLock and never locks it itself.
     */
    private final ReentrantReadWriteLock luceneEntriesMergeReadWriteLock = new ReentrantReadWriteLock(true);

    private static final class LuceneThreadFactory implements ThreadFactory, Thread.UncaughtExceptionHandler
    {
        private final String namePrefix;
        private final AtomicInteger threadNumber = new AtomicInteger();

        private LuceneThreadFactory(final String bootstrapFilename)
        {
            // For a node named n1 with bootstrap file /data/b, the first thread gets the name
            // "Lucene merger/cleaner[n1 /data/b]-1".
            namePrefix = "Lucene merger/cleaner[" + bootstrapFilename + "]-";
        }

        public Thread newThread(final Runnable r)
        {
            final Thread thread = new Thread(r, namePrefix + threadNumber.incrementAndGet());
            thread.setUncaughtExceptionHandler(this);
            // Daemon threads do not keep the JVM running once other threads have finished.
            thread.setDaemon(true);
            final int mainThreadPriority = Thread.currentThread().getPriority();
            final int targetPriority = mainThreadPriority - 1;
            // The priority is one below the thread that triggers creation, floored at
            // MIN_PRIORITY: a creator at 5 gives 4, and a creator at 1 gives 0, which is raised to
            // 1.
            thread.setPriority(Math.max(targetPriority, Thread.MIN_PRIORITY));
            return thread;
        }

        /**
         * The exception is only logged, and the failing worker thread then ends.
         */
        public void uncaughtException(final Thread thread, Throwable uncaught)
        {
            LOGGER.error("Uncaught exception in thread", thread);
            LOGGER.error("Uncaught exception was ", uncaught);
        }
    }

    private final FileChannelLock mergeFileLock;
    private final LuceneProperties luceneProperties;

    public LuceneExternalIndexManager(final LocalServer server)
    {
        final String bootstrapFileName = server.getBootstrapFilename();
        final File bootstrapFile = new File(bootstrapFileName);
        threadFactory = new LuceneThreadFactory(server.getNodeName() + " " + bootstrapFileName);
        mergeFileLock = new FileChannelLock(bootstrapFile.getParentFile(), "merge.lock");
        luceneProperties = server.getLuceneProperties();
        // This is a static Lucene setting, so it applies to every BooleanQuery in the JVM, and the
        // most recently built manager sets the value.
        BooleanQuery.setMaxClauseCount(luceneProperties.getMaxBooleanClause());
    }

    public LuceneExternalIndex createExternalIndex(final Session session, final LIContext liCtx, final String rootSegment, final long ownerid) throws IOException
    {
        LOGGER.debug("a new lucene multipath index will be created with specified name: {}", liCtx.getName());

        String masterSegmId = liCtx.getMasterSegment(session).getId();
        // The index is first recorded in the persistent index list and then cached under its name.
        LuceneExternalIndex index = new LuceneExternalIndex(this, true, session, liCtx, rootSegment);

        liCtx.getLuceneIndexesList(session).addIndex(liCtx.getLIName(), liCtx.getIndexNodeid(), masterSegmId, rootSegment, ownerid);
        add(liCtx.getLIName(), index);
        // A new index is marked so it cannot start async tasks, whereas an index loaded through
        // getIndex may start its tasks at once.
        index.setCanStartAsyncTasks(false);

        return index;
    }

    /**
     * Returns the cached index or loads it from disk. Throws MinetraException 2 if the name is not
     * in the index list; IO failures become 2006.
     */
    public synchronized LuceneExternalIndex getIndex(final LIContext liCtx, final Session session)
    {
        String liName = liCtx.getLIName();
        LOGGER.debug("get Lucene external index: {}", liName);
        LuceneExternalIndex index = indexes.get(liName);
        if(index == null)//to load from disk
        {
            // The name must already be in the persistent list; otherwise error 2 is thrown before
            // anything is built or cached.
            if(!liCtx.getLuceneIndexesList(session).containsIndex(liName))
            {
                throw new MinetraException(2, "there is no index with internal name:"+  liName  + " list segment: " + liCtx.getLuceneIndexSegment(session).getId());
            }
            try
            {
                SegmentBase segment = liCtx.getMasterSegment(session);
                // The root segment id is read through the master segment's own session, not the
                // caller's.
                String rootSegmentId = liCtx.getLuceneIndexesList(segment.getSession()).getRootSegmentId(liCtx.getLIName());
                index = new LuceneExternalIndex(this, false, session, liCtx, rootSegmentId);
                // The index is cached only after its constructor succeeds, so an IOException
                // leaves the cache unchanged.
                indexes.put(liName, index);
                // Background tasks start only for read-write indexes, and only when
                // setDoNotStartMergingTasks has not been set to true.
                if (liCtx.getIndexState(session) == MinetraSegmentIf.SegmentState.READ_WRITE && !doNotStartMergingTasks)
                {
                    index.startLITasks();
                }
            }
            catch (IOException e)
            {
                throw new MinetraException(2006, e, "IO error while loading index");
            }
        }

        return index;
    }

    public synchronized void closeLuceneIndex(final String name)
    {
        closeLuceneIndex(name, false);
    }

    public synchronized void closeLuceneIndex(final String name, boolean halt)
    {
        // Removal happens before closing, so an index whose close throws is still gone from the
        // cache, and an unknown name is a no-op.
        final LuceneExternalIndex externalIndex = indexes.remove(name);
        if (externalIndex == null)
        {
            return;
        }
        try
        {
            LOGGER.debug("trying to close index: {}", name);
            externalIndex.close(halt);
        }
        catch (IOException e)
        {
            throw new MinetraException(2006, e, "failed to close the external index '" + name + "'");
        }
        catch (InterruptedException e)
        {
            throw new MinetraException(1901, e, name);
        }
    }

    public synchronized void closeExternalIndexesOnSegment(TransactionSession session, String segmentId)
    {
        // The loop works on a copy because closeLuceneIndex removes entries from the live map
        // while iterating.
        List<LuceneExternalIndex> list = Lists.newArrayList(indexes.values());

        for (LuceneExternalIndex index : list)
        {
            LIContext  liCtx          = index.getLIContext();
            String     eiRootSegId    = index.getRootSegmentId();
            String     segId          = liCtx.getLuceneIndexSegment(session).getId();
            // An index is closed with halt set to true when either its Lucene index segment or its
            // root segment matches the given id.
            if(segmentId.equals(segId) || segmentId.equals(eiRootSegId))
            {
                closeLuceneIndex(index.getLIContext().getLIName(), true);
            }
        }
    }

    public synchronized void closeAllLuceneIndexes(boolean halt)
    {
        List<LuceneExternalIndex> list = Lists.newArrayList(indexes.values());

        for (LuceneExternalIndex index : list)
        {
            closeLuceneIndex(index.getLIContext().getLIName(), halt);
        }
    }


    public synchronized void shutdown(boolean halt)
    {
        LOGGER.debug("AllLuceneIndexManager is going to shut down");
        try
        {
            if (scheduler != null)
            {
                // New tasks are refused first, and shutdownNow in the finally block interrupts the
                // remaining tasks even if closing an index throws.
                scheduler.shutdown();
            }
            closeAllLuceneIndexes(halt);
        }
        finally
        {
            if (scheduler != null)
            {
                scheduler.shutdownNow();
            }
        }

        LOGGER.debug("AllLuceneIndexManager shut down successfully");
    }

    public synchronized void remove(final String name)
    {
        indexes.remove(name);
    }

    public synchronized void add(final String name, final LuceneExternalIndex index)
    {
        indexes.put(name, index);
    }

    public synchronized ScheduledExecutorService getScheduler()
    {
        // The pool is created on first use and rebuilt after a shutdown, with its size taken from
        // the Lucene properties.
        if (scheduler == null || scheduler.isShutdown())
        {
            scheduler = new ScheduledThreadPoolExecutor(luceneProperties.getMergingPolicyThreadPoolSize(), threadFactory);
        }
        return scheduler;
    }

    public void suspendDiskWritesEnter()
    {
        suspendDiskWritesEnter(null);
    }

    /**
     * Takes the single permit. With no task it blocks until the permit is free. With a task it
     * retries every 100 ms and calls checkInterrupt in between, so the task can abandon the wait.
     * Interruption becomes MinetraException 8011.
     */
    public void suspendDiskWritesEnter(LITask task)
    {
        try
        {
            if (task == null)
            {
                luceneEntriesSuspendDiskWritesSemaphore.acquire();
            }
            else
            {
                while (!luceneEntriesSuspendDiskWritesSemaphore.tryAcquire(100L, TimeUnit.MILLISECONDS))
                {
                    task.checkInterrupt();
                }
            }
        }
        catch (InterruptedException e)
        {
            throw new MinetraException(8011, e);
        }
    }

    public void suspendDiskWritesLeave()
    {
        // Release happens only while the permit is taken, so extra leave calls never push the
        // count above one; synchronizing on the semaphore stops two leaving threads from both
        // passing the check.
        synchronized(luceneEntriesSuspendDiskWritesSemaphore)
        {
            if (luceneEntriesSuspendDiskWritesSemaphore.availablePermits() < 1)
            {
                luceneEntriesSuspendDiskWritesSemaphore.release();
            }
        }
    }


    /**
     * This is one lock shared by every index this manager holds.
     */
    public ReentrantReadWriteLock getMergeLock()
    {
        return luceneEntriesMergeReadWriteLock;
    }

    public FileChannelLock getMergeFileLock()
    {
        return mergeFileLock;
    }

    /**
     * Retries tryLock every 100 ms and checks the task for interruption between attempts; the task
     * must not be null. IO failure becomes MinetraException 2006.
     */
    public static void doLock(final FileChannelLock fileLock, LITask task)
    {
        try
        {
            while (!fileLock.tryLock(100L))
            {
                task.checkInterrupt();
            }
        }
        catch (final IOException e)
        {
            throw new MinetraException(2006, e, "failed to lock the file: " + fileLock.getName());
        }
    }

    public static void doUnlock(final FileChannelLock fileLock)
    {
        try
        {
            fileLock.unlock();
        }
        catch (final IOException e)
        {
            // An unlock failure is logged rather than thrown, so callers in finally blocks carry
            // on.
            LOGGER.error("failed to unlock the file: {}", fileLock.getName(), e);
        }
    }

    /**
     * A single permit means only one holder can suspend disk writes at a time, and any thread may
     * release it through suspendDiskWritesLeave.
     */
    private final Semaphore luceneEntriesSuspendDiskWritesSemaphore = new Semaphore(1);

    public void lockFinalMergesOnCommit()
    {
        // The loop works on a snapshot, so the manager's monitor is not held while each index
        // takes its own lock.
        for (LuceneExternalIndex index : getOpenIndexes())
        {
            index.lockFinalMergesOnCommit();
        }
    }

    public void unlockFinalMergesOnCommit()
    {
        // A fresh snapshot is taken here, so it covers whichever indexes are open when unlocking.
        for (LuceneExternalIndex index : getOpenIndexes())
        {
            index.unlockFinalMergesOnCommit();
        }
    }

    public synchronized List<LuceneExternalIndex> getOpenIndexes()
    {
        return Lists.newArrayList(indexes.values());
    }

    private boolean doNotStartMergingTasks;
    /**
     * This affects only indexes loaded afterwards through getIndex.
     */
    public void setDoNotStartMergingTasks(boolean value)
    {
        doNotStartMergingTasks = value;
    }

}
