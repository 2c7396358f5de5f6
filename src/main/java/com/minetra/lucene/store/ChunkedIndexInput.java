/*
 * Splits each buffer fill that BufferedIndexInput asks for into reads of at most a fixed chunk
 * size, which are handed to a subclass through seekStream and readStream. The subclass must call
 * setLength before length() is used. A failed read or an out-of-memory error during the loop is
 * turned into an exception that names the chunk size.
 */
package com.minetra.lucene.store;

import java.io.IOException;

import org.apache.lucene.store.BufferedIndexInput;

/**
 * A BufferedIndexInput that reads its data in chunks of a fixed size,
 * to reduce the effect of the Sun VM bug on large reads.
 */
abstract class ChunkedIndexInput extends BufferedIndexInput {

    /**
     * Kept because the superclass does not pass its resource name back; subclasses use it to
     * reopen streams.
     */
    protected String fileName;

    private final int readChunkSize;

    private long length;

    public ChunkedIndexInput(String name, int bufferSize, int chunkSize) {
        super(name, bufferSize);
        this.fileName = name;
        this.readChunkSize = chunkSize;
    }

    void setLength(long len) {
        this.length = len;
    }

    abstract void seekStream(long position) throws IOException;

    abstract int readStream(byte[] b, int offset, int len) throws IOException;

    protected void readInternal(byte[] b, int offset, int len) throws IOException {
        // Inside readInternal the file pointer is where Lucene wants the buffer filled, so the
        // subclass stream is positioned there once before the loop.
        long position = getFilePointer();
        seekStream(position);
        int total = 0;
        try {
            do {
                int readLength;
                // The last chunk is cut to what is left, e.g. len 20000 with chunk size 8192 asks
                // for 8192, 8192, then 3616, assuming each read returns all that was asked.
                if (total + readChunkSize > len) {
                    readLength = len - total;
                } else {
                    readLength = readChunkSize;
                }
                int readCount = readStream(b, offset + total, readLength);
                // A short read is retried for the rest; only -1 ends the loop early, and it does
                // so with an IOException.
                if (readCount == -1) {
                    throw new IOException("read past EOF");
                } else {
                    total += readCount;
                }
            } while (total < len);
        } catch (OutOfMemoryError e) {
            // The original error becomes the cause so its stack trace is kept.
            OutOfMemoryError outOfMemoryError = new OutOfMemoryError("OutOfMemoryError likely caused by the Sun VM Bug described in https://issues.apache.org/jira/browse/LUCENE-1566; try calling FSDirectory.setReadChunkSize with a a value smaller than the current chunks size (" + readChunkSize + ")");
            outOfMemoryError.initCause(e);
            throw outOfMemoryError;
        }
    }

    /**
     * Positioning happens lazily in readInternal, so a Lucene seek only moves the buffer pointer.
     */
    protected void seekInternal(long pos) throws IOException {
        // do nothing!
    }

    @Override
    public long length() {
        return length;
    }
}
