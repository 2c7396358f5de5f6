/*
 * Serves index reads from the local temp file registered for a blob instead of from the blob
 * itself. The length is taken from that file once, at construction. getTempRAF finds the file
 * through the blob's session and server by page and slot, and LIIndexInputDebug uses it as well.
 * Clones are flagged so that only the original closes the file.
 */
package com.minetra.lucene.store;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * LIIndexInput that does not load the data from blobs but from temporary files.
 */
public class LIIndexInputTmpFiles extends LIIndexInputBase {

    private final RandomAccessFile tempRAF;
    /**
     * Set only on copies made by clone(); it keeps close() from closing the temp file the original
     * still uses.
     */
    private boolean isCloned;

    public LIIndexInputTmpFiles(LIBlob file, String name, int bufferSize, int chunkSize) throws IOException {
        super(name, bufferSize, chunkSize);
        this.tempRAF = getTempRAF(file);
        setLength(tempRAF.length());
    }

    static RandomAccessFile getTempRAF(LIBlob file) throws FileNotFoundException {
        // Opens the file read-only; if it does not exist, RandomAccessFile throws
        // FileNotFoundException, which is passed to the caller.
        final RandomAccessFile tempRAF;File tempFile = file.getSession().getServer().getLuceneFile(file.getPageAndSlot());
        tempRAF = new RandomAccessFile(tempFile, "r");
        return tempRAF;
    }

    @Override
    void checkAndSetPositionInternal(long position) throws IOException {
        // Seeks only when the file pointer differs, which avoids a seek on each sequential read.
        if (position != tempRAF.getFilePointer())
            this.tempRAF.seek(position);
    }

    @Override
    int readStreamData(byte[] b, int arrayStart, int length) throws IOException {
          // Returns the count that RandomAccessFile.read gives back, which is -1 at end of file.
          return tempRAF.read(b, arrayStart, length);
    }

    @Override
    public void close() throws IOException {
        if (!isCloned) {
            tempRAF.close();
        }
    }

    @Override
    public Object clone() {
        LIIndexInputTmpFiles clone = (LIIndexInputTmpFiles) super.clone();
        clone.isCloned = true;
        return clone;
    }
}
