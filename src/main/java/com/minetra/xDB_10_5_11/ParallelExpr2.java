/*
 * Evaluates XQuery expressions in parallel over an input sequence. It splits the input values into
 * batches and runs each batch as a job on a configured executor, inside a cloned worker session.
 * Results stream back through bounded per-job buffers. runJobs drains the input, builds the jobs
 * through subclass hooks, submits them and blocks until every job has obtained its worker session.
 * nextItem then pulls results through the subclass's nextResult and moves each one into the parent
 * session. A job pauses when its buffer is nearly full and keeps its session until the consumer's
 * take resubmits it; a failing job cancels all pending jobs, and close rolls back and terminates
 * every worker session.
 */
package com.minetra.xDB_10_5_11;

import com.google.common.collect.Lists;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.minetra.core.Loggers;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.MinetraXQueryParallelJobIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ImportedVariableExpr;
import com.minetra.xquery.PlanVisitable;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.VariableRefExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.Variable;
import com.minetra.xquery.pathexpr.PathExpr2;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.namespace.QName;

import org.slf4j.Logger;

public abstract class ParallelExpr2 extends ResultSequence {

	protected static final int DEFAULT_THREAD_COUNT = 3;
	private final boolean ordered;

	private final PrintWriter debugWriter;
	private final Session session;

	/**
	 * Serialises the workers' joins of the parent session while they clone it, because runJobs has
	 * left that session for the duration of submission.
	 */
	private final Lock lock = new ReentrantLock();

	/**
	 * Every job in creation order, kept after the jobs finish.
	 */
	private final Queue<SubQueryJob> subResults = Lists.newLinkedList();
	/**
	 * Jobs whose completion the consumer side has not yet taken from completedSubResults. It also
	 * serves as the monitor for waiting, cancelling and discarding.
	 */
	private final Collection<SubQueryJob> pendingSubResults = Sets.newHashSet();
	/**
	 * Each run of a job adds the job here in its finally block, whether the run finished, paused
	 * or failed.
	 */
	private final BlockingQueue<SubQueryJob> completedSubResults = Queues.newLinkedBlockingQueue();
	/**
	 * Jobs that stopped because their buffer filled. Each one still holds its worker session,
	 * which releaseResources reclaims.
	 */
	private final Queue<SubQueryJob> resumableSubResults = Queues.newConcurrentLinkedQueue();
	/**
	 * Worker sessions free for reuse by a job that has not yet started, or waiting to be
	 * terminated on release.
	 */
	private final Queue<SessionInfo> idleSessions = Queues.newConcurrentLinkedQueue();
	private boolean initialized;
	private final Iterator<? extends XQueryValue> values;
	private final Executor executor;
	private boolean aborted;
	private final QName executorType;
	/**
	 * Indexed by declared-variable address; a slot is true when any of the parallel expressions
	 * reads that variable, directly or through functions or definitions.
	 */
	private final boolean[] usedVarFlags;

	public ParallelExpr2(ExprInfo exprInfo, XQueryExpr[] expressions, QueryContext2 context, Iterator<? extends XQueryValue> values, boolean ordered, QName executorType, PrintWriter queryPlanDebug) {
		super(exprInfo, context);
		this.ordered = ordered;
		this.debugWriter = queryPlanDebug;
		this.values = values;
		this.session = context.getSession();
		this.executorType = executorType;
		this.executor = context.getStaticContext().getExecutor(executorType);
		// The scan runs before any job exists, so an imported module variable rejects the whole
		// expression at construction.
		usedVarFlags = collectUsedVars(expressions);
		context.getStaticContext().evaluateDeclaredVars(usedVarFlags);
	}

	protected void startJobs() {
		runJobs(false);
	}

	protected boolean isInitialized() {
		return this.initialized;
	}

	protected boolean isOrdered() {
		return this.ordered;
	}

	protected PrintWriter getDebugWriter() {
		return this.debugWriter;
	}

	protected Queue<SubQueryJob> getSubResults() {
		return subResults;
	}

	protected QName getExecutorType() {
		return executorType;
	}

	protected Session getParentSession() {
		return session;
	}

