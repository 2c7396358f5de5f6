package com.minetra.util;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * This object wraps a DataOutputStream. Long strings are written in pieces.
 */
public final class DataOutputWriter extends OutputStream implements DataOutput {

	private final DataOutputStream dataOutput;

	public DataOutputWriter(DataOutputStream output) {
		this.dataOutput = output;
	}

	@Override
	public void writeByte(int v) throws IOException {
		dataOutput.writeByte(v);
	}

	@Override
	public void write(int b) throws IOException {
		dataOutput.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		dataOutput.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		dataOutput.write(b, off, len);
	}

	@Override
	public void writeBoolean(boolean v) throws IOException {
		dataOutput.writeBoolean(v);
	}

	@Override
	public void writeBytes(String s) throws IOException {
		dataOutput.writeBytes(s);
	}

	@Override
	public void writeChar(int v) throws IOException {
		dataOutput.writeChar(v);
	}

	@Override
	public void writeChars(String s) throws IOException {
		dataOutput.writeChars(s);
	}

	@Override
	public void writeDouble(double v) throws IOException {
		dataOutput.writeDouble(v);
	}

	@Override
	public void writeFloat(float v) throws IOException {
		dataOutput.writeFloat(v);
	}

	@Override
	public void writeInt(int v) throws IOException {
		dataOutput.writeInt(v);
	}

	@Override
	public void writeLong(long v) throws IOException {
		dataOutput.writeLong(v);
	}

	@Override
	public void writeShort(int v) throws IOException {
		dataOutput.writeShort(v);
	}

	/**
	 * If the string is longer than 16384 characters it is cut into pieces that writeUTF can handle.
	 * The first character of each piece is '1' if more pieces follow and '0' for the last piece.
	 */
	@Override
	public void writeUTF(String s) throws IOException {
		// A 16384-char piece plus its marker needs at most 49155 bytes at three bytes per char,
		// below the 65535-byte limit of DataOutputStream.writeUTF.
		if (s.length() > 16*1024) {
			int end = 0;//start offset of next string char
			// Loops until the last piece. A length that is an exact multiple, such as 32768, gives
			// two full pieces and no empty trailer, because the second ends exactly at the length.
			for (int i=0; 0==0; i++) {
				int start=i*16*1024;
				assert start==end;
				end=start+16*1024;
				if (end<s.length()) dataOutput.writeUTF("1"+s.substring(start,end));
				else {
					//the last piece has been reached
					dataOutput.writeUTF("0"+s.substring(start,s.length()));
					break;
				}
			}
		} else dataOutput.writeUTF("0"+s);
	}

	public void writeDateRange(ComparableRange<Date> range) throws IOException {
		// A null range is written as the flag false alone, which readDateRange turns back into
		// null.
		dataOutput.writeBoolean(range != null);
		if (range != null) {
			long dateStart = range.getBegin().getTime();
			long dateEnd = range.getEnd().getTime();
			dataOutput.writeLong(dateStart);
			dataOutput.writeLong(dateEnd);
		}
	}

	@Override
	public void flush() throws IOException {
		dataOutput.flush();
	}

	@Override
	public void close() throws IOException {
		dataOutput.close();
	}

}
