/*
 * Builds an index in bulk by external sorting. add turns each posting into a byte search key,
 * buffers it in memory and charges its size to the cache. flushNodes sorts the buffer and writes
 * it as a chunk, a chain of pages of length-prefixed keys. finishNodes merges the chunks through a
 * heap, in several passes when there are more than chunkPages of them, and hands the last merge to
 * insertIntoTree. Keys that compare equal are written once, both within a chunk and across chunks,
 * and pages are requested relative to a root page that is released at the end if it came from the
 * temporary segment.
 */
package com.minetra.core.index;

import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Collects index keys, writes them as sorted chunks to free pages and
 * merges these chunks into the index when the nodes are finished.
 */

abstract class IndexCreator extends IndexBuilder implements IndexStore {

    @Override
    final IndexBase getIndexBase() {
        return index;
    }

    @Override
    final Session getSession() {
        return index.getSession();
    }

    /**
     * Creates an index creator for the given index.
     *
     * @param cache the cache in which the collected data is stored
     * @param index the index to which the data is written
     */
    IndexCreator(MemoryBudgetCache cache, IndexBase index) {
        super(cache);
        this.index = index;
        {
            // Merge fan-in is half the session's page cache, at least 2: a 100-page cache merges
            // 50 chunks at a time, while a cache of 5 or fewer pages merges 2.
            int cachesize = index.getSession().getCacheMaximumPages();
            if (cachesize > 5) {
                chunkPages = (cachesize / 2);
            } else {
                chunkPages = 2;
            }
        }
        {
            // Prefers a free page in the temporary segment as the allocation anchor; otherwise the
            // subclass allocates one. usesTempPage records which case applies, so releaseTempPage
            // frees only a temporary page.
            Page page = getTempPage();
            rootPage = ((page == null) ? allocateRootPage() : page.getPageNumber());
            usesTempPage = (page != null);
        }
    }

    private final IndexBase index;
    private final int chunkPages;
    private final long rootPage;
    private final boolean usesTempPage;

    private Page getTempPage() {
        Session session = index.getSession();
        SegmentBase temporarySegment = session.getDatabaseInternal().getTemporarySegment();
        if (temporarySegment == null) {
            return null;
        } else {
            return session.getFreePage(temporarySegment, 1);
        }
    }

    /**
     * Makes the modifier dirty whenever an index is added,
     * to make sure that the statistics are updated.
     */
    @Override
    final void addIndex(AbstractIndex indexToAdd) {
        super.addIndex(indexToAdd);
        dirty = true;
    }

    abstract long allocateRootPage();

    private Page allocatePage() {
        // Every chunk page is a new free page requested relative to rootPage.
        return index.getSession().getFreePage(rootPage, 1);
    }

    private int keyCount;
    private byte[][] keys = new byte[1][];

    private int chunkCount;
    /**
     * First page number of each chunk, indexed by chunk number; advanceSource overwrites an entry
     * with the following page as merging consumes the chunk.
     */
    private long[] chunkPageNumbers;
    {
        chunkPageNumbers = new long[1];
    }

    /**
     * Set when an index is added or chunks have been merged.
     * resetNodes() only updates the statistics if this field is set.
     */
    private boolean dirty;

    @Override
    final void flushNodes() {
        if (keyCount == 0) {
            return;
        }

        // Sorting with compareKeys makes each chunk an ordered run, which the heap merge depends
        // on.
        Arrays.sort(keys, 0, keyCount, new Comparator<byte[]>() {
            @Override
            public int compare(byte[] left, byte[] right) {
                return IndexBase.compareKeys(left, right);
            }
        });
        Page page = allocatePage();
        // Doubles the chunk table when it is full, for example from 1 to 2 to 4 entries.
        if (chunkCount == chunkPageNumbers.length) {
            long[] newchunks = new long[chunkCount * 2];
            System.arraycopy(chunkPageNumbers, 0, newchunks, 0, chunkCount);
            chunkPageNumbers = newchunks;
        }
        int chunk = chunkCount++;
        chunkPageNumbers[chunk] = page.getPageNumber();
        byte[] data = page.getDataReadWrite();
        // page layout: next page number at 27, chunk number at 34, length-prefixed keys from 38
        Page.pack7(data, 27, 0L);
        Page.writeInt(data, 34, chunk);
        int offset = 38;
        for (int i = 0; i != keyCount; ++i) {
            byte[] key = keys[i];
            // The first key is always written; each later key is skipped when it compares equal to
            // the previous one, so a chunk holds no duplicates.
            if (i <= 0 || IndexBase.compareKeys(keys[i - 1], key, 0, key.length) != 0) {
                // Room is kept for the key's two-byte length plus a two-byte zero terminator. If
                // they do not fit, the current page is terminated, linked to a fresh page through
                // offset 27, and writing continues at offset 38 of the new page under the same
                // chunk number.
                if ((offset + 2 + key.length + 2) > data.length) {
                    Page.writeShort(data, offset, 0);
                    Page newpage = allocatePage();
                    data = page.getDataReadWrite();
                    Page.pack7(data, 27, newpage.getPageNumber());
                    page = newpage;
                    data = page.getDataReadWrite();
                    Page.pack7(data, 27, 0L);
                    Page.writeInt(data, 34, chunk);
                    offset = 38;
                }
                Page.writeShort(data, offset, key.length);
                offset += 2;
                System.arraycopy(key, 0, data, offset, key.length);
                offset += key.length;
            }
        }
        // A zero length marks the end of the chunk's last page, whose next-page link stays 0.
        Page.writeShort(data, offset, 0);
        // Drops the references so the buffered keys can be collected, and the buffer is refilled
        // from index 0.
        Arrays.fill(keys, 0, keyCount, null);
        keyCount = 0;
    }