	/**
	 * Sizes the flag array to the context's declared variables, so any address a VariableRefExpr
	 * reports must fall inside that range.
	 */
	private boolean[] collectUsedVars(final XQueryExpr[] args) {
		boolean[] result = new boolean[this.context.getDeclaredVarsLength()];
		VarUsageVisitor varExprHandler = new VarUsageVisitor(result);
		for (XQueryExpr expr : args) {
			varExprHandler.visit(expr);
		}
		return result;
	}

	/**
	 * The count flag is passed to each job, and when it is true the first result is not started.
	 * Validation of the three executor limits happens before any input value is consumed.
	 */
	protected void runJobs(boolean count) {
		this.session.flushWritablePages();
		int numSubResult = 0;
		int maxQueueSize = context.getStaticContext().getExecutorMaxQueueSize(getExecutorType());
		checkQueueSize(maxQueueSize);
		int maxItemsPerThread = context.getStaticContext().getExecutorMaxItemsPerThread(getExecutorType());
		checkItemsPerThread(maxItemsPerThread);
		int maxNumThreads = context.getStaticContext().getExecutorMaxNumThreads(getExecutorType());
		checkNumThreads(maxNumThreads);
		int numItems = 0;
		XQueryValue value;
		List<XQueryValue> allValues = Lists.newArrayList();
		while (this.values.hasNext()) {
			allValues.add(this.values.next());
		}
		int totalItems = allValues.size();
		int additionalItems = 0;
		// When the configured limits cannot cover the input, the items are spread evenly instead.
		// For example, 10 items with 3 threads and 2 per thread gives 6 < 10, so 3 per thread with
		// 1 left over, and the batches are 4, 3, 3. With 5 items the limits suffice and the
		// batches are 2, 2, 1.
		if (maxNumThreads * maxItemsPerThread < totalItems) {
			maxItemsPerThread = totalItems / maxNumThreads;
			additionalItems = totalItems % maxNumThreads;
		}

		int itemsPerThread = additionalItems > 0 ? maxItemsPerThread + 1 : maxItemsPerThread;
		List<XQueryValue> subValues = Lists.newArrayListWithExpectedSize(itemsPerThread);

		Iterator<XQueryValue> iterator = allValues.iterator();
		boolean nextValue = iterator.hasNext();
		while (nextValue) {
			value = iterator.next();
			// Rejected values are still removed and can end the loop, but they do not count toward
			// filling a batch.
			if (acceptsValue(value)) {
				subValues.add(value);
				++numItems;
			}
			iterator.remove();
			nextValue = iterator.hasNext();
			if (numItems != itemsPerThread && nextValue) // a full batch or the last value creates a subresult
				continue; // batch not full and more values remain => next item

			// When no value is accepted at all, subValues reaches the job constructor empty.
			SubQueryJob subResult = createSubResult(subValues, this.executor, maxQueueSize, count, ++numSubResult);
			this.subResults.add(subResult);
			this.pendingSubResults.add(subResult);

			if (nextValue) {
				subValues = Lists.newArrayListWithExpectedSize(itemsPerThread);
				// The first additionalItems batches get one extra item. With 2 left over, the
				// batches take max+1, max+1, then max.
				itemsPerThread = --additionalItems > 0 ? maxItemsPerThread + 1 : maxItemsPerThread;
				numItems = 0;
			}
		}
		// The semaphore starts with one permit per job, and each job takes one here, draining it
		// to zero. Each job gives its permit back in acquireSession after its first session
		// attempt, so awaitPermits returns only when every job has got past that point.
		Semaphore sem = new Semaphore(subResults.size());
		for (SubQueryJob subRes : subResults) {
			subRes.acquirePermit(sem);
		}
		// Leaving the parent session lets the workers join it under the lock to clone it. The
		// finally block rejoins it on every path.
		session.leave();
		int subResNum = 0;

		SubQueryJob[] subResultsArray = subResults.toArray(new SubQueryJob[subResults.size()]);
		try {
			for (subResNum = 0; subResNum < subResultsArray.length; subResNum++) {
				if (executor instanceof AbstractExecutorService) {
					((AbstractExecutorService) executor).submit(subResultsArray[subResNum]);
				} else
					executor.execute(subResultsArray[subResNum]);
			}
			// Any exception here reaches the catch block with subResNum equal to the array length,
			// so discardUnsubmitted removes nothing and close cancels every job.
			awaitPermits(sem, subResults.size());
		} catch (RuntimeException re) {
			// Jobs from subResNum onward never reached the executor, so no completion will arrive
			// for them. They are dropped from pending before close waits for the rest.
			discardUnsubmitted(subResNum, subResultsArray);
			if (re instanceof MinetraInterruptedException) {
				session.join();
				this.session.interrupted();
				throw re;
			}
			throw new MinetraException(MinetraException.PARALLEL_JOB_REJECTED, re, "parallel job is rejected on initial submit");
		} finally {
			if (!this.session.isJoined())
				this.session.join();
		}
		this.session.addParallelResultToClose(this);
		this.context.getStaticContext().addChangedResult(this);
		// In counting mode no first result is started here.
		if (!count)
			startFirstResult();
		this.initialized = true;
	}

