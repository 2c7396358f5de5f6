/*
 * Writes a Lucene index file to a new local temp file and registers it with the server under the
 * blob's page and slot, which is where BlobIndexInput2 later opens it for reading. Buffered chunks
 * go straight to the file, and seek moves the buffer and the file together.
 */
package com.minetra.lucene.store;

import com.minetra.util.RandomAccessFileWrapper;
import com.minetra.util.RandomAccessSource;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.store.BufferedIndexOutput;

public class TempFileIndexOutput extends BufferedIndexOutput {

	private final RandomAccessSource tempFile;

	public TempFileIndexOutput(Blob file, String name) throws IOException {
		File temp = File.createTempFile(name, null);
		temp.deleteOnExit();
		file.getSession().getServer().registerNodeFile(file.getPageAndSlot(), temp);
		tempFile = new RandomAccessFileWrapper(temp, "rw");
	}

	@Override
	protected void flushBuffer(byte[] b, int offset, int len) throws IOException {
		tempFile.write(b, offset, len);
	}

	@Override
	public void seek(long pos) throws IOException {
		super.seek(pos);
		tempFile.seek(pos);
	}

	@Override
	public void close() throws IOException {
		// The superclass close flushes the remaining buffer through flushBuffer, so it must run
		// before the file is closed.
		super.close();
		tempFile.close();
	}

	@Override
	public long length() throws IOException {
		return tempFile.length();
	}

}
