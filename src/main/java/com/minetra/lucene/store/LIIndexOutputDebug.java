/*
 * Writes index data to the blob as LIIndexOutput does, and copies every flushed buffer into a new
 * temp file registered with the server under the blob's page and slot. LIIndexInputTmpFiles and
 * LIIndexInputDebug can read that file later. Before each flush it checks that the blob and temp
 * positions match. After the write it reopens the blob by name, reads the written range back, and
 * throws MinetraException if the read position or the bytes differ. Seek and close go to both
 * targets, and length() throws when their lengths disagree.
 */
package com.minetra.lucene.store;

import com.minetra.core.util.MinetraBlobBase;
import com.minetra.error.MinetraException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * IndexOutput that makes a backup of all data and compares freshly loaded data with the data in the temp file/
 */
public class LIIndexOutputDebug extends LIIndexOutput {
    
    private final RandomAccessFile tempRAF;
    private final LIBlob blob;
    /**
     * Kept so that flushBuffer can open a fresh input stream on the same named blob entry.
     */
    private final String fileName;

    public LIIndexOutputDebug(LIBlob file, String name) throws IOException {
        super(file, name);
        blob = file;
        fileName = name;
        // The name is used as the temp file prefix; File.createTempFile rejects prefixes shorter
        // than three characters with IllegalArgumentException.
        File tempFile = File.createTempFile(name, null);
        tempFile.deleteOnExit();
        // Registering the file by page and slot is what lets getTempRAF find it later.
        file.getSession().getServer().registerNodeFile(file.getPageAndSlot(), tempFile);
        tempRAF = new RandomAccessFile(tempFile, "rw");
    }
    
    @Override
    protected void flushBuffer(byte[] b, int offset, int len) throws IOException {
        long blobPosition = writer.getCurrentPosition();
        long tempPosition = tempRAF.getFilePointer();
        // Both targets must be at the same offset before writing, otherwise the copy would hold
        // the bytes at a different place than the blob.
        if (blobPosition != tempPosition)  {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "positions in blob and temp are different, blobPos=" + String.valueOf(blobPosition) + " tempPos=" + String.valueOf(tempPosition));
        }
        
        super.flushBuffer(b, offset, len);
        // The temp file is written only after the blob write succeeds, so a failed blob write
        // leaves the temp file unchanged.
        tempRAF.write(b, offset, len);
        
        MinetraBlobBase.MinetraBlobInputStream inputStream = blob.getInputStream(fileName);
        // Reads back exactly the range just written, starting at the position recorded before the
        // write.
        inputStream.seek(blobPosition);
        byte[] readBlobBuffer = new byte[len];
        byte[] blobBuffer = new byte[len];
        inputStream.read(readBlobBuffer,0, len);
        long readPosition = inputStream.getCurrentPosition();
        long writePosition = writer.getCurrentPosition();
        // Closed before the checks below, so a mismatch exception does not leave the stream open.
        inputStream.close();
        
        System.arraycopy(b, offset, blobBuffer, 0, len);
        
        // After reading len bytes from blobPosition, both positions should be blobPosition + len;
        // for example, 1024 + 512 gives 1536 for each.
        if (readPosition != writePosition)  {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "positions in blob are different, readPos=" + String.valueOf(readPosition) + " writePos=" + String.valueOf(writePosition));
        }

        if (!Arrays.equals(readBlobBuffer, blobBuffer)) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "bytes are not equal, name=" + fileName + " bytes: \n" + Arrays.toString(blobBuffer) + "\n"  + Arrays.toString(readBlobBuffer));
        }

    }

    @Override
    public void seek(long pos) throws IOException {
        super.seek(pos);
        // super.seek flushes pending bytes through flushBuffer at the old offset first, and only
        // then is the temp file moved.
        tempRAF.seek(pos);
    }

    @Override
    public void close() throws IOException {
        super.close();
        // The superclass close flushes the remaining buffer through flushBuffer, which still
        // writes to tempRAF, so tempRAF must be closed after it.
        tempRAF.close();
    }

    @Override
    public long length() throws IOException {
        // Both lengths count only flushed bytes, so unflushed buffer contents do not affect this
        // check.
        final long blobLength = writer.getLength();
        final long tempFileLength = tempRAF.length();
        // The blob and the temp file must agree on length, or MinetraException is thrown.
        if (tempFileLength != blobLength) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "length is not correct", String.valueOf(blobLength),  String.valueOf(tempFileLength));
        }
        return blobLength;
    }

}
