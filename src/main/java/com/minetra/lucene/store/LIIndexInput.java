/*
 * Reads a Lucene index file from a blob's input stream, keeping the stream position across seeks
 * and reads. For a normal directory it notes the session's transaction id at open, and before each
 * seek or read it reopens the blob from its page-and-slot at the same position if the transaction
 * has changed. Clones get their own blob handle and stream at the current position.
 */
package com.minetra.lucene.store;

import com.minetra.core.util.MinetraBlobBase;
import com.minetra.kernel.Session;

import java.io.IOException;

import org.apache.lucene.store.FSDirectory;

public class LIIndexInput extends LIIndexInputBase 
{
    private MinetraBlobBase.MinetraBlobInputStream inputStream;
    private LIBlob blob;
    /**
     * The transaction id under which the current blob handle and stream were opened.
     */
    private long trid;
    private final LIDirectoryAbstract ownerDir;

    public LIIndexInput (LIBlob file, String name, LIDirectoryAbstract ownerDir) {
        // Uses a 1024-byte buffer and Lucene's default read chunk size.
        this (file, name, 1024, FSDirectory.DEFAULT_READ_CHUNK_SIZE, ownerDir);
    }
	public LIIndexInput (LIBlob file, String name, int bufferSize, int chunkSize, LIDirectoryAbstract dir)
	{
        super(name, bufferSize, chunkSize);
		inputStream = file.getInputStream(name);
		this.blob = file;
		this.trid = blob.getSession().getTransactionId();
		this.ownerDir = dir;
		setLength (inputStream.getLength());
	}
	
	@Override
    void checkAndSetPositionInternal(long pos) throws IOException{
		checkAndSetFieldsIfNecessary ();
		// Seeks only when the requested position differs from the stream's current one.
		if (pos != inputStream.getCurrentPosition())
			inputStream.seek (pos);
	}

	@Override
    int readStreamData(byte[] b, int offset, int len) throws IOException{
	    checkAndSetFieldsIfNecessary ();
		return inputStream.read (b, offset, len);
	}
	
	@Override
	public void close() throws IOException {
		inputStream.close ();
	}

    // reopens the blob stream at the same position when the session has moved to a new transaction
    private void checkAndSetFieldsIfNecessary () 
    {
        if (ownerDir.getDirectoryType () == LIDirectoryAbstract.DirectoryType.NORNAL_DIR){
            Session session = ((LIDirectoryImpl)ownerDir).getSession ();
            if (session.getTransactionId() != trid){
                long blobPS = blob.getPageAndSlot();
                long position = inputStream.getCurrentPosition();
                // The blob is reopened by page-and-slot through the current session, and the saved
                // position is restored on the new stream.
                blob = LIBlob.newLIBlob (session, blobPS);
                inputStream = blob.getInputStream (fileName);
                inputStream.seek(position);
                this.trid = session.getTransactionId();
            }
        }
    }
    @Override
    public Object clone () 
    {
        // The clone gets its own blob handle and stream, so reading from it does not move this
        // input's position.
        LIIndexInput clone = (LIIndexInput) super.clone ();
        Session session;
        if ( ownerDir.getDirectoryType () == LIDirectoryAbstract.DirectoryType.NORNAL_DIR){
        	session = ((LIDirectoryImpl)ownerDir).getSession ();
        }else{
        	session = blob.getSession ();
        }
        long blobPS = blob.getPageAndSlot ();
        clone.blob = LIBlob.newLIBlob (session, blobPS);
        clone.inputStream = clone.blob.getInputStream(fileName);
        clone.inputStream.seek(inputStream.getCurrentPosition());
        return clone;
    }

}