	protected void checkQueueSize(int maxQueueSize) {
		// The limit is at least 3, which leaves the buffer room for the pause slot and the
		// terminator slot described at offer.
		if (maxQueueSize <= 2) {
			throw new IllegalArgumentException("the queue size must be greater than 2");
		}
	}

	protected void checkItemsPerThread(int maxItemsPerThread) {
		if (maxItemsPerThread < 1) {
			throw new IllegalArgumentException("The minimum number of items per thread is 1");
		}
	}

	protected void checkNumThreads(int maxNumThreads) {
		if (maxNumThreads < 1) {
			throw new IllegalArgumentException("The minimum number of threads is 1");
		}
	}

	protected abstract boolean acceptsValue(XQueryValue next);

	protected abstract SubQueryJob createSubResult(List<XQueryValue> subValues, Executor executor, int maxQueueSize, boolean count, int numSubResult);

	protected abstract void startFirstResult();

	protected abstract XQueryValue nextResult();

	/**
	 * Waits in one-second slices so that a session interrupt is noticed even while workers are
	 * still cloning sessions.
	 */
	private void awaitPermits(Semaphore sem, int permits) {
		try {
			for (;;) {
				if (sem.tryAcquire(permits, 1, TimeUnit.SECONDS)) {
					return;
				}
				if (session.isInterrupted()) {
					throw new MinetraInterruptedException();
				}
			}
		} catch (InterruptedException ie) {
			throw new MinetraInterruptedException(ie);
		}
	}

	/**
	 * Keeps taking completions even after a thread interrupt, so that no job is left running. Only
	 * the first InterruptedException is remembered, and it is rethrown once pending is empty.
	 */
	private void awaitAllSubResults() {
		synchronized (pendingSubResults) {
			InterruptedException ie = null;

			while (!pendingSubResults.isEmpty()) {
				SubQueryJob subResult;
				do {
					try {
						subResult = completedSubResults.take();
						break;
					} catch (InterruptedException e) {
						if (ie == null)
							ie = e;
					}
				} while (true);
				pendingSubResults.remove(subResult);
			}
			if (ie != null)
				throw new MinetraInterruptedException(ie);
		}
	}

	private void discardUnsubmitted(int problemTaskIndex, SubQueryJob[] subResultsArray) {
		synchronized (pendingSubResults) {
			for (int i = problemTaskIndex; i < subResultsArray.length; i++) {
				pendingSubResults.remove(subResultsArray[i]);
			}
			close();
		}
	}

	/**
	 * The aborted flag makes this run at most once per instance. A later failure, or a close after
	 * a failure, therefore does not cancel the jobs again.
	 */
	private void propagateError(RuntimeException re) {
		synchronized (this) {
			if (aborted)
				return;
			aborted = true;
		}
		synchronized (pendingSubResults) {
			for (SubQueryJob subRes : pendingSubResults) {
				try {
					subRes.cancel(re);
				} catch (InterruptedException e1) {
					;
				}
			}
		}
	}

	/**
	 * Passing null to propagateError makes each buffer's terminator carry no exception. A blocked
	 * consumer then sees the end of its stream, and later calls on that buffer throw
	 * MinetraInterruptedException.
	 */
	public void close() {
		propagateError(null);
		releaseResources();
	}

