/*
 * Binds one SegmentFile to the TransactionSession using it. Name, path, segment and size queries
 * are answered from the file, and the one change, the maximum size, is routed through the session.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.File;

/**
 * A FileHandle is used to modify a file from within a session.
 */

public final class FileHandle extends AbstractDataFile
{
    private final SegmentFile file;

    private final TransactionSession session;

    FileHandle(final SegmentFile file, final TransactionSession session) {
        this.file = file;
        this.session = session;
    }

    private Server getServer() {
        return session.getServer();
    }

    public MinetraSessionIf getSession() {
        return session;
    }

    public long getLength() {
        return file.getHeaderId();
    }

    public int hashCode() {
        return file.hashCode();
    }

    /**
     * Two handles are equal only when they share the same file and the same session object;
     * hashCode uses the file alone, which stays consistent with this.
     */
    public boolean equals(final Object obj) {
        if (obj instanceof FileHandle) {
            final FileHandle fileHandle = (FileHandle) obj;
            return fileHandle.file == file && fileHandle.session == session;
        } else {
            return false;
        }
    }

    public String getFileName() {
        return file.getFileName();
    }

    /**
     * Returns the directory part of the file's path: /db/data.seg gives /db, while a bare name
     * such as data.seg has no parent and gives null.
     */
    public String getPathName() {
        final String path = file.getPath();
        final File pathFile = new File(path);
        final File parent = pathFile.getParentFile();
        if (parent == null) {
            return null;
        } else {
            return parent.getPath();
        }
    }

    public MinetraSegmentIf getSegment() {
        return new LocalSegment(file.getSegment(), session);
    }

    public SegmentFile getFile() {
        return file;
    }

    public long getMaxFileSize() {
        return file.getMaxFileSize();
    }

    public void setMaxFileSize(final long maxFileSize) {
        file.setMaxFileSize(session, maxFileSize);
    }

    /**
     * Size is the page count times the page size; for example, 10 pages of 8192 bytes give 81920.
     */
    public long getCurrentFileSize() {
        return file.getPageCount() * getServer().getPageSize();
    }
}
