/*
 * Stores a blob's bytes as fixed-size data segments in pages, plus an optional short tail kept by
 * the subclass, and streams them in and out. Root slots 0 to 9 each point straight at one data
 * page. Each higher slot holds a tree of index pages one level deeper than the slot before, so
 * slot 10 has depth 1 and slot 11 depth 2. PageChain appends data pages and links them into these
 * trees, and BlobOutputStream buffers bytes into segments for it. BlobStream, with its ReadStream
 * and WriteStream subclasses, walks the same layout to read or patch bytes at any offset, and
 * maintenance methods visit every page of every root tree to count, collect, check or retype them.
 */
package com.minetra.core.util;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.Loggers;
import com.minetra.core.StoredObject;
import com.minetra.dom.DomBlobNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Server;
import com.minetra.kernel.Session;
import com.minetra.util.ReportPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

/**
 * Subclasses decide where size, root page ids and tail bytes live. getTailCapacity is used as the
 * room the tail may still grow by, since WriteStream.copyTail allows up to getTailSize() plus that
 * value.
 */
public abstract class PagedBlob extends StoredObject
{
    /**
     * constants for internal structure of blob pages
     */
    private final static int LENGTH_OFFSET    = 27;
    /**
     * page data starts after the 2-byte length field;
     * index pages hold arrays of 8-byte page ids
     */
    private final static int HEADER_SIZE      = LENGTH_OFFSET + 2; // plus 2-byte length field

    /**
     * Root index of the last directly linked data page; higher root indexes hold page trees
     */
    private final static int DIRECT_PAGE_COUNT = 9;

    /**
     * always leave at least this number of bytes of the tail capacity unused
     */
    private final static int TAIL_RESERVE          = 64;

    private static final Logger LOGGER               = Loggers.getCoreLogger();

    /**
     * Read by PageChain at each page allocation, so a change applies to pages allocated after it.
     */
    private Session.LoggingOptions loggingOptions = Session.LoggingOptions.FULL_LOGGING;


    /**
     * @see StoredObject#StoredObject(Page, int)
     */
    public PagedBlob(Page page, int offset) {
        super(page, offset);
    }


    /**
     * Sets the logging options used when allocating blob pages.
     */
    public void setLoggingOptions( Session.LoggingOptions option)
    {
        loggingOptions = option;
    }

    // must be provided by upper level class - setting size and root pages
    public abstract void setSize(long value);

    /**
     * Root slots must be filled contiguously from 0, because every scan over root slots stops at
     * the first slot holding 0; writing 0 marks a slot empty.
     */
    public abstract void setRootPage(int index, long pageId);

    // must be provided by upper level class - getting root pages
    public abstract long getRootPage(int index);

    // must be provided by upper level class - getting size
    public abstract long getSize();

    // must be provided by upper level class - returns number of tail bytes
    public abstract int getTailSize();

    // must be provided by upper level class - reads tail bytes
    public abstract int readTail(int offset, byte[] buf, int bufOffset, int length);

    // must be provided by upper level class - writes tail bytes
    public abstract void writeTail(byte[] buffer, int off, int len);

    // must be provided by upper level class - returns maximum tail bytes length
    // which can be written with writeTail
    public abstract int getTailCapacity();

    /**
     * Replaces all content: reads the stream one segment at a time, makes each full segment a data
     * page and gives the final short chunk to flushBuffer. Example with a 1000-byte segment and
     * 2300 input bytes: two pages of 1000, then 300 bytes go to the tail if they fit, else to a
     * third page.
     */
    public void setContents(final InputStream bin) throws IOException {
        // Old pages and tail are released first, so appending starts again at root slot 0.
        clearPageTree();

        // A chain for an empty blob starts at slot 0 and depth 0 and returns before the segment
        // size argument is used.
        PageChain writer = new PageChain(/*size*/0, /*segmentSize*/0);
        int segmentSize = getPageSize() - HEADER_SIZE;
        byte[] buf = new byte[segmentSize];
        long size = 0;
        do {
            int bytesRead = readFully(buf, bin);
            size += bytesRead;
            // A short read means end of stream, so this chunk is the last; input whose length is
            // an exact multiple of the segment ends with a zero-length chunk that flushBuffer
            // ignores.
            if (bytesRead < segmentSize) {
                flushBuffer(buf, bytesRead, writer);
                break;
            }
            writer.appendData(buf, 0, bytesRead);
        } while (true);
        // Size is stored only after all pages and the tail are written.
        setSize(size);
    }

    /**
     * Keeps reading until the buffer is full or the stream ends, because InputStream.read may
     * return fewer bytes than asked before the end; a short count therefore means end of stream.
     */
    private int readFully(byte[] buf, InputStream stream) throws IOException {
        int offset = 0;
        do {
            int bytesRead = stream.read(buf, offset, buf.length - offset);
            if (bytesRead == -1) {
                return offset;
            }
            offset += bytesRead;
        } while (offset < buf.length);
        return offset;
    }

    /**
     * Stores the final partial segment: in the tail when it fits within the tail capacity less
     * TAIL_RESERVE, otherwise as one last short data page. Example: capacity 300 gives a limit of
     * 236, so 200 bytes go to the tail and 250 to a page.
     */
    private void flushBuffer(byte[] buf, int off, PageChain writer) {
        if (off == 0) {
            return;
        }
        assert off > 0;
        final int maxtail = getTailCapacity() - TAIL_RESERVE;
        if (off <= maxtail) {
            writeTail(buf, 0, off);
        } else {
            writer.appendData(buf, 0, off);
        }
    }