	public void releaseResources() {
		synchronized (pendingSubResults) {
			try {
				// Once any completed job carries an exception, the rest are awaited with interrupt
				// tolerance, since propagateError has already cancelled them.
				while (!pendingSubResults.isEmpty()) {
					SubQueryJob subResult;
					try {
						subResult = completedSubResults.take();
					} catch (InterruptedException e) {
						awaitAllSubResults();
						throw new MinetraInterruptedException(e);
					}
					pendingSubResults.remove(subResult);
					if (subResult.resultException != null)
						awaitAllSubResults();
				}
			} finally {
				// Paused jobs still own their sessions. Those sessions are moved to the idle pool
				// so the loop below disposes of them together with the reusable ones.
				for (SubQueryJob subRes : resumableSubResults) {
					if (subRes.sessionInfo != null)
						idleSessions.add(subRes.sessionInfo);
				}
				resumableSubResults.clear();
				SessionInfo sessionInfo;
				while ((sessionInfo = idleSessions.poll()) != null) {
					com.minetra.kernel.Session session = sessionInfo.session;
					session.join();
					session.interrupted();
					session.rollback();
					session.terminate();
				}
				this.session.removeParallelResult(this);
			}
		}
	}

	@Override
	public XQueryValue nextItem() {
		// The first call triggers runJobs lazily. The end of the stream, signalled by null, closes
		// everything before returning.
		if (!initialized)
			runJobs(false);
		XQueryValue res = nextResult();
		if (res != null)
			return adaptToSession(res);
		close();
		return null;
	}

	/**
	 * Results are built in worker sessions and must belong to the parent session before they leave
	 * this object. Nodes are imported, other values rebound, and function items copied along with
	 * the used-variable flags.
	 */
	protected XQueryValue adaptToSession(XQueryValue v) {
		XQueryValue result = v;
		if (result.isNode()) {
			if (result.getDomNode().getSession() != this.session) {
				if (result instanceof com.minetra.xquery.NodeItem) {
					result = ((com.minetra.xquery.NodeItem) v).importInto(this.session);
				} else {
					result = v.withSession(this.session);
				}
			}
		} else if (result.isFunction()) {
			FunctionItem fun = ((FunctionItem) result).getFunction();
			// A function item with more than one fixed argument is refused as a result and fails
			// the whole expression.
			if (fun.getFixedArguments() != null && fun.getFixedArguments().length > 1)
				throw new MinetraException(MinetraException.PARALLEL_JOB_REJECTED, "Function items with fixed position arguments as return values not allowed with parallel execution");
			if (fun.getSession() != this.session) {
				result = fun.copyToSession(this.session, this.usedVarFlags);
			}
		}
		return result;
	}

	/**
	 * One batch of input values evaluated in its own session. It may run several times: each run
	 * resumes where the previous one paused because its buffer filled.
	 */
	public abstract class SubQueryJob implements MinetraXQueryParallelJobIf, Runnable {
		private final Iterator<XQueryValue> remainingValues;
		private XQueryValue currentValue;
		private XQueryValue resultValue;
		private final Object stateLock = new Object();
		private SessionInfo sessionInfo;
		private final ResultBuffer resultBuffer;
		private RuntimeException resultException;
		private Semaphore sem;
		private boolean cancelled;
		private boolean firstItem = true;
		private com.minetra.xquery.ResultSequence resultIter;
		private final String contextDescription;
		private final int subResultNumber;

		protected SubQueryJob(List<XQueryValue> subValueList, Executor executor, int maxQueueSize, int numSubResult) {
			this.contextDescription = describeContext(subValueList);
			this.remainingValues = subValueList.iterator();
			this.subResultNumber = numSubResult;
			this.resultBuffer = new ResultBuffer(executor, maxQueueSize);
			// The constructor reads the first input value at once, so the list must contain at
			// least one element.
			currentValue = remainingValues.next();
		}

		private void advanceItem(boolean nextItem) {
			if (remainingValues.hasNext()) {
				currentValue = remainingValues.next();
				// Before the first run, only the iterator advances. Binding and building the
				// expression for the first value are left to runSubQuery, after a session exists.
				if (!firstItem) {
					bindCurrentItem(nextItem);
					prepareContext(nextItem);
				}
			} else {
				currentValue = null;
			}
		}