    protected long postingCount;

    @Override
    final void processNode(CompositePostingInternal tree, long value, int textLength) {
        CompositePostingWalker walker = new CompositePostingWalker();
        {
            // Counts only the postings for which the walker reports true.
            if (walker.walk(this, tree, value, false, textLength, true)) {
                ++postingCount;
            }
        }
    }

    @Override
    public void add(Object key, long nodeID, int textLength, int position, boolean unique) {
        byte[] searchKey = makeSearchKey(key, nodeID, position, textLength);
        // Grows the key buffer by doubling, as with the chunk table.
        if (keyCount == keys.length) {
            byte[][] newkeys = new byte[keyCount * 2][];
            System.arraycopy(keys, 0, newkeys, 0, keyCount);
            keys = newkeys;
        }
        keys[keyCount++] = searchKey;
        // Each key's byte length is charged to the cache's memory budget.
        getCache().addBytes(searchKey.length);
    }

    @Override
    public void remove(Object key, long nodeID, int textLength, int position) {
        // Bulk creation only adds; removal always fails with an error.
        throw new MinetraException(2, "this is an Index CREATOR. Remove should never be called");
    }

    abstract byte[] makeSearchKey(Object key, long value, int caseMask, int flags);

    /**
     * Moves source i past its current key. When the next length is 0 the page is used up: its
     * chunk entry is pointed at the next page, the old page is released, and the source becomes
     * null at the end of the chunk or resumes at offset 38 of the next page. The heap is then
     * repaired from i.
     */
    final void advanceSource(byte[][] dataheap, int[] offsetheap, int i) {
        int keylen = com.minetra.kernel.Page.readUnsignedShort(dataheap[i], offsetheap[i]);
        offsetheap[i] += 2 + keylen;
        keylen = com.minetra.kernel.Page.readUnsignedShort(dataheap[i], offsetheap[i]);
        if (keylen == 0) {
            long nextpagenumber = com.minetra.kernel.Page.readLong7(dataheap[i], 27);
            int chunk = com.minetra.kernel.Page.readInt(dataheap[i], 34);
            long oldpagenumber = chunkPageNumbers[chunk];
            chunkPageNumbers[chunk] = nextpagenumber;
            index.getSession().releasePage(oldpagenumber);

            if (nextpagenumber == 0L) {
                dataheap[i] = null;
            } else {
                dataheap[i] = index.getSession().getPage(nextpagenumber).getDataReadOnly();
                offsetheap[i] = 38;
            }
        }
        siftDown(dataheap, offsetheap, i);
    }

    // Returns an int: <0, 0, >0.    
    private int compareHeapEntry(byte dataheap[][], int offsetheap[], int j, byte data[], int offset) {
        // A null source is exhausted and orders after any live source, so it sinks to the bottom
        // of the heap. When both heads are equal, source j is advanced past its copy and the
        // comparison repeats, which removes duplicates across chunks: heads "k" and "k" become j's
        // next key compared against "k".
        for (; ; ) {
            byte[] dataj = dataheap[j];
            if (dataj == null) {
                return (data == null) ? 0 : 1;
            } else if (data == null) {
                return -1;
            }
            int offsetj = offsetheap[j];
            int keylenj = com.minetra.kernel.Page.readUnsignedShort(dataj, offsetj);
            int keylen = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            int cmp = IndexBase.compareKeys(dataj, offsetj + 2, keylenj, data, offset + 2, keylen);
            if (cmp != 0) {
                return cmp;
            }
            advanceSource(dataheap, offsetheap, j);
        }
    }