    /**
     * Empties the blob and returns a stream that rebuilds it; the last partial segment and the new
     * size are written only when that stream is closed.
     */
    public OutputStream setContents() {
        clearPageTree();
        setSize(0);
        return new BlobOutputStream(0);
    }

    public BlobInputStream openInputStream(String name) {
        return new BlobInputStream( name);
    }

    public WriteStream openOutputStream(String name) {
        return new WriteStream( name);
    }

    /**
     * Copies the whole content through a fresh read stream at offset 0 and closes it even if
     * writing fails.
     */
    public void writeTo(OutputStream out) throws IOException {
        BlobInputStream input = new BlobInputStream( "");
        try
        {
            input.writeTo(out);
        }
        finally
        {
            input.close();
        }
    }

    /**
     * Pages and tail are released first, then owner chooses deleteOwnerObject over
     * deletePersistentObject.
     */
    public void deleteObject(boolean owner) {
        clearPageTree();
        if (owner)
            deleteOwnerObject();
        else
            deletePersistentObject();
    }

    public void assignDbPagesList(BasicPagesList dbPagesList) {
        assignDbPagesListToPages(dbPagesList);
    }

    /**
     * Slots up to 9 give depth 0, slot 10 depth 1, slot 11 depth 2; a depth d tree addresses
     * nchildren to the power d data pages.
     */
    private static int getDepth(int index)
    {
        return (index < DIRECT_PAGE_COUNT + 1) ? 0 : index - DIRECT_PAGE_COUNT;
    }

    /**
     * Frees children before their index page; each index page lists 8-byte child ids over the byte
     * range given by its length field, and depth counts the index levels still above the data
     * pages.
     */
    private void releasePageTree(long id, int depth)
    {
        if( depth > 0) {
            final Page page = getSession().getPage( id);
            final byte[] data = page.getDataReadOnly();
            final int length = Page.readUnsignedShort(data, LENGTH_OFFSET);
            int o = HEADER_SIZE;
            final int end = o + length;
            for(; o < end; o += 8) {
                long child = Page.readLong(data, o);
                releasePageTree(child, depth - 1);
            }
        }
        getSession().releasePage(id);
    }

    /**
     * Empties the tail, then frees each root's tree and zeroes its slot, leaving the blob with no
     * pages.
     */
    private void clearPageTree()
    {
        writeTail(new byte[0], 0, 0);

        for (int i = 0;;++i)
        {
            final long id = getRootPage(i);
            if (id == 0)
            {
                break;
            }
            final int depth = getDepth(i);
            releasePageTree(id, depth);
            setRootPage(i, 0);
        }
    }

    /**
     * @param id page id
     * @param depth number of levels that must be drilled down to reach last-level pages
     * @param input user data
     * @param action something to do on visited page
     * @return true if all actions completed with true
     */
    private boolean visitPageTree(long id, int depth, Object input, PageVisitor action)
    {
        // Post-order walk: children are visited before their index page. A false result never
        // stops the walk, so every page is still visited and the false is only carried into the
        // return value.
        boolean result = true;
        if( depth > 0) {
            final Page page = getSession().getPage( id);
            final byte[] data = page.getDataReadOnly();
            final int length = Page.readUnsignedShort(data, LENGTH_OFFSET);
            int o = HEADER_SIZE;
            final int end = o + length;

            for(; o < end; o += 8) {
                long child = Page.readLong(data, o);
                result = visitPageTree(child, depth - 1, input, action) ? result : false;
            }
        }
        result = action.visit( id, depth != 0, input) ? result : false;
        return result;
    }

    /**
     * Walks each root slot in order until an empty one, handing input unchanged to every visit;
     * returns false if any visit did.
     */
    private boolean visitAllPages(Object input, PageVisitor action)
    {
        boolean result = true;

        for (int i = 0;; ++i)
        {
            final long id = getRootPage(i);
            if (id == 0)
            {
                break;
            }
            final int depth = getDepth(i);
            result = visitPageTree(id, depth, input, action) ? result : false;
        }
        return result;
    }

    private interface PageVisitor
    {
        // internal is true for index pages and false for data pages
        boolean visit(long pageid, boolean internal, Object input);
    }

    /**
     * Passes every blob page id, with this blob's owner description, to checkAndSetDbPagesList.
     */
    private void assignDbPagesListToPages(final BasicPagesList dbPagesList)
    {
        visitAllPages(dbPagesList, new PageVisitor()
        {
            public boolean visit(long pageid, boolean internal, Object input)
            {
                checkAndSetDbPagesList((BasicPagesList)input, pageid, describeOwner(), PagedBlob.this.getSession());
                return true;
            }
        });
    }

    /**
     * Appends, without clearing the list, the ids of all index and data pages in walk order, then
     * the pages from getAllOwnerPages.
     */
    public void collectPageIds(List<Long> lst)
    {
        visitAllPages(lst, new PageVisitor()
        {
            public boolean visit(long pageid, boolean internal, Object input)
            {
                //noinspection unchecked
                ((List)input).add(pageid);
                return true;
            }
        });
        lst.addAll(getAllOwnerPages());
    }