		/**
		 * Produces text like "{path1, path2}" from the full paths of node items only. Other values
		 * are skipped, and the result is empty when none are nodes.
		 */
		private String describeContext(List<XQueryValue> vals) {
			StringBuffer sb = new StringBuffer();
			for (XQueryValue val : vals) {
				if (val instanceof com.minetra.xquery.NodeItem) {
					com.minetra.xquery.NodeItem libRoot = (com.minetra.xquery.NodeItem) val;
					String str = libRoot.getFullPath();
					if (sb.length() == 0) {
						sb.append('{');
						sb.append(str);
					} else {
						sb.append(", ");
						sb.append(str);
					}
				}
			}
			if (sb.length() > 0) {
				sb.append('}');
			}
			return sb.toString();
		}

		protected SessionInfo getSessionInfo() {
			return this.sessionInfo;
		}

		protected com.minetra.xquery.ResultSequence getResultExpr() {
			return resultIter;
		}

		protected void setResultExpr(com.minetra.xquery.ResultSequence result) {
			this.resultIter = result;
		}

		public XQueryValue getResultValue() {
			return resultValue;
		}

		protected abstract String getExprText();

		@Override
		public MinetraSessionIf getSession() {
			return this.sessionInfo != null ? this.sessionInfo.session : null;
		}

		@Override
		public MinetraSessionIf getParentSession() {
			return session;
		}

		@Override
		public synchronized void run() {
			completedSubResults.remove(this);
			resumableSubResults.remove(this);
			String exprStr = null;
			String contextStr = null;
			if (debugWriter != null) {
				exprStr = getExprText();
				contextStr = contextDescription != null && contextDescription.length() > 0 ? " on " + contextDescription : "";
				debugWriter.println(getExprInfo() + "Executing parallel sub-query " + exprStr + contextStr + " (" + subResultNumber + ")");
			}
			boolean existsMore = false;
			long startTime = System.currentTimeMillis();
			try {
				existsMore = runSubQuery();
			} catch (RuntimeException rte) {
				resultException = rte;
				LOGGER.error("Runtime error while performing subquery", rte);
				return;
			} catch (Error e) {
				// An Error is handed to the buffer so the consumer's pollNext rethrows it after
				// its next timed-out wait.
				resultBuffer.setError(e);
				throw e;
			} finally {
				if (debugWriter != null) {
					debugWriter.println(getExprInfo() + "Parallel sub-query " + exprStr + contextStr + " (" + subResultNumber + ") finished in " + (System.currentTimeMillis() - startTime) + " ms");
				}
				// A paused job is recorded as resumable before completion is signalled, so
				// releaseResources always finds its session.
				if (existsMore) {
					resumableSubResults.add(this);
				}
				completedSubResults.add(this);
				if (resultException != null) {
					propagateError(resultException);
				}
			}
		}

