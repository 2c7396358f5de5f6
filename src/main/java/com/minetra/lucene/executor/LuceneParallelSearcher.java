/*
 * Runs Lucene searches over an index snapshot, either on the calling thread or by splitting the
 * leaf readers into buckets that run as tasks on a thread pool, each task in its own read-only
 * sub-session. Each task feeds its hits into a bounded deque owned by a SubSearch collector. The
 * calling thread drains those deques in turns and passes the hits to the caller's collector until
 * every deque has delivered its end marker. Errors travel through the same deques, and a failure
 * interrupts every sub-search before the futures are awaited and the sub-sessions terminated.
 * ParallelExecutor joins, registers and begins each sub-session before its task runs and rolls it
 * back after. It also tracks parent and sub-session pairs, so a caller can block until all of them
 * are released.
 */
package com.minetra.lucene.executor;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.Server;
import com.minetra.kernel.Session;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.store.MinetraLuceneDirectory;
import com.minetra.messages.LucenePluginLogTraces;
import com.minetra.xDB_10_5_11.AbstractSessionCollector;
import com.minetra.xDB_10_5_11.LuceneWriterFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexReaderContext;
import org.apache.lucene.index.MultiDocValues;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.BytesRef;
import org.slf4j.Logger;

/**
 * Bound to one transaction session and one snapshot for its lifetime; a null executor selects the
 * sequential path in runSearch.
 */
public final class LuceneParallelSearcher extends IndexSearcher {

    static final Logger LOGGER = Loggers.getQueryLogger();
    /**
     * Caps how many items one pass takes from each sub-search queue, sets the smallest bucket size
     * in documents and sizes the batch list.
     */
    private static final int BATCH_SIZE = 100;
    private static final int MAX_QUEUE_CAPACITY = 1000;

    private final TransactionSession session;
    private final MinetraLuceneDirectory luceneDirectory;
    /**
     * Taken from the session at construction and set as the primary database of every sub-session.
     */
    private final long databasePage;
    private final ParallelExecutor executor;
    private final IndexSnapshotManager.IndexSnapshot snapshot;

    /**
     * Doc values are cached together with the id of the thread that loaded them; a call from any
     * other thread reloads them.
     */
    private NumericDocValues numericDocValues;
    private BinaryDocValues binaryDocValues;
    private long docValuesThreadId;

    /**
     * Creates a searcher; when parallel is set, sub-searches run on the
     * server's lucene executor.
     */
    public static LuceneParallelSearcher create(IndexSnapshotManager.IndexSnapshot liSnapshot,
                                                TransactionSession session, boolean parallel) {

        // With parallel off the executor is null, so runSearch always searches sequentially.
        final ParallelExecutor executor = parallel ? session.getServer().getLuceneExecutor() : null;
        return new LuceneParallelSearcher(liSnapshot, executor, session);
    }

    private LuceneParallelSearcher(IndexSnapshotManager.IndexSnapshot liSnapshot,
                                   final ParallelExecutor executor, final TransactionSession session) {
        // The same executor is passed to IndexSearcher and kept in this class, where runSearch
        // uses it.
        super(liSnapshot.getReader(), executor);
        this.session = session;
        this.executor = executor;
        // Null when no MinetraLuceneDirectory sits under the reader, and refreshIfStale then does
        // nothing.
        this.luceneDirectory = findStore(liSnapshot.getReader());
        this.snapshot = liSnapshot;
        this.databasePage = session.getDatabasePage();
    }

    public IndexSnapshotManager.IndexSnapshot getLISnapshot() {
        return snapshot;
    }

    @Override
    public Explanation explain(Query query, int doc) throws IOException {
        // The store is rebound before each read, so the readers see this transaction's session.
        refreshIfStale();
        return super.explain(query, doc);
    }

    @Override
    public Document doc(int docID) throws IOException {
        refreshIfStale();
        return super.doc(docID);
    }

    public int numDocs() {
        refreshIfStale();
        return getIndexReader().numDocs();
    }

    @Override
    public void search(Query query, Collector results) throws IOException {
        refreshIfStale();
        // The weight is built once and shared by every bucket task in the parallel path.
        runSearch(createNormalizedWeight(query), results);
    }

