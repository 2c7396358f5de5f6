package com.minetra.util.interfaces;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Create an output stream of bytes from a writer of characters.
 *
 * This class defines methods to write bytes to a Java Writer. The bytes will
 * be decoded using an encoding specified using NIO. This class will read the
 * incoming stream of bytes and convert it into a sequence of Unicode
 * characters.
 *
 * Note: this class is not thread safe.
 */

public class WriterOutputStream extends OutputStream {
	/** The buffer size. */
	private static final int BUFFER_SIZE = 256;

	/** The writer used to write to. */
	private final Writer writer;

	/** The decoder used to decode bytes. */
	private final CharsetDecoder decoder;

	/** The buffer through which the bytes are written. */
	private final ByteBuffer byteBuffer = ByteBuffer.allocate(BUFFER_SIZE);

	/** The buffer through which the characters are written. */
	private final CharBuffer charBuffer = CharBuffer.allocate(BUFFER_SIZE);

	/**
	 * Construct a new WriterOutputStream that decodes the written bytes with
	 * the given charset name.
	 *
	 * @param writer
	 *            The writer to write to
	 * @param charsetName
	 *            The name of the charset
	 */
	public WriterOutputStream(Writer writer, String charsetName) {
		this(writer, Charset.forName(charsetName));
	}

	/**
	 * Construct a new WriterOutputStream that decodes the written bytes with
	 * the given charset.
	 *
	 * @param writer
	 *            The writer to write to
	 * @param charset
	 *            The charset
	 */
	public WriterOutputStream(Writer writer, Charset charset) {
		// REPLACE makes the decoder emit the replacement character for malformed or unmappable
		// bytes instead of reporting an error.
		this(writer, charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
		        .onUnmappableCharacter(CodingErrorAction.REPLACE));
	}

	/**
	 * Construct a new WriterOutputStream that decodes the written bytes with
	 * the given decoder.
	 *
	 * @param writer
	 *            The writer to write to
	 * @param decoder
	 *            The decoder to use
	 */
	public WriterOutputStream(Writer writer, CharsetDecoder decoder) {
		this.writer = writer;
		this.decoder = decoder;
		// Reset so that a decoder which was used before starts from its initial state.
		decoder.reset();
	}

	/**
	 * Flush the character buffer to the writer.
	 */
	private void flushCharBuffer() throws IOException {
		// Write the decoded characters to the writer
		writer.write(charBuffer.array(), 0, charBuffer.position());

		// Reset the buffer
		charBuffer.clear();
	}

	/**
	 * Decode the current input, depending on if end of input was reached or
	 * not. If the charBuffer had to be flushed, it will be flushed to the
	 * writer.
	 *
	 * @param endOfInput
	 *            0, 1 or 2, depending on the end of input decoding state
	 */
	private void decodeInput(int endOfInput) throws IOException {
		// Flip the buffer so there are unhandled bytes available for reading.
		byteBuffer.flip();

		while (true) {
			CoderResult result;

			// Close must run 1 before 2, because the decoder accepts flush only after a final
			// decode with endOfInput true.
			switch (endOfInput) {
			case 0:
				// Continue reading
				result = decoder.decode(byteBuffer, charBuffer, false);
				break;

			case 1:
				// Finalise the read
				result = decoder.decode(byteBuffer, charBuffer, true);
				break;

			case 2:
				// Flush the decoder
				result = decoder.flush(charBuffer);
				break;

			default:
				// Shouldn't happen
				throw new IOException("Internal error, endOfInput == " + endOfInput);
			}

			if (result == CoderResult.UNDERFLOW) {
				// Normal result - compact the buffer, moving the bytes that
				// were not decoded yet to the start.
				int pos = byteBuffer.position();
				int len = byteBuffer.limit() - pos;
				byteBuffer.clear();
				if (len > 0) {
					byte[] ba = byteBuffer.array();
					System.arraycopy(ba, pos, ba, 0, len);
					byteBuffer.position(len);
				}
				return;
			}

			// The decoder keeps its place in byteBuffer, so writing out the chars and looping
			// resumes where it stopped.
			if (result == CoderResult.OVERFLOW) {
				// Not enough room in the charBuffer to store all characters;
				// write it out and continue:
				flushCharBuffer();
				continue;
			}

			// Result is neither OVERFLOW nor UNDERFLOW so throw a
			// CharacterCodingException
			result.throwException();
		}
	}

	/**
	 * Decode the buffered bytes.
	 */
	private void decodeBuffered() throws IOException {
		decodeInput(0); // continue reading
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see OutputStream#write(int)
	 */
	@Override
	public void write(int i) throws IOException {
		// Make room in the byte buffer if it is full.
		if (!byteBuffer.hasRemaining()) {
			// After decoding, position counts only the leftover partial sequence, so there is room
			// again.
			decodeBuffered();
		}

		byteBuffer.put((byte) i);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see OutputStream#write(byte[], int, int)
	 */
	@Override
	public void write(byte[] data, int off, int len) throws IOException {
		// Make room in the byte buffer if it is full.
		if (!byteBuffer.hasRemaining()) {
			decodeBuffered();
		}

		// Bytes are buffered up to capacity, then decoded, repeatedly. For example, 600 bytes into
		// an empty buffer decode in 256-byte rounds.
		while (true) {
			int remaining = byteBuffer.remaining();

			if (len <= remaining) {
				byteBuffer.put(data, off, len);
				return;
			}

			byteBuffer.put(data, off, remaining);

			off += remaining;
			len -= remaining;
			decodeBuffered();
		}
	}

	/**
	 * Flush this output stream writing out any buffered output.
	 *
	 * {@inheritDoc}
	 *
	 * @see OutputStream#flush()
	 */
	@Override
	public void flush() throws IOException {
		// A trailing incomplete sequence stays in byteBuffer until more bytes arrive or the stream
		// is closed.
		decodeBuffered();
		flushCharBuffer();
		writer.flush();
	}

	/**
	 * Close this output stream writing out any buffered output.
	 *
	 * {@inheritDoc}
	 *
	 * @see OutputStream#close()
	 */
	@Override
	public void close() throws IOException {
		// The order matters: a final decode, then the decoder flush, then the char write. Each
		// step can produce characters that the next one must pass on before the writer is closed.
		decodeInput(1); // end of input
		decodeInput(2); // flush
		flushCharBuffer();
		writer.close();
	}
}