    /**
     * Checks each page against ownerid through Session.checkPageOwner, reporting to pw; returns
     * false if any page fails, though all are checked.
     */
    public boolean checkPageOwners(final long ownerid, ReportPrinter pw)
    {
        return visitAllPages(pw, new PageVisitor()
        {
            public boolean visit(long pageid, boolean internal, Object input)
            {
                final Page page = getSession().getPage(pageid);
                final byte[] data = page.getDataReadOnly();
                return getSession().checkPageOwner(ownerid, data, pageid, (ReportPrinter)input, true, describeOwner());
            }
        });
    }

    /**
     * Builds the report text from the owner page; the object at offset 0 of that page must be a
     * DomBlobNode, or the cast throws ClassCastException.
     */
    private String describeOwner()
    {
        final long id = getOwnerId();
        final Page page = getSession().getPage(id);
        final DomBasicLibraryChild owner = DomBasicLibraryChild.newDomBasicLibraryChild(page, 0);
        final DomBlobNode blobNode = (DomBlobNode)owner;
        return "library name='" + blobNode.getOwnerLibrary().getName() + "' blob id=" + blobNode.getId();
    }

    /**
     * Expects type 9 on index pages and 8 on data pages, prints one line per mismatch with the
     * page id in hex, and returns false if any page mismatched.
     */
    public boolean checkBlobPageTypes(ReportPrinter pw)
    {
        return visitAllPages(pw, new PageVisitor()
        {
            public boolean visit(long pageid, boolean internal, Object input)
            {
                final ReportPrinter printWriter = (ReportPrinter)input;
                boolean result = true;
                final Page page = getSession().getPage(pageid);
                final byte[] data = page.getDataReadOnly();
                final int type = Page.readPageType(data);
                if ((internal && type != 9) || (!internal && type != 8))
                {
                    result = false;
                    printWriter.println("type of blob page : " + Long.toHexString(pageid) + " must be " + (internal ? Integer.toString(9) : Integer.toString(8)) + ", instead of " + Integer.toString(type));
                }
                return result;
            }
        });
    }

    /**
     * Flips each page between the blob internal and blob leaf types; a page of any other type,
     * such as temporary, becomes the internal type.
     */
    public void swapPageTypes() {
        visitAllPages(null, new PageVisitor() {
            public boolean visit(long pageid, boolean internal, Object input) {
                final Page page = getSession().getPage(pageid);
                final byte[] data = page.getDataReadWrite();
                final int type = Page.readPageType(data);
                Page.writePageType(data, type == Session.PAGETYPE_BLOBINTERNAL ? Session.PAGETYPE_BLOBLEAF : Session.PAGETYPE_BLOBINTERNAL);
                return true;
            }
        });
    }

    /**
     * Each direct slot counts as one page; trees are counted by countTreePages without loading
     * their data pages.
     */
    public long countAllPages()
    {
        long result = 0;
        for (int index = 0;; ++index)
        {
            final long id = getRootPage(index);
            if (id == 0)
            {
                break;
            }
            final int depth = getDepth(index);
            if( depth == 0) {
                ++result;
            } else {
                result += countTreePages(id, depth);
            }
        }
        return result;
    }

    /**
     * Counts this index page and all below it. At depth 1 the children are data pages, so their
     * number is the used length divided by 8 and they are not loaded. Example: a depth-1 page with
     * length 400 counts 1 + 50.
     */
    private long countTreePages(long id, int depth) {
        long result = 1;
        final Page page = getSession().getPage( id);
        final byte[] data = page.getDataReadOnly();
        final int length = Page.readUnsignedShort(data, LENGTH_OFFSET);
        if( depth == 1) {
            int nchildren = length / 8;
            result += nchildren;
        } else {
            int o = HEADER_SIZE;
            final int end = o + length;

            for(; o < end; o += 8) {
                long child = Page.readLong(data, o);
                result += countTreePages( child, depth - 1);
            }
        }
        return result;
    }

    /**
     * Writes the size as a long followed by exactly that many content bytes, the layout
     * deserializePostProcess reads back.
     */
    @Override
    public void serializePostProcess(DataStreamWriter serializer) throws IOException
    {
        final long size = getSize();
        serializer.writeLong(size);
        writeTo(serializer.getOutputStream());
    }

    /**
     * The size is read first so the input stream is limited to that many bytes before setContents
     * rebuilds pages and tail.
     */
    @Override
    public void deserializePostProcess(Deserializer deserializer) throws IOException
    {
        ensureCapacity(32);
        final long size = deserializer.readLong();
        final InputStream contents = deserializer.readInputStream(size);
        setContents(contents);
    }

    abstract public void ensureCapacity(int minimumCapacity);

    /**
     * Shared cursor over the blob: offset is the byte position, segmentPages and segmentIndexes
     * cache the path to the data page holding it, and a null path must be rebuilt by loadSegment
     * before the next transfer.
     */
    abstract private class BlobStream
    {
        /**
         * Snapshot of getSize() taken at construction; only WriteStream updates it afterwards.
         */
        protected long size;
        protected long offset;
        protected final int segmentSize;

        /**
         * Position inside the current segment; when the current page is null it is the position
         * inside the tail, which begins right after the last data page.
         */
        protected int segmentOffset;
        /**
         * segmentPages holds the chain from the data page (element 0)
         * up to the root page of the current tree
         */
        protected Page[] segmentPages;

        /**
         * segmentIndexes holds the root index at element 0, then the
         * child slot used at each level of the tree
         */
        private int[] segmentIndexes;