    /**
     * Without an executor, all leaves are searched in order on this thread. With one, the leaves
     * are grouped into buckets, each bucket is searched by a SearchTask, and this thread merges
     * the hits.
     */
    public void runSearch(Weight weight, Collector collector) throws IOException {
        if (executor == null) {
            LOGGER.debug("{}", LuceneWriterFactory.formatTrace(LucenePluginLogTraces.LogTraces.START_SEQUENTIAL_LUCENE_SEARCH,
                    session.getTransactionId(), leafContexts.size(), countDocs(leafContexts)));
            super.search(leafContexts, weight, collector);
            LOGGER.debug("{}", LuceneWriterFactory.formatTrace(LucenePluginLogTraces.LogTraces.END_SEQUENTIAL_LUCENE_SEARCH,
                    session.getTransactionId()));
            return;
        }
        LOGGER.info("Parallelize index probing inside lucene index.");
        LOGGER.debug("{}", LuceneWriterFactory.formatTrace(LucenePluginLogTraces.LogTraces.START_PARALLEL_LUCENE_SEARCH,
                session.getTransactionId()));
        TaskRunner runner = new TaskRunner(executor);
        List<SubSearch> resultsQueue = new ArrayList<>();
        RuntimeException originalRT = null;
        try {
            // Only AbstractSessionCollector is accepted, because collectResults hands it the score
            // of each hit through setScore.
            if (!(collector instanceof AbstractSessionCollector)) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "parallel search is supported only for TopDocsCollectorBase collector");
            }

            final int docsCount = getIndexReader().numDocs();
            final int maxThreadsCount = Runtime.getRuntime().availableProcessors() + 2;
            // Example: 10000 live docs on 8 processors gives 10000 / 10 = 1000 docs per bucket;
            // 500 docs gives 50, which is raised to BATCH_SIZE, 100.
            final int bucketMaxDocsNum = Math.max(BATCH_SIZE, docsCount / maxThreadsCount);
            // left counts the leaves not yet placed; size - left is the next leaf, so leaves are
            // taken in order.
            for (int left = leafContexts.size(); left > 0; ) {
                ArrayList<AtomicReaderContext> subLeaves = new ArrayList<AtomicReaderContext>();
                int bucketDocNum = 0;
                // A bucket keeps growing while its total is at most the limit, so the last leaf
                // added can push it past the limit.
                while (left > 0 && bucketDocNum <= bucketMaxDocsNum) {
                    final AtomicReaderContext context = leafContexts.get(leafContexts.size() - left);
                    final IndexReader reader = context.reader();
                    final int readerNumDocs = reader.numDocs();
                    // The cut applies only when the bucket already holds two leaves. Example with
                    // a limit of 1000: two leaves hold 900 and the next leaf has 500; 900 + 500 -
                    // 1000 = 400, which exceeds 333, so that leaf starts the next bucket. A bucket
                    // with fewer than two leaves always takes the next leaf, so the loop always
                    // advances.
                    if (subLeaves.size() > 1 && bucketDocNum + readerNumDocs - bucketMaxDocsNum > (bucketMaxDocsNum / 3)) {
                        break;
                    }
                    --left;
                    bucketDocNum += reader.numDocs();
                    subLeaves.add(context);
                }
                // The sub-session is created on this thread and left here, so that beforeExecute
                // can join it on the worker thread.
                final Session subSession = createSubSession();
                subSession.leave();
                // The bounded queue makes a worker wait in offerLast once MAX_QUEUE_CAPACITY hits
                // are waiting, so a slow collector throttles the sub-searches.
                final SubSearch subResult = new SubSearch(collector.acceptsDocsOutOfOrder(), MAX_QUEUE_CAPACITY, session, subSession);
                // Recorded before submission, so that a failure in submit still interrupts and
                // terminates this sub-search.
                resultsQueue.add(subResult);
                SearchTask evaluator = new SearchTask(subLeaves, weight, subResult);
                // A RejectedExecutionException thrown here reaches the catch below like any other
                // failure.
                runner.submit(evaluator);
            }

