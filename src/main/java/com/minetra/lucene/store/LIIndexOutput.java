/*
 * Buffers index output through Lucene's BufferedIndexOutput and writes each flushed buffer to a
 * blob write stream obtained by name from the blob. A seek moves both the buffered position and
 * the writer, and length() reports the writer's length.
 */
package com.minetra.lucene.store;

import com.minetra.core.util.MinetraBlobBase;

import java.io.IOException;

import org.apache.lucene.store.BufferedIndexOutput;

/**
 * IndexOutput that writes to a blob.
 *
 */
public class LIIndexOutput extends BufferedIndexOutput {
    
    protected final MinetraBlobBase.MinetraBlobWriteStream writer;

    public LIIndexOutput(LIBlob file, String name) {
        writer = file.getWriter(name);
    }
    
    
    @Override
    protected void flushBuffer(byte[] b, int offset, int len) throws IOException {
        // The writer signals failure by returning -1, and that result becomes an IOException.
        if (writer.write(b, offset, len) == -1) {
            throw new IOException("could not write to lucene file");
        }
    }

    @Override
    public void seek(long pos) throws IOException {
        // BufferedIndexOutput.seek flushes the pending buffer first, so those bytes reach the
        // writer at the old position before the writer is moved.
        super.seek(pos);
        writer.seek(pos);
    }

    @Override
    public void close() throws IOException {
        super.close();
    }

    /**
     * Counts only bytes already flushed to the writer; bytes still in the buffer are not included.
     */
    public long length() throws IOException {
        return writer.getLength();
    }
}
