/*
 * Runs one background maintenance job on a Lucene external index inside its own transaction
 * session, with subclasses supplying the work, the task type and default timings. run()
 * coordinates with other callers through the index's status monitor. It refuses to start while
 * running or interrupted, marks itself running, then runs preProcess, executeTaskActivity, commit
 * and postProcess. Afterwards it clears the running flag, resets the session's interrupt state,
 * leaves the session and notifies waiters. interrupt() and checkInterrupt() share the interrupt
 * flags under the same monitor. schedule() turns delay and interval into a single or fixed-rate
 * executor run.
 */
package com.minetra.lucene.merge;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.Loggers;
import com.minetra.core.MinetraDriver;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.executor.LIRuntimeInfo;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.util.ReportPrinter;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public abstract class LITask implements Runnable {
	
	static final Logger LOGGER = Loggers.getMergingLogger();

	
	/**
	 * Sentinel for setInterval/setDelay that drops an explicit value so the subclass default
	 * applies again.
	 */
	public static final long TIME_INTERVAL_BASED = -1;
	/**
	 * As delay, schedule() registers nothing; as interval, schedule() makes a single delayed run.
	 */
	public static final long TIME_DO_NOT_RUN = -2;
	
	private boolean interrupted;
	/**
	 * When true, the interrupted flag is kept after a run, so every later run returns at once
	 * without work.
	 */
	private boolean interruptAllIterations;
	private boolean running;
	private boolean finished;
	
	private final LuceneExternalIndex index;
	private final TransactionSession session;
	private final LocalServer server;
	private ReportPrinter pw;
	private boolean taskIsWaitingOnLock;
	private volatile MinetraMultiPathIndexTaskStatsIf.InitiationType initiationType = MinetraMultiPathIndexTaskStatsIf.InitiationType.REGULAR;
	private final LITaskStats stats;
	private final LITaskStats emptyStats;
	/**
	 * A null interval or delay means use the subclass default in seconds; a set value is in
	 * milliseconds.
	 */
	private Long interval;
	private Long delay;
	
	public abstract TaskTypeInternal getType();
	
	/**
	 * Creates a session of its own, not yet joined, bound to the index's database. Stats start as
	 * a clone of the empty template.
	 */
	LITask(final LuceneExternalIndex pIndex, final LocalServer pServer, final LITaskStats emptyTaskStats) {
		server = pServer;
		index = pIndex;
		session = server.createNotJoinedSession();
		final long dbpage = server.getDatabasePageByDbName(index.getDbName());
		session.setCurrentDatabaseAndUser(dbpage, 0, null);
		session.setSessionName("async lucene task merger/cleaner - " + pIndex.getName() + " - " + pIndex.getIndexName());
		this.emptyStats = emptyTaskStats;
		this.stats = emptyStats.clone();
	}
	
	/**
	 * Reuses the caller's session and server. This is the only constructor that sets the report
	 * printer.
	 */
	LITask(final LuceneExternalIndex pIndex,
			final TransactionSession session,
			final LITaskStats emptyTaskStats,
			final ReportPrinter pw) {
		this.server = session.getServer();
		this.index = pIndex;
		this.session = session;
		this.pw = pw;
		this.emptyStats = emptyTaskStats;
		this.stats = emptyTaskStats.clone();
	}
	
	/**
	 * When joining, the session must not already be joined, as the assert checks.
	 */
	void beginTransaction(boolean needJoin) {
		if (needJoin) {
			assert !session.isJoined();
			session.join();
		}
		session.begin();
	}

	/**
	 * Copies the pending Lucene delete-segment ids before clearing them, so the caller still gets
	 * them after commit.
	 */
	Collection<String> commitTransaction() {
		Collection<String> deleteIds = Lists.newArrayList(session.getLuceneDeleteSegments());
		session.clearLuceneDeleteSegments();
		if (session.isOpen()) {
			session.commit();
		}
		return deleteIds;
	}

	/**
	 * Rolls back whatever is still open after a failure. If the first rollback throws
	 * MinetraInterruptedException, it tries once more.
	 */
	void cleanupSession(boolean success) {
		if (session.isOpen()) {
			try {
				session.rollback();
			} catch (MinetraInterruptedException e) {
				session.rollback();
			}
		}
	}

	public abstract void executeTaskActivity();
	
	public final void run() {
		try{
			synchronized (index.getStatusMonitor()) {
				// A one-iteration interrupt (interrupt(false)) hit while idle is used up here. The
				// flag is reset and the session cleaned, and exactly one run is skipped. A call
				// made while another run is active returns without work.
				if (interrupted || running) {
					if (interrupted && !interruptAllIterations && !running) {
						interrupted = false;
						clearSessionInterruptedAndLeave();
					}
					return;
				}
				running = true;
				// Statistics are reset for this initiation type inside the monitor, before any
				// work starts.
				getStats().clearRunStatistics(getInitiationType());
			}
			try {
				// Runs outside the monitor, so interrupt() and checkInterrupt() can take it during
				// the work.
				runTaskTransaction();
			} finally {
				synchronized (index.getStatusMonitor()) {
					running = false;
					if (interrupted && !interruptAllIterations) {
						interrupted = false;
					}
					// Only manual runs set finished, which isFinished() reports to waiters.
					if (initiationType == MinetraMultiPathIndexTaskStatsIf.InitiationType.MANUAL) {
						finished = true;
					}
					try {
						clearSessionInterruptedAndLeave();
					} finally {
						// Sits in finally so waitForNotRunning() wakes even if session cleanup
						// throws.
						index.getStatusMonitor().notifyAll();
					}
				}
			}	
		} catch(MinetraInterruptedException xie) {
			LOGGER.info("task: " + this.getType() + " was interrupted");
		} catch(Throwable t){
			LOGGER.error("error in asynchronous task: " + this.getType(), t);
		}
	}

	/**
	 * Order matters: the session is joined and begun, the work runs, then commit hands the pending
	 * deletions to postProcess.
	 */
	public void runTaskTransaction() {
		boolean success = false;
		try {
			preProcess();
			executeTaskActivity();
			Collection<String> deletedSegmIds = commitTransaction();
			postProcess(deletedSegmIds);
			success = true;
		} finally {
			cleanupSession(success);
		}
	}

	protected void preProcess() {
		beginTransaction(true);
	}
	
	/**
	 * Rejects any pending segment deletions with error code 2. This makes the commit's result
	 * count as a failure.
	 */
	void postProcess(Collection<String> deletedSegmIds) {
		if (!deletedSegmIds.isEmpty()) {
			throw new MinetraException(2, "unexpected not empty segments list for deletion: " + deletedSegmIds + " in task" + getType());
		}
	}
	
	public void interrupt(final boolean allIterations) {
		synchronized (index.getStatusMonitor()) {
			interrupted = true;
			interruptAllIterations = allIterations;
			// Also interrupts the session so session work already under way can notice it.
			session.interrupt();
		}
	}
	
	public boolean isInterrupted() {
		synchronized (index.getStatusMonitor()) {
			return interrupted;
		}
	}
	
	/**
	 * Meant to be polled from executeTaskActivity. Error 8011 unwinds runTaskTransaction, and
	 * cleanupSession then rolls back.
	 */
	public void checkInterrupt() {
		synchronized (index.getStatusMonitor()) {
			if(interrupted) {
				session.interrupted();
				throw new MinetraException(8011, "task is interrupted internally");
			}
		}
	}
	
	/**
	 * Joins first if needed, because interrupted() and leave() are called on a joined session.
	 */
	public void clearSessionInterruptedAndLeave() {
		if (!session.isJoined()) {
			session.join();
		}
		session.interrupted();
		session.leave();
	}
	
	public final void waitForNotRunning() throws InterruptedException {
		synchronized (index.getStatusMonitor()) {
			// The loop re-checks after each wakeup. notifyAll at the end of run() ends the wait.
			while (isRunning()) {
				index.getStatusMonitor().wait();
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
	
	public MinetraDriver getDriver() {
		return (MinetraDriver)session.getDriver();
	}
	
	List<LuceneIndexEntry> getAllSubIndexes() {
		return getIndex().getLIContext().getExternalIndexInfoRecord(getSession()).getAllEntries();
	}
	
	Set<String> getMergingSubIndexesNamesSet() {
		Set<String> set = Sets.newHashSet();
		for (Merge merge : getIndex().getRegisteredMerges()) {
			for (LuceneIndexEntry subIndex : merge.getIndexEntryList()) {
				// Asserts that no sub-index name appears in two registered merges.
				assert !set.contains(subIndex.getEntryName());
				set.add(subIndex.getEntryName());
			}
		}
		return set;
	}

	 LIRuntimeInfo getSubIndexesInfo() {
		return getIndex().getSubIndexesRTInfo();
	}
	 
	 ReportPrinter getPrintWriter() {
		 return pw;
	 }

	public void setWaitLock(boolean val) {
		taskIsWaitingOnLock = val;
	}
	
	public boolean getWaitLock() {
		return taskIsWaitingOnLock;
	}

	public LITaskStats getStats() {
		return stats;
	}
	
	public LITaskStats getEmptyStats() {
		return emptyStats;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public boolean isFinished() {
		synchronized (index.getStatusMonitor()) {
			return finished;
		}
	}
	
	// default interval is given in seconds, an explicitly set one in milliseconds
	public long getInterval() {
		// Example: a default of 60 gives 60000 ms, while setInterval(5000) gives 5000.
		return interval == null ? getDefaultInterval() * 1000 : interval;
	}

	abstract long getDefaultInterval();
	abstract long getDefaultDelay();
	
	public void setInterval(long interval) {
		this.interval = interval==TIME_INTERVAL_BASED?null:interval;
	}

	// default delay is given in seconds, an explicitly set one in milliseconds
	public long getDelay() { 
		return delay == null ? getDefaultDelay() * 1000 : delay;
	}
	
	public void setDelay(final long delay) {
		this.delay = delay == TIME_INTERVAL_BASED ? null : delay;
	}
	
	public final MinetraMultiPathIndexTaskStatsIf.InitiationType getInitiationType() {
		return initiationType;
	}
	
	public final void setInitiationType(final MinetraMultiPathIndexTaskStatsIf.InitiationType type) {
		initiationType = type;
	}
	
	/**
	 * Returns null when nothing was scheduled. Example: an explicit delay of 3000 with interval
	 * TIME_DO_NOT_RUN gives one run after 3000 ms.
	 */
	public ScheduledFuture<?> schedule(ScheduledExecutorService scheduler) {
		final ScheduledFuture<?> future;
		if (getDelay() == TIME_DO_NOT_RUN) {
			LOGGER.debug("Task " + getType() + " not scheduled");
			future = null;
		} else if (getInterval() == TIME_DO_NOT_RUN) {
			future = scheduler.schedule(this,
					getDelay(),
					TimeUnit.MILLISECONDS);
			LOGGER.debug("Scheduled " + getType() + " task with delay(ms): " + getDelay() + " single run");
		} else {
			future = scheduler.scheduleAtFixedRate(this,
					getDelay(),
					getInterval(),
					TimeUnit.MILLISECONDS);
			LOGGER.debug("Scheduled " + getType() + " task with delay(ms): " + getDelay() + " interval(ms): " +
					getInterval());
		}
		return future;
	}

	public ScheduledFuture<?> trigger(ScheduledExecutorService scheduler) {
		ScheduledFuture<?> future;
		// Runs once right away. The guard in run() still skips it if the task is running or
		// interrupted.
		future = scheduler.schedule(this,0,TimeUnit.MILLISECONDS);
		LOGGER.debug("Triggered " + getType() + " task");
		return future;
	}
}
