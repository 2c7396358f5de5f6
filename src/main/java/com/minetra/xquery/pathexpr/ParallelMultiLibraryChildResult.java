/*
 * Evaluates one path expression over many library children at once, running one sub-query per
 * child on the static context's parallel executor, each in its own cloned session. Setup walks the
 * sibling iterator, creates one SubResult (or CountSubResult for counting) per searchable child,
 * submits them all, and blocks on a semaphore until every job has obtained its session. Each value
 * job pushes results into its own bounded BackgroundThreadQueue, which a subclass drains through
 * getNextInternal. A job whose queue fills up returns and parks in standby until the consumer's
 * take resubmits it. Every finished run reports into finishedResults, and close broadcasts
 * termination, waits for all reports, then rolls back and terminates every cloned session.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.collect.Lists;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomNode;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.kernel.Session;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * @see MultiLibraryChildResult
 */
public abstract class ParallelMultiLibraryChildResult extends XQueryResult {
    /**
     * Kept so each sub-query can rebuild the same path evaluation for its own library child inside
     * its cloned session; ordered also selects the child iteration order and the result
     * properties.
     */
    private final PathExpr pathExpr;
    private final Predicate[] preds;
    private final ExprInfo exprInfo;
    private final boolean ordered;

    /**
     * When null, the sub-queries print no start and finish timing lines.
     */
    private final PrintWriter queryPlanDebug;

    /**
     * Taken from the parent or from the first library root; every worker session is cloned from
     * it, and returned nodes are imported back into it.
     */
    private final Session callingSession;
    /**
     * Serializes worker threads that join, clone and leave the calling session, so only one clone
     * is made at a time.
     */
    private final Lock callingSessionLock = new ReentrantLock();

    /**
     * Filled in creation order by startParallelJobs; getCount reads every entry, while the
     * doc-order subclass removes entries as it moves from one queue to the next.
     */
    protected final Queue<SubResult> subResults = Lists.newLinkedList();
    /**
     * These are the jobs yet to be completed, and we'll use them for
     * terminating all pending sub-queries when encountering an exception.
     * Access to this object must be synchronized to make sure that once we
     * finish terminating we won't be waiting on already finished jobs.
     */
    private final Collection<SubResult> unfinishedResults = Sets.newHashSet();
    /**
     * This queue receives the sub results whose run has finished.
     * We wait on this object to make sure the parallel tasks are over.
     */
    private final BlockingQueue<SubResult> finishedResults = Queues.newLinkedBlockingQueue();
    /**
     * Sub results that stopped because their queue was full and still own a session; close moves
     * those sessions into sessionInfos for teardown.
     */
    private final Queue<SubResult> standbySubResults = Queues.newConcurrentLinkedQueue();
    /**
     * Pool of cloned sessions with their imported contexts: a sub-query that finished puts its
     * session here, a later first run reuses it, and close terminates whatever remains.
     */
    private final Queue<SessionInfo> sessionInfos = Queues.newConcurrentLinkedQueue();

    /**
     * Template only; each SubResult builds its own OrderInstruction from it, so order keys are
     * read per sub-query.
     */
    protected OrderInstruction oi;
    /**
     * Set at the end of startParallelJobs; while false, getNext and getCount start the jobs
     * lazily, which is the case when the constructor skipped startup for a count context.
     */
    private boolean initialized;

    /**
     * Consumed by the first startParallelJobs call, so a second call would find no children.
     */
    private final Iterator<? extends XQueryValueIf> siblings;
    private final Executor executor;
    /**
     * Poll interval on the consumer side, so an interrupt of the calling session or an Error in a
     * worker is noticed while waiting for values.
     */
    private static final int WAITING_TIMEOUT_SECONDS = 3;

