/*
 * Represents one data file of a remote session, named by a page id. Names, sizes and the owning
 * segment are fetched from the session with that id each time they are asked for.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;

/** A file of a RemoteSession, identified by a page id. */
final class FileEntry extends AbstractDataFile {

	private final RemoteSession session;
	private final long pageId;

	FileEntry(RemoteSession ses, long id) {
		session = ses;
		pageId = id;
	}

	@Override
    public MinetraSessionIf getSession() {
		return session;
	}

	@Override
    public long getLength() {
		return pageId;
	}

	@Override
    public int hashCode() {
		// Combines the session hash with the file number of the page id; entries that are equal
		// share both, so their hashes match.
		return session.hashCode() + Server.getFileNumber(pageId);
	}

	@Override
    public boolean equals(Object o) {
		if (o instanceof FileEntry) {
			FileEntry other = (FileEntry)o;
			return other.pageId == pageId && other.session == session;
		}
		else {
			return false;
		}
	}

	@Override
    public String getFileName() {
		return session.getFileNameForPageid(pageId, false);
	}
	@Override
    public String getPathName() {
		return session.getFileNameForPageid(pageId, true);
	}

	@Override
    public MinetraSegmentIf getSegment() {
		// Creates a new PageSegmentRef on every call, so two calls return distinct objects.
		return new PageSegmentRef(session, pageId);
	}

	@Override
    public long getMaxFileSize() {
		return session.getMaxFileSize(pageId);
	}

	@Override
    public void setMaxFileSize(long maxFileSize) {
		session.setMaxFileSize(pageId, maxFileSize);
	}

	@Override
    public long getCurrentFileSize() {
		return session.getCurrentFileSize(pageId);
	}
}
