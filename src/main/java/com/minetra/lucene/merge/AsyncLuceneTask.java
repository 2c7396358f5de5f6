/*
 * Runs a background maintenance pass over one Lucene external index inside a transaction session
 * of its own, with subclasses supplying the work in doExecute and the default timing. The running,
 * interrupted and finished flags are guarded by the index's task monitor, so run() skips a pass
 * while another is in progress or after an interrupt, and wakes threads blocked in
 * waitWhileRunning when a pass ends. Each pass joins and begins the session, executes, commits
 * after draining the session's pending Lucene delete segments, rolls back whatever is still open,
 * then leaves the session. scheduleTask turns delay and interval into a one-shot or fixed-rate
 * schedule on a caller's executor.
 */
package com.minetra.lucene.merge;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.FederationDriver;
import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf.InitiationType;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.executor.SubIndexRegistry;
import com.minetra.util.ReportPrinter;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public abstract class AsyncLuceneTask implements Runnable {

  static final Logger LOGGER = Loggers.getMergingLogger();

  /**
   * Passing DEFAULT_TIMING to setDelay or setInterval clears the override so the getters fall back
   * to the subclass default; NOT_SCHEDULED as the delay stops scheduling, and as the interval
   * makes it a single run.
   */
  public static final long DEFAULT_TIMING = -1;
  public static final long NOT_SCHEDULED = -2;

  /**
   * Set by interrupt() and consumed at the next run boundary, unless interruptAllIterations is
   * set, in which case every later run returns at once.
   */
  private boolean interrupted;
  private boolean interruptAllIterations;

  private boolean running;
  private boolean finished;
  private final LuceneExternalIndex index;
  private final TransactionSession session;
  private final LocalServer server;
  private ReportPrinter statusHolder;

  private boolean manual;

  /**
   * Set without the monitor but read inside run() under it, hence volatile; MANUAL makes the end
   * of a run set finished.
   */
  private volatile InitiationType initiationType = InitiationType.REGULAR;

  /**
   * Reset at the start of each run; defaultStats keeps the untouched template it was copied from.
   */
  private final LITaskStats taskStats;
  private final LITaskStats defaultStats;

  /**
   * Milliseconds when set; null means the subclass default, which the getters multiply by 1000.
   */
  private Long delay;

  private Long interval;

  /**
   * Loaded once, at the first initSession, from the index configuration inside the begun
   * transaction.
   */
  private Collection<String> segmentIds;

  public abstract TaskTypeInternal getTaskType();

  /**
   * Opens a detached session of its own, bound to the database that holds the index and named
   * after the index.
   */
  AsyncLuceneTask(LuceneExternalIndex index, LocalServer server, LITaskStats emptyStats) {
    this.server = server;
    this.index = index;
    this.session = server.newDetachedSession();
    long dbpage = server.getDatabasePageByDbName(index.getDatabaseName());
    session.setPrimaryDatabaseAndUser(dbpage, 0, null, true, false);
    session.setSessionName("async lucene task merger/cleaner - " + index.getName() + " - " + index.getLIName());
    this.defaultStats = emptyStats;
    this.taskStats = emptyStats.copy();
  }

  /**
   * Creates AsyncLuceneTask with an explicit
   * TransactionSession.
   *
   * @param index the lucene index for which to perform this task
   * @param session a session for lucene merge transactions
   * @param emptyStats - an empty stats
   * @param statusHolder the status holder of this task
   */
  AsyncLuceneTask(LuceneExternalIndex index, TransactionSession session, LITaskStats emptyStats, ReportPrinter statusHolder) {
    this.server = session.getKernelServer();
    this.index = index;
    this.session = session;
    this.statusHolder = statusHolder;
    this.defaultStats = emptyStats;
    this.taskStats = emptyStats.copy();
    // The caller must hand over a session that is already open.
    assert session.isOpen();
  }

  /**
   * The join is asserted to happen only once, so callers that already joined must pass false.
   */
  void initSession(boolean needJoin) {
    if (needJoin) {
      assert !session.isJoined();
      session.join();
    }
    session.begin();
    if (this.segmentIds == null) {
      this.segmentIds = index.getIndexContext().getConfiguration(getSession()).getIndexSegmentIds();
    }
  }

  /**
   * The list is copied before it is cleared, so the returned collection does not depend on the
   * session's own list.
   */
  Collection<String> takeLuceneDeleteSegments() {
    Collection<String> deleteIds = Lists.newArrayList(session.getLuceneDeleteSegments());
    session.clearLuceneDeleteSegments();
    if (session.isOpen()) {
      session.commit();
    }
    return deleteIds;
  }

  void rollbackSession(boolean success) {
    if (session.isOpen()) {
      try {
        // If this rollback is cut short by an interruption, a second attempt is made.
        session.rollback();
      } catch (MinetraInterruptedException e) {
        session.rollback();
      }
    }
  }

  public abstract void doExecute();

  @Override public final void run() {
    // Every Throwable is caught below, so a failing pass never reaches the executor; with
    // scheduleAtFixedRate an escaping exception would cancel all later runs.
    try {
      synchronized (index.getTaskMonitor()) {
        // After interrupt(false), one call lands here, clears the flag and releases the session,
        // so the next scheduled run works normally; after interrupt(true) the flag stays and every
        // run returns here.
        if (this.interrupted || this.running) {
          if (!this.running && !interruptAllIterations) {
            this.interrupted = false;
            finishSession();
          }
          return;
        }
        running = true;
        getTaskStats().resetStats(getInitiationType());
      }

      try {
        runTaskBody();
      } finally {
        // The finally block runs even when the body throws, and notifyAll sits in its own finally
        // so waiters are woken even if leaving the session fails.
        synchronized (index.getTaskMonitor()) {
          this.running = false;
          if (this.interrupted && !interruptAllIterations) {
            this.interrupted = false;
          }
          if (initiationType == InitiationType.MANUAL) {
            finished = true;
          }
          try {
            finishSession();
          } finally {
            index.getTaskMonitor().notifyAll();
          }
        }
      }
    } catch (MinetraInterruptedException e) {
      LOGGER.info("task: " + getTaskType() + " was interrupted");
    } catch (Throwable t) {
      LOGGER.error("error in asynchronous task: " + getTaskType(), t);
    }
  }

  /**
   * On success the work has already been committed by takeLuceneDeleteSegments, so the final
   * rollback acts only if the session is still open; on failure it discards the transaction before
   * the throwable is rethrown.
   */
  public void runTaskBody() {
    try {
      beginTask();
      doExecute();
      Collection<String> deletedSegmIds = takeLuceneDeleteSegments();
      checkNoDeletedSegments(deletedSegmIds);
    } catch (Throwable e) {
      rollbackSession(false);
      throw e;
    }
    rollbackSession(true);
  }

  protected void beginTask() {
    initSession(true);
  }

  /**
   * A task must leave no segments queued for deletion; any left over become an internal error,
   * which rolls the pass back.
   */
  void checkNoDeletedSegments(Collection<String> deletedSegmIds) {
    if (!deletedSegmIds.isEmpty()) {
      throw new MinetraException(MinetraException.INTERNAL_ERROR,
          "unexpected not empty segments list for deletion: " + deletedSegmIds + " in task" + getTaskType());
    }
  }

  /**
   * Also interrupts the session, so work already running inside it can stop; allIterations decides
   * whether the interrupt outlives the next run.
   */
  public void interrupt(boolean allIterations) {
    synchronized (index.getTaskMonitor()) {
      this.interrupted = true;
      this.interruptAllIterations = allIterations;
      session.interrupt();
    }
  }

  public boolean isInterrupted() {
    synchronized (index.getTaskMonitor()) {
      return this.interrupted;
    }
  }

  /**
   * Meant to be polled from doExecute: it clears the session's interrupt state before throwing, so
   * the error surfaces as a normal failure of the pass.
   */
  public void checkInterrupt() {
    synchronized (index.getTaskMonitor()) {
      if (this.interrupted) {
        session.interrupted();
        throw new MinetraException(MinetraException.INTERRUPTED, "task is interrupted internally");
      }
    }
  }

  public void finishSession() {
    if (!session.isJoined()) {
      session.join();
    }
    // Clear any interruptions and leave
    session.interrupted();
    session.leave();
  }

  /**
   * Waits on the same monitor that run() notifies when a pass ends; the loop covers spurious
   * wakeups.
   */
  public final void waitWhileRunning() throws InterruptedException {
    synchronized (index.getTaskMonitor()) {
      while (isRunning()) {
        index.getTaskMonitor().wait();
      }
    }
  }

  LuceneExternalIndex getIndex() {
    return index;
  }

  TransactionSession getSession() {
    return session;
  }

  LocalServer getServer() {
    return server;
  }

  public FederationDriver getDriver() {
    return (FederationDriver) session.getDriver();
  }

  /**
   * The assertion checks that no entry name belongs to two merges.
   */
  Set<String> collectSubIndexNames() {
    Set<String> set = Sets.newHashSet();
    for (IndexMerger merge : getIndex().getMerges()) {
      for (LuceneIndexEntry subIndex : merge.getEntries()) {
        assert (!set.contains(subIndex.getEntryName()));
        set.add(subIndex.getEntryName());
      }
    }
    return set;
  }

  SubIndexRegistry getExecutor() {
    return getIndex().getEntryRegistry();
  }

  ReportPrinter getStatusHolder() {
    return this.statusHolder;
  }

  public void setManual(boolean val) {
    manual = val;
  }

  public boolean isManual() {
    return manual;
  }

  public LITaskStats getTaskStats() {
    return this.taskStats;
  }

  public LITaskStats getDefaultStats() {
    return this.defaultStats;
  }

  public boolean isRunning() {
    return this.running;
  }

  public boolean isFinished() {
    synchronized (index.getTaskMonitor()) {
      return this.finished;
    }
  }

  public long getInterval() {
    // For example, a default of 60 gives 60000 ms, while setInterval(5000) is returned as 5000.
    return interval == null ? getDefaultInterval() * 1000 : interval;
  }

  abstract long getDefaultInterval();

  abstract long getDefaultDelay();

  public void setInterval(long interval) {
    this.interval = interval == DEFAULT_TIMING ? null : interval;
  }

  public long getDelay() {
    return delay == null ? getDefaultDelay() * 1000 : delay;
  }

  public void setDelay(long delay) {
    this.delay = delay == DEFAULT_TIMING ? null : delay;
  }

  public final InitiationType getInitiationType() {
    return this.initiationType;
  }

  public final void setInitiationType(InitiationType initiationType) {
    this.initiationType = initiationType;
  }

  /**
   * Returns null when the delay is NOT_SCHEDULED; for example, delay 0 with interval NOT_SCHEDULED
   * schedules exactly one immediate run.
   */
  public ScheduledFuture<?> scheduleTask(ScheduledExecutorService scheduler) {
    ScheduledFuture<?> future = null;
    if (getDelay() == NOT_SCHEDULED) {
      LOGGER.debug("Task " + getTaskType() + " not scheduled");
    } else {
      if (getInterval() == NOT_SCHEDULED) {
        future = scheduler.schedule(this, getDelay(), TimeUnit.MILLISECONDS);
        LOGGER.debug("Scheduled " + getTaskType() + " task with delay(ms): " + getDelay() + " single run");
      } else {
        future = scheduler.scheduleAtFixedRate(this, getDelay(), getInterval(), TimeUnit.MILLISECONDS);
        LOGGER.debug("Scheduled " + getTaskType() + " task with delay(ms): " + getDelay() + " interval(ms): " + getInterval());
      }
    }
    return future;
  }

  /**
   * Ignores delay and interval; run() still returns at once if a pass is running or the task is
   * interrupted.
   */
  public ScheduledFuture<?> triggerNow(final ScheduledExecutorService scheduler) {
    ScheduledFuture<?> future;
    future = scheduler.schedule(this, 0, TimeUnit.MILLISECONDS);
    LOGGER.debug("Triggered " + getTaskType() + " task");
    return future;
  }

  public Collection<String> getSegmentIds() {
    assert segmentIds != null;
    return segmentIds;
  }

}
