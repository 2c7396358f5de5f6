/*
 * Pools RandomAccessFile handles for segment data files and runs page reads, writes, truncation
 * and syncing through them. openFile takes an idle handle or opens a new one, the I/O runs, and
 * releaseFile hands the handle back in a finally block. Idle handles sit on two doubly linked
 * lists at once: a pool-wide LRU list and a per-file list headed by the file's open handle.
 * Handles in use are on neither list. openCount counts idle and in-use handles together and is
 * held to maxOpenDataFiles by closing the least recently released idle handle, and all list and
 * count changes happen under this object's monitor.
 */
package com.minetra.kernel;

import com.google.common.collect.Sets;
import com.minetra.core.Loggers;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraDataCorruptionException;
import com.minetra.error.MinetraException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Set;

import org.slf4j.Logger;

class DataFilePool {

    private static final Logger LOGGER = Loggers.getCoreLogger();

    /**
     * Upper bound for openCount; setMaxOpenDataFiles changes it only to positive values.
     */
    private int maxOpenDataFiles = 256;
    private int openCount;
    /**
     * Ends of the LRU list of idle handles: lruHead was released longest ago and is evicted first,
     * and lruTail was released most recently.
     */
    private OpenFile lruHead, lruTail;

    private void unlinkLru(OpenFile open) {
        assert Thread.holdsLock(this);
        assert lruHead.lruPrev == null;
        assert lruTail.lruNext == null;
        OpenFile less = open.lruPrev;
        OpenFile more = open.lruNext;
        if (less == null) {
            assert lruHead == open;
            lruHead = more;
        } else {
            less.lruNext = more;
        }
        if (more == null) {
            assert lruTail == open;
            lruTail = less;
        } else {
            more.lruPrev = less;
        }
        open.lruPrev = open.lruNext = null;
    }

    private void unlinkFromFile(OpenFile open) {
        assert Thread.holdsLock(this);
        OpenFile next = open.nextInFile;
        OpenFile prev = open.prevInFile;
        if (next != null) {
            next.prevInFile = prev;
        }
        if (prev == null) {
            assert open.dataFile.getOpenHandle() == open;
            open.dataFile.setOpenHandle(next);
        } else {
            prev.nextInFile = next;
        }
        open.nextInFile = open.prevInFile = null;
    }

    private void unlinkOpenFile(OpenFile open) {
        assert Thread.holdsLock(this);
        unlinkLru(open);
        unlinkFromFile(open);
    }

