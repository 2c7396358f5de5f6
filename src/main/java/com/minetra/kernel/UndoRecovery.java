/*
 * Rolls back unfinished transactions in parallel during recovery: each session gets its own task
 * on a private cached thread pool, and the caller blocks until every task has finished. Tasks go
 * through a completion service so results are taken in completion order, and each result is the
 * task's transaction id. The first failing rollback cancels the remaining tasks and is rethrown as
 * an internal error.
 */
package com.minetra.kernel;

import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Undoes transactions during recovery by rolling back their sessions, each in
 * its own thread.
 */
final class UndoRecovery {
    private static final Logger LOGGER = Loggers.getCoreLogger();

    private UndoRecovery() {
    }

    /**
     * Rolls back the transactions of the given sessions and waits until all of
     * them are done.
     * 
     * @param server
     *            server that creates the recovery threads
     * @param sessions
     *            sessions of transactions that need recovery
     * @param forceRecovery
     *            passed on to the rollback of each session
     */
    static void recover(final LocalServer server,
            final Collection<TransactionSession> sessions,
            final boolean forceRecovery) {
        // An empty collection returns before any thread pool is created or anything is logged.
        if (sessions.size() == 0) {
            return;
        }
        LOGGER.info("Started undo recovery for {} transaction{s}: {}",
                sessions.size(), new SessionCollection(sessions));

        // Set up our own threadpool
        final ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger();

            @Override
            public Thread newThread(final Runnable r) {
                // Threads are made by the server and named with a counter starting at 0, so the
                // third one is named "Recovery undo thread 2".
                return server.createThread(r, "Recovery undo thread "
                        + counter.getAndIncrement());
            }
        };
        CompletionService<Object> completion;
        Set<Future<?>> futures = new HashSet<Future<?>>();
        boolean submittedOk = false;
        // A cached pool starts new threads as needed, so all sessions can roll back at once rather
        // than waiting for a fixed number of workers.
        ExecutorService executor = Executors.newCachedThreadPool(threadFactory);
        try {
            completion = new ExecutorCompletionService<Object>(executor);
            for (final TransactionSession session : sessions) {
                // The transaction id is the fixed result of the task, so future.get later yields
                // it for the log message.
                final Future<?> future = completion.submit(new Runnable() {
                    @Override
                    public void run() {
                        // join comes before the try so that leave only runs if join returned.
                        session.join();
                        try {
                            session.rollback(forceRecovery);
                        } finally {
                            session.leave();
                        }
                    }
                }, session.getTransactionId());
                futures.add(future);
            }
            submittedOk = true;
            LOGGER.info("Scheduled all transactions for undo recovery");
        } finally {
            // After full submission, shutdown lets queued tasks finish and then frees the threads;
            // if submission failed, shutdownNow interrupts whatever already started.
            if (submittedOk) {
                executor.shutdown();
            } else {
                executor.shutdownNow();
            }
        }

        while (!futures.isEmpty()) {
            Future<?> future;
            try {
                future = completion.take();
            } catch (InterruptedException e) {
                throw new MinetraInterruptedException(e);
            }
            // Each taken future must be one submitted here; removing it shrinks the set whose
            // emptiness ends the loop.
            if (!futures.remove(future)) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                        "Completed task not found");
            }
            try {
                Object value = future.get();
                assert value instanceof Long : value;
                LOGGER.debug("Finished undo recovery, transactionId = {}", value);
            } catch (Exception e) {
                try {
                    // Every still-pending task is cancelled with interruption, and errors from
                    // this cancel loop are swallowed so that the rollback failure is the one
                    // thrown.
                    for (Future<?> f : futures) {
                        f.cancel(true);
                    }
                } catch (Exception e1) {
                    // ignore
                }
                // There could be multiple exceptions, only the first one is
                // signalled
                throw new MinetraException(MinetraException.INTERNAL_ERROR, e,
                        "Unexpected exception in rollback task");
            }
        }
        LOGGER.info("Finished undo recovery for all transactions");
    }

}
