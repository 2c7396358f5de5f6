/*
 * Defines binary storage for a library child: contents arrive from an input stream or through an
 * output stream that replaces them when closed, and leave as a stream or copied to a given stream.
 */
package com.minetra.dom.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A library child that holds binary contents instead of a document.
 */
public interface MinetraBlobNodeIf extends MinetraLibraryChildIf {

    /**
     * Replaces the contents with everything the stream yields.
     */
    void setContents(InputStream contents) throws IOException;

    /**
     * Returns a stream whose bytes replace the contents once it is closed.
     */
    OutputStream setContents();

    InputStream getContents();

    /**
     * The number of bytes of the contents.
     */
    long getSize();

    void writeTo(OutputStream out) throws IOException;
}