    /**
     * Creates the parallel result and, unless only the count is requested,
     * starts the sub-queries right away.
     * 
     * @param pathExpr
     *            the path expression we're evaluating this for
     * @param context
     *            the query context
     * @param parent
     *            the library whose children are searched, or null if
     *            libraryRoots is used
     * @param libraryRoots
     *            the library children to search when parent is null
     * @param preds
     *            the predicates we're applying to the query
     * @param ordered
     *            whether the children are iterated in order
     * @param oi
     *            the order instruction, may be null
     * @param queryPlanDebug
     *            writer for query plan debug output, may be null
     */
    public ParallelMultiLibraryChildResult(PathExpr pathExpr,
            XQueryContext context, DomLibrary parent,
            List<? extends XQueryValueIf> libraryRoots, Predicate[] preds,
            boolean ordered, OrderInstruction oi, PrintWriter queryPlanDebug) {
        super(pathExpr.getInfo(), context);
        this.pathExpr = pathExpr;
        this.preds = preds;
        this.exprInfo = pathExpr.getInfo();
        this.ordered = ordered;
        this.oi = oi;

        this.queryPlanDebug = queryPlanDebug;

        // Without a parent, the session comes from the first root, so libraryRoots must be
        // non-empty and start with a DomBasicLibraryChild.
        if (parent != null) {
            siblings = ordered ? parent.getChildren() : parent
                    .getChildrenUnordered();
            callingSession = parent.getSession();
        } else {
            siblings = libraryRoots.iterator();
            callingSession = ((DomBasicLibraryChild) libraryRoots.get(0))
                    .getSession();
        }

        executor = context.getStaticContext().getParallelExecutor();
        // Count contexts defer startup to getCount, which creates CountSubResults instead of
        // value-producing ones.
        if (!context.isCount()) {
            startParallelJobs(false);
        }
    }

    protected OrderInstruction getOrderInstruction() {
        return oi;
    }

    private void startParallelJobs(boolean count) {
        // flush writable pages before starting the parallel jobs
        callingSession.flushWritablePages();

        DomBasicLibraryChild current = null;
        // Capacity per sub-result queue; BackgroundThreadQueue allocates one extra slot on top of
        // it.
        int maxQueueSize = context.getStaticContext().getParallelJobMaxQueueSize();

        // Go through all the library children
        while (siblings.hasNext()) {
            XQueryValueIf value = siblings.next();

            // Get the next value from the node
            if (value instanceof DomBasicLibraryChild) {
                current = (DomBasicLibraryChild) value;

                // Don't search in non-searchable libraries (node type 201 is a library)
                if (current.getNodeType() == 201) {
                    DomLibrary domLibrary = (DomLibrary) current;
                    if (domLibrary.getNonSearchable()) {
                        continue;
                    }
                }
            } else {
                // handleContextError always throws, so the continue is never reached and any
                // atomic value aborts setup before a single job is submitted.
                handleContextError(value);
                continue;
            }

            SubResult subResult;
            // Count jobs get no executor because they never fill a queue and are never
            // resubmitted.
            if (count) {
                subResult = new CountSubResult(current);
            } else {
                subResult = new SubResult(current, executor, maxQueueSize);
            }
            subResults.add(subResult);
            // Tracked so that close and cleanup know how many finished signals to wait for.
            unfinishedResults.add(subResult);
        }

        // initialize the semaphore for restricting job submissions initially
        Semaphore sem = new Semaphore(subResults.size());
        // Each sub result takes one permit here, leaving zero; each job gives its permit back in
        // setSessionInfoIfNecessary on its first run. With three children the permits go 3 to 0,
        // and the acquire of all three below succeeds only after all three jobs have released
        // theirs.
        for (SubResult subRes : subResults) {
            subRes.setAndAcquireSemaphore(sem);
        }
        // Workers join the calling session to clone it while this thread waits for their permits,
        // so this thread leaves it first and rejoins in finally.
        callingSession.leave();
        int subResNum = 0;
        // Snapshot array, so if execute throws, subResNum is the index of the first job that was
        // never submitted.
        SubResult[] subResultsArray = subResults.toArray(new SubResult[subResults.size()]);
        try {
            // make initial submission
            for (subResNum = 0; subResNum < subResultsArray.length; subResNum++) {
                executor.execute(subResultsArray[subResNum]);
            }
            acquireSemaphoreWithInterruptionCheck(sem, subResults.size());
        } catch (RuntimeException re) {
            // Jobs from subResNum onward never ran and will never report finished, so they are
            // dropped from unfinishedResults before close waits for the rest.
            cleanUpAfterSubmitException(subResNum, subResultsArray);
            if (re instanceof MinetraInterruptedException) {
                callingSession.join();
                callingSession.interrupted();
                throw re;
            } else {
                throw new MinetraException(1016,
                        re, "parallel job is rejected on initial submit");
            }
        } finally {
            // The interrupted path has already rejoined, so the session is joined only when still
            // left.
            if (!callingSession.isJoined()) {
                callingSession.join();
            }
        }

        // Registered so that the session and the static context can reach this result to close it.
        callingSession.addParallelResultToClose(this);
        context.getStaticContext().addParallelJobExecution(this);
        if (!count) {
            // Only the value path needs the subclass to choose its first queue.
            initializeSubResult();
        }

        initialized = true;
    }