        protected String fileName;

        public BlobStream(String name) {
            size = getSize();
            segmentSize = getPageSize() - HEADER_SIZE;
            fileName = name;
        }

        /**
         * Rebuilds the path for offset. Segments 0 to 9 map to direct slots. Past that, the
         * segment number less 9 is reduced by repeated (n - 1) / nchildren to get the tree depth,
         * then split into one child slot per level. Example with nchildren 100: absolute segment
         * 111 gives 102, depth 2, root slot 11, root child 0 and level-1 child 1.
         */
        protected void loadSegment() {
            long segment = offset / segmentSize;
            segmentOffset = (int)(offset - segment * segmentSize);

            int depth = 0;
            int index;
            if (segment <= DIRECT_PAGE_COUNT) {
                index = (int) segment;
                segmentIndexes = new int[1];
            } else {
                segment -= DIRECT_PAGE_COUNT;
                // Each index page can hold segmentSize / 8 child ids.
                final int nchildren = segmentSize >>> 3;
                long n = segment;
                do {
                    n = (n - 1) / nchildren;
                    ++depth;
                } while (n > 0);
                index = depth + DIRECT_PAGE_COUNT;
                segmentIndexes = new int[depth + 1];

                // compute how to descend down the tree
                n = segment - 1;
                for( int i = 1; i <= depth; ++i) {
                    final long n1 = n / nchildren;
                    segmentIndexes[i] = (int)(n - n1 * nchildren);
                    n = n1 - 1;
                }
            }

            // element 0 holds the root index
            segmentIndexes[0] = index;
            segmentPages = new Page[depth + 1];
            final long root = getRootPage(index);
            // A missing root or child leaves `segmentPages[0]` null, which `transfer` takes to mean
            // the position is in the tail.
            if( root == 0) {
                return;
            }
            // The path is filled from the root downward; a zero child id stops the descent and
            // leaves the lower entries null.
            segmentPages[depth] = getSession().getPage(root);

            for( int i = depth; i > 0; --i) {
                final byte[] data = segmentPages[i].getDataReadOnly();
                final long id = Page.readLong(data, HEADER_SIZE + (segmentIndexes[i] << 3));
                if( id == 0) {
                    break;
                }
                segmentPages[i - 1] = getSession().getPage(id);
            }
        }

        /**
         * Fills the path below level depth with each level's first child, resetting those slot
         * numbers to 0.
         */
        private void descendLeftmost(int depth) {
            for( int i = depth; i > 0; --i) {
                final byte[] data4 = segmentPages[i].getDataReadOnly();
                final long id2 = Page.readLong(data4, HEADER_SIZE);
                segmentPages[i - 1] = getSession().getPage(id2);
                segmentIndexes[i] = 0;
            }
        }

        /**
         * Moves the path to the next data page: bumps the child slot at the lowest index level
         * that still has a used entry, then takes leftmost children below it. When no level has
         * one, or the current page is a direct slot, it moves to the next root slot. With no next
         * root the path becomes all null, so the next bytes come from the tail.
         */
        protected void advanceSegment() {
            for( int k = 1; k < segmentPages.length; ++k) {
                final Page segmentPage = segmentPages[k];
                final byte[] data1 = segmentPage.getDataReadOnly();
                final int pageOffset = HEADER_SIZE + ((++segmentIndexes[k]) << 3);
                final int length = Page.readUnsignedShort(data1, LENGTH_OFFSET);
                final int end = HEADER_SIZE + length;
                if( pageOffset < end) {
                    final long id1 = Page.readLong(data1, pageOffset);
                    segmentPages[k - 1] = getSession().getPage(id1);
                    descendLeftmost( k - 1);
                    return;
                }
            }
            // there is no next page in tree page
            final int index = ++segmentIndexes[0];
            final long id = getRootPage(index);
            if( id == 0) {
                // there are no next pages
                Arrays.fill(segmentPages, null);
            } else {
                final int depth = getDepth(index);
                // Entering a tree root always needs one more level than the previous slot had, so
                // the arrays are reallocated there, with the new root slot number kept at element
                // 0.
                if( depth >= segmentPages.length) {
                    segmentPages = new Page[depth + 1];
                    segmentIndexes = new int[depth + 1];
                    segmentIndexes[0] = index;
                }
                segmentPages[depth] = getSession().getPage(id);
                descendLeftmost( depth);
            }
        }

        /**
         * Forces the next transfer to call loadSegment.
         */
        protected void resetSegments() {
            segmentPages = null;
            segmentIndexes = null;
        }

        abstract void copyFromSegment(byte[] data, int dataOff, byte[] buf, int bufPos, int length);

        abstract void copyTail(int tailPos, byte[] buf, int bufPos, int length);

        abstract byte[] pageData(Page p);

        /**
         * Called after each transfer with the larger of size and the new offset; only write
         * streams act on it.
         */
        void onSizeChanged( long newSize) {}

        /**
         * Bounded streams stop at size and reuse the cached path, while unbounded ones may pass
         * size and reload the path on every transfer.
         */
        abstract boolean isBounded();