    /**
     * Min-heap sift-down over the two parallel arrays: the smaller child moves up into the hole
     * until the saved entry from i is no larger than it, then the saved page and offset are stored
     * in the hole.
     */
    private void siftDown(byte[][] dataheap, int[] offsetheap, int i) {
        byte[] data = dataheap[i];
        int offset = offsetheap[i];
        {
            int j;
            while (((j = i + i + 1) < dataheap.length)) {
                if ((j + 1) < dataheap.length && compareHeapEntry(dataheap, offsetheap, j, dataheap[j + 1], offsetheap[j + 1]) > 0) {
                    j++;
                }
                if (compareHeapEntry(dataheap, offsetheap, j, data, offset) >= 0) {
                    break;
                }
                dataheap[i] = dataheap[j];
                offsetheap[i] = offsetheap[j];
                i = j;
            }
        }
        dataheap[i] = data;
        offsetheap[i] = offset;
    }

    abstract void insertIntoTree(byte[][] dataheap, int[] offsetheap);

    /**
     * Drains the heap into one new output chunk with the same page format as flushNodes. The loop
     * does not check before its first round, so the heap needs at least one live source, which
     * holds because flushNodes writes a chunk only when it has keys.
     */
    private void writeSortedRun(byte[][] dataheap, int[] offsetheap) {
        Page outpage = allocatePage();
        int outchunk = outChunkCount++;
        outChunkPageNumbers[outchunk] = outpage.getPageNumber();
        byte[] outa = outpage.getDataReadWrite();
        Page.pack7(outa, 27, 0L);
        Page.writeInt(outa, 34, outchunk);
        int outoffset = 38;
        do {
            int keylen = com.minetra.kernel.Page.readUnsignedShort(dataheap[0], offsetheap[0]);
            outa = outpage.getDataReadWrite();
            if ((outoffset + 2 + keylen + 2) > outa.length) {
                Page.writeShort(outa, outoffset, 0);
                Page newpage = allocatePage();
                outa = outpage.getDataReadWrite();
                Page.pack7(outa, 27, newpage.getPageNumber());
                outpage = newpage;
                outa = outpage.getDataReadWrite();
                Page.pack7(outa, 27, 0L);
                Page.writeInt(outa, 34, outchunk);
                outoffset = 38;
            }
            // Copies the length prefix and key bytes together, so the output keeps the layout the
            // next pass reads.
            System.arraycopy(dataheap[0], offsetheap[0], outa, outoffset, 2 + keylen);
            outoffset += 2 + keylen;
            advanceSource(dataheap, offsetheap, 0);
        }
        while (dataheap[0] != null);
        outa = outpage.getDataReadWrite();
        Page.writeShort(outa, outoffset, 0);
    }

    /**
     * Opens the first page of chunks from through to minus 1, starts every source at offset 38 and
     * heapifies bottom-up from the last parent. Then it either writes one merged chunk or feeds
     * the sorted stream into the tree.
     */
    private void mergeRange(int from, int to, boolean intoTree) {
        int len = to - from;
        byte[][] dataheap = new byte[len][];
        for (int i = 0; i < len; ++i) {
            dataheap[i] = index.getSession().getPage(chunkPageNumbers[from + i]).getDataReadOnly();
        }
        int[] offsetheap = new int[len];
        Arrays.fill(offsetheap, 38);
        for (int i = (len / 2) - 1; i >= 0; --i) {
            siftDown(dataheap, offsetheap, i);
        }
        if (intoTree) {
            insertIntoTree(dataheap, offsetheap);
        } else {
            writeSortedRun(dataheap, offsetheap);
        }
    }

    /**
     * Output chunk table for the current merge pass; finishNodes sizes it to one entry per group.
     */
    private long[] outChunkPageNumbers;

    // number of chunks in outChunkPageNumbers
    private int outChunkCount;

    @Override
    final void finishNodes() {
        // The key buffer is discarded, so add and flushNodes must not run after this.
        keys = null;
        if (chunkCount != 0) {
            dirty = true;
            // Each pass merges groups of chunkPages chunks into one. With 120 chunks and
            // chunkPages 50 the table gets 119 / 50 + 1 = 3 entries, the ranges 0-50, 50-100 and
            // 100-120 give 3 chunks, and because 3 is not above 50 the loop ends.
            while (chunkCount > chunkPages) {
                outChunkPageNumbers = new long[(chunkCount - 1) / chunkPages + 1];
                outChunkCount = 0;
                for (int from = 0; from < chunkCount; from += chunkPages) {
                    int to = Math.min(from + chunkPages, chunkCount);
                    mergeRange(from, to, false);
                }
                chunkPageNumbers = outChunkPageNumbers;
                chunkCount = outChunkCount;
            }
            outChunkPageNumbers = null;
            outChunkCount = 0;
            // The final merge of at most chunkPages chunks goes straight into the tree.
            mergeRange(0, chunkCount, true);
        }
        flushIndexes();
        releaseTempPage();
    }

    @Override
    void resetNodes() {
        // Statistics are recomputed only after an index was added or chunks were merged.
        if (dirty) {
            getIndexBase().updateStatistics();
        }
    }

    private void releaseTempPage() {
        if (usesTempPage) {
            index.getSession().releasePage(rootPage);
        }
    }

}