    /**
     * Waits in one-second steps, so an interrupt of the calling session ends the wait with
     * MinetraInterruptedException even if a job never releases its permit.
     */
    private void acquireSemaphoreWithInterruptionCheck(Semaphore sem, int permits) {
        try {
            do {
                if (sem.tryAcquire(permits, 1, TimeUnit.SECONDS)) {
                    return;
                }
            } while (!callingSession.isInterrupted());
            throw new MinetraInterruptedException();
        } catch (InterruptedException ie) {
            throw new MinetraInterruptedException(ie);
        }
    }

    private void handleContextError(XQueryValueIf value) {
        throw new MinetraXQueryTypeException(null, "XPTY0019",
                "Atomic value \"" + value.toString() + "\" ("
                        + value.getXQueryTypeName() + ")"
                        + " is not document or library");
    }

    /**
     * Called once in value mode, after submission and before initialized is set, so the subclass
     * can pick the queue it drains first.
     */
    abstract void initializeSubResult();

    /**
     * Takes finished signals until every unfinished sub result has reported. A thread interrupt
     * does not stop the wait; only the first one is remembered and rethrown at the end, so no
     * worker is still running when this returns.
     */
    private void cleanupAfterException() {
        synchronized (unfinishedResults) {
            InterruptedException ie = null;
            while (!unfinishedResults.isEmpty()) {
                SubResult subResult;
                // the sub result should get the finished signal eventually
                do {
                    try {
                        subResult = finishedResults.take();
                        break;
                    } catch (InterruptedException e) {
                        // we interrupted current thread, but should wait for completion
                        if (ie == null) {
                            ie = e;
                        }
                    }
                } while (true);
                unfinishedResults.remove(subResult);
            }
            if (ie != null) {
                throw new MinetraInterruptedException(ie);
            }
        }
    }

    /**
     * Runs under the same lock as the waits, so close sees the reduced set of jobs it must wait
     * for.
     */
    private void cleanUpAfterSubmitException(int problemTaskIndex, SubResult[] subResults) {
        synchronized (unfinishedResults) {
            for (int i = problemTaskIndex; i < subResults.length; i++) {
                unfinishedResults.remove(subResults[i]);
            }
            close();
        }
    }

    /**
     * Guarded by this; the broadcast happens at most once, so the first failing sub-query's
     * exception is the one passed to every queue.
     */
    private boolean terminateSignalSent;

    private void sendTerminateSignalToAllSubResults(RuntimeException re) {
        synchronized (this) {
            if (terminateSignalSent) {
                return;
            }
            terminateSignalSent = true;
        }
        // Each unfinished sub result is terminated, and an interrupt during one terminate does not
        // skip the others.
        synchronized (unfinishedResults) {
            for (SubResult subRes : unfinishedResults) {
                try {
                    subRes.terminate(re);
                } catch (InterruptedException ie) {
                    // Can be ignored
                }
            }
        }
    }

    /**
     * Also runs at the end of the sequence and after a failed submission; a repeated call sends no
     * second signal because terminateSignalSent stays set.
     */
    public void close() {
        sendTerminateSignalToAllSubResults(null);
        waitAllSubResultsFinishAndCleanup();
    }

