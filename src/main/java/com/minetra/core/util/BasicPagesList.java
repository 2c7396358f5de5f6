/*
 * Records, per file, which pages a structure under check has already claimed, as a BitSet indexed
 * by the page offset within that file. markPage sets bits, verifyNotFree throws when a page is
 * already set, and verifyAllPagesMarked throws unless a file's bits form an unbroken run from 0 up
 * to its page count. When a page is found already set, the subclass's isInFreeList decides whether
 * the error reports it as a free page or as a page used twice. Each failure is a MinetraException
 * with INTERNAL_ERROR whose message ends with the false-positive warning.
 */
package com.minetra.core.util;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Server;
import com.minetra.kernel.Session;

import java.io.Serializable;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for DbPagesList and LibraryPagesList Integrity checker and debugging code to check if content stored in
 * pages, that are not free nor administrative
 */
public abstract class BasicPagesList implements Serializable {
    private static final String falsePositiveWarning = "\nIMPORTANT: The free page consistency check can report false "
            + "positives if there are update transactions or index merges happening. Please make sure there are no "
            + "update transactions nor index merges, and rerun the check.";
    private Map<Integer, BitSet> basicPages = new HashMap<Integer, BitSet>(); // key =
    // fileid, value=
    // bit set of
    // marked pages
    // format: bit set, lsb=first page, msb=xth page
    private String markedStructure;
    private String checkingStructure;

    /**
     * Called only after a page is found already marked, to choose the wording of the error.
     */
    abstract boolean isInFreeList(long pageid, Session sess);

    /** fails if pageid is already marked, reporting whether it is in the free page list */
    public void verifyNotFree(long pageid, String msgPrefix, Session sess) {
        int fileid = Server.getFileNumber(pageid);
        long localPageid = Server.getPageOffset(pageid);
        BitSet bs = basicPages.get(fileid);
        // A file with no marked pages is not checked at all, so the call returns without error.
        if (bs == null) { // abort
            return;
        }

        // The offset is cast to int because BitSet indices are ints.
        if (bs.get((int) localPageid)) {
            String msg;
            if (isInFreeList(pageid, sess)) {
                msg = "corrupted " + msgPrefix + ", pageid=" + Long.toHexString(pageid) + " of " + checkingStructure
                        + " is found in free pages list";
            } else {
                msg = "corrupted " + msgPrefix + ", pageid=" + Long.toHexString(pageid) + " of " + checkingStructure
                        + " is already used by " + markedStructure + " or " + checkingStructure;
            } // endif
            throw new MinetraException(MinetraException.INTERNAL_ERROR, msg + falsePositiveWarning);
        } // endif
    }

    /**
     * mark a pageid as used by data or administrative
     */
    public void markPage(long pageid, String msgPrefix) {
        int fileid = Server.getFileNumber(pageid);
        long localPageid = Server.getPageOffset(pageid);
        BitSet bs = basicPages.get(fileid);
        if (bs == null) {
            bs = new BitSet();
            if (basicPages.put(fileid, bs) != null) // sanity
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                        "corrupted " + msgPrefix + ", pageid=" + Long.toHexString(pageid) + " should not be in the "
                                + "marked list" + falsePositiveWarning);
        }

        // Setting an already set bit is not an error here; repeats are detected only by
        // verifyNotFree.
        bs.set((int) localPageid);
    }

    /** check that every page of the file is marked */
    public void verifyAllPagesMarked(int fileid, long fileNumOfpages, String msgPrefix) {
        BitSet bs = basicPages.get(fileid);
        msgPrefix = "corrupted " + msgPrefix + ", ";
        if (bs == null) { // abort
            // A file with no bit set passes only when it has zero pages.
            if (0 == fileNumOfpages)
                return;
            throw new MinetraException(MinetraException.INTERNAL_ERROR,
                    msgPrefix + "pages of file=" + Integer.toString(fileid) + " are not marked as free, "
                            + "administrative or data pages, bit set: null" + falsePositiveWarning);
        }

        // length() is the highest set bit plus one, so this catches missing pages at the end: with
        // 4 pages and only bits 0 and 1 set, length is 2 and the error names localpageid=2.
        int length = bs.length();
        if (length != fileNumOfpages) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR,
                    msgPrefix + "the last pages of file=" + Integer.toString(fileid) + " starting from localpageid="
                            + Integer.toString(length) + " are not marked as free, administrative or data pages. "
                            + "File length in pages=" + Long.toString(fileNumOfpages) + ", bit set: " + bs
                            + falsePositiveWarning);
        }

        // Catches gaps below the highest set bit: with 4 pages and bits 0, 1 and 3 set, length is
        // 4 but bit 2 is clear, so page localid=2 is reported.
        for (int i = 0; i < length; i++) {
            if (!bs.get(i)) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, msgPrefix + "page, localid=" + Integer.toString(i)
                        + ", fileid=" + Integer.toString(fileid)
                        + " is not marked as free, administrative or data pages, " + "bit set: " + bs
                        + falsePositiveWarning);
            }
        }
    }

    public void setMarkedStructure(String name) {
        markedStructure = name;
    }

    public void setCheckingStructure(String name) {
        checkingStructure = name;
    }

    public void copyFrom(BasicPagesList dbPagesList) {
        markedStructure = dbPagesList.markedStructure;
        checkingStructure = dbPagesList.checkingStructure;
        // Assigns the same map object, so marks made afterwards through either list are seen by
        // both.
        basicPages = dbPagesList.basicPages;
    }

    public String toString() {
        StringBuilder result = new StringBuilder();
        // HashMap key order is unspecified, so files may be listed in any order.
        for (Integer fileid : basicPages.keySet()) {
            BitSet bs = basicPages.get(fileid);
            result.append("fileid=" + fileid + " bitset=" + bs + "\n");
        }
        return result.toString();
    }

    public int getLength(int fileid) {
        BitSet bs = basicPages.get(fileid);
        if (bs != null) {
            return bs.length();
        } // endif
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "unknown fileid=" + fileid);
    }

    /**
     * Counts set bits, whereas getLength returns the highest set bit plus one; the two agree only
     * when no page below the last marked one is missing.
     */
    public int getPageCount(int fileid) {
        BitSet bs = basicPages.get(fileid);
        if (bs != null) {
            return bs.cardinality();
        }
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "unknown fileid=" + fileid);
    }
}