        /**
         * Copies len bytes between buf and the blob at offset, page by page, ending in the tail
         * when no page is left; bounded streams return -1 at the end and clip len to what is left.
         * Example with segmentSize 1000: offset 2500, len 1200 copies 500 from page 2 and 700 from
         * page 3, leaving segmentOffset 700 and offset 3700.
         */
        public int transfer( byte[] buf, int off, int len, boolean doNotTouchTail) {
            if( len <= 0) {
                return 0;
            }
            final long left = size - offset;
            if( isBounded()) {
                if( left <= 0) {
                    return -1;
                }
                if( len > left) {
                    len = (int)left;
                }
            }
            // Reloading every time keeps a write stream's path valid after write adds pages
            // through a separate BlobOutputStream.
            if( segmentPages == null || !isBounded()) {
                loadSegment();
            }

            int toBeRead = len;
            do {
                final Page p = segmentPages[0];
                if( p == null) { // short-circuit for short blobs with no pages
                    // Callers passing doNotTouchTail expect existing pages to cover the range, so
                    // reaching the tail here is an internal error.
                    if( doNotTouchTail) {
                        throw new MinetraException(MinetraException.INTERNAL_ERROR, "should not overwite tail which does not exists, size: " + size + ", offset: " + offset);
                    }
                    // The whole remainder goes to the tail in one call.
                    copyTail(segmentOffset, buf, off, toBeRead);
                    break;
                }
                final int segLeft = segmentSize - segmentOffset;
                final int segOff = HEADER_SIZE + segmentOffset;

                final byte[] data = pageData(p);

                // Strictly less keeps the path on this page; an exact fit advances, so the next
                // transfer starts at position 0 of the next page.
                if (toBeRead < segLeft) {
                    copyFromSegment(data, segOff, buf, off, toBeRead);
                    break;
                }
                copyFromSegment(data, segOff, buf, off, segLeft);

                advanceSegment();
                segmentOffset = 0;
                off += segLeft;
                toBeRead -= segLeft;
            } while (toBeRead != 0);

            // toBeRead here is what was copied into the last page or the tail, or 0 after an exact
            // fit.
            segmentOffset += toBeRead;
            offset += len;
            onSizeChanged(Math.max(size, offset));

            return len;
        }

        public void seek(long position)
        {
            if (position < 0)
                throw new MinetraException(MinetraException.IO_ERROR, "position is less then zero");
            this.offset = position;
            resetSegments();
        }

        public long getOffset()
        {
            return offset;
        }

        public long getLength()
        {
            return size;
        }

    }

    /**
     * Bounded reader that copies page data out, stops at the size seen when opened and keeps its
     * cached path between reads.
     */
    private final class ReadStream extends BlobStream
    {
        private long markedOffset;

        private ReadStream( String name) {
            super( name);
        }

        void copyFromSegment(byte[] data, int dataOff, byte[] buf, int bufPos, int length) {
            System.arraycopy(data, dataOff, buf, bufPos, length);
        }

        void copyTail(int tailPos, byte[] dest, int destPos, int length) {
            readTail(tailPos, dest, destPos, length);
        }

        byte[] pageData(Page p) {
            return p.getDataReadOnly();
        }

        boolean isBounded() {
            return true;
        }

        /**
         * Writes size bytes page by page from the path for the current offset, reading the tail
         * from its start and never advancing offset; PagedBlob.writeTo calls it on a fresh stream
         * at offset 0.
         */
        void writeTo(OutputStream out) throws IOException {
            loadSegment();
            long toBeRead = this.size;
            while( toBeRead != 0) {
                final Page p = segmentPages[0];
                int toCopy = segmentSize;
                if( toBeRead < toCopy) {
                    toCopy = (int)toBeRead;
                }
                if( p == null) {
                    final byte[] buf = new byte[toCopy];
                    readTail( 0, buf, 0, toCopy);
                    out.write( buf, 0, toCopy);
                } else {
                    final byte[] data = p.getDataReadOnly();
                    out.write( data, HEADER_SIZE, toCopy);
                    advanceSegment();
                }
                toBeRead -= toCopy;
            }
        }

        /**
         * Moves offset by at most the bytes left; the cached page is kept only when the new
         * position stays inside it, otherwise the path is dropped and rebuilt on the next read.
         */
        public long skip(long n) {
            if( n <= 0) {
                return 0;
            }
            long left = size - offset;
            if( n > left) {
                n = left;
            }
            offset += n;
            final int segLeft = segmentSize - segmentOffset;
            if( n < segLeft) {
                // current page remains unchanged
                segmentOffset += (int)n;
            } else {
                resetSegments();
            }
            return n;
        }

        /**
         * Bytes left, clamped to Integer.MAX_VALUE because the result is an int.
         */
        public int available()
        {
            final long available = size - offset;
            if (available <= Integer.MAX_VALUE)
                return (int) available;
            else
                return Integer.MAX_VALUE;
        }

        /**
         * readlimit is ignored, since reset only seeks back to the stored offset.
         */
        public synchronized void mark(int readlimit)
        {
            markedOffset = offset;
        }

        /**
         * Keeps the cached path when already at the mark.
         */
        public synchronized void reset()
        {
            if( offset != markedOffset)
            {
                offset = markedOffset;
                resetSegments();
            }
        }
    }

    /**
     * InputStream view of a ReadStream, reading from offset 0 up to the size seen when opened,
     * with seek and mark support.
     */
    public final class BlobInputStream extends InputStream {
        private final ReadStream stream;

        BlobInputStream( String name) {
            this.stream = new ReadStream( name);
        }

        /**
         * One-byte read through the array path; -1 marks the end and Page.unpack1 turns the byte
         * into the result.
         */
        public int read()
        {
            final byte[] buffer = new byte[1];
            if (read(buffer, 0, 1) == -1)
            {
                return -1;
            }
            return Page.unpack1(buffer, 0);
        }

