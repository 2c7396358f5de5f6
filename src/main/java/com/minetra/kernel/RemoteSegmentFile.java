/*
 * Represents a data file behind a remote session, identified by a page id; names, sizes and the
 * segment reference are all fetched from the session using that id.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;

final class RemoteSegmentFile extends AbstractDataFile {
    private final RemoteSession session;
    private final long pageId;

    RemoteSegmentFile(RemoteSession ses, long id) {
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
        // Equal objects share both session and page id, so their hashes always match.
        return session.hashCode() + Server.getFileNumber(pageId);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof RemoteSegmentFile) {
            RemoteSegmentFile df = (RemoteSegmentFile) o;
            // The session is compared by identity, so the same page id reached through two
            // sessions gives two unequal files.
            if (df.pageId == pageId && df.session == session) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public String getFileName() {
        return session.getFileNameForPageid(pageId, false);
    }

    @Override
    public String getPathName() {
        // Differs from getFileName only in the flag passed to the session.
        return session.getFileNameForPageid(pageId, true);
    }

    @Override
    public MinetraSegmentIf getSegment() {
        // A new reference object is created on each call.
        return new PageidSegmentRef(session, pageId);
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