    /**
     * Holding the unfinishedResults lock, takes finished signals until every sub result has
     * reported. A reported exception or an interrupt of this thread switches to
     * cleanupAfterException, which waits for the rest. A reported exception is not thrown here;
     * getCount rethrows it.
     */
    public void waitAllSubResultsFinishAndCleanup() {
        synchronized (unfinishedResults) {

            SubResult subResult = null;
            try {
                while (!unfinishedResults.isEmpty()) {
                    // the sub result should get the finished signal eventually
                    try {
                        subResult = finishedResults.take();
                    } catch (InterruptedException e) {
                        cleanupAfterException();
                        throw new MinetraInterruptedException(e);
                    }
                    unfinishedResults.remove(subResult);
                    if (subResult.exception != null) {
                        cleanupAfterException();
                    }
                }
            } finally {
                // Standby sub results still own their session, because performSubQuery pools a
                // session only when no more values exist.
                for (SubResult subRes : standbySubResults) {
                    if (subRes.sessionInfo != null) {
                        sessionInfos.add(subRes.sessionInfo);
                    }
                }
                standbySubResults.clear();
                
                SessionInfo sessionInfo;
                // Each pooled or standby session is joined by this thread so it can be rolled back
                // and terminated, and this result is then removed from the calling session.
                while ((sessionInfo = sessionInfos.poll()) != null) {
                    Session session = sessionInfo.session;
                    session.join();
                    session.interrupted();
                    session.rollback();
                    session.terminate();
                }
                
                callingSession.removeParallelResult(this);
            }
        }
    }

    /**
     * End marker placed in a queue; it carries the exception the consumer must rethrow, or null
     * for a normal end.
     */
    private class EOQXQueryValue extends XQueryStringValue {
        private final RuntimeException savedException;

        EOQXQueryValue(RuntimeException re) {
            super("");
            this.savedException = re;
        }

        RuntimeException getRE() {
            return savedException;
        }
    }

    abstract XQueryValueIf getNextInternal();

    @Override
    public XQueryValueIf getNext() {
        // Reached only when the constructor skipped startup, that is, for a count context.
        if (!initialized) {
            startParallelJobs(false);
        }
        XQueryValueIf res = getNextInternal();
        if (res != null) {
            return importValue(res);
        }
        // end of sequence reached
        close();
        return null;
    }

    @Override
    public long getCount() {
        // If value jobs were already started, initialized is true and the CountSubResult check
        // below throws instead.
        if (!initialized) {
            startParallelJobs(true);
            // A count job finishes in one run because createValues returns false, so after this
            // wait every count is set.
            waitAllSubResultsFinishAndCleanup();
        }
        long count = 0;
        for (SubResult subRes : subResults) {
            if (subRes.exception != null) {
                // The first failed sub-query in creation order has its exception rethrown.
                throw subRes.exception;
            }
            if (!(subRes instanceof CountSubResult)) {
                throw new MinetraException(2,
                        "subresult should be initialized for count calculation");
            }
            count += ((CountSubResult) subRes).getCount();
        }
        return count;
    }

    private XQueryValueIf importValue(XQueryValueIf v) {
        XQueryValueIf result = v;
        if (result.isNode()) {
            DomNode node = result.asNode();
            // Values created in a worker's cloned session are imported into the calling session
            // before they are handed out.
            if (node.getSession() != callingSession) {
                result = v.importInto(callingSession);
            }
        }
        return result;
    }

    @Override
    public int getProperties() {
        return MultiLibraryChildResult.childrenProperties(pathExpr, ordered);
    }

    /**
     * Runnable sub-query over one library child. The first run gets a session, imports the child
     * and builds the result; a resubmitted run skips that setup and resumes pulling from the same
     * result.
     */
    class SubResult implements Runnable {
        private final DomBasicLibraryChild libraryChild;
        private DomBasicLibraryChild importedChild;
        private final String contextPath;
        /**
         * Guards terminate against session cloning: a terminated sub result never clones, and a
         * session cloned before termination gets interrupted by terminate.
         */
        private final Object terminateMonitor = new Object();
        private SessionInfo sessionInfo;
        private final BackgroundThreadQueue resultValuesQueue;
        private RuntimeException exception;
        private OrderInstruction resultOi;
        private int resultSizeEstimation;
        private Semaphore sem;
        private boolean terminate;
        /**
         * True until the first run has finished its setup; after that, runs reuse the session, the
         * imported child and the result.
         */
        private boolean submittedFirstTime = true;

        protected XQueryResult result;

        SubResult(DomBasicLibraryChild libraryChild, Executor executor,
                int maxQueueSize) {
            this.libraryChild = libraryChild;
            this.contextPath = libraryChild.getFullPath();
            this.resultValuesQueue = new BackgroundThreadQueue(executor,
                    maxQueueSize);
        }

