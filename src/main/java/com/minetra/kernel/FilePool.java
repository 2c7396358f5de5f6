package com.minetra.kernel;

import com.google.common.collect.Sets;
import com.minetra.core.Loggers;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraDataCorruptionException;
import com.minetra.error.MinetraException;
import com.minetra.util.HexUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Maintains a global pool of open DataFile instances.
 *
 */
class FilePool {
    /**
     * The pool lock guards both linked lists and currentOpen; an idle instance sits in the LRU
     * list and in its datafile's stack, and one checked out by getOpen is in neither until
     * releaseOpen.
     */
    private static final Logger LOGGER = Loggers.getCoreLogger();

    /**
     * Instance of a data file.
     */
    static final class Open extends RandomAccessFile {
        /**
         * An instance is tied to one datafile for its lifetime; getOpen hands it back to another
         * datafile only after closing it.
         */
        private final DataFile datafile;
        private Open nextInDatafile;
        private Open prevInDatafile;
        private Open lessRecentlyUsed;
        private Open moreRecentlyUsed;

        Open(final File file, final String mode, final DataFile datafile) throws IOException {
            super(file, mode);
            this.datafile = datafile;
        }

        private void closeNoExc() {
            try {
                close();
            } catch (IOException ioe) {
                LOGGER.info("Close failed for instance of file {}", datafile.getPath());
                LOGGER.info("Exception on close", ioe);
            }
        }
    }

    /**
     * Maximum number of open instances allowed.
     */
    private int maxOpen = 256;

    /**
     * Current number of open instances.
     */
    private int currentOpen;

    /**
     * Pointer to the head of the list of open instances, least recently used first.
     */
    private Open leastRecentlyUsed;

    /**
     * Pointer to the tail of the list of open instances, most recently used last.
     */
    private Open mostRecentlyUsed;

    /**
     * Removes <code>open</code> from the LRU doubly linked list.
     */
    private void removeFromLRU(final Open open) {
        // Caller must hold the pool lock. The links are nulled so that releaseOpen's asserts hold
        // the next time this instance is released.
        assert Thread.holdsLock(this);
        assert leastRecentlyUsed.lessRecentlyUsed == null;
        assert mostRecentlyUsed.moreRecentlyUsed == null;
        final Open less = open.lessRecentlyUsed;
        final Open more = open.moreRecentlyUsed;
        if (less == null) {
            assert leastRecentlyUsed == open;
            leastRecentlyUsed = more;
        } else {
            less.moreRecentlyUsed = more;
        }
        if (more == null) {
            assert mostRecentlyUsed == open;
            mostRecentlyUsed = less;
        } else {
            more.lessRecentlyUsed = less;
        }
        open.lessRecentlyUsed = null;
        open.moreRecentlyUsed = null;
    }

    /**
     * Removes <code>open</code> from its associated DataFile's stack of open instances.
     */
    private void removeFromDatafileStack(final Open open) {
        assert Thread.holdsLock(this);
        final Open next = open.nextInDatafile;
        final Open prev = open.prevInDatafile;
        if (next != null) {
            next.prevInDatafile = prev;
        }
        if (prev == null) {
            assert open.datafile.getFirstOpen() == open;
            open.datafile.setFirstOpen(next);
        } else {
            prev.nextInDatafile = next;
        }
        open.nextInDatafile = null;
        open.prevInDatafile = null;
    }

    /**
     * Removes Open instance from both LRU list and datafile stack.
     */
    private void removeFromLists(final Open open) {
        assert Thread.holdsLock(this);
        removeFromLRU(open);
        removeFromDatafileStack(open);
    }