		/**
		 * On failure the worker session is left and returned to the idle pool. On success it is
		 * kept by the job only if more results remain, so that a resumed run continues in the same
		 * session and context.
		 */
		private boolean runSubQuery() {
			boolean existsMore;
			try {
				try {
					acquireSession();
					bindCurrentItem(false);
					prepareContext(false);
					firstItem = false;
					existsMore = produceResults();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			} catch (Throwable e1) {
				if (sessionInfo != null) {
					sessionInfo.session.leave();
					idleSessions.add(sessionInfo);
				}
				throw e1;
			}
			if (sessionInfo != null) {
				sessionInfo.session.leave();
				if (!existsMore)
					idleSessions.add(sessionInfo);
			}
			return existsMore;
		}

		/**
		 * Only the first run obtains a session, first from the idle pool and otherwise by cloning
		 * the parent under the lock. Later runs just rejoin the session they already own.
		 */
		void acquireSession() {
			RuntimeException exc = null;
			try {
				try {
					if (firstItem) {
						sessionInfo = idleSessions.poll();
						if (sessionInfo == null) {
							lock.lock();
							try {
								// This session is the parent field. The local declared below
								// shadows it only inside the try block, so the finally block also
								// leaves the parent.
								session.join();
								com.minetra.kernel.Session session = null;
								// Cloning is skipped once the job is cancelled, and the check runs
								// under stateLock so it cannot race with cancel.
								synchronized (stateLock) {
									if (!cancelled) {
										session = ParallelExpr2.this.session.cloneSession();
										sessionInfo = new SessionInfo(session);
									}
								}
								if (session != null) {
									sessionInfo.context = importContext(context, session, true, true);
								}
							} catch (RuntimeException e) {
								// A clone whose context import failed is rolled back and
								// terminated instead of being pooled.
								if ((sessionInfo != null) && (sessionInfo.context == null)) {
									if (sessionInfo.session.isOpen()) {
										sessionInfo.session.rollback();
									}
									sessionInfo.session.terminate();
									sessionInfo = null;
								}
								throw e;
							} finally {
								session.leave();
								lock.unlock();
							}
						}
					}
					sessionInfo.session.join();
				} catch (RuntimeException e) {
					exc = e;
					throw e;
				}
			} finally {
				// The permit is released on success and failure alike, so runJobs never waits
				// forever on a job that could not start.
				if (firstItem)
					sem.release();
				synchronized (stateLock) {
					// An earlier exception takes precedence. Otherwise a cancellation observed
					// here aborts the run as an interruption.
					if (cancelled && exc == null) {
						throw new MinetraInterruptedException();
					}
				}
			}
		}

		protected void prepareContext(boolean nextItem) {
			if (firstItem || nextItem) {
				assert (getSessionInfo().getContext() != null);
				setResultExpr(createExpression());
			}
		}

		protected abstract com.minetra.xquery.ResultSequence createExpression();

		protected void bindValue(com.minetra.kernel.Session session) {
			if (currentValue instanceof com.minetra.xquery.NodeItem) {
				resultValue = ((com.minetra.xquery.NodeItem) currentValue).importInto(session);
			} else if (currentValue instanceof FunctionItem) {
				resultValue = ((FunctionItem) currentValue).copyToSession(session, usedVarFlags);
			} else {
				resultValue = currentValue.withSession(session);
			}
		}

		private void bindCurrentItem(boolean nextItem) {
			if (firstItem || nextItem) {
				bindValue(sessionInfo.session);
			}
		}

		/**
		 * Interrupting the worker session stops a running evaluation. Failing the buffer puts a
		 * terminator carrying re, so the consumer gets that exception or, when re is null, an
		 * interruption on its next call.
		 */
		private void cancel(RuntimeException re) throws InterruptedException {
			if (!cancelled) {
				synchronized (stateLock) {
					cancelled = true;
					if (sessionInfo != null) {
						com.minetra.kernel.Session session = sessionInfo.session;
						if (!session.isInterrupted())
							session.interrupt();
					}
				}
				resultBuffer.fail(re);
			}
		}

		protected abstract void consume(XQueryValue val);

		protected QueryContext2 importContext(QueryContext2 originalContext, com.minetra.kernel.Session subSession, boolean disableParallelExecution, boolean declaredVariablesEvaluated) {
			return originalContext.importInto(subSession, disableParallelExecution, declaredVariablesEvaluated, ParallelExpr2.this.usedVarFlags);
		}

		/**
		 * Returns true when the run stopped because the buffer asked it to pause, leaving the
		 * current value unconsumed by the iterator. Returns false after the terminator has been
		 * queued at the end of all input.
		 */
		protected boolean produceResults() throws InterruptedException {
			XQueryValue val = null;
			boolean mayPutMore = true;
			Object key;
			while (mayPutMore && (val = nextValue()) != null) {
				key = this.getKey();
				consume(val);
				mayPutMore = resultBuffer.offer(val, key, this);
			}
			if (val == null) {
				this.resultBuffer.putTerminator();
				return false;
			} else {
				return true;
			}
		}

		/**
		 * When the current expression is exhausted, it moves to the next input value, which
		 * rebinds and rebuilds the expression. It returns null only when no input values remain.
		 */
		private XQueryValue nextValue() {
			XQueryValue nextValue = resultIter.nextItem();
			while (nextValue == null && this.currentValue != null) {
				advanceItem(true);
				if (this.currentValue != null) {
					nextValue = resultIter.nextItem();
				}
			}
			return nextValue;
		}

		protected abstract Object getKey();

		public ResultBuffer getResultBuffer() {
			return this.resultBuffer;
		}

		/**
		 * Called from runJobs before submission, so each job holds one permit until acquireSession
		 * releases it.
		 */
		private void acquirePermit(Semaphore s) {
			sem = s;
			sem.acquireUninterruptibly();
		}

	}

