/*
 * Runs a background computation on a shared thread pool and then reports back on the Swing event
 * thread. Subclasses implement construct for the work and may override finished, which is queued
 * on the event thread after construct returns normally. start must come first; before it, get
 * returns null and interrupt does nothing.
 */
package com.minetra.adminclient.dialogs;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

public abstract class SwingWorker
{
    /**
     * A cached pool reuses idle threads and creates new ones as needed, so concurrent workers are
     * not queued behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public abstract Object construct();

    public void finished()
    {
    }

    public void interrupt()
    {
        if(future != null)
            future.cancel(true);
    }

    public Object get()
    {
        if(future != null)
        {
            try
            {
                return future.get();
            }
            catch(CancellationException e)
            {
                return null;
            }
            catch(ExecutionException e)
            {
                // A failure in construct is returned as its Throwable cause, so a caller cannot
                // tell it apart from a result that is itself a Throwable.
                return e.getCause();
            }
            catch(InterruptedException e)
            {
                // Restores the interrupt flag that the blocking get cleared, so code further up
                // the caller's stack can still see it.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        else
            return null;
    }

    private Callable<Object> doConstruct = new Callable<Object>()
    {
        public Object call()
        {
            final Object result = construct();
            // finished is only queued when construct returns; if construct throws, finished never
            // runs and the exception surfaces through get.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    finished();
                }
            });
            return result;
        }
    };

    private FutureTask<?> future; // for cancellation

    public void start()
    {
        // Each call to start creates a new task and replaces the one that get and interrupt act
        // on.
        future = new FutureTask<Object>(doConstruct);
        EXECUTOR.execute(future);
    }
}
