/*
 * Writes index output only to a new temp file and never to the blob. The file is registered with
 * the server under the blob's page and slot so that LIIndexInputTmpFiles can open it for reading.
 * BufferedIndexOutput does the buffering, and each flushed buffer goes straight to the file at its
 * current pointer.
 */
package com.minetra.lucene.store;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.lucene.store.BufferedIndexOutput;

/**
 * IndexOutput that writes directly to temporary files instead of to the blob.
 */
public class LIIndexOutputTmpFiles extends BufferedIndexOutput {

    private final RandomAccessFile tempRAF;

    public LIIndexOutputTmpFiles(LIBlob file, String name) throws IOException {
        File tempFile = File.createTempFile(name, null);
        // The file is removed when the JVM exits normally.
        tempFile.deleteOnExit();
        file.getSession().getServer().registerNodeFile(file.getPageAndSlot(), tempFile);
        tempRAF = new RandomAccessFile(tempFile, "rw");
    }

    @Override
    protected void flushBuffer(byte[] b, int offset, int len) throws IOException {
        tempRAF.write(b, offset, len);
    }

    @Override
    public void seek(long pos) throws IOException {
        super.seek(pos);
        // super.seek flushes the buffer at the old pointer before the file pointer moves, which
        // keeps buffered bytes at their intended offset.
        tempRAF.seek(pos);
    }

    @Override
    public void close() throws IOException {
        super.close();
        // The superclass close flushes remaining bytes into the file, so the file has to stay open
        // until after that call.
        tempRAF.close();
    }

    public long length() throws IOException {
        // Reports only flushed bytes; data still in the buffer is not counted.
        return tempRAF.length();
    }
}
