/*
 * Declares the RandomAccessFile operations that callers use, so a source other than a file can
 * stand behind them. getChannel still returns a FileChannel.
 */
package com.minetra.util;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * A RandomAccessFile-like interface, so RandomAccessFile can be replaced
 * with some other implementation.
 *
 */
public interface RandomAccessSource extends Closeable {
	int read(byte[] b) throws IOException;

	int read(byte[] b, int off, int len) throws IOException;

	void seek(long pos) throws IOException;

	long length() throws IOException;

	void setLength(long newLength) throws IOException;
	
	long getFilePointer() throws IOException;

	FileChannel getChannel();
	
	void write(byte[] b) throws IOException;

	void write(byte[] b, int off, int len) throws IOException;

	void writeByte(int v) throws IOException;

	void writeInt(int v) throws IOException;
	
	void writeLong(long v) throws IOException;

	int readInt() throws IOException;

	long readLong() throws IOException;

	int skipBytes(int n) throws IOException;

	/**
	 * Unlike read, expected to fill the whole array or throw, as RandomAccessFileWrapper does
	 * through RandomAccessFile.readFully.
	 */
	void readFully(byte[] b) throws IOException;
	
}
