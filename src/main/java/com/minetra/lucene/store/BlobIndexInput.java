/*
 * Feeds Lucene's buffered reads from a blob stream that belongs to a database session. Each seek
 * or read first calls refreshStream, which reopens the blob and moves the stream to the same
 * offset whenever the owning directory's session has moved to another transaction. Clones get
 * their own blob handle and stream, so closing one input leaves the others open.
 */
package com.minetra.lucene.store;

import com.minetra.core.util.PagedBlob;
import com.minetra.kernel.Session;

import java.io.IOException;

import org.apache.lucene.store.BufferedIndexInput;

/**
 * Buffer and chunk sizes, the chunk loop and the reported length come from ChunkedIndexInput; this
 * class only supplies positioning and reading on the blob stream.
 */
public class BlobIndexInput extends ChunkedIndexInput {

    /**
     * Replaced by refreshStream and clone; its offset is the position that carries over when the
     * stream is reopened.
     */
    private PagedBlob.BlobInputStream fileStream;

    private Blob blob;

    /**
     * Transaction the current blob handle was opened under, compared against the session on every
     * access.
     */
    private long transactionId;

    private final LIDirectoryAbstract directory;

    public BlobIndexInput(Blob file, String name, LIDirectoryAbstract ownerDir) {
                // Uses a 1024-byte buffer and 8192-byte read chunks.
                this(file,name,1024,8192, ownerDir);
        }

    /**
     * Expert: Create a new BlobIndexInput
     */
    public BlobIndexInput(Blob file, String name, int bufferSize, int chunkSize, LIDirectoryAbstract dir) {
        super(name, bufferSize, chunkSize);
        fileStream = file.openInputStream(name);
        this.blob = file;
        // Must be taken from the blob's session here so the first refreshStream call only reopens
        // if the transaction has changed since construction.
        transactionId = blob.getSession().getTransactionId(); 
        directory = dir;
        // The length is fixed at open time and is not updated when the stream is refreshed.
        setLength(fileStream.getLength());
    }

    @Override
    void seekStream(long position) throws IOException {
        refreshStream();
        // Skips the seek when the stream is already at the position, as it is after a sequential
        // read.
        if (position != fileStream.getOffset()) {
            fileStream.seek(position);
        }
    }

    @Override
    int readStream(byte[] b, int offset, int len) throws IOException {
        refreshStream();
        return fileStream.read(b, offset, len);
    }

    @Override
    public void close() throws IOException {
        fileStream.close();
    }

    //reopens the blob and its stream when the directory's session has moved to another transaction
    private void refreshStream() {
        // Only the normal directory type exposes a session that can change; for other types the
        // handle opened in the constructor is used as is.
        if(directory.getDirectoryType() == LIDirectoryAbstract.DirectoryType.NORNAL_DIR) {
            MinetraLuceneDirectory dir = (MinetraLuceneDirectory) directory; 
            Session s = dir.getSession();
            if(s.getTransactionId() != transactionId) {
                long blobPS = blob.getPageAndSlot(); 
                // The offset is read before the handle is replaced so the new stream can resume at
                // the same byte.
                long position = fileStream.getOffset();
                blob =  Blob.openBlob(s, blobPS);
                fileStream = blob.openInputStream(fileName);
                fileStream.seek(position);
                transactionId = s.getTransactionId();
            }
        }
    }

    @Override
    public BufferedIndexInput clone() {
        // super.clone copies fields shallowly, so the clone would share this stream without the
        // reassignments below; transactionId is inherited as is.
        BlobIndexInput clone = (BlobIndexInput) super.clone();
        Session session = directory.getDirectoryType() == LIDirectoryAbstract.DirectoryType.NORNAL_DIR ?
                ((MinetraLuceneDirectory) directory).getSession() : blob.getSession();
        long blobPS = this.blob.getPageAndSlot();
        clone.blob = Blob.openBlob(session, blobPS);  
        clone.fileStream = clone.blob.openInputStream(fileName);
        // The clone starts at this input's current stream offset, not at Lucene's buffered file
        // pointer.
        clone.fileStream.seek(this.fileStream.getOffset());
        return clone;
    }

}