	/**
	 * Pairs a worker session with the query context imported into it, so a reused session keeps
	 * its context.
	 */
	public static final class SessionInfo {
		private final Session session;
		private QueryContext2 context;

		private SessionInfo(Session session2) {
			this.session = session2;
		}

		public QueryContext2 getContext() {
			return this.context;
		}

		public void setContext(QueryContext2 context) {
			this.context = context;
		}
	}

	public final static class KeyedValue {
		private final XQueryValue value;
		private final Object key;

		/**
		 * The key comes from the job's getKey, read just before the value is consumed.
		 */
		KeyedValue(XQueryValue value, Object key) {
			this.value = value;
			this.key = key;
		}

		public XQueryValue getValue() {
			return value;
		}

		public Object getKey() {
			return key;
		}
	}

	public final class ResultBuffer {
		private final ArrayBlockingQueue<KeyedValue> queue;
		private final int capacity;
		private SubQueryJob pendingJob;
		private final Executor executor;
		private boolean interrupted;
		private RuntimeException failure;
		private Error error;

		ResultBuffer(Executor executor, int capacity) {
			// One slot beyond the capacity is kept so that a terminator always fits after a
			// pausing offer.
			this.queue = new ArrayBlockingQueue<KeyedValue>(capacity + 1);
			this.capacity = capacity;
			this.executor = executor;
		}

		private void setError(Error e) {
			this.error = e;
		}

		protected boolean offer(XQueryValue value, Object key, SubQueryJob job) throws InterruptedException {
			checkInterrupted();
			boolean result = true;
			synchronized (this) {
				int remainingCapacity = queue.remainingCapacity();
				assert remainingCapacity >= 1 : "there always should be at least one free element in the queue";
				KeyedValue val = new KeyedValue(value, key);
				boolean eoqOrException = isTerminator(val, false);
				// With capacity 4 the queue holds 5. When 2 slots are free, 3 values are queued,
				// so this value makes 4. The job is then told to pause and recorded for
				// resubmission, leaving one slot for a terminator.
				if (remainingCapacity == 2 && !eoqOrException) {
					this.pendingJob = job;
					result = false;
				}
				queue.put(new KeyedValue(value, key));
			}
			return result;
		}

		void putTerminator() throws InterruptedException {
			this.offer(new QueueTerminator(null), null, null);
		}

		/**
		 * Setting interrupted after queueing the terminator lets that terminator go in even though
		 * offer checks the flag first.
		 */
		void fail(RuntimeException rexc) throws InterruptedException {
			this.failure = rexc;
			this.offer(new QueueTerminator(this.failure), null, null);
			synchronized (this) {
				this.interrupted = true;
			}
		}

		void checkInterrupted() {
			// Once failed, both producer and consumer see the failure. With a null failure, as
			// from close, an MinetraInterruptedException is thrown instead.
			if (this.interrupted) {
				if (this.failure != null) {
					throw this.failure;
				} else {
					throw new MinetraInterruptedException();
				}
			}
		}

		public KeyedValue take() throws InterruptedException {
			checkInterrupted();
			KeyedValue e = pollNext();
			synchronized (this) {
				checkInterrupted();
				// A paused job is resubmitted once at least half the capacity is free. With
				// capacity 4, that means at most 3 of the 5 slots are filled.
				if (pendingJob != null && queue.remainingCapacity() >= capacity / 2) {
					try {
						if (ParallelExpr2.this.executor instanceof AbstractExecutorService)
							((AbstractExecutorService) ParallelExpr2.this.executor).submit(pendingJob);
						else
							ParallelExpr2.this.executor.execute(pendingJob);
					} catch (Throwable t) {
						throw new MinetraException(MinetraException.PARALLEL_JOB_REJECTED, t, "parallel job is rejected on resubmit");
					}
					pendingJob = null;
				}
			}
			// A terminator ends the stream with null. If it carries an exception, that exception
			// is thrown instead.
			return isTerminator(e, true) ? null : e;
		}

