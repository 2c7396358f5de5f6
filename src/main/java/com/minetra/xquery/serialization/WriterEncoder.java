package com.minetra.xquery.serialization;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Encoder writing characters to a {@link Writer}.
 * 
 */
public class WriterEncoder
		implements Encoder {

	/**
	 * Default size of internal character buffer.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024;

	/**
	 * Character sequence serialization target.
	 */
	private final Writer writer;

	/**
	 * Creates new writer encoder writing to the given target.
	 */
	public WriterEncoder(final Writer target) {

		// Wrapping in a buffer keeps each writeChar from hitting the target directly. A Writer
		// that is already a BufferedWriter is used as it is. Output may stay buffered until
		// close().
		writer = target instanceof BufferedWriter ? target : new BufferedWriter(target, DEFAULT_BUFFER_SIZE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.minetra.xquery.serialization.Encoder#init(java.lang.String)
	 */
	@Override
	public synchronized void init(final String encoding) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.minetra.xquery.serialization.Encoder#canEncode(char)
	 */
	@Override
	public synchronized boolean canEncode(final char ch) {
		// all characters allowed for this encoder.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.minetra.xquery.serialization.Encoder#writeChars(java.lang.CharSequence)
	 */
	@Override
	public synchronized void writeChars(final CharSequence chars) {
		if(chars != null) {
			final int length = chars.length();
			// Writes one char at a time through writeChar, so an IOException stops output partway
			// through.
			for (int i = 0; i < length; i++) {
				final char ch = chars.charAt(i);
				writeChar(ch);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.minetra.xquery.serialization.Encoder#writeChar(char)
	 */
	@Override
	public synchronized void writeChar(final char ch) {
		try {
			writer.write(ch);
		} catch(IOException ioe) {
			// The IOException is wrapped, so callers see an unchecked SerializationException.
			throw new SerializationException(SerializationException.SERIALIZATION_FAILED, ioe, new Object[0]);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.minetra.xquery.serialization.Encoder#writeCharArray(char[], int,
	 * int)
	 */
	@Override
	public synchronized void writeCharArray(final char[] chars, final int start, final int length) {
		if(chars != null) {
			// Writes exactly length chars starting at start. If start + length runs past the
			// array, ArrayIndexOutOfBoundsException is thrown after the earlier chars are written.
			for (int i = start, cnt = 0; cnt < length; cnt++, i++) {
				writeChar(chars[i]);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.minetra.xquery.serialization.Encoder#writeByte(int)
	 */
	@Override
	public synchronized void writeByte(final int value) {
		// no-op
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.minetra.xquery.serialization.Encoder#close()
	 */
	@Override
	public synchronized void close() {
		try {
			// Flushes before closing. Closing also closes the caller's Writer, so it cannot be
			// written to afterwards.
			writer.flush();
			writer.close();
		} catch(IOException ioe) {
			throw new SerializationException(SerializationException.SERIALIZATION_FAILED, ioe, new Object[0]);
		}
	}
}