    /**
     * Takes the least recently released idle handle off both lists and uncounts it. When every
     * handle is in use the LRU list is empty, so it waits on the monitor until releaseFile adds a
     * handle and calls notify. An interrupt does not end the wait; the interrupt flag is set again
     * after the loop.
     */
    private OpenFile evictOldest() {
        assert Thread.holdsLock(this);
        OpenFile open;
        boolean interrupted = false;
        while ((open = lruHead) == null) {
            try {
                wait();
            } catch (InterruptedException ex) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        unlinkOpenFile(open);
        openCount -= 1;
        return open;
    }

    private OpenFile openFile(SegmentFile datafile) {
        synchronized (this) {
            // An idle handle of this same file is reused directly, and taking it off both lists
            // marks it as in use.
            OpenFile open = datafile.getOpenHandle();
            if (open != null) {
                assert open.prevInFile == null;
                // came already open
                unlinkOpenFile(open);
                return open;
            }
            openCount += 1;
            // Example: with the limit at 256 and 256 handles counted, the count becomes 257, so
            // the oldest idle handle is evicted and the count returns to 256. If that handle
            // belongs to the requested file it is reused as is; otherwise it is closed and a new
            // handle is opened.
            if (openCount > maxOpenDataFiles) {
                open = evictOldest();
                if (open.dataFile == datafile) {
                    return open;
                }
            }

            if (open != null) {
                open.closeQuietly();
            }

            try {
                open = datafile.open();
            } catch (MinetraException ex) {
                // A failed open gives the reserved slot back before rethrowing.
                openCount -= 1;
                throw ex;
            }
            return open;
        }
    }

    /**
     * Returns a handle to the pool by appending it to the LRU tail and putting it first on its
     * file's idle list. notify then wakes one thread waiting in evictOldest.
     */
    private synchronized void releaseFile(OpenFile open) {
        // Add to end of LRU queue
        open.lruPrev = lruTail;
        assert open.lruNext == null;
        if (lruTail == null) {
            assert lruHead == null;
            lruHead = open;
        } else {
            assert lruTail.lruNext == null;
            lruTail.lruNext = open;
        }
        lruTail = open;
        // Add to head of datafile list
        SegmentFile datafile = open.dataFile;
        OpenFile first = datafile.getOpenHandle();
        open.nextInFile = first;
        assert open.prevInFile == null;
        if (first != null) {
            assert first.prevInFile == null;
            first.prevInFile = open;
        }
        datafile.setOpenHandle(open);
        // Notify other potentially waiting threads
        notify();
    }

    /**
     * Reads data.length bytes at offset into data. A short read counts as corruption. During a
     * force-recovery start, a detachable segment is first marked unusable. Reading no bytes at all
     * and reading part of the page then raise MinetraDataCorruptionException with different
     * messages.
     */
    void readPage(SegmentFile datafile, long offset, byte[] data) {
        FederationServer server = datafile.getSegment().getServer();        
        try {
            OpenFile open = openFile(datafile);
            int bytes;
            try {
                open.seek(offset);
                bytes = open.read(data);
            } finally {
                // The handle is released before the length check, so it goes back to the pool even
                // when the read throws or comes up short.
                releaseFile(open);
            }
            if (bytes < data.length) {
                Segment segment = datafile.getSegment();
                if((segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT || segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE) && server.isForceRecoveryStarting() && server.isForceRecovery()){
                    server.markSegmentUnusable(segment);                    
                    LOGGER.warn("Segment {} has been marked as unusable during a force-recovery restart due to an apparent data corruption", datafile.getSegment().getId());
                }
                if (bytes <= 0) {
                    throw new MinetraDataCorruptionException(
                            describeSegment(datafile),
                            "Page in segment '" + datafile.getSegment().getId() + "' file " +
                            datafile.getFileId() + " offset " + Long.toHexString(offset) +
                            " not found in database" + ", file length: " + open.length());
                } else {
                    throw new MinetraDataCorruptionException(
                            describeSegment(datafile),
                            "Partial page read in segment '" + datafile.getSegment().getId() + "' file " +
                            datafile.getFileId() + " offset " + Long.toHexString(offset));
                }
            }
        } catch (IOException ioe) {
            handleReadError(server,datafile, offset, ioe);
        } catch (MinetraException xe) {
            // Only code 2006, the code this class uses to wrap I/O failures, is turned into a
            // corruption error; any other MinetraException passes through unchanged.
            if (xe.getErrorCode() != 2006) {
                throw xe;
            }
            handleReadError(server,datafile, offset, xe);
        }
    }
    

    /**
     * Applies the same force-recovery check as a short read, marking a detachable segment
     * unusable. It always ends by throwing a MinetraDataCorruptionException that wraps the cause.
     */
    private void handleReadError(FederationServer server, SegmentFile datafile, long offset, Exception e){
        Segment segment = datafile.getSegment();
        if((segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT || segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE) && server.isForceRecoveryStarting() && server.isForceRecovery()){
            server.markSegmentUnusable(segment);                    
        }
        throw new MinetraDataCorruptionException(e,describeSegment(datafile),"Error reading page in file " + datafile.getFileId() + " offset " + Long.toHexString(offset));
    }
    
    /**
     * Returns the segment's library path for detachable segments and the fixed text
     * "Non-Detachable" for all others. The result is the location part of corruption errors.
     */
    private static String describeSegment(SegmentFile datafile){
        String libraryPath = "Non-Detachable";
        Segment segment = datafile.getSegment();
        if (segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT || segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE) {
            libraryPath = (segment.getLibraryPath());
        }
        return libraryPath;
    }

    /**
     * Writes data at offset through a pooled handle. An IOException becomes a MinetraException
     * with code 2006 whose message shows at most the first 32 bytes, followed by "..." when the
     * data is longer. The file is marked dirty in every outcome, so a later forceFile syncs it.
     */
    void writePage(SegmentFile datafile, long offset, byte[] data) {
        try {
            OpenFile open = openFile(datafile);
            try {
                open.seek(offset);
                open.write(data);
            } finally {
                releaseFile(open);
            }
        } catch (IOException ioe) {
            StringBuilder msg = new StringBuilder("Error writing page in file ");
            msg.append(datafile.getFileId());
            msg.append(", offset ").append(Long.toHexString(offset));
            msg.append(", data [");
            if (data.length <= 32) {
                com.minetra.util.ByteFormat.appendBytes(msg, data, " ").append("]");
            } else {
                com.minetra.util.ByteFormat.appendBytes(msg, Arrays.copyOf(data, 32), " ").append("...]");
            }
            throw new MinetraException(2006, ioe, msg.toString());
        } finally {
            datafile.markDirty();
        }
    }

    /**
     * Sets the file length through a pooled handle; an IOException becomes a MinetraException with
     * code 2006.
     */
    void truncateFile(SegmentFile datafile, long newLength) {
        try {
            OpenFile open = openFile(datafile);
            try {
                open.setLength(newLength);
            } finally {
                releaseFile(open);
            }
        } catch (IOException ioe) {
            throw new MinetraException(
                2006, ioe, 
                "Error shrinking file " + datafile.getFileId() + " to zero length");
        }
    }

    /**
     * Syncs to disk only when takeDirty returns true, so repeated calls with no write in between
     * skip the channel force. metadata is passed straight on to FileChannel.force.
     */
    void forceFile(SegmentFile datafile, boolean metadata) {
        if (datafile.takeDirty()) {
            try {
                OpenFile open = openFile(datafile);
                try {
                    open.getChannel().force(metadata);
                } finally {
                    releaseFile(open);
                }
            } catch (IOException ioe) {
                throw new MinetraException(2006, ioe);
            }
        }
    }

    void closeDataFile(SegmentFile datafile) {
        closeOpenFiles(datafile);
        datafile.delete();
    }

    /**
     * Evicts and closes handles until none are counted. Handles in use are not on the LRU list, so
     * evictOldest waits for them to be released. Each close runs outside the monitor, so other
     * threads can keep using the pool meanwhile.
     */
    void closeAllFiles() {
        OpenFile open;
        for (;;) {
            synchronized (this) {
                if (openCount == 0) {
                    break;
                }
                open = evictOldest();
            }
            open.closeQuietly();
        }
    }

    int getMaxOpenDataFiles() {
        return maxOpenDataFiles;
    }

    /**
     * A non-positive numFiles leaves the limit unchanged, but the loop still runs. Example:
     * lowering the limit from 256 to 100 with 150 handles counted closes the 50 least recently
     * released handles, waiting for handles in use when needed.
     */
    void setMaxOpenDataFiles(int numFiles) {
        if (numFiles > 0) {
            maxOpenDataFiles = numFiles;
        }
        OpenFile open;
        for (;;) {
            synchronized (this) {
                if (openCount <= maxOpenDataFiles) {
                    break;
                }
                open = evictOldest();
            }
            open.closeQuietly();
        }
    }

    /**
     * Invalidates the file first, then syncs data and metadata if the file is dirty, and then
     * closes its idle handles.
     */
    void flushAndClose(SegmentFile datafile) {
        datafile.invalidate();
        forceFile(datafile, true);
        closeOpenFiles(datafile);
    }

    /**
     * Closes only the file's idle handles, found through the file's own list. A handle in use at
     * this moment is not on that list and stays open.
     */
    void closeOpenFiles(SegmentFile datafile) {
        OpenFile open;
        for (;;) {
            synchronized (this) {
                open = datafile.getOpenHandle();
                if (open == null) {
                    break;
                }
                unlinkOpenFile(open);
                openCount -= 1;
            }
            open.closeQuietly();
        }
    }

    /**
     * Walks the LRU list from tail to head and closes each idle handle whose segment's binding
     * nodes do not include currentNode, invalidating its file first. Returns the affected file ids
     * in walk order, without duplicates. Unlike the other close paths, these closes run while
     * holding the monitor.
     */
    synchronized Set<Integer> closeFilesOfOtherNodes(String currentNode) {
        Set<Integer> ids = Sets.newLinkedHashSet();
        assert (lruTail != null && lruHead != null) || (lruTail == null && lruHead == null);
        OpenFile open;
        if (lruTail != null) {
            // Candidates are collected first and closed afterwards, because unlinking during the
            // walk would clear the lruPrev link the walk follows.
            Set<OpenFile> opensBoundToOtherNodes = Sets.newLinkedHashSet();
            // Traverse list backwards
            open = lruTail;
            while (open != null) {
                // Are there bindings to other nodes?
                if (!open.dataFile.getSegment().getBindingNodes().contains(currentNode)) {
                    opensBoundToOtherNodes.add(open);
                    ids.add(open.dataFile.getFileId());
                }
                open = open.lruPrev;
            }

            // now close all opens
            for (OpenFile o : opensBoundToOtherNodes) {
                // invalidate datafile
                o.dataFile.invalidate();

                unlinkOpenFile(o);
                openCount -= 1;
                o.closeQuietly();
            }
        } else {
            assert lruHead == null;
        }
        return ids;
    }

    /**
     * A RandomAccessFile that remembers its SegmentFile and carries the links for both pool lists.
     * The pool changes these links only under its monitor.
     */
    static final class OpenFile extends RandomAccessFile {

        private final SegmentFile dataFile;
        private OpenFile nextInFile, prevInFile;
        private OpenFile lruPrev, lruNext;

        OpenFile(File file, String mode, SegmentFile datafile) throws IOException {
            super(file, mode);
            this.dataFile = datafile;
        }

        /**
         * Close failures are logged at info level and otherwise ignored, so eviction and shutdown
         * loops keep going.
         */
        private void closeQuietly() {
            try {
                close();
            } catch (IOException ioe) {
                LOGGER.info("Close failed for instance of file {}", dataFile.getPath());
                LOGGER.info("Exception on close", ioe);
            }
        }
    }
}
