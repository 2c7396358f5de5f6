/*
 * Reads index data from a blob through the superclass and reads the same bytes from the local temp
 * file that LIIndexInputTmpFiles.getTempRAF opens for that blob. Any difference in byte count,
 * content or total length throws MinetraException. Seeks are mirrored: after the superclass
 * positions the blob, the temp file is moved to the same offset. A clone is flagged so that
 * closing it leaves the temp file open, and only the instance built by the constructor closes it.
 */
package com.minetra.lucene.store;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * LIIndexInput that checks all input against equal methods in LIIndexInputTmpFiles. Use only for debugging.
 */
public class LIIndexInputDebug extends LIIndexInput {

    /**
     * Read-only handle on the temp file for the blob; every read and seek on the blob is repeated
     * on it.
     */
    private final RandomAccessFile tempRAF;
    private final long tempRAFLength;
    /**
     * True only on copies made by clone(); close() uses it to decide whether to close tempRAF.
     */
    private boolean isCloned;

    public LIIndexInputDebug(LIBlob file, String name, int bufferSize, int chunkSize, final LIDirectoryImpl ownerDir) throws IOException {
        super(file, name, bufferSize, chunkSize, ownerDir);
        this.tempRAF = LIIndexInputTmpFiles.getTempRAF(file);
        // Taken once at construction; length() compares every later blob length against this
        // value.
        tempRAFLength = tempRAF.length();
    }

    @Override
    void checkAndSetPositionInternal(long position) throws IOException {
        super.checkAndSetPositionInternal(position);

        // Seeks the temp file only when its pointer is not already at the requested offset, so
        // sequential reads need no extra seek.
        if (position != tempRAF.getFilePointer())
            this.tempRAF.seek(position);
    }

    @Override
    int readStreamData(byte[] b, int arrayStart, int length) throws IOException {
        // Reads the same range from the blob and the temp file. Any difference in byte count or
        // content throws MinetraException.
        int dataLen = super.readStreamData(b, arrayStart, length);

        byte[] tempBuffer = new byte[length];
        // RandomAccessFile.read returns -1 at end of file, so a temp file that ends early shows up
        // below as a count mismatch.
        int tempLen = tempRAF.read(tempBuffer, 0, length);

        if (dataLen != tempLen) {
            throw new MinetraException(2, "number of read bytes are not equal", String.valueOf(dataLen), String.valueOf(tempLen));
        }

        byte[] dataBuffer = new byte[length];
        // Copies the requested slice of the caller's array so that Arrays.equals can compare two
        // arrays of the same length.
        System.arraycopy(b, arrayStart, dataBuffer, 0, length);

        if (!Arrays.equals(dataBuffer, tempBuffer)) {
            throw new MinetraException(2, "bytes are not equal, name=" + fileName + " bytes: \n" + Arrays.toString(dataBuffer) + "\n" + Arrays.toString(tempBuffer));
        }

        return dataLen;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // A clone does not close the temp file, because the original still reads from it.
        if (!isCloned) {
            tempRAF.close();
        }
    }

    @Override
    public Object clone() {
        LIIndexInputDebug clone = (LIIndexInputDebug) super.clone();
        // Marks the copy so that its close() leaves the temp file open.
        clone.isCloned = true;
        return clone;
    }

    @Override
    public long length() {
        long dataLength = super.length();
        // Compares the live blob length with the temp file length recorded at construction.
        if (tempRAFLength != dataLength) {
            throw new MinetraException(2, "lengths are not equal: blob: " + String.valueOf(dataLength) + " temp: " + String.valueOf(tempRAFLength));
        }
        return dataLength;
    }
}
