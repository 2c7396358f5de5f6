/*
 * Exposes a sub-index kept as a FileTable inside the database. Only the packed node id is stored,
 * and getDirObj resolves the table again on each call through loadDirObj. loadDirObj splits the
 * node id into a page id and a slot, fetches that page from the session and wraps the table at
 * that slot. Opening a directory, deleting and sizing all work on the table found this way.
 */
package com.minetra.lucene.executor;

import com.minetra.core.StoredObject;
import com.minetra.error.MinetraException;
import com.minetra.kernel.LocalSegment;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.store.FileTable;
import com.minetra.lucene.store.MinetraLuceneDirectory;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NoLockFactory;

/**
 * A sub-index stored inside the database as a FileTable, located by a node id that packs a page id
 * and a slot.
 */
public class SegmentBasedLuceneIndexEntry extends LuceneIndexEntry {
    /**
     * Packs both the page id and the slot; StoredObject.getPageidFromPS and getSlotFromPS take
     * them apart again.
     */
    private final long dirObjNodeid;

    public SegmentBasedLuceneIndexEntry(String entryName, long dirObjNodeid) {
        super(entryName);
        this.dirObjNodeid = dirObjNodeid;
    }

    @Override
    public synchronized Directory openDirectory(Session session, ExternalIndexDescriptor liCtx, Session.LoggingOptions options, boolean isShallowCopy) {
        try {
            final FileTable dirObj = getDirObj(session);
            // The logging options and the shallow-copy flag are passed to the directory unchanged.
            final Directory dirImpl = new MinetraLuceneDirectory(dirObj, options, isShallowCopy, liCtx);
            // Turns off Lucene's own locking for this directory.
            dirImpl.setLockFactory(NoLockFactory.getNoLockFactory());
            return dirImpl;
        } catch (IOException ioe) {
            // Turns the checked IOException into a MinetraException with IO_ERROR, so callers of
            // openDirectory need not declare it.
            throw new MinetraException(MinetraException.IO_ERROR, ioe);
        }
    }

    public FileTable getDirObj(Session session) {
        return loadDirObj(session, dirObjNodeid);
    }

    @Override
    public Collection<String> delete(TransactionSession session, Set<String> indexSegmentIds) {
        LOGGER.debug("delete index entry: {}", this);
        // Returns whatever removeBlobs gives back for the given segment ids, where the file-based
        // entry returns an empty list.
        return getDirObj(session).removeBlobs(indexSegmentIds);
    }

    @Override
    public long computeSize(Session session) {
        // Takes the total size recorded by the table instead of adding up each stored file.
        return getDirObj(session).getTotalSize();
    }

    /**
     * Static, so a caller that holds only a node id can load the table without an entry object.
     */
    public static FileTable loadDirObj(Session session, long dirNodeid) {
        long pageid = StoredObject.getPageidFromPS(dirNodeid);
        Page page = session.getPage(pageid);
        int slot = StoredObject.getSlotFromPS(dirNodeid);
        return FileTable.wrapAt(page, slot);
    }


    public long getDirObjNodeid() {
        return dirObjNodeid;
    }
    /**
     * This is the segment of the page that holds the directory object.
     */
    public LocalSegment getSegment(TransactionSession session) {
        return session.getSegmentRefForPage(StoredObject.getPageidFromPS(dirObjNodeid));
    }

    @Override
    public SubIndexType getSubIndexType() {
        return SubIndexType.SEGMENT_BASED;
    }

    /**
     * Gives 0 for any entry that is not segment-based.
     */
    public static long toDirObjNodeid(LuceneIndexEntry entry) {
        if (entry.getSubIndexType() == SubIndexType.SEGMENT_BASED) {
            return ((SegmentBasedLuceneIndexEntry) entry).dirObjNodeid;
        } else {
            return 0;
        }
    }
}
