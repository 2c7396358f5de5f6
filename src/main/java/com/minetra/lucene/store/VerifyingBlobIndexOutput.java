/*
 * Pairs the blob stream with a temp file registered as the blob's node file, so reads through the
 * server see the same bytes that were checked. Every flush and seek moves both targets together.
 */
package com.minetra.lucene.store;

import com.minetra.core.util.PagedBlob;
import com.minetra.error.MinetraException;
import com.minetra.util.RandomAccessFileWrapper;
import com.minetra.util.RandomAccessSource;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Writes every flushed chunk to both the blob and a local temp file, then reads the chunk back
 * from the blob. Any mismatch in position, bytes or length throws MinetraException.
 */
public class VerifyingBlobIndexOutput extends BlobIndexOutput {

	private final RandomAccessSource tempFile;
	private final Blob blobFile;
	private final String fileName;

	public VerifyingBlobIndexOutput(Blob file, String name) throws IOException {
		super(file, name);
		blobFile = file;
		fileName = name;
		File temp = File.createTempFile(name, null);
		temp.deleteOnExit();
		file.getSession().getServer().registerNodeFile(file.getPageAndSlot(), temp);
		tempFile = new RandomAccessFileWrapper(temp, "rw");
	}

	@Override
	protected void flushBuffer(byte[] b, int offset, int len) throws IOException {
		// Both targets must stand at the same offset before the chunk is written, or the two
		// copies would drift apart.
		long blobpos = blobOutput.getOffset();
		long atmppos = tempFile.getFilePointer();
		if (blobpos != atmppos) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR,
					"positions in blob and temp are different, blobPos=" + blobpos + " tempPos=" + atmppos);
		}
		super.flushBuffer(b, offset, len);
		tempFile.write(b, offset, len);

		// A new input stream is opened for each flush and placed at the chunk's start so the len
		// bytes just written can be read back.
		PagedBlob.BlobInputStream input = blobFile.openInputStream(fileName);
		input.seek(blobpos);

		byte[] expected = new byte[len];
		byte[] blob = new byte[len];

		// After the read, the read offset should equal the write offset: a 512-byte chunk written
		// at 1024 leaves both at 1536.
		input.read(expected, 0, len);
		long readpos = input.getOffset();
		long writepos = blobOutput.getOffset();
		input.close();
		// The written slice is copied into its own len-sized array because b may hold more than
		// len bytes starting at a nonzero offset, and Arrays.equals compares whole arrays.
		System.arraycopy(b, offset, blob, 0, len);
		if (readpos != writepos) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR,
					"positions in blob are different, readPos=" + readpos + " writePos=" + writepos);
		} else if (!Arrays.equals(expected, blob)) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR,
					"bytes are not equal, name=" + fileName + " bytes: \n"
							+ Arrays.toString(blob) + "\n" + Arrays.toString(expected));

		}
	}

	@Override
	public void seek(long pos) throws IOException {
		super.seek(pos);
		tempFile.seek(pos);
	}

	@Override
	public void close() throws IOException {
		// The superclass close flushes the last buffer through the checking flushBuffer, so that
		// chunk is still checked and written to the temp file before the file is closed.
		super.close();
		tempFile.close();
	}

	@Override
	public long length() throws IOException {
		// The two lengths are compared on every call, so a mismatch is thrown whenever the length
		// is asked for.
		long blobLength = blobOutput.getLength();
		long tempLength = tempFile.length();
		if (tempLength != blobLength) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR,
					"length is not correct", String.valueOf(blobLength), String.valueOf(tempLength));
		}
		return blobLength;
	}

}