		private KeyedValue pollNext() throws InterruptedException {
			KeyedValue e;
			do {
				session.checkInterrupt();
				// Polls in three-second slices so that interrupts of the parent session are
				// checked. Once a worker has recorded an Error, the first empty poll throws it.
				e = queue.poll(3, TimeUnit.SECONDS);
				if (e != null)
					return e;
			} while (error == null);
			throw error;
		}

		private boolean isTerminator(KeyedValue item, boolean throwIfException) {
			XQueryValue v = item != null ? item.getValue() : null;
			if (v instanceof QueueTerminator) {
				RuntimeException rexc = ((QueueTerminator) v).getException();
				if (rexc != null && throwIfException) {
					throw rexc;
				}
				return true;
			} else {
				return false;
			}
		}

		/**
		 * A marker recognised by its type alone, never by its string content. It carries the
		 * failure, if any, that ends the stream.
		 */
		private class QueueTerminator extends StringValue {
			private final RuntimeException exception;

			QueueTerminator(RuntimeException re) {
				super("");
				this.exception = re;
			}

			RuntimeException getException() {
				return exception;
			}
		}

	}

	/**
	 * Walks the plan of the parallel expressions and marks every declared variable they read. It
	 * follows function bodies, variable definitions, lazily bound variables, path roots, and
	 * grouping and ordering specs.
	 */
	class VarUsageVisitor implements PlanVisitor {
		private final boolean[] usedVars;
		private final List<PlanVisitable> visited;

		public VarUsageVisitor(boolean[] result) {
			usedVars = result;
			visited = Lists.newArrayList();
		}

		@Override
		public void visit(PlanVisitable visitable) {
			if (visitable == null) {
				return;
			} else if (visitable instanceof ImportedVariableExpr) {
				throw new MinetraException(MinetraException.PARALLEL_JOB_REJECTED, "Imported module variables not allowed for parallel xqueries");
			} else if (visitable instanceof com.minetra.xquery.functions.FunctionCall) {
				// Each function call is expanded only once, which stops recursive functions from
				// looping.
				if (!visited.contains(visitable)) {
					visited.add(visitable);
					((com.minetra.xquery.functions.FunctionCall) visitable).visitFunctionBody(this);
					visitable.visitChildren(this);
				}
			} else if (visitable instanceof VariableRefExpr) {
				VariableRefExpr varExpr = (VariableRefExpr) visitable;
				Variable var = varExpr.getVariable();
				// The variable's address indexes both usedVars and the context's declared-variable
				// table.
				usedVars[var.getAddress()] = true;
				if (debugWriter != null) {
					debugWriter.println("Detected usage variable declaration $" + var.toString() + " by parallel query");
				}
				com.minetra.xquery.context.CachedVariable declaredVar = context.getDeclaredVar(var.getAddress());
				if (declaredVar != null && declaredVar.getDefinition() != null) {
					visit(declaredVar.getDefinition().getExpr());
				}
			} else if (visitable instanceof PathExpr2) {
				((PathExpr2) visitable).getRoot().visitChildren(this);
			} else if (visitable instanceof com.minetra.xquery.context.VariableAccessExpr) {
				XQueryExpr expr = null;
				// Only lazily evaluated bindings still hold an expression that may read further
				// variables; other bindings add nothing.
				com.minetra.xquery.context.ContextSequence binding = context.getMultiVar(((com.minetra.xquery.context.VariableAccessExpr) visitable).getVariable().getAddress());
				if (binding != null && binding instanceof com.minetra.xquery.context.LazySequence) {
					expr = ((com.minetra.xquery.context.LazySequence) binding).getExpr();
				}
				if (expr != null)
					visit(expr);
			} else if (visitable instanceof GroupByExpr) {
				visitable.visitChildren(this);
				((GroupByExpr) visitable).visitGroupingSpecs(this);
			} else if (visitable instanceof OrderByExpr) {
				visitable.visitChildren(this);
				((OrderByExpr) visitable).visitOrderSpecs(this);
			} else
				visitable.visitChildren(this);
		}
	}

	private static final Logger LOGGER = Loggers.getCoreLogger();
}
