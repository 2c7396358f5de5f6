/*
 * Runs Lucene merges on daemon threads that clean up a kernel session afterwards. getMergeThread
 * builds one DeepMergeThread per merge. When Lucene's run finishes or throws, the thread asks the
 * LIDirectoryForDeepMerge for the session joined to it. It rolls that session back if it is open
 * and terminates it if it is not yet terminated. A MinetraInterruptedException is logged at info
 * and swallowed; other runtime exceptions and errors are logged and rethrown.
 */
package com.minetra.lucene.merge;

import com.minetra.core.Loggers;
import com.minetra.error.MinetraInterruptedException;
import com.minetra.kernel.Session;
import com.minetra.lucene.store.LIDirectoryForDeepMerge;

import java.io.IOException;

import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.MergePolicy;
import org.slf4j.Logger;

public final class DeepMergeScheduler extends ConcurrentMergeScheduler
{

    private static final Logger LOGGER = Loggers.getMergingLogger();
    private final LIDirectoryForDeepMerge directory;

    public DeepMergeScheduler( LIDirectoryForDeepMerge dir )
    {
        directory = dir;
    }


    @Override
    protected synchronized MergeThread getMergeThread( IndexWriter w, MergePolicy.OneMerge merge )
        throws IOException
    {
        DeepMergeThread thread = new DeepMergeThread( w, merge );
        thread.setThreadPriority( getMergeThreadPriority() );
        thread.setDaemon( true );
        // mergeThreadCount is the inherited counter; the method is synchronized, so each thread
        // gets a distinct number.
        thread.setName( "Lucene Merge Thread #" + mergeThreadCount++ );
        return thread;
    }


    final class DeepMergeThread extends MergeThread
    {

        public
        DeepMergeThread( IndexWriter writer, MergePolicy.OneMerge startMerge )
            throws IOException
        {
            super( writer, startMerge );
        }


        @Override
        public void
        run()
        {
            try
            {
                try
                {
                    super.run();

                } finally
                {
                    // Runs whether or not the merge threw; if no session is joined to this thread,
                    // there is nothing to clean up.
                    Session session =
                        directory.getJoinedSession(
                            Thread.currentThread() );
                    if ( session != null )
                    {
                        if ( session.isOpen() )
                        {
                            session.rollback();
                        }
                        if ( !session.isTerminated() )
                        {
                            session.terminate();
                        }
                    }
                }
            } catch ( MinetraInterruptedException ie )
            {
                // Swallowed, so an interrupted merge ends the thread without rethrowing.
                LOGGER.info( "merging session was interrupted", ie );

            } catch ( RuntimeException t )
            {
                LOGGER.error( "RT in merging thread ", t );
                throw t;

            } catch ( Error e )
            {
                LOGGER.error( "Error in merging thread ", e );
                throw e;
            }
        }
    }
}
