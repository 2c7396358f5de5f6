/*
 * Implements RandomAccessSource by passing each call straight to one RandomAccessFile. File
 * position, the byte order of readInt and readLong, and end-of-file behavior are therefore those
 * of RandomAccessFile. The file is opened in the public constructor and stays open until close.
 */
package com.minetra.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * Wraps around a {@link RandomAccessFile} to allow us to specify {@link RandomAccessSource}.
 *
 */
public class RandomAccessFileWrapper implements RandomAccessSource {
	/**
	 * Owned by this wrapper: close closes it, and getChannel hands out its channel, whose position
	 * is shared with the file pointer.
	 */
	private final RandomAccessFile file;

	private RandomAccessFileWrapper(RandomAccessFile raf) {
		this.file = raf;
	}
	
	public RandomAccessFileWrapper(File file, String mode) throws FileNotFoundException {
		// mode takes RandomAccessFile modes such as "r" or "rw". An invalid mode throws
		// IllegalArgumentException, and a file that cannot be opened throws FileNotFoundException.
		this(new RandomAccessFile(file, mode));
	}

	@Override
	public void close() throws IOException {
		file.close();
	}

	@Override
	public int read(byte[] b) throws IOException {
		return file.read(b);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return file.read(b, off, len);
	}

	@Override
	public void seek(long pos) throws IOException {
		file.seek(pos);
	}

	@Override
	public long length() throws IOException {
		return file.length();
	}

	@Override
	public void setLength(long newLength) throws IOException {
		file.setLength(newLength);
	}
	
	@Override
	public long getFilePointer() throws IOException {
		return file.getFilePointer();
	}

	@Override
	public FileChannel getChannel() {
		return file.getChannel();
	}

	@Override
	public int readInt() throws IOException {
		return file.readInt();
	}

	@Override
	public long readLong() throws IOException {
		return file.readLong();
	}
	
	@Override
	public void write(byte[] b) throws IOException {
		file.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		file.write(b, off, len);
	}

	@Override
	public int skipBytes(int n) throws IOException {
		// May skip fewer than n bytes, for example at end of file; the returned count tells how
		// many were skipped.
		return file.skipBytes(n);
	}

	@Override
	public void writeByte(int v) throws IOException {
		file.writeByte(v);		
	}

	@Override
	public void writeInt(int v) throws IOException {
		file.writeInt(v);		
	}
	
	@Override
	public void writeLong(long v) throws IOException {
		file.writeLong(v);		
	}

	@Override
	public void readFully(byte[] b) throws IOException {
		file.readFully(b);
	}
}