        /**
         * Renders the text of the whole path expression from its root, for the debug lines.
         */
        private String getExprStr() {
            StringWriter sw = new StringWriter();
            PrintWriter tmp = new PrintWriter(sw);
            pathExpr.getRoot().printPath(tmp, false);
            tmp.flush();
            return sw.toString();
        }

        @Override
        public synchronized void run() {
            // A resubmitted run removes its earlier finished and standby entries, so it again
            // counts as running.
            finishedResults.remove(this);
            standbySubResults.remove(this);

            boolean existsMore = false;
            String exprStr = getExprStr();
            if (queryPlanDebug != null) {
                queryPlanDebug.println(exprInfo
                        + "Executing parallel sub-query " + exprStr + " on "
                        + contextPath);
            }
            long startTime = System.currentTimeMillis();
            try {
                existsMore = performSubQuery();
            } catch (RuntimeException rte) {
                // The failure is stored, reported in finally, and broadcast so that every other
                // sub-query is terminated.
                exception = rte;
            } catch (Error e) {
                // An Error is handed to the queue so the consumer's polling loop rethrows it, and
                // it then propagates to the executor thread.
                resultValuesQueue.setCatastrophicFailure(e);
                throw e;
            } finally {

                if (queryPlanDebug != null) {
                    queryPlanDebug.println(exprInfo
                            + "Parallel sub-query " + exprStr + " on "
                            + contextPath + " finished in "
                            + (System.currentTimeMillis() - startTime)
                            + " ms");
                }

                if (existsMore) {
                    standbySubResults.add(this);
                }

                // Every run reports here, whether it succeeded or failed, and the waits in close
                // rely on this.
                finishedResults.add(this);
                
                if (exception != null) {
                    sendTerminateSignalToAllSubResults(exception);
                }
            }
        }

        public DomBasicLibraryChild getImportedChild() {
            return importedChild;
        }

        /**
         * Setup order matters: the session comes first, and the imported child and the result are
         * created in it. The finally leaves the session so that another thread can join it on
         * resubmit, and pools it only when no values remain.
         */
        private boolean performSubQuery() {
            boolean existsMore = false;
            try {
                setSessionInfoIfNecessary();
                setImportedChildIfNecessary();
                setXQueryResultIfNecessary();

                this.submittedFirstTime = false;

                existsMore = createValues();
            } catch (InterruptedException e) {
                // Wrapped so that the RuntimeException handler in run records it.
                throw new RuntimeException(e);
            } finally {
                if (sessionInfo != null) {
                    sessionInfo.session.leave();
                    if (!existsMore) {
                        sessionInfos.add(this.sessionInfo);
                    }
                }
            }
            return existsMore;
        }

        /**
         * On the first run, takes a pooled session or clones the calling session under
         * callingSessionLock and imports the context into it, then joins the session. The finally
         * releases this job's permit on the first run even if setup failed, and turns a
         * termination seen here into MinetraInterruptedException unless another exception is
         * already propagating.
         */
        private void setSessionInfoIfNecessary() {
            RuntimeException exc = null;
            try {
                if (submittedFirstTime) {
                    // try to retrieve session from cache
                    sessionInfo = sessionInfos.poll();
                    if (sessionInfo == null) {
                        callingSessionLock.lock();
                        try {
                            callingSession.join();
                            Session session = null;
                            synchronized (terminateMonitor) {
                                if (!terminate) {
                                    // the session is not cloned when the sub-query
                                    // has already been terminated
                                    session = callingSession.cloneSession();
                                    sessionInfo = new SessionInfo(session);
                                }
                            }
                            if (session != null) {
                                // The import runs outside terminateMonitor; if it fails, the fresh
                                // clone is rolled back and terminated in the catch below.
                                sessionInfo.context = context.importInto(session, true);
                            }
                        } catch (RuntimeException e) {
                            // A pooled sessionInfo already has a context, so only a fresh clone
                            // whose context import failed is discarded.
                            if (sessionInfo != null && sessionInfo.context == null) {
                                if (sessionInfo.session.isOpen()) {
                                    sessionInfo.session.rollback();
                                }
                                sessionInfo.session.terminate();
                                sessionInfo = null;
                            }
                            throw e;
                        } finally {
                            callingSession.leave();
                            callingSessionLock.unlock();
                        }
                    }
                }
                sessionInfo.session.join();
            } catch (RuntimeException e) {
                exc = e;
                throw e;
            } finally {
                if (submittedFirstTime) {
                    sem.release();
                }
                synchronized (terminateMonitor) {
                    if (terminate && (exc == null)) {
                        throw new MinetraInterruptedException();
                    }
                }
            }
        }

