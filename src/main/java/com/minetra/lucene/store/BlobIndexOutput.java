/*
 * Lucene index output that hands each buffered chunk to the blob's write stream for the given
 * name. Seek moves the Lucene buffer and the blob stream together, and the length is read from the
 * blob stream, not the buffer.
 */
package com.minetra.lucene.store;

import java.io.IOException;

import com.minetra.core.util.PagedBlob;

import org.apache.lucene.store.BufferedIndexOutput;

public class BlobIndexOutput extends BufferedIndexOutput {

	protected final PagedBlob.WriteStream blobOutput;

	public BlobIndexOutput(Blob file, String name) {
		blobOutput = file.openOutputStream(name);
	}

	@Override
	protected void flushBuffer(byte[] b, int offset, int len) throws IOException {
		if (blobOutput.write(b, offset, len) == -1) {
			throw new IOException("could not write to lucene file");
		}
	}

	@Override
	public void seek(long pos) throws IOException {
		super.seek(pos);
		blobOutput.seek(pos);
	}

	@Override
	public void close() throws IOException {
		super.close();
	}

	@Override
	public long length() throws IOException {
		return blobOutput.getLength();
	}

}
