/*
 * Reads a Lucene index file from the local file the server keeps for the blob's page and slot,
 * opened read-only. The chunked superclass buffering calls seekStream and readStream. Clones share
 * the one open file, so only the instance that opened it closes it.
 */
package com.minetra.lucene.store;

import com.minetra.util.RandomAccessFileWrapper;
import com.minetra.util.RandomAccessSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.lucene.store.BufferedIndexInput;

public class BlobIndexInput2 extends ChunkedIndexInput {

	private final RandomAccessSource raf;

	/**
	 * Set only on copies made by clone, which then leave the shared file open on close.
	 */
	private boolean cloned;

	public BlobIndexInput2(Blob file, String name, int bufferSize, int parentChunkSize)
			throws IOException {
		super(name, bufferSize, parentChunkSize);
		raf = openFile(file);
		setLength(raf.length());
	}

	static RandomAccessSource openFile(Blob file)
			throws FileNotFoundException {
		File temp = file.getSession().getServer().getNodeFile(file.getPageAndSlot());
		return new RandomAccessFileWrapper(temp, "r");
	}

	@Override
	void seekStream(long pos) throws IOException {
		// Clones share one file pointer, so the real pointer is checked on each seek rather than a
		// remembered one, and the seek is skipped when it already matches.
		if (pos != raf.getFilePointer()) {
			raf.seek(pos);
		}
	}

	@Override
	int readStream(byte[] b, int offset, int len) throws IOException {
		return raf.read(b, offset, len);
	}

	@Override
	public void close() throws IOException {
		if (!cloned) {
			raf.close();
		}
	}

	@Override
	public BufferedIndexInput clone() {
		BlobIndexInput2 clone = (BlobIndexInput2) super.clone();
		clone.cloned = true;
		return clone;
	}
}