        private void setXQueryResultIfNecessary() {
            if (submittedFirstTime) {
                this.resultOi = (oi != null) ? new OrderInstruction(oi) : null;
                // A copy of oi per sub-query, so every sub-query reads order keys from its own
                // instance.
                assert (sessionInfo.context != null);
                result = pathExpr.createLibraryChildResult(sessionInfo.context,
                        importedChild, preds, ordered, resultOi, false, queryPlanDebug);
                // Cached for the subclasses, which read it through getResultSizeEstimation.
                resultSizeEstimation = result.getQueryResultSizeEstimation();
            }
        }

        private void setImportedChildIfNecessary() {
            if (submittedFirstTime) {
                // The child is imported into the worker session so that the result navigates it
                // there.
                importedChild = sessionInfo.session.importObject(libraryChild);
            }
        }

        /**
         * Marks this sub result as terminated, interrupts its session and
         * interrupts its result queue.
         * 
         * @throws InterruptedException
         */
        private void terminate(RuntimeException re)
                throws InterruptedException {
            // The flag is set under terminateMonitor so that a concurrent clone either sees it or
            // has its session interrupted here. An end marker carrying re is then queued so that a
            // consumer blocked in take wakes up.
            if (!terminate) {
                synchronized (terminateMonitor) {
                    terminate = true;
                    if (sessionInfo != null) {
                        Session session = sessionInfo.session;
                        if (!session.isInterrupted()) {
                            session.interrupt();
                        }
                    }
                }
                resultValuesQueue.interrupt(re);
            }
        }

        /**
         * Pushes values until the result ends or put reports the queue as nearly full. It returns
         * true when it stopped early, so run parks the job in standby until take resubmits it. At
         * the end it queues the end marker and returns false.
         */
        boolean createValues() throws InterruptedException {
            XQueryValueIf value = null;
            boolean mayPutMore = true;
            while (mayPutMore && ((value = result.getNext()) != null)) {
                Object key;
                OrderInstruction orderInstr = getOrderInstruction();
                // The key is read right after getNext, so it belongs to the value just produced.
                key = orderInstr != null ? orderInstr.getIndexKey() : null;
                mayPutMore = resultValuesQueue.put(value, key, this);
            }
            if (value == null) {
                resultValuesQueue.markEOQ();
                return false;
            } else {
                return true;
            }
        }

        OrderInstruction getOrderInstruction() {
            return resultOi;
        }

        BackgroundThreadQueue getResults() {
            return resultValuesQueue;
        }

        int getResultSizeEstimation() {
            return resultSizeEstimation;
        }

        /**
         * Called by the submitting thread before the job runs, so the permit is released only by
         * the job's own first setSessionInfoIfNecessary.
         */
        private void setAndAcquireSemaphore(Semaphore s) {
            this.sem = s;
            sem.acquireUninterruptibly();
        }
    }

    /**
     * Computes result.getCount() in a single run and never fills its queue, which with capacity 0
     * holds one slot.
     */
    final class CountSubResult extends SubResult {
        private long count;

        private CountSubResult(DomBasicLibraryChild libraryChild) {
            super(libraryChild, null, 0);
        }

        @Override
        boolean createValues() throws InterruptedException {
            count = result.getCount();
            return false;
        }

        long getCount() {
            return count;
        }
    }

    /**
     * A cloned session paired with the context imported into it; the two are pooled together and
     * reused as a pair.
     */
    private static final class SessionInfo {
        private final Session session;
        private XQueryContext context;

        private SessionInfo(Session session) {
            this.session = session;
        }
    }
    
    /**
     * One queued value together with the order key read when it was produced.
     */
    static final class CachedXQueryValue { 
        private final XQueryValueIf v;
        private final Object key;

        CachedXQueryValue(XQueryValueIf v, Object key) {
            this.v = v;
            this.key = key;
        }
        XQueryValueIf getValue() {
            return v;
        }
        Object getKey() {
            return key;
        }
    };

