package com.minetra.xDB_10_5_11;

import com.minetra.kernel.NameCodeTree;
import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;

/**
 * Log record that stores the contents of a page.
 */
public final class PageContentsLog extends RootPageLogRecord {
    private static final byte PAGE_CONTENTS_TYPE = 31;

    private static final int PAGE_CONTENTS_HEADER_SIZE = 31;
    /**
     * The 2-byte length of the logged contents sits at 31; the page bytes start at 33.
     */
    private static final int PAGE_CONTENTS_DATA_OFFSET = PAGE_CONTENTS_HEADER_SIZE + 2;

    /*
     * Write a LOG_PAGE_CONTENTS record.
     */
    public static long logPageWrite(final TransactionSession session, final long newpageid, final long rootpage, final byte[] newpagecontents, final long prevLSN) {
        final String segmId = session.getSegmentRef(newpageid).getId();
        // The dropped check uses the target page's segment, not the root page's.
        if (session.isNoLoggingSegment(segmId)) // the segment has already been destroyed
            return session.getLastLsn();

        final int size = PAGE_CONTENTS_DATA_OFFSET + newpagecontents.length;
        final byte log[] = session.getLogRecordBuffer(size);
        setType(log, PAGE_CONTENTS_TYPE);
        setPrevLsn(log, prevLSN);
         // Store the data in the page that the data goes into, not in the root page.
        setPageId(log, newpageid);
        setRootPage(log, rootpage);
        // the first 19 bytes of the page are not logged
        Page.writeShort(log, PAGE_CONTENTS_HEADER_SIZE, newpagecontents.length - 19);
        System.arraycopy(newpagecontents, 19, log, PAGE_CONTENTS_DATA_OFFSET, newpagecontents.length - 19);

        return appendRecord(log, size, session, newpageid);
    }

    @Override
    int getType() {
        return PAGE_CONTENTS_TYPE;
    }

    /*
     * Set the contents of a page.
     */
    @Override
    void redoPage(final TransactionSession session, final byte[] record, final long lsn, final long pageid) {
        final long rootpage = getRootPage(record);
        final int len = Page.readUnsignedShort(record, PAGE_CONTENTS_HEADER_SIZE);
        // Only the logged tail of the page is rebuilt here, without the 19 skipped leading bytes.
        final byte[] newpagecontents = new byte[len];
        System.arraycopy(record, PAGE_CONTENTS_DATA_OFFSET, newpagecontents, 0, len);
        (new NameCodeTree(session, rootpage)).redoSplitRoot(pageid, newpagecontents, lsn);
    }
}
