package com.minetra.kernel;

import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility class that deals with parallel undo.
 */
final class ParallelUndoPass {

    /**
     * Private constructor because only static methods are allowed.
     */
    private ParallelUndoPass() {
    }

    /**
     * Roll back the given sessions, each in its own thread.
     */
    static void parallelRollback(final LocalServer server, final Collection<TransactionSession> sessions,
            final boolean forceRecovery) {
        // If there are no sessions, there is nothing to do.
        if (0 == sessions.size()) {
            return;
        }
        // Create a thread factory that gives each thread a numbered name.
        final ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger threadId = new AtomicInteger();

            public Thread newThread(final Runnable r) {
                // Threads are named from 0 upward: Recovery undo thread 0, then 1, and so on.
                final int n = this.threadId.getAndIncrement();
                return server.createThread(r, "Recovery undo thread " + n);
            }
        };
        // Create a set of futures (task handles). We need this to cancel the
        // other tasks, if one of them throws an exception.
        final HashSet<Future<?>> futures = new HashSet<Future<?>>();
        // Create an executor service to deal with creating threads and
        // gathering the results of each thread. Then submit one task per
        // session.
        boolean submittedOk = false;
        // A cached pool adds a thread whenever none is idle, so all sessions roll back at the same
        // time.
        final ExecutorService executor = Executors.newCachedThreadPool(threadFactory);
        final CompletionService<?> completion;
        try {
            completion = new ExecutorCompletionService(executor);
            for (final TransactionSession session : sessions) {
                final Future<?> future = completion.submit(new Runnable() {
                    public void run() {
                        // Each task joins its session before rollback and always leaves it, even
                        // if rollback throws.
                        session.join();
                        try {
                            session.rollback(forceRecovery);
                        } finally {
                            session.leave();
                        }
                    }
                }, null);
                futures.add(future);
            }
            // All tasks were submitted OK.
            submittedOk = true;
        } finally {
            // shutdown lets the submitted rollbacks finish; shutdownNow, after a failed submit,
            // interrupts them.
            if (submittedOk) {
                // No need to cancel remaining tasks.
                executor.shutdown();
            } else {
                // Something unexpected happened; stop the executor and its
                // running tasks.
                executor.shutdownNow();
            }
        }
        // Now join the task results. If a task failed, cancel the remaining
        // tasks and throw an MinetraException.
        while (!futures.isEmpty()) {
            final Future<?> future;
            try {
                // take blocks until some task finishes, so results are handled in completion
                // order.
                future = completion.take();
            } catch (final InterruptedException e) {
                throw new MinetraInterruptedException(e);
            }
            // Every completed future must be one that was submitted here.
            if (!futures.remove(future)) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Completed task not found");
            }
            try {
                // Tasks are Runnables with a null result; get rethrows a task failure as an
                // ExecutionException.
                final Object value = future.get();
                assert (null == value) : value;
            } catch (final Exception e) {
                try {
                    // The first failure cancels all remaining tasks with interrupts and is then
                    // rethrown.
                    for (final Future<?> f : futures) {
                        f.cancel(true);
                    }
                } catch (final Exception e1) {
                    // Ignore exceptions from cancel().
                }
                throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "Unexpected exception in rollback task");
            }
        }
    }
}