        /**
         * Returns -1 at the end and 0 when len is not positive.
         */
        public int read(byte[] buf, int off, int len)
        {
            return stream.transfer(buf, off, len, false);
        }

        public void writeTo(OutputStream out) throws IOException
        {
             stream.writeTo( out);
        }


        public boolean markSupported()
        {
            return true;
        }

        public long skip(long n)
        {
            return stream.skip(n);
        }

        public int available()
        {
            return stream.available();
        }

        public synchronized void mark(int readlimit)
        {
            stream.mark(readlimit);
        }

        public synchronized void reset()
        {
            stream.reset();
        }

        public void seek(long position)
        {
            stream.seek(position);
        }

        public long getOffset()
        {
            return stream.getOffset();
        }

        public long getLength()
        {
            return stream.getLength();
        }
    }

    /**
     * Writer that may patch existing bytes or write past the end, keeping the stored size equal to
     * its own after each step.
     */
    public final class WriteStream extends BlobStream {
        public WriteStream( String name) {
            super(  name);
        }

        /**
         * Copies into the page and extends its length field to cover the written end. Example:
         * dataOff HEADER_SIZE + 100 and length 50 turn a stored 120 into 150, while a stored 200
         * stays.
         */
        public void copyFromSegment(byte[] data, int dataOff, byte[] buf, int bufPos, int length) {
            System.arraycopy( buf, bufPos, data, dataOff, length);
            final int dataLen = Page.readUnsignedShort(data, LENGTH_OFFSET);
            Page.writeShort(data, LENGTH_OFFSET, Math.max( dataLen, (dataOff - HEADER_SIZE) + length));
        }

