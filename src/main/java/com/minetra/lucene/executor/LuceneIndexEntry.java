package com.minetra.lucene.executor;

import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.Session;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.store.LIDirectoryForDeepMerge;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NoLockFactory;
import org.slf4j.Logger;

/**
 * LuceneIndexEntry is a index file or a index node keeping necessary information
 * for index providers.
 *
 */
public abstract class LuceneIndexEntry
{
    protected static final Logger LOGGER = Loggers.getIndexingLogger();

    private final String entryName;

    // LSN bounds of this entry
    private volatile long minLSN = 0;
    private volatile long maxLSN = 0;

    private volatile boolean finalIndex;

    private volatile boolean committed;

    /**
     * Merge state and merge time are read and written without the entry lock, so only volatile
     * makes updates visible.
     */
    private volatile MergeState mergeState = MergeState.NONE;
    private volatile long lastMergeTime;

    public LuceneIndexEntry(String entryName)
    {
        this.entryName = entryName;
    }

    /**
     * The flags and LSN bounds are volatile and are also read and written under the entry lock.
     */
    public synchronized boolean isFinalIndex()
    {
        return finalIndex;
    }

    public synchronized void setFinalIndex(boolean finalIndex)
    {
        this.finalIndex = finalIndex;
    }
    
    public synchronized void setCommitted(boolean value)
    {
       committed = value;
    }

    public synchronized boolean isCommitted()
    {
         return committed;
    }
        
    public abstract Directory openDirectory(Session session, ExternalIndexDescriptor liCtx, Session.LoggingOptions loggingOptions, boolean create);
    
    /**
     * Deletes the files of this entry; returns the ids of segments scheduled for deletion.
     */
    public abstract Collection<String> delete(TransactionSession session, Set<String> indexSegmentIds); 
    
    /**
    * @param session the current session context
    * @return total number of bytes used by files of this entry
    */
   public abstract long computeSize(Session session);

    /**
     * Creates a temporary directory for merging, retrying once a second.
     *
     * @return a new directory where merged index will be created. Never returns null.
     */
    public synchronized LIDirectoryForDeepMerge createTempDirectory(ExternalIndexDescriptor liCtx, String tmp, TransactionSession session, boolean finalMerge)
    {
        // Tries up to 300 times one second apart, about five minutes. Each attempt builds a new
        // name from the current time in milliseconds.
        try {
            final LocalServer server = session.getServer();
            long waitTimes = 0;
            File dir = null;
            while (waitTimes < 300L) {
                final String prefix = buildDirectoryPrefix(server, liCtx, finalMerge);
                dir = new File(tmp, prefix + "-" + getEntryName() + "-" + System.currentTimeMillis());
                if (dir.mkdirs()) {
                    break;
                }

                // An interrupted sleep is not counted, so the loop goes on at once.
                try {
                    Thread.sleep(1000L, 0);
                    waitTimes ++;
                } catch (InterruptedException ten) {
                    //do nothing here
                }
            }

            // This failure, like any other non-IO exception in the try, reaches the caller
            // rewrapped as MinetraException code 2.
            if (waitTimes == 300L) {
                throw new MinetraException(MinetraException.IO_ERROR, "Failed to create the directory " + tmp);
            }

            // remove the temporary directory on exit
            dir.deleteOnExit();

            final LIDirectoryForDeepMerge tmpDir = new LIDirectoryForDeepMerge(liCtx, dir.getPath(), session);
            tmpDir.setLockFactory(NoLockFactory.getNoLockFactory());
            return tmpDir;
        } catch (IOException ioe) {
            throw new MinetraException(MinetraException.IO_ERROR, ioe);
        } catch (Exception e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
        }
    }

    /**
     * Open a reader for this entry with term index cached.
     *
     * @return Index Reader
     * @throws IOException
     */
    public synchronized IndexReader openReader(Session session, LuceneExternalIndex index) throws IOException
    {
        return openReader(session, index, true);
    }

    /**
     * Open a reader for this entry.
     *
     * @param loadTermIndex true if term index should be cached.
     * @return a reader
     * @throws IOException
     */
    public synchronized IndexReader openReader(Session session, LuceneExternalIndex index, boolean loadTermIndex) throws IOException
    {
        LOGGER.debug("get index reader of entry: {}", this);
        assert (index != null); //logic error if index is null.
        return index.getSegmentTracker().openReader(session, this, loadTermIndex);
    }

    /**
     * A final merge gives a prefix such as serverId-nodeName-indexNodeId-1. The directory name
     * then adds the entry name and a timestamp.
     */
    public static String buildDirectoryPrefix(LocalServer server, ExternalIndexDescriptor liCtx, boolean finalMerge)
    {
        final String isFinal = finalMerge? "1" : "0";
        return server.getId() + "-" + server.getNodeName() + "-" + liCtx.getIndexNodeId() + "-" + isFinal;
    }

    /**
     * Open a reader for a subindex.
     *
     * @param session an index session
     * @param entry the subindex
     * @param liCtx a library
     * @param loadTermIndex true if term index should be cached.
     * @return an IndexReader instance
     */
    public static IndexReader openIndexReader(Session session, LuceneIndexEntry entry, ExternalIndexDescriptor liCtx, boolean loadTermIndex) throws IOException
    {
        // A divisor of -1 tells Lucene not to load the terms index into memory.
        final int termInfosIndexDivisor = loadTermIndex? 1 :
                                                         -1;
        return DirectoryReader.open(entry.openDirectory(session, liCtx, Session.LoggingOptions.FULL_LOGGING, false), termInfosIndexDivisor);
    }

    public synchronized String getEntryName()
    {
        return entryName;
    }

    public synchronized long getMinLSN()
    {
        return minLSN;
    }

    public synchronized void setMinLSN(long minLSN)
    {
        this.minLSN = minLSN;
    }

    public synchronized long getMaxLSN()
    {
        return maxLSN;
    }

    public synchronized void setMaxLSN(long maxLSN)
    {
        this.maxLSN = maxLSN;
    }
    
    public MergeState getMergeState()
    {
        return mergeState;
    }
    
    public void setMergeState(MergeState state)
    {
        this.mergeState = state;
    }
    
    public boolean isMerged()
    {
        return mergeState == MergeState.MERGED;
    }
    
    public void setLastMergeTime(long time)
    {
        lastMergeTime = time;
    }
    
    public long getLastMergeTime()
    {
        return lastMergeTime;
    }

    /**
     * Gives "LI-" followed by a random UUID, so names do not repeat in practice.
     */
    public static String newEntryName()
    {
        return "LI-" + UUID.randomUUID().toString();
    }

    public enum SubIndexType
    {
        FILE_BASED,
        SEGMENT_BASED,
    }

    public abstract SubIndexType getSubIndexType();
    
    
    public enum MergeState
    {
        NONE,
        MERGED
    }

    @Override
    public String toString()
    {
        return "LuceneIndexEntry{" +
            "entryName='" + entryName + '\'' +
            ", minLSN=" + minLSN +
            ", maxLSN=" + maxLSN +
            ", isFinalIndex=" + finalIndex +
            ", mergeState='" + mergeState +
            ", lastMergeTime=" + lastMergeTime +
            "'}";
    }
}