            // A copy is passed because collectResults removes finished entries, while resultsQueue
            // must keep all of them for the cleanup in finally.
            collectResults(Lists.newArrayList(resultsQueue), (AbstractSessionCollector) collector);
        } catch (Throwable t) {
            // Kept so that awaitAll rethrows this first failure rather than a later failure from a
            // task.
            originalRT = t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
            // interruptAndRethrow always throws, so the end-of-search trace below is skipped on
            // failure.
            interruptAndRethrow(t, resultsQueue);
        } finally {
            // This runs on success too. It waits for every future, then waits until the executor
            // has unregistered every sub-session of this transaction.
            runner.awaitAll(originalRT, session);
            // Runs only after the workers are done, when afterExecute has already rolled back each
            // sub-session.
            terminateSubSessions(resultsQueue);
        }
        LOGGER.debug("{}", LuceneWriterFactory.formatTrace(LucenePluginLogTraces.LogTraces.END_PARALLEL_LUCENE_SEARCH,
                session.getTransactionId()));
    }

    /**
     * Each sub-session should already be closed by afterExecute's rollback; termination is skipped
     * when one is already terminated.
     */
    private void terminateSubSessions(List<SubSearch> list) {
        for (SubSearch subSearch: list) {
            final Session subSession = subSearch.getSubSession();
            assert !subSession.isOpen();
            if (!subSession.isTerminated()) {
                subSession.terminate();
            }
        }
    }

    @Override
    public void search(List<AtomicReaderContext> leaves, Weight weight, Collector collector) throws IOException {
        // SearchTask calls this on the enclosing searcher with its own bucket of leaves and its
        // SubSearch as the collector.
        super.search(leaves, weight, collector);
    }

    /**
     * Serially collect results from all subsearch outbound queues and exit when all
     * queues signal 'end of search'.
     */
    private void collectResults(List<SubSearch> resultsQueue, AbstractSessionCollector<ScoreDoc> collector) {
        // Visits the queues in turn. After a full pass that delivered no hit, the next pass waits
        // up to 10 ms on each queue for a single item instead of draining, which keeps this thread
        // from spinning. An end marker does not count as a hit.
        try {
            List<SearchResult> results = new ArrayList<>(BATCH_SIZE);
            boolean consumedItem = false;
            boolean wait = false;
            List<SubSearch> deleteSubResults = new ArrayList<>();
            while (resultsQueue.size() > 0) {
                for (SubSearch subSearch: resultsQueue) {
                    results.clear();
                    // When wait is false this takes at most BATCH_SIZE items without blocking and
                    // may return none.
                    subSearch.takeResults(wait, results, BATCH_SIZE);
                    for (SearchResult item : results) {
                        if (item.getError() != null) {
                            // An error from any sub-search ends collection; runSearch catches the
                            // exception and interrupts the other sub-searches.
                            throw new RuntimeException(item.getError());
                        }
                        if (item.isEndMarker()) {
                            // Removal is deferred until after the pass, since removing from the
                            // list while iterating it would throw ConcurrentModificationException.
                            deleteSubResults.add(subSearch);
                            continue;
                        }
                        // Hits from different buckets arrive interleaved, so every hit sets its
                        // own leaf context before it is collected.
                        collector.setNextReader(item.getContext());
                        collector.setScore(item.score());
                        collector.collect(item.doc());
                        consumedItem = true;
                        wait = false;
                    }
                }
                // Example: a pass that collected nothing sets wait to true, and the first hit in a
                // later pass resets it to false.
                wait = !consumedItem;
                consumedItem = false;
                if (deleteSubResults.size() > 0) {
                    resultsQueue.removeAll(deleteSubResults);
                    deleteSubResults.clear();
                }
            }
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Interrupts every sub-search before rethrowing so that workers waiting in collect or offerLast
     * stop and awaitAll can finish.
     */
    private void interruptAndRethrow(Throwable t, final List<SubSearch> resultsQueue) {
        // Setting each flag also interrupts each sub-session, so a worker blocked in enqueue or
        // checking in collect throws and its future completes.
        for (SubSearch result: resultsQueue) {
            result.interrupt();
        }
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        } else {
            throw new RuntimeException(t);
        }
    }

    public TransactionSession getSession() {
        return session;
    }

    /**
     * Counts live documents only, since numDocs excludes deletions; the result is used only in
     * trace output.
     */
    private static int countDocs(List<AtomicReaderContext> slice) {
        int count = 0;
        for (AtomicReaderContext reader : slice) {
            count += reader.reader().numDocs();
        }
        return count;
    }

    /**
     * A Sub-Searcher is responsible for searching a sub-sets of the readers to
     * the IndexSearcher and writing each result to the given queue.
     */
    final class SearchTask implements Runnable {
        /**
         * Kept so that the executor hooks reach the searcher's transaction session through
         * getSearcher.
         */
        private final LuceneParallelSearcher outerSearcher;
        private final List<AtomicReaderContext> leaves;
        private final Weight weight;
        private final SubSearch subSearch;

        private SearchTask(List<AtomicReaderContext> slice, Weight weight,
                           SubSearch collector) {
            this.outerSearcher = LuceneParallelSearcher.this;
            this.leaves = slice;
            this.weight = weight;
            this.subSearch = collector;
        }

        @Override
        public void run() {
            try {
                LOGGER.debug("{}", LuceneWriterFactory.formatTrace(LucenePluginLogTraces.LogTraces.START_PARALLEL_LUCENE_SUBSEARCH,
                        session.getTransactionId(), leaves.size(), countDocs(leaves)));
                // Hits go through subSearch.collect, which blocks while the bucket's queue is
                // full.
                outerSearcher.search(leaves, weight, subSearch);
                // The end marker is queued only after a normal finish; on failure the error item
                // below takes its place.
                subSearch.signalEnd();
                LOGGER.debug("{}", LuceneWriterFactory.formatTrace(LucenePluginLogTraces.LogTraces.END_PARALLEL_LUCENE_SUBSEARCH,
                        session.getTransactionId()));
            } catch (Throwable t) {
                // The error is queued for the collecting thread and then rethrown, so the future
                // also fails and awaitAll sees an ExecutionException.
                subSearch.signalError(t);
                throw new RuntimeException(t);
            }
        }

        public Session getSubSession() {
            return subSearch.getSubSession();
        }

        public LuceneParallelSearcher getSearcher() {
            return outerSearcher;
        }

        /**
         * Lets the executor report a failure from before run, such as a setup error in
         * beforeExecute, through the same queue.
         */
        public void fail(Throwable t) {
            subSearch.signalError(t);
        }
    }

    /**
     * Collector that runs on a worker thread and turns each hit into a queued HitResult; the
     * collecting thread is the only reader of the queue.
     */
    private static final class SubSearch extends Collector {

        private final boolean outOfOrder;
        private Scorer scorer;
        private AtomicReaderContext context;
        private final LinkedBlockingDeque<SearchResult> resultQueue;
        /**
         * Written by the collecting thread and read by the worker, so it is volatile.
         */
        private volatile boolean interrupted;
        private final TransactionSession session;
        private final Session subSession;

        public SubSearch(final boolean acceptsDocsOutOfOrder, int capacity,
                         final TransactionSession session, final Session subSession) {
            this.outOfOrder = acceptsDocsOutOfOrder;
            this.resultQueue = new LinkedBlockingDeque<>(capacity);
            this.session = session;
            this.subSession = subSession;
        }

        @Override
        public void setScorer(Scorer scorer) throws IOException {
            this.scorer = scorer;
        }

        @Override
        public void collect(int doc) throws IOException {
            checkInterrupted();
            // The score is read now because the scorer moves on to the next document, and the
            // current context is stored with the hit.
            final HitResult hit = new HitResult(doc, scorer.score(), context);
            enqueue(hit);
        }

        private void enqueue(final SearchResult hit) {
            try {
                // The 10 ms timeout lets the loop recheck the interrupted flag while the queue
                // stays full; a plain blocking put could wait forever once the collecting thread
                // has stopped draining.
                while (!resultQueue.offerLast(hit, 10, TimeUnit.MILLISECONDS)) {
                    if (interrupted) {
                        throw new MinetraException(MinetraException.INTERRUPTED, "lucene subsearcher interrupted");
                    }
                }
            } catch (InterruptedException e) {
                // A thread interrupt during the wait is rethrown unchecked, which ends the search
                // on this worker.
                throw new RuntimeException(e);
            }
        }

        void signalEnd() {
            // Uses the same bounded enqueue, so the end marker also waits for room in the queue.
            enqueue(new EndMarker());
        }

        void signalError(Throwable t) {
            enqueue(new ErrorResult(t));
        }

        public Session getSubSession() {
            return subSession;
        }

        /**
         * Sets the local flag checked by enqueue and checkInterrupted, and interrupts the
         * sub-session as well.
         */
        public void interrupt() {
            this.interrupted = true;
            subSession.interrupt();
        }

        private void checkInterrupted() {
            // Also stops when the parent transaction session has been interrupted, not only this
            // sub-search.
            subSession.checkInterrupt();
            if (interrupted || session.isInterrupted()) {
                throw new MinetraException(MinetraException.INTERRUPTED, "lucene subsearcher interrupted");
            }
        }

        /**
         * Returns the number of items added. With wait set, at most one item is taken after
         * polling for up to 10 ms; otherwise up to batchSize items are drained without blocking.
         */
        public int takeResults(final boolean wait, Collection<SearchResult> resultList, int batchSize) {
            if (wait) {
                try {
                    final SearchResult result = resultQueue.pollFirst(10, TimeUnit.MILLISECONDS);
                    if (result == null)
                        return 0;
                    resultList.add(result);
                    return 1;
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            return resultQueue.drainTo(resultList, batchSize);
        }

        @Override
        public void setNextReader(AtomicReaderContext context) throws IOException {
            this.context = context;
        }


        @Override
        public boolean acceptsDocsOutOfOrder() {
            return outOfOrder;
        }

        private final class EndMarker extends SearchResult {

            @Override
            boolean isEndMarker() {
                return true;
            }

            @Override
            Throwable getError() {
                return null;
            }
        }

        private final class ErrorResult extends SearchResult {

            private final Throwable t;

            private ErrorResult(Throwable t) {
                this.t = t;
            }

            @Override
            boolean isEndMarker() {
                return false;
            }

            @Override
            Throwable getError() {
                return t;
            }
        }

        /**
         * Immutable record of one hit: the document id within its leaf, its score and that leaf's
         * context.
         */
        private final class HitResult extends SearchResult {
            private final int doc;
            private final float score;
            private final AtomicReaderContext leafContext;

            HitResult(int doc, float score, AtomicReaderContext context) {
                this.doc = doc;
                this.score = score;
                this.leafContext = context;
            }

            @Override
            boolean isEndMarker() {
                return false;
            }

            @Override
            Throwable getError() {
                return null;
            }

            @Override
            public int doc() {
                return doc;
            }

            @Override
            public float score() {
                return score;
            }

            @Override
            public AtomicReaderContext getContext() {
                return leafContext;
            }
        }
    }

    /**
     * Keeps futures in submission order so they can be awaited one by one.
     */
    private static final class TaskRunner {
        private final ParallelExecutor executor;
        private final List<Future<?>> futures = Lists.newArrayList();

        TaskRunner(final ParallelExecutor executor) {
            this.executor = executor;
        }

        public void submit(SearchTask task) {
            try {
                Future<?> future = executor.submit(task);
                futures.add(future);
            } catch (RejectedExecutionException re) {
                // Removes any pair recorded for this sub-session, waking waiters in
                // awaitSubSessions, before the rejection reaches runSearch.
                executor.unregister(task.getSearcher().getSession(), task.getSubSession());
                throw re;
            }
        }


        /**
         * Waits on futures from the front of the list. The first failure hands over to
         * awaitAndRethrow, which waits for the rest and throws. In every case it then waits until
         * no sub-session of the given session is still registered.
         */
        public void awaitAll(final RuntimeException originalRT, final Session session) {

            try {
                while (!futures.isEmpty()) {
                    final Future<?> future = futures.get(0);
                    try {
                        try {
                            future.get();
                        } finally {
                            // Removed even when get throws, so awaitAndRethrow does not wait on
                            // this future again.
                            futures.remove(future);
                        }
                    } catch (InterruptedException e) {
                        awaitAndRethrow("LI subsearcher was interrupted: ", e, originalRT);
                    } catch (ExecutionException e) {
                        awaitAndRethrow("execution exception in LI subsearcher: ", e, originalRT);
                    } catch (Throwable e) {
                        awaitAndRethrow("exception in LI subsearcher", e, originalRT);
                    }
                }
            } finally {
                executor.awaitSubSessions(session);
            }
        }

        /**
         * Waits for every remaining future and only logs their errors, so no task is still running
         * when the exception leaves. It then throws originalRT if set; otherwise an interrupt
         * becomes INTERRUPTED and any other failure becomes LUCENE_ERROR.
         */
        private void awaitAndRethrow(String errorMsg, Throwable exc, RuntimeException originalRT) {
            LOGGER.error(errorMsg, exc);
            while (!futures.isEmpty()) {
                final Future<?> future = futures.get(0);
                try {
                    future.get();
                } catch (Throwable t) {
                    LOGGER.error("execution exception in LI subsearcher: ", t);
                }
                futures.remove(future);
            }
            if (originalRT != null) {
                throw originalRT;
            }
            if (exc instanceof InterruptedException) {
                throw new MinetraException(MinetraException.INTERRUPTED, exc);
            }
            throw new MinetraException(MinetraException.LUCENE_ERROR, exc);
        }
    }

    /**
     * Item passed from a sub-search to the collecting thread: a hit, an error
     * or the end-of-search marker.
     */
    private abstract static class SearchResult {
        abstract boolean isEndMarker();

        abstract Throwable getError();

        /**
         * Only HitResult overrides these accessors, which is why collectResults checks the error
         * and the end marker before reading a hit.
         */
        public int doc() {
            throw new UnsupportedOperationException();
        }

        public float score() {
            throw new UnsupportedOperationException();
        }

        public AtomicReaderContext getContext() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Rebinds the readers only when the store is bound to no session or to a session of another
     * transaction; without an Minetra store it does nothing.
     */
    private void refreshIfStale() {
        // Only transaction ids are compared, so a store bound to another session of the same
        // transaction is left as it is.
        if (luceneDirectory == null
                || (luceneDirectory.getSession() != null &&
                luceneDirectory.getSession().getTransactionId() == session.getTransactionId())) {
            return;
        }
        bindReaders(session);
    }

    /**
     * Called with the sub-session by beforeExecute and with the transaction session by
     * refreshIfStale.
     */
    public void bindReaders(Session sess) {
        bindReaderToSession(this.getIndexReader(), sess);
    }

    private static void bindReaderToSession(final IndexReader reader, final Session sess) {
        // Recurses through nested MultiReaders and passes each non-multi reader to
        // LuceneExternalIndex.releaseDirectory.
        if (reader instanceof MultiReader) {
            final MultiReader mReader = (MultiReader) reader;
            for (IndexReaderContext context: mReader.getContext().children()) {
                bindReaderToSession(context.reader(), sess);
            }
        } else {
            LuceneExternalIndex.releaseDirectory(reader, sess);
        }
    }

    /**
     * Depth-first search for the first MinetraLuceneDirectory. Every non-multi reader must be a
     * DirectoryReader or a FilteredCompositeReader, or the cast fails.
     */
    private MinetraLuceneDirectory findStore(final IndexReader reader) {
        if (reader instanceof MultiReader) {
            final MultiReader mReader = (MultiReader) reader;
            for (IndexReaderContext context: mReader.getContext().children()) {
                final IndexReader r = context.reader();
                // Non-multi children are checked directly and nested MultiReaders are searched
                // recursively; the first match in child order wins, and null means none was found.
                if (!(r instanceof MultiReader)) {
                    final Directory d;
                    if (r instanceof DirectoryReader) {
                        d = ((DirectoryReader) r).directory();
                    } else {
                        d = ((FilteredCompositeReader) r).directory();
                    }
                    if (d instanceof MinetraLuceneDirectory) {
                        return (MinetraLuceneDirectory) d;
                    }
                } else {
                    final MinetraLuceneDirectory d = findStore(r);
                    if (d != null) return d;
                }
            }
        } else {
            final Directory d;
            if (reader instanceof DirectoryReader) {
                d = ((DirectoryReader) reader).directory();
            } else {
                d = ((FilteredCompositeReader) reader).directory();
            }
            // For a single reader, the directory is expected to be non-null.
            assert d != null;
            if (d instanceof MinetraLuceneDirectory) {
                return (MinetraLuceneDirectory) d;
            }
        }
        return null;
    }

    /**
     * Creates a read-only session on the same server and database page; the name carries the
     * thread that built the buckets, not the worker thread.
     */
    private Session createSubSession() {
        final Server server = session.getServer();
        final Session newSess = server.createSession();
        newSess.setPrimaryDatabaseAndUser(databasePage, 0, null, false, false);
        newSess.setSessionName("lucene parallel searcher, thread: " + Thread.currentThread().getName());
        newSess.setReadOnlyMode(true);
        return newSess;
    }

    /**
     * Executor used to parallelize lucene index probing; each task runs in its
     * own sub-session.
     */
    public static class ParallelExecutor extends ThreadPoolExecutor {

        /**
         * Maps a transaction session to the sub-sessions currently running for it, guarded by
         * lock. LinkedHashMultimap keeps each distinct pair once.
         */
        private final Multimap<Session, Session> sessionPairs = LinkedHashMultimap.create();
        private final Object lock = new Object();

        public static ParallelExecutor createCachedPool(final LocalServer server) {
            // Core and maximum sizes are equal, at four threads per processor. At most 100 tasks
            // can wait in the queue; beyond that, CallerRunsPolicy runs the task on the submitting
            // thread.
            int corePoolSize = Runtime.getRuntime().availableProcessors() * 4;
            ParallelExecutor executor = new ParallelExecutor(corePoolSize,
                    corePoolSize, 1, TimeUnit.MINUTES,
                    new LinkedBlockingQueue<Runnable>(100),
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable target) {
                            return server.createThread(target, "LIIndexSearcher parallel thread");
                        }
                    }
            );
            executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
            return executor;
        }

        public static ParallelExecutor createFixedPool(final LocalServer server, int nThreads) {
            // A SynchronousQueue holds no tasks, so a submission succeeds only if a pool thread
            // can take it; otherwise the default policy throws RejectedExecutionException.
            return new ParallelExecutor(nThreads, nThreads, 1, TimeUnit.MINUTES, new SynchronousQueue<Runnable>(),
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable target) {
                            return server.createThread(target, "LIIndexSearcher parallel thread");
                        }
                    }
            );
        }

        /**
         * When wrapping a task, the submitting thread queues an INTERNAL_ERROR item for it, so
         * collectResults fails on reaching it; the task itself still runs.
         */
        public static ParallelExecutor createFailingPool() {
            return new ParallelExecutor() {
                @Override
                protected <V> RunnableFuture<V> newTaskFor(Runnable r, V v) {
                    SearchTask mse = (SearchTask) r;
                    mse.fail(new MinetraException(MinetraException.INTERNAL_ERROR));
                    return super.newTaskFor(r, v);
                }
            };
        }

        /**
         * Counts the latch down once per wrapped task, which lets a waiting thread learn that
         * tasks have been submitted.
         */
        public static ParallelExecutor createLatchPool(final CountDownLatch latch) {
            return new ParallelExecutor() {
                @Override
                protected <V> RunnableFuture<V> newTaskFor(Runnable r, V v) {
                    latch.countDown();
                    return super.newTaskFor(r, v);
                }
            };
        }

        private ParallelExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        }

        private ParallelExecutor() {
            // Five threads and an unbounded queue, used by the failing and latch pools.
            super(5, 5, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            TaskFuture<?> task = null;
            try {
                super.beforeExecute(t, r);
                task = (TaskFuture<?>) r;
                LuceneParallelSearcher searcher = task.getSearcher();
                assert searcher != null;
                Session sess = task.getSubSession();
                sess.join();
                register(searcher.getSession(), sess);
                sess.begin();
                searcher.bindReaders(sess);
            } catch (Throwable thw) {
                if (task != null) {
                    task.fail(thw);
                }
                LOGGER.error("error in beforeExecute parallel searcher: ", thw);
            }
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            TaskFuture<?> task = (TaskFuture<?>) r;
            Session subSession = task.getSubSession();
            TransactionSession session = task.getSearcher().getSession();
            try {
                assert subSession != null && session != null;
                rollbackAndRethrow(subSession);
                if (t != null) {
                    LOGGER.error("error in parallel lucene searcher", t);
                }
            } catch (Throwable thw) {
                LOGGER.error("error in afterExecute parallel searcher: ", thw);
            } finally {
                unregister(session, subSession);
                super.afterExecute(r, t);
            }
        }

        @Override
        protected <V> RunnableFuture<V> newTaskFor(Callable<V> c) {
            // Callable submissions are refused, since the hooks expect a SearchTask inside every
            // task.
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "callable tasks are not supported");
        }

        @Override
        protected <V> RunnableFuture<V> newTaskFor(Runnable r, V v) {
            return new TaskFuture<>(r, v);
        }

        /**
         * Captures the SearchTask's sub-session and searcher at wrap time, so both hooks can reach
         * them through the Runnable they receive.
         */
        private static class TaskFuture<V> extends FutureTask<V> {
            private final Session subSession;
            private final LuceneParallelSearcher searcher;
            private final SearchTask task;

            public TaskFuture(Runnable runnable, V result) {
                super(runnable, result);
                task = (SearchTask) runnable;
                subSession = task.getSubSession();
                searcher = task.getSearcher();
            }

            public Session getSubSession() {
                return subSession;
            }

            public LuceneParallelSearcher getSearcher() {
                return searcher;
            }

            public void fail(Throwable t) {
                task.fail(t);
            }
        }

        private void rollbackAndRethrow(final Session sess) {
            // When a rollback is cut short by an interrupt, it is attempted once more before the
            // interrupt is rethrown to afterExecute, which logs it.
            try {
                rollbackIfOpen(sess);
            } catch (MinetraInterruptedException xee) {
                rollbackIfOpen(sess);
                throw xee;
            }
        }

        private void rollbackIfOpen(final Session sess) {
            // Rollback is skipped when the session is not open.
            if (sess.isOpen())
                sess.rollback();
        }

        public void register(final Session session, final Session subSession) {
            synchronized (lock) {
                sessionPairs.put(session, subSession);
            }
        }

        public void unregister(final Session session, final Session subSession) {
            synchronized (lock) {
                sessionPairs.remove(session, subSession);
                // Wakes every thread waiting in awaitSubSessions so it can recheck its session's
                // entries.
                lock.notifyAll();
            }
        }

        public void awaitSubSessions(final Session session) {
            synchronized (lock) {
                // Blocks until no pair is left under this session; an interrupt while waiting is
                // rethrown unchecked.
                while (sessionPairs.containsKey(session)) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

    }

    public void close() {
        // Closing the searcher closes the snapshot it was built on.
        snapshot.close();
    }

    public long getNodeIdDocValue(final int doc) {
        refreshIfStale();
        // Loads the merged numeric doc values across all leaves of the snapshot on first use, and
        // reloads them whenever the calling thread differs from the one recorded.
        if (numericDocValues == null || docValuesThreadId != Thread.currentThread().getId()) {
            docValuesThreadId = Thread.currentThread().getId();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(numericDocValues == null ? "Initialize" : "Refresh NodeIDDocValue");
            }
            try {
                numericDocValues = MultiDocValues.getNumericValues(getLISnapshot().getReader(), "_minetra_node_id_doc_value");
            } catch (IOException e1) {
                // The IOException is replaced by an IO_ERROR MinetraException.
                throw new MinetraException(MinetraException.IO_ERROR);
            }
        }
        return numericDocValues.get(doc);
    }

    public BytesRef getReturnableField(final int doc, final BytesRef storedField) {
        refreshIfStale();
        // Follows the same per-thread lazy load as getNodeIdDocValue, for the binary
        // returnable-field values.
        if (binaryDocValues == null || docValuesThreadId != Thread.currentThread().getId()) {
            docValuesThreadId = Thread.currentThread().getId();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(binaryDocValues == null ? "Initialize" : "Refresh ReturnableFieldDocValue");
            }
            try {
                binaryDocValues = MultiDocValues.getBinaryValues(getLISnapshot().getReader(), "_minetra_stored_returnable_field_");
            } catch (IOException e1) {
                throw new MinetraException(MinetraException.IO_ERROR);
            }
        }
        // Fills the caller's BytesRef with the value for doc and returns that same object.
        binaryDocValues.get(doc, storedField);
        return storedField;
    }
}
