/*
 * Leads back to its session and segment; the size limit can be changed with setMaxFileSize, while
 * the current size can only be read.
 */
package com.minetra.core.interfaces;

/**
 * A file of a segment, with its maximum size (0 for no limit) and current size in bytes.
 */
public interface MinetraFileIf {

    MinetraSessionIf getSession();

    String getFileName();

    String getPathName();

    MinetraSegmentIf getSegment();

    long getMaxFileSize();

    void setMaxFileSize(long maxFileSize);

    long getCurrentFileSize();
}
