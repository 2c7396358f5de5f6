/*
 * Resolves a sub-index whose Lucene files live in a directory object stored in the database,
 * located by one node id. Each call to getDirectory, delete or getSubIndexSize rebuilds that
 * object from its page through the given session via getDirectoryObjectInternal, so no page or
 * object is held between calls. getDirectory then wraps the object in an LIDirectoryImpl for
 * Lucene.
 */
package com.minetra.lucene.executor;

import com.minetra.core.StoredObject;
import com.minetra.error.MinetraException;
import com.minetra.kernel.LocalSegment;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;
import com.minetra.lucene.LIContext;
import com.minetra.lucene.store.LIDirectoryImpl;
import com.minetra.lucene.store.LIDirectoryObject;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NoLockFactory;

public class LuceneSegmentIndexEntry extends LuceneIndexEntry {

	/**
	 * Holds both the page id and the slot of the directory object; StoredObject splits it whenever
	 * the object is needed.
	 */
	private final long dirObjNodeid; // DirectoryObject

	public LuceneSegmentIndexEntry(String entryName, long dirObjNodeid) {
		super(entryName);
		this.dirObjNodeid = dirObjNodeid;
	}

	@Override
	public synchronized Directory getDirectory(Session session, LIContext liCtx, Session.LoggingOptions options, boolean isShallowCopy) {
		Directory dirImpl;
		try {
			LIDirectoryObject dirObj = getDirectoryObject(session);
			dirImpl = new LIDirectoryImpl(dirObj, options, isShallowCopy, liCtx);
			// With this factory Lucene takes no locks of its own on this directory.
			dirImpl.setLockFactory(NoLockFactory.getNoLockFactory());
		} catch (IOException ioe) {
			// Lucene's checked IOException is rethrown as an MinetraException with code 2006.
			throw new MinetraException(2006, ioe);
		}
		return dirImpl;
	}

	public LIDirectoryObject getDirectoryObject(Session session) {
		return getDirectoryObjectInternal(session, dirObjNodeid);
	}
	
	@Override
	public Collection<String> delete(TransactionSession session, Set<String> indexSegmentIds) {
		LOGGER.debug("delete index entry: {}", this);
		return getDirectoryObject(session).delete(indexSegmentIds);
	}

	@Override
	public long getSubIndexSize(Session session) {
		return getDirectoryObject(session).getDirectorySize();
	}

	/**
	 * Splits the node id into page id and slot, loads the page through the session and reads the
	 * directory object at that slot.
	 */
	public static LIDirectoryObject getDirectoryObjectInternal(Session session, long dirNodeid) {
		long pageid = StoredObject.getPageidFromPS(dirNodeid);
		Page page = session.getPage(pageid);
		int slot = StoredObject.getSlotFromPS(dirNodeid);

		LIDirectoryObject dirObj = LIDirectoryObject.newLIDirectoryObject(page, slot);
		return dirObj;
	}

	public long getDirectoryObjectNodeid() {
		return dirObjNodeid;
	}

	/**
	 * Only the page-id part of the node id is used to find the owning segment.
	 */
	public LocalSegment getSubIndexSegment(TransactionSession session) {
		long pageid = StoredObject.getPageidFromPS(dirObjNodeid);
		return session.getSegmentRef(pageid);
	}

	@Override
	public SubIndexType getEntryType() {
		return SubIndexType.SEGMENT_BASED;
	}
	
	/**
	 * Returns 0 for any entry that is not segment based; the type check guards the cast.
	 */
	public static long getDirObjectNodeid(LuceneIndexEntry entry) {
		if (entry.getEntryType() == SubIndexType.SEGMENT_BASED) {
			LuceneSegmentIndexEntry segmentEntry = (LuceneSegmentIndexEntry)entry;
			return segmentEntry.dirObjNodeid;
		}
		return 0L;
	}
}