    /**
     * Waits until an open instance becomes available in the LRU list, removes the least recently used
     * instance from both the LRU list and its datafile stack, decrements the currentOpen counter and
     * returns it.
     * <P>Caller must synch on this FilePool instance.
     */
    private Open waitForOpenLRU() {
        assert Thread.holdsLock(this);
        Open open;
        boolean interrupted = false;
        while ((open = leastRecentlyUsed) == null) {
            try {
                wait();
            } catch (InterruptedException ex) {
                // The interrupt is recorded and restored after the loop, because callers cannot
                // abandon a half-finished take from the pool.
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        removeFromLists(open);
        // The taken instance leaves the pool's count; getOpen counted its replacement in advance,
        // and the close paths drop it for good.
        --currentOpen;
        return open;
    }

    /**
     * Returns an open instance for the datafile, reusing a pooled one if available. If maxOpen is exceeded,
     * the least recently used instance is taken and, if it belongs to another datafile, closed before a new
     * instance is opened. The instance must be handed back through {@link #releaseOpen releaseOpen}.
     */
    private Open getOpen(final DataFile datafile) {
        synchronized (this) {
            Open open = datafile.getFirstOpen();
            if (open != null) {
                assert open.prevInDatafile == null;
                removeFromLists(open);
                return open;
            }
            // Reserve a slot before opening; over the limit, waitForOpenLRU frees one. With
            // maxOpen 256 and currentOpen 256, a new request goes to 257, takes the LRU instance
            // and drops back to 256.
            ++currentOpen;
            if (currentOpen > maxOpen) {
                open = waitForOpenLRU();
                // While this thread waited, a released instance of this same datafile may have
                // become the LRU one; it is reused without reopening.
                if (open.datafile == datafile) {
                    return open;
                }
            }
            if (open != null) {
                // the fetched open instance belongs to another datafile, so we close it
                open.closeNoExc();
            }
            // The new file is opened while the pool lock is held.
            try {
                open = datafile.getNewRandomAccessFile();
            } catch (MinetraException xe) {
                // A failed open undoes the slot reservation before rethrowing, so currentOpen
                // counts only instances that exist.
                --currentOpen;
                throw xe;
            }
            return open;
        }
    }

    /**
     * Puts open as the most recently used item in appropriate structures.
     * @param open the instance to hand back to the pool
     */
    private synchronized void releaseOpen(final Open open) {
        // put open in LRU list
        open.lessRecentlyUsed = mostRecentlyUsed;
        assert open.moreRecentlyUsed == null;
        // Released instances go to the tail as most recently used and to the top of the datafile
        // stack, so getOpen reuses the most recently released instance of a file.
        if (mostRecentlyUsed == null) {
            assert leastRecentlyUsed == null;
            leastRecentlyUsed = open;
        } else {
            assert mostRecentlyUsed.moreRecentlyUsed == null;
            mostRecentlyUsed.moreRecentlyUsed = open;
        }
        mostRecentlyUsed = open;
        // put open in datafile's stack of open instances
        final DataFile datafile = open.datafile;
        final Open first = datafile.getFirstOpen();
        open.nextInDatafile = first;
        assert open.prevInDatafile == null;
        if (first != null) {
            assert first.prevInDatafile == null;
            first.prevInDatafile = open;
        }
        datafile.setFirstOpen(open);
        // One released instance can satisfy one waiter in waitForOpenLRU.
        notify();
    }

    /**
     * Reads a whole page starting at the given offset.
     * @param datafile the segment file that is going to be read
     * @param offset the byte offset where the requested page start in the file
     * @param b the byte array the stores the content of the read page
     */
    void readPage(final DataFile datafile, final long offset, final byte[] b) {
        final LocalServer server = datafile.getSegment().getServer();
        try {
            int rc;
            Open open = getOpen(datafile);
            try {
                open.seek(offset);
                rc = open.read(b);
            } finally {
                // Released in finally so an IOException cannot leak a checked-out instance.
                releaseOpen(open);
            }
            // RandomAccessFile.read returns -1 at end of file, so a short or negative count means
            // the page is partly or wholly past the end.
            if (rc < b.length) {
                Segment segment = datafile.getSegment();
                if (segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT
                    || segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE) {
                    // During a forced-recovery startup a short read in a detachable segment marks
                    // the segment unusable and returns, leaving b only partly filled.
                    if (server.isStartingUp() && server.forceRecovery()) {
                        server.setSegmentUnusableDuringForceRecovery(segment);
                        LOGGER.warn("Segment {} has been marked as unusable during a force-recovery restart due to an apparent data corruption",
                                datafile.getSegment().getId());
                        return;
                    }
                }
                if (rc <= 0) {
                    throw new MinetraDataCorruptionException(getLibraryPath(datafile),
                            "Page in segment '" + datafile.getSegment().getId() + "' file " + datafile.getFileid() + " offset " + Long.toHexString(offset) + " not found in database" + ", file length: " + open.length());
                } else {
                    throw new MinetraDataCorruptionException(getLibraryPath(datafile),
                            "Partial page read in segment '" + datafile.getSegment().getId() + "' file " + datafile.getFileid() + " offset " + Long.toHexString(offset));
                }
            }
        } catch (IOException ioe) {
            handleErrorAndRethrow(server, datafile, offset, ioe);
        } catch (MinetraException xe) {
            // Error 2006 here comes from getOpen failing to open the file and is reported as a
            // read failure; other codes pass through unchanged.
            if (xe.getErrorCode() == 2006) {
                handleErrorAndRethrow(server, datafile, offset, xe);
            } else {
                throw xe;
            }
        }
    }

    /**
     * Always throws; in a forced-recovery startup a detachable segment is marked unusable first.
     */
    private void handleErrorAndRethrow(LocalServer server, DataFile datafile, long offset, Exception e) {
        Segment segment = datafile.getSegment();
        if ((segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT
            || segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE)
            && server.isStartingUp() && server.forceRecovery()) {
            server.setSegmentUnusableDuringForceRecovery(segment);
        }
        throw new MinetraDataCorruptionException(e,
                getLibraryPath(datafile),
                "Error reading page in file " + datafile.getFileid() + " offset " + Long.toHexString(offset));
    }

    private static String getLibraryPath(DataFile datafile) {
        // Only detachable segments carry a library path.
        String libraryPath = "Non-Detachable";
        Segment segment = datafile.getSegment();
        if (segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT
            || segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE) {
            libraryPath = segment.getLibraryPath();
        }
        return libraryPath;
    }

    /**
     * Write a page.
     */
    void writePage(final DataFile datafile, final long offset, final byte[] b) {
        try {
            Open open = getOpen(datafile);
            try {
                open.seek(offset);
                open.write(b);
            } finally {
                releaseOpen(open);
            }
        } catch (IOException ioe) {
            StringBuilder msg = new StringBuilder("Error writing page in file ").append(datafile.getFileid());
            msg.append(", offset ").append(Long.toHexString(offset)).append(", data [");
            // The message shows at most the first 32 bytes in hex; a 4096-byte page prints 32
            // bytes followed by "...".
            if (b.length <= 32) {
                HexUtil.addHex(msg, b, " ").append("]");
            } else {
                HexUtil.addHex(msg, Arrays.copyOf(b, 32), " ").append("...]");
            }
            throw new MinetraException(2006, ioe, msg.toString());
        } finally {
            // The datafile is marked dirty even when the write fails.
            datafile.makeDirty();
        }
    }

    /**
     * Sets the length of the file to <code>newLength</code>.
     */
    void shrinkFile(final DataFile datafile, final long newLength) {
        try {
            Open open = getOpen(datafile);
            try {
                open.setLength(newLength);
            } finally {
                releaseOpen(open);
            }
        } catch (IOException ex) {
            throw new MinetraException(2006, ex, "Error shrinking file " + datafile.getFileid() + " to zero length");
        }
    }

    /**
     * <p>Make sure all modified file content is written down to the device, if the datafile passes its
     * pre-force check.
     */
    void force(final DataFile datafile, final boolean metadata) {
        if (datafile.preForceCheck()) {
            try {
                Open open = getOpen(datafile);
                try {
                    // The metadata flag decides whether file metadata is forced along with the
                    // content.
                    open.getChannel().force(metadata);
                } finally {
                    releaseOpen(open);
                }
            } catch (IOException ex) {
                throw new MinetraException(2006, ex);
            }
        }
    }

    /**
     * Closes file instances and deletes file from filesystem in FilePool level.
     */
    void deleteFromFilesystem(final DataFile datafile) {
        // Pooled handles are closed before the file is deleted.
        closeCurrentOpenInstances(datafile);
        datafile.deleteFromFilesystem();
    }

    /**
     * Closes all open instances of files that are open in this FilePool.
     */
    void closeAllInstances() {
        // Ends only when currentOpen reaches 0, so it blocks until every checked-out instance is
        // released; each close runs outside the lock.
        while (true) {
            Open open;
            synchronized (this) {
                if (currentOpen == 0) {
                    break;
                }
                open = waitForOpenLRU();
            }
            open.closeNoExc();
        }
    }

    int getMaxOpenDataFiles() {
        return maxOpen;
    }

    /**
     * Sets the size of the globally open datafile pool, applied immediately.
     * @param numFiles the new size for the datafile pool
     */
    void setMaxOpenDataFiles(final int numFiles) {
        // A non-positive size is ignored, but the loop still trims the pool down to the current
        // limit.
        if (numFiles > 0) {
            maxOpen = numFiles;
        }
        while (true) {
            Open open;
            synchronized (this) {
                if (currentOpen <= maxOpen) {
                    break;
                }
                open = waitForOpenLRU();
            }
            open.closeNoExc();
        }
    }

    /**
     * Closes file and all currently open instances of it.
     */
    void close(final DataFile datafile) {
        datafile.closeFile();
        // force checks out an instance, possibly opening a new one, so it must come before the
        // instances are closed.
        force(datafile, true);
        closeCurrentOpenInstances(datafile);
    }

    /**
     * Closes all currently open instances of specified file.
     */
    void closeCurrentOpenInstances(final DataFile datafile) {
        // Only idle instances on the datafile's stack are closed; instances checked out at the
        // time are not touched.
        while (true) {
            final Open open;
            synchronized (this) {
                open = datafile.getFirstOpen();
                if (open == null) {
                    break;
                }
                removeFromLists(open);
                --currentOpen;
            }
            open.closeNoExc();
        }
    }


    /**
     * Close all files that are bound to other nodes and add them in a Set.
     *
     * @return set of files that have been closed
     */
    synchronized Set<Integer> closeAllFilesBoundToOtherNodes(String currentNode) {
        Set<Integer> ids = Sets.newLinkedHashSet();
        if (mostRecentlyUsed != null) {
            assert leastRecentlyUsed != null;

            // Matches are collected first, because removeFromLists clears the lessRecentlyUsed
            // link the walk follows.
            Set<Open> opensBoundToOtherNodes = Sets.newLinkedHashSet();

            //find opens belonging to files bound to other nodes
            Open open = mostRecentlyUsed;
            while (open != null) {
                // The walk goes from most to least recently used and sees only idle instances; a
                // file with several instances appears once in ids.
                if (!open.datafile.getSegment().getAllBindings().contains(currentNode)) {
                    opensBoundToOtherNodes.add(open);
                    ids.add(open.datafile.getFileid());
                }
                open = open.lessRecentlyUsed;
            }
            for (Open o : opensBoundToOtherNodes) {
                o.datafile.closeFile();
                removeFromLists(o);
                --currentOpen;
                o.closeNoExc();
            }
        } else {
            assert leastRecentlyUsed == null;
        }
        return ids;
    }


}