        /**
         * Rewrites the whole tail as old bytes plus the new ones at tailPos, growing it to
         * max(tailSize, tailPos + length), but by no more than getTailCapacity() bytes.
         */
        void copyTail(int tailPos, byte[] buf, int bufPos, int length) {
            final int tailSize = getTailSize();
            final int newTailSize = Math.max(tailSize, tailPos + length);
            if (tailSize + getTailCapacity() < newTailSize) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "blob state is not correct: new size: " + newTailSize + " is bigger then available: " + tailSize + getTailCapacity());
            }
            byte[] tail = new byte[newTailSize];
            readTail(0, tail, 0, tailSize);
            System.arraycopy(buf, bufPos, tail, tailPos, length);
            writeTail(tail, 0, newTailSize);
        }

        byte[] pageData(Page p) {
            return p.getDataReadWrite();
        }

        /**
         * Keeps this stream's size and the stored size equal after every transfer.
         */
        void onSizeChanged(long newSize) {
            size = newSize;
            setSize(newSize);
        }

        boolean isBounded() {
            return false;
        }

        /**
         * Writes len bytes at offset and returns len. A write ending within the old data plus the
         * room left in the tail or last data page is done in place by transfer. Otherwise that
         * room is used first and the rest is appended through a BlobOutputStream.
         */
        public int write( byte[] buf, int off, int len) throws IOException {
            if( len == 0) {
                return 0;
            }
            assert len > 0;
            int tailSize = getTailSize();
            final long oldSize = size;
            final long oldOffset = offset;
            assert tailSize >= 0;
            final int freeExistingSpace;
            if( tailSize != 0) {
                freeExistingSpace = getTailCapacity();
            } else {
                // Without a tail, the room left is the unused part of the last data page. Example
                // with segmentSize 1000: size 2300 leaves 700, while 3000 or 0 leaves none.
                final int lastSegmSize = (int)(oldSize % segmentSize);
                freeExistingSpace = lastSegmSize == 0 ? 0 : segmentSize - lastSegmSize;
            }
            // The write fits when it ends inside the old data plus the free room already there, so
            // `transfer` updates the pages or tail in place. Otherwise the free room is filled first
            // and the rest goes to new pages.
            if( oldOffset + len <= oldSize + freeExistingSpace) {
                transfer( buf, off, len, false);
            } else {
                // True when the write starts inside the old data.
                final boolean overwrite = oldOffset < oldSize;
                long overwriteSegmentsLen = 0;
                int dummyInLastSegmentLen = 0;
                byte[] tail = null;

                // With a tail, its bytes move into pages because the grown blob no longer fits
                // there. Only tail bytes before offset are kept, since this write runs past the
                // old end and replaces everything after offset.
                if( tailSize > 0) {
                    if( !overwrite) {
                        // we only want to append something to end
                        tail = new byte[tailSize];
                        readTail( 0, tail, 0, tailSize);
                    } else {
                        if( oldOffset > oldSize - tailSize) {
                            // Example: size 2300 with a 300-byte tail and offset 2250 keeps the
                            // first 250 tail bytes.
                            int tailLen = tailSize - (int)(oldSize - oldOffset);
                            tail = new byte[tailLen];
                            readTail( 0, tail, 0, tailLen);
                        } else {
                            // Offset is inside the pages, so the write first covers page bytes up
                            // to where the tail began, and the whole tail is replaced.
                            overwriteSegmentsLen = oldSize - oldOffset - tailSize;
                        }
                    }
                    // free the tail, its bytes are written to pages below
                    writeTail( new byte[0], 0, 0);
                    // The stored size drops to the page data, and offset is clamped to it, so the
                    // manual offset steps below end at the original offset plus len.
                    final long newSize = oldSize - tailSize;
                    setSize( newSize);
                    final long newOffset = Math.min( newSize, oldOffset);
                    seek( newOffset);
                } else {
                    if( !overwrite) {
                        // we only want to append something to end
                        dummyInLastSegmentLen = Math.min( (int)(oldOffset - oldSize), freeExistingSpace);
                        assert dummyInLastSegmentLen >= 0;
                        final byte[] dummy = new byte[ dummyInLastSegmentLen];
                        seek( oldSize);
                        transfer( dummy, 0, dummyInLastSegmentLen, true);
                        overwriteSegmentsLen = freeExistingSpace - dummyInLastSegmentLen;
                    } else {
                        // The in-place part runs from offset through the room left in the last
                        // page.
                        overwriteSegmentsLen = oldSize + freeExistingSpace - oldOffset;
                    }
                }

                // put buffer to existing segments first
                int toWrite = len;
                int bufOff = off;
                if( overwriteSegmentsLen > 0) {
                    assert overwriteSegmentsLen < len;
                    // These bytes land in pages that already exist, so reaching the tail would be
                    // an error.
                    transfer( buf, off, (int)overwriteSegmentsLen, true);
                    toWrite = len - (int) overwriteSegmentsLen;
                    bufOff = off + (int) overwriteSegmentsLen;
                }

                // the rest is appended as new pages
                final long segmentsDataLen =
                    tailSize > 0 ? oldSize - tailSize : oldSize + freeExistingSpace;

                // New pages start at the segment boundary after the existing pages: the old page
                // data end when a tail was freed, else the old end plus the free room. Example:
                // size 2300 with room 700 starts at 3000.
                final BlobOutputStream writer =
                    new BlobOutputStream(segmentsDataLen);
                if( tail != null) {
                    assert overwriteSegmentsLen == 0;
                    writer.write(tail);
                    // The writer bypasses transfer, so offset is advanced by hand to stay equal to
                    // the position written.
                    offset += tail.length;
                }
                // fill from old size
                if( oldOffset > oldSize + dummyInLastSegmentLen) {
                    final int dummyLength = (int)(oldOffset - (oldSize + dummyInLastSegmentLen));
                    final byte[] dummy = new byte[ dummyLength];
                    writer.write( dummy);
                    offset += dummyLength;
                }
                writer.write( buf, bufOff, toWrite);
                offset += toWrite;
                // Closing stores the last partial segment in the tail or a page and sets the new
                // size, which is then read back.
                writer.close();
            }
            size = getSize();
            return len;
        }
    }

    /**
     * Appends data pages in order and links them under the root slots. index is the next slot to
     * fill, depth the depth of the tree being filled, and pages[i] the current index page i + 1
     * levels above the data, so pages[0] holds data page ids; the array's 10 entries bound the
     * depth.
     */
    private final class PageChain
    {
        private final Session session;
        private final long ownerId;
        private final long objectId;
        private final boolean temporary;
        private int index;
        private int depth;

        private final Page[] pages;

        /**
         * For a non-empty size, rebuilds the path to the data page holding byte size - 1; appended
         * pages always start a new segment after it. Example with nchildren 100 and segmentSize
         * 1000: size 20000 gives last segment 19, depth 1, slot 10 and path slot 9, so index
         * becomes 11 and the next page is that root's eleventh child.
         */
        PageChain( long size, int segmentSize)
        {
            session = getSession();
            ownerId = getOwnerId();
            objectId = PagedBlob.this.getPageAndSlot();
            temporary = isTemporary();
            pages = new Page[10];
            if( size == 0) {
                return;
            }

            long segment = (size - 1) / segmentSize;
            if( segment <= DIRECT_PAGE_COUNT) {
                index = (int)segment;
            } else {
                segment -= DIRECT_PAGE_COUNT;
                int nchildren = segmentSize >>> 3;
                // 1-level pages count (last-level pages)
                long n = segment;
                do {
                    n = (n - 1) / nchildren;
                    ++depth;
                } while( n > 0);

                index = depth + DIRECT_PAGE_COUNT;

                // compute how to descend down the tree
                int[] pageoffset = new int[ depth];
                n = segment - 1;
                for( int i = 0; i < depth; ++i) {
                    final long n1 = n / nchildren;
                    pageoffset[i] = (int)(n - n1 * nchildren);
                    n = n1 - 1;
                }

                // now descend using paths, filled previously
                final long root = getRootPage(index);
                assert root != 0;
                pages[depth - 1] = getSession().getPage(root);
                for( int i = depth - 1; i > 0; --i) {
                    final byte[] data = pages[i].getDataReadOnly();
                    final long id = Page.readLong(data, HEADER_SIZE + (pageoffset[i] << 3));
                    final Page p = getSession().getPage(id);
                    pages[i - 1] = p;
                }
            }
            // index moves past the slot being continued; it is used only once that tree is full.
            ++index;
        }

        /**
         * New pages get the temporary page type when the owner page is temporary.
         */
        private boolean isTemporary()
        {
            final Page ownerpage = session.getPage(ownerId);
            final int type = ownerpage.getPageType();
            return type == Session.PAGETYPE_TEMPORARY;
        }

        /**
         * Starts an index page at level holding pageno as its only child, makes it that level's
         * current page and links it one level up; the result is nonzero only when the top is
         * passed and a new root is needed.
         */
        private long allocateIndexPage(long pageno, int level) {
            final Page newpage;
            // In XDB_PAGES mode pages are requested by owner only; otherwise the blob's
            // page-and-slot id is passed too.
            if (Server.defaultStorageMode == Server.LuceneIndexStorageMode.XDB_PAGES) {
                newpage = session.getFreePageWithOptions(ownerId, temporary ? Session.PAGETYPE_TEMPORARY : Session.PAGETYPE_BLOBINTERNAL, loggingOptions);
            } else {
                newpage = session.getFreePageForObject(ownerId, temporary ? Session.PAGETYPE_TEMPORARY : Session.PAGETYPE_BLOBINTERNAL, objectId, loggingOptions);
            }

            final byte[] data = newpage.getDataReadWrite();
            Page.writeShort(data, PagedBlob.this.LENGTH_OFFSET, 8);
            Page.writeLong(data, PagedBlob.this.HEADER_SIZE, pageno);
            pages[level] = newpage;
            final long newPageno = newpage.getPageId();
            return linkPage(newPageno, level + 1);
        }

        /**
         * Records pageno as the next child at level. Returns 0 when it fits in an existing index
         * page, or, once level reaches depth, the id of the topmost page built, which the caller
         * must put in a root slot. A page with no room for another 8-byte entry is replaced by a
         * new one.
         */
        private long linkPage(long pageno, int level)
        {
            if( level == depth) {
                return pageno;
            }
            if( pages[level] == null) {
                return allocateIndexPage(pageno, level);
            }
            final byte[] data = pages[level].getDataReadWrite();
            final int length = Page.readUnsignedShort(data, LENGTH_OFFSET);
            final int start = HEADER_SIZE + length;
            if( start+ 8 > data.length) {
                return allocateIndexPage(pageno, level);
            }
            Page.writeShort(data, LENGTH_OFFSET, length + 8);
            Page.writeLong(data, start, pageno);
            return 0;
        }

        /**
         * Writes one data page, then links it. A nonzero rootid means the current slot is used up:
         * for direct slots it is the data page itself, for trees a new top page that gains index
         * levels up to the next slot's depth before being stored there. Example: past slot 9 the
         * next page returns its own id, depth becomes 1, and a new index page holding it becomes
         * slot 10.
         */
        void appendData(byte[] buf, int off, int len)
        {
            final Page newpage;

            if (Server.defaultStorageMode == Server.LuceneIndexStorageMode.XDB_PAGES) {
                newpage = session.getFreePageWithOptions(ownerId, temporary ? Session.PAGETYPE_TEMPORARY : Session.PAGETYPE_BLOBLEAF, loggingOptions);
            } else {
                newpage = session.getFreePageForObject(ownerId, temporary ? Session.PAGETYPE_TEMPORARY : Session.PAGETYPE_BLOBLEAF, objectId, loggingOptions);
            }

            final byte[] newa = newpage.getDataReadWrite();
            Page.writeShort(newa, LENGTH_OFFSET, len);
            System.arraycopy(buf, off, newa, HEADER_SIZE, len);
            final long pageno = newpage.getPageId();

            long rootid = linkPage(pageno, 0);

            if(rootid != 0) {
                final int olddepth = depth;
                depth = PagedBlob.getDepth( index);
                final long newroot = linkPage(rootid, olddepth);
                setRootPage(index++, newroot);
            }
        }
    }

    /**
     * Buffers bytes into segment-sized chunks and hands each full one to a PageChain positioned at
     * initialSize; size counts on from initialSize and is stored on close.
     */
    private final class BlobOutputStream extends OutputStream
    {
        boolean closed;
        long size;
        final int segmentSize = getPageSize() - HEADER_SIZE;
        final byte[] buffer = new byte[segmentSize];
        int offset;

        final PageChain chain;

        public BlobOutputStream(long initialSize)
        {
            size = initialSize;
            chain = new PageChain(size, segmentSize);
        }

        private void ensureOpen() throws IOException
        {
            if (closed)
                throw new IOException("Output stream closed");
        }

        private void flushIfFull()
        {
            if (offset == segmentSize)
            {
                chain.appendData(buffer, 0, segmentSize);
                offset = 0;
            }
        }

        public void write(int b) throws IOException
        {
            ensureOpen();
            buffer[offset++] = (byte) b;
            flushIfFull();
            size += 1;
        }

        public void write(byte[] buf, int off, int len) throws IOException
        {
            ensureOpen();
            for (int remaining = len; remaining > 0;)
            {
                int toCopy;
                // With an empty buffer and a full segment available, the page is filled straight
                // from the caller's array, skipping the copy.
                if (offset == 0 && remaining >= segmentSize)
                {
                    toCopy = segmentSize;
                    chain.appendData(buf, off, segmentSize);
                }
                else
                {
                    toCopy = Math.min(segmentSize - offset, remaining);
                    System.arraycopy(buf, off, buffer, offset, toCopy);
                    offset += toCopy;
                    flushIfFull();
                }
                remaining -= toCopy;
                off += toCopy;
            }
            size += len;
        }

        /**
         * A second close does nothing; the last partial segment goes to the tail or a page via
         * flushBuffer, then the total size is stored, and later writes throw IOException.
         */
        public void close() {
            if (closed)
                return;
            closed = true;
            flushBuffer(buffer, offset, chain);
            setSize(size);
        }
    }

}
