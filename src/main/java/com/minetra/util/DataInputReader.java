/*
 * Wraps a DataInputStream and forwards its DataInput and InputStream methods straight to it, with
 * two exceptions that decode the format written by DataOutputWriter. readUTF rebuilds a string
 * from one or more writeUTF pieces, each starting with a marker character: '1' means another piece
 * follows and '0' marks the last one. readDateRange reads an optional pair of dates. Values must
 * be read in the same order and with the same methods used to write them, because the stream
 * carries no type information.
 */
package com.minetra.util;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * This object wraps a DataInputStream. Strings that were written in pieces are joined again when read.
 */
public final class DataInputReader extends InputStream implements DataInput {

	/**
	 * Shared by all delegating methods; closing this reader also closes this stream.
	 */
	private final DataInputStream dataInput;

	public DataInputReader(DataInputStream input) {
		dataInput = input;
	}


	@Override
	public boolean readBoolean() throws IOException {
		return dataInput.readBoolean();
	}

	@Override
	public byte readByte() throws IOException {
		return dataInput.readByte();
	}

	@Override
	public char readChar() throws IOException {
		return dataInput.readChar();
	}

	@Override
	public double readDouble() throws IOException {
		return dataInput.readDouble();
	}

	@Override
	public float readFloat() throws IOException {
		return dataInput.readFloat();
	}

	@Override
	public void readFully(byte[] b, int off, int len) throws IOException {
		dataInput.readFully(b, off, len);
	}

	@Override
	public void readFully(byte[] b) throws IOException {
		dataInput.readFully(b);
	}

	@Override
	public int readInt() throws IOException {
		return dataInput.readInt();
	}

	@Override
	@Deprecated
	public String readLine() throws IOException {
		return dataInput.readLine();
	}

	@Override
	public long readLong() throws IOException {
		return dataInput.readLong();
	}

	@Override
	public short readShort() throws IOException {
		return dataInput.readShort();
	}

	@Override
	public int readUnsignedByte() throws IOException {
		return dataInput.readUnsignedByte();
	}

	@Override
	public int readUnsignedShort() throws IOException {
		return dataInput.readUnsignedShort();
	}

	@Override
	public String readUTF() throws IOException {
		String s=dataInput.readUTF();
		// A piece whose marker is '0' is the whole string, so only the marker is removed; for
		// example "0abc" returns "abc".
		if ('0'==s.charAt(0)) return s.substring(1);
		
		// if the first character is '1' the string is more than readUTF can handle and continues
		StringBuilder sb=new StringBuilder(s.substring(1));
		// Keeps reading pieces until one has the '0' marker, removing each marker before
		// appending; for example "1ab", "1cd", "0e" give "abcde".
		do {
			s=dataInput.readUTF();
			sb.append(s.substring(1));
		} while ('0'!=s.charAt(0));
		return sb.toString();
	}

	@Override
	public int skipBytes(int n) throws IOException {
		return dataInput.skipBytes(n);
	}

	@Override
	public int read() throws IOException {
		return dataInput.read();
	}

	@Override
	public int read(byte[] b) throws IOException {
		return dataInput.read(b);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return dataInput.read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException {
		return dataInput.skip(n);
	}

	@Override
	public int available() throws IOException {
		return dataInput.available();
	}

	@Override
	public void close() throws IOException {
		dataInput.close();
	}

	@Override
	public synchronized void mark(int readlimit) {
		dataInput.mark(readlimit);
	}

	@Override
	public synchronized void reset() throws IOException {
		dataInput.reset();
	}

	@Override
	public boolean markSupported() {
		return dataInput.markSupported();
	}

	public ComparableRange<Date> readDateRange() throws IOException {
		// The flag says whether a range follows; if it is false nothing more is read and null is
		// returned, otherwise start and end follow as epoch-millisecond longs.
		boolean hasRange = dataInput.readBoolean();
		if (hasRange) {
			long dateStart = dataInput.readLong();
			long dateEnd = dataInput.readLong();
			return new ComparableRange<Date>(new Date(dateStart), new Date(dateEnd));
		} else {
			return null;
		}
	}

}
