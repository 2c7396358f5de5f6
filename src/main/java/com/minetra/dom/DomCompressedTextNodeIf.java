/*
 * Lets code read and rewrite compressed text content that is split in two parts: a main part
 * stored as a big string named by its id, and a tail of bytes kept in the node's own record, which
 * can be read in slices and can grow in place up to its free space.
 */
package com.minetra.dom;

import com.minetra.kernel.Session;

/**
 * A text or CDATA node whose content is stored compressed: a main part kept as a big string (by
 * its id) and a tail of compressed bytes kept in the node's own record.
 */
interface DomCompressedTextNodeIf {

    Session getSession();

    long getOwnerId();

    /**
     * The big-string id of the main part of the compressed content.
     */
    long getCompressedContentMainPart();

    void setCompressedContentMainPart(long mainPart);

    /**
     * The number of bytes in the tail.
     */
    int getCompressedContentTail();

    /**
     * Copies <code>length</code> bytes of the tail from <code>srcPos</code> into
     * <code>dest</code> at <code>destPos</code>; returns the number copied.
     */
    int getCompressedContentTail(int srcPos, byte[] dest, int destPos, int length);

    /**
     * The number of bytes the tail may still grow in place.
     */
    int getCompressedContentTailFreeSpace();

    void setCompressedContentTail(byte[] src, int srcPos, int len);
}
