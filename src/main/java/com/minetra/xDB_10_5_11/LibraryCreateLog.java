/*
 * Logs the creation of a library in a segment and rebuilds the library from the log.
 * logLibraryCreate writes a fixed part (parent, library id, options, child context, database page,
 * name length) and then the encoded name. initSegment is called from SegmentInitLog.applyRollback
 * after the segment's pages are discarded. It reads the fields back in the same order and
 * recreates the library, its name and its links to the parent. When the parent is zero, the
 * segment is only trimmed.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.StoredObject;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomLibraryChildContext;
import com.minetra.kernel.LocalSegment;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;
import com.minetra.kernel.TransactionSession;

/**
 * Log record for library creation.
 */
public class LibraryCreateLog extends SegmentInitLog {
    public static final int LIBRARY_CREATE_TYPE = 57;

    private static final int LIBRARY_PARENT_OFFSET = 24;
    private static final int LIBRARY_ID_OFFSET = LIBRARY_PARENT_OFFSET + 8;
    private static final int LIBRARY_OPTIONS_OFFSET = LIBRARY_ID_OFFSET + 8;
    private static final int LIBRARY_CONTEXT_OFFSET = LIBRARY_OPTIONS_OFFSET + 4;
    private static final int LIBRARY_DB_PAGE_OFFSET = LIBRARY_CONTEXT_OFFSET + 8;
    private static final int LIBRARY_NAME_LENGTH_OFFSET = LIBRARY_DB_PAGE_OFFSET + 7;
    private static final int LIBRARY_NAME_OFFSET = LIBRARY_NAME_LENGTH_OFFSET + 4;
    /**
     * The fields sit at 24, 32, 40, 44, 52 and 59, so the fixed part ends at 63, where the name
     * begins. A name that encodes to 10 bytes gives a 73-byte record.
     */
    private static final int LIBRARY_FIXED_SIZE = LIBRARY_NAME_OFFSET;

    /*
     * Write a LOG_LIBRARY_CREATE record.
     */
    public static long logLibraryCreate(final TransactionSession session, final long superid, final int options, final long libId, final long parent, final DomLibraryChildContext childContext, final String libName) {
        // The segment must not already have been initialized.
        final String segmId = session.getSegmentRef(superid).getId();
        assert !session.isNoLoggingSegment(segmId);

        // The encoded byte length, not the character count, sizes the record, and it is stored so
        // that initSegment knows where the name ends.
        final int libNameLength = Page.encodedLength(libName);
        final int size = LIBRARY_FIXED_SIZE + libNameLength;
        final byte log[] = session.getLogRecordBuffer(size);
        setType(log, LIBRARY_CREATE_TYPE);
        setPrevLsn(log, session.getLastLsn());
        setPageId(log, superid);

        Page.writeLong(log, LIBRARY_PARENT_OFFSET, parent);
        Page.writeLong(log, LIBRARY_ID_OFFSET, libId);
        Page.writeInt(log, LIBRARY_OPTIONS_OFFSET, options);
        // A null child context is logged as 0. initSegment only turns this value back into a
        // location when the parent library is not concurrent.
        Page.writeLong(log, LIBRARY_CONTEXT_OFFSET, (childContext != null ? childContext.getPageAndSlot() : 0L));
        // The session's current database page is recorded so that initSegment can make it the
        // primary database before it opens the parent's page.
        Page.pack7(log, LIBRARY_DB_PAGE_OFFSET, session.getDatabasePage());
        Page.writeInt(log, LIBRARY_NAME_LENGTH_OFFSET, libNameLength);
        Page.writeString(log, LIBRARY_NAME_OFFSET, libName);
        
        return appendRecord(log, size, session, superid);
    }

    @Override
    int getType() {
        return LIBRARY_CREATE_TYPE;
    }

    /*
     * Initialize the segment for a library.
     * Create the library and fill it in with the library data from the log record.
     */
    @Override
    void initSegment(final LocalSegment segment, final byte[] record) {
        final long parent = Page.readLong(record, LIBRARY_PARENT_OFFSET);
        final long libId = Page.readLong(record, LIBRARY_ID_OFFSET);
        final int options = Page.readInt(record, LIBRARY_OPTIONS_OFFSET);
        final long childContextPS = Page.readLong(record, LIBRARY_CONTEXT_OFFSET);
        final long dbPage = Page.readLong7(record, LIBRARY_DB_PAGE_OFFSET);
        final int libNameLength = Page.readInt(record, LIBRARY_NAME_LENGTH_OFFSET);
        final String libName = Page.decodeString(record, LIBRARY_NAME_OFFSET, LIBRARY_NAME_OFFSET + libNameLength);

        segment.trimPages(false);

        // The parent and the child context are page-and-slot values. StoredObject splits each into
        // a page id and a slot so the stored objects can be reopened from their pages.
        if (parent != 0) {
            final Session session = segment.getSession();
            session.setPrimaryDatabaseAndUser(dbPage, 0, null, false, true);
            final long pageid = StoredObject.getPageidFromPS(parent);
            final int slot = StoredObject.getSlotFromPS(parent);
            final Page page = session.getPage(pageid);
            final DomLibrary parentLib = DomLibrary.newDomLibrary(page, slot);

            final DomLibrary library = DomLibrary.createDomLibrary(segment, segment.getDatabase(), parentLib, libId, options);
            library.setName(libName);

            if (!parentLib.isConcurrent()) {
                // Link the library to its context node in the parent.
                assert childContextPS != 0;
                final long contextPageid = StoredObject.getPageidFromPS(childContextPS);
                final int contextSlot = StoredObject.getSlotFromPS(childContextPS);
                final DomLibraryChildContext childContext = DomLibraryChildContext.newDomLibraryChildContext(session.getPage(contextPageid), contextSlot);
                library.setLibraryChildContext(childContext);
            }
            // The parent reference is set whether or not the child context was linked.
            library.setParentLibraryRef(parentLib);
        }

    }
}
