/*
 * Runs every seek and read of BlobIndexInput against a second source opened on the same blob and
 * compares the results before the bytes reach Lucene's buffer. The second source's length is
 * captured once and checked against the blob length on each length() call. Clones share the second
 * source with the input they came from, so only that input closes it.
 */
package com.minetra.lucene.store;

import com.minetra.error.MinetraException;
import com.minetra.util.RandomAccessSource;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.store.BufferedIndexInput;

/**
 * Reads every chunk both from the blob and from the RandomAccessSource that TempBlobFiles opens
 * for the same blob. It throws MinetraException 2 when the byte counts or the bytes differ.
 */
public class VerifyingIndexInput extends BlobIndexInput {

    private final RandomAccessSource tempStream;

    /**
     * Length of the second source at construction, compared on every length() call.
     */
    private final long expectedLength;

    /**
     * Set only on clones, since they share tempStream with the original through the shallow copy.
     */
    private boolean cloned;

    public VerifyingIndexInput(Blob file, String name, int bufferSize, int chunkSize, MinetraLuceneDirectory ownerDir) throws IOException {
        super(file, name, bufferSize, chunkSize, ownerDir);
        // Opened after super has opened the blob stream, so a failure here leaves that stream
        // open.
        tempStream = BlobIndexInput2.openFile(file);
        expectedLength = tempStream.length();
    }

    @Override
    void seekStream(long position) throws IOException {
        super.seekStream(position);
        // Clones share tempStream and its position, so it is moved to the requested position
        // before every read.
        if (position != tempStream.getFilePointer()) {
            tempStream.seek(position);
        }
    }

    @Override
    int readStream(byte[] b, int offset, int len) throws IOException {
        int dataLen = super.readStream(b, offset, len);
        // A fresh buffer for each read keeps the second source's bytes apart from Lucene's buffer.
        byte[] tempBuffer = new byte[len];
        int tempLen = tempStream.read(tempBuffer, 0, len);
        if (dataLen != tempLen) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "number of read bytes are not equal", String.valueOf(dataLen), String.valueOf(tempLen));
        } else {
            byte[] dataBuffer = new byte[len];
            // Copies exactly len bytes of what the blob read wrote so both arrays can be compared
            // whole.
            System.arraycopy(b, offset, dataBuffer, 0, len);
            if (!Arrays.equals(dataBuffer, tempBuffer)) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "bytes are not equal, name=" + fileName + " bytes: \n" + Arrays.toString(dataBuffer) + "\n" + Arrays.toString(tempBuffer));
            }
        }
        return dataLen;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // Only the original closes the shared source; closing a clone leaves it open for the
        // others.
        if (!cloned)
            tempStream.close();
    }

    @Override
    public BufferedIndexInput clone() {
        VerifyingIndexInput clone = (VerifyingIndexInput) super.clone();
        // The blob stream and blob were already replaced by BlobIndexInput.clone, so only the flag
        // is set here.
        clone.cloned = true;
        return clone;
    }

    @Override
    public long length() {
        // The blob length was fixed when the blob stream was opened.
        long dataLength = super.length();
        if (expectedLength != dataLength) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "lengths are not equal: blob: " + String.valueOf(dataLength) + " temp: " + String.valueOf(expectedLength));
        } else {
            return dataLength;
        }

    }


}