    /**
     * Bounded handoff from one worker to the consumer, with capacity+1 slots. With capacity 10
     * there are 11 slots: the put that fills slot 10 returns false, leaving one slot for an end
     * marker, and take resubmits the worker once at least 5 slots are free, that is, when 6 or
     * fewer values remain.
     */
    final class BackgroundThreadQueue {
        private final ArrayBlockingQueue<CachedXQueryValue> queue;
        private final int capacity;
        private SubResult waitingJob;
        private final Executor localExecutor;
        private boolean interrupted;
        private RuntimeException re;
        private Error catastrophicFailure;

        BackgroundThreadQueue(Executor executor, int capacity) {
            this.queue = new ArrayBlockingQueue<CachedXQueryValue>(capacity + 1);
            this.capacity = capacity;
            localExecutor = executor;
        }

        private void setCatastrophicFailure(Error e) {
            this.catastrophicFailure = e;
        }

        boolean put(XQueryValueIf e, Object key, SubResult job)
                throws InterruptedException {
            checkInterrupted();
            boolean result = true;
            synchronized (this) {
                int remainingCapacity = queue.remainingCapacity();
                assert (remainingCapacity >= 1) : "there always should be at least one free element in the queue";
                CachedXQueryValue val = new CachedXQueryValue(e, key);
                // Markers never pause the producer, since no values follow them.
                boolean eoqOrException = isEndOfQueueOrException(val, false);
                if ((remainingCapacity == 2)
                        && (!eoqOrException)) {
                    // queue will be full until the take method is called
                    waitingJob = job;
                    result = false;
                }
                queue.put(new CachedXQueryValue(e, key));
            }
            return result;
        }

        void markEOQ() throws InterruptedException {
            put(new EOQXQueryValue(null), null, null);
        }

        /**
         * The marker is queued before the flag is set, because put calls checkInterrupted and
         * would throw once the flag is set.
         */
        void interrupt(RuntimeException rexc) throws InterruptedException {
            re = rexc;
            put(new EOQXQueryValue(re), null, null);
            synchronized (this) {
                interrupted = true;
            }
        }

        /**
         * Rethrows the terminating exception, or a plain interrupted exception when close sent no
         * exception.
         */
        void checkInterrupted() {
            if (interrupted) {
                if (re != null) {
                    throw re;
                } else {
                    throw new MinetraInterruptedException();
                }
            }
        }

        /**
         * Returns null at the end of this queue, and rethrows instead when the marker carries an
         * exception.
         */
        CachedXQueryValue take() throws InterruptedException {
            checkInterrupted();
            CachedXQueryValue e = takeInternal();
            // resubmit last job that wasn't able to finish earlier because of blocking queue
            synchronized (this) {
                checkInterrupted();
                if ((waitingJob != null)
                        && (queue.remainingCapacity() >= (capacity / 2))) {
                    try {
                        // A rejected resubmission is reported with code 1016, the same code as a
                        // rejected initial submit.
                        localExecutor.execute(waitingJob);
                    } catch (Throwable t) {
                        throw new MinetraException(
                                1016, t,
                                "parallel job is rejected on resubmit");
                    }
                    waitingJob = null;
                }
            }
            return isEndOfQueueOrException(e, true) ? null : e;
        }

        /**
         * Waits in WAITING_TIMEOUT_SECONDS steps, checking the calling session for interrupts and
         * the worker for an Error between polls.
         */
        private CachedXQueryValue takeInternal() throws InterruptedException {
            do {
                callingSession.checkInterrupt();
                CachedXQueryValue e = queue.poll(WAITING_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (e != null) {
                    return e;
                }
                if (catastrophicFailure != null) {
                    throw catastrophicFailure;
                }
            } while (true);
        }

        /**
         * With throwIfException false (producer side), a marker only yields true, so its exception
         * is thrown on the consumer side alone.
         */
        private boolean isEndOfQueueOrException(CachedXQueryValue r, boolean throwIfException) {
            XQueryValueIf v = r != null ? r.getValue() : null;
            if (v instanceof EOQXQueryValue) {
                RuntimeException rexc = ((EOQXQueryValue)v).getRE();
                if ((rexc != null) && throwIfException) {
                    throw rexc;
                }
                return true;
            } else {
                return false;
            }
        }
    }
}
