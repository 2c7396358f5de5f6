package com.minetra.util.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Create an input stream of bytes from a reader of characters.
 *
 * This class defines methods to read bytes from a Java Reader. The bytes will
 * be read using an encoding specified using NIO. This class will read the incoming
 * Unicode characters and convert them into a sequence of bytes in the
 * requested encoding.
 *
 * Note: this class is not thread safe.
 */
public class ReaderInputStream extends InputStream {
	/** The buffer size. */
	private static final int BUFFER_SIZE = 256;

	/** The reader used to read from. */
	private final Reader reader;

	/** The encoder used to encode characters. */
	private final CharsetEncoder encoder;

	/** The buffer through which the bytes are read. */
	private final ByteBuffer byteBuffer = ByteBuffer.allocate(BUFFER_SIZE);

	/** The buffer through which the characters are read. */
	private final CharBuffer charBuffer = CharBuffer.allocate(BUFFER_SIZE);

	/**
	 * The code determining the state of the coding process.
	 *
	 * The possible values are: <dl> <dt>0</dt> <dd>The reader has more
	 * characters to encode;</dd> <dt>1</dt> <dd>The reader is exhausted and the
	 * remaining characters get their final encoding;</dd> <dt>2</dt> <dd>The
	 * encoder still has to be flushed;</dd> <dt>3</dt> <dd><code>byteBuffer</code>
	 * holds the final bytes.</dd> </dl>
	 */
	private int state;

	/**
	 * Construct a new ReaderInputStream that encodes the characters of the
	 * reader with the given charset name.
	 *
	 * @param reader
	 *            The reader to read from
	 * @param charsetName
	 *            The name of the charset
	 */
	public ReaderInputStream(Reader reader, String charsetName) {
		this(reader, Charset.forName(charsetName));
	}

	/**
	 * Construct a new ReaderInputStream that encodes the characters of the
	 * reader with the given charset.
	 *
	 * @param reader
	 *            The reader to read from
	 * @param charset
	 *            The charset
	 */
	public ReaderInputStream(Reader reader, Charset charset) {
		// REPLACE makes the encoder emit the charset's replacement bytes for malformed or
		// unmappable input instead of reporting an error.
		this(reader, charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
		        .onUnmappableCharacter(CodingErrorAction.REPLACE));
	}

	/**
	 * Construct a new ReaderInputStream that encodes the characters of the
	 * reader with the given encoder.
	 *
	 * @param reader
	 *            The reader to read from
	 * @param encoder
	 *            The encoder to use
	 */
	public ReaderInputStream(Reader reader, CharsetEncoder encoder) {
		this.reader = reader;
		this.encoder = encoder;
		// Reset so that an encoder which was used before starts from its initial state.
		encoder.reset();

		// Start with both buffers empty.
		byteBuffer.flip(); // empty buffer
		// Flipping a fresh buffer sets position and limit to 0. The first read therefore finds no
		// bytes, and the first encode underflows and fills from the reader.
		charBuffer.flip(); // empty buffer
	}

	/**
	 * Fill the character buffer from the reader.
	 *
	 * @return True if end of input was reached; false otherwise
	 */
	private boolean fillCharBuffer() throws IOException {
		char[] array = charBuffer.array();
		int pos = charBuffer.position();
		int len = charBuffer.limit() - pos;

		// Characters the encoder left unconsumed, such as a high surrogate waiting for its pair,
		// are kept. Example: with capacity 256 and 3 chars left at position 253, they move to 0..2
		// and up to 253 more are read after them.
		if (len > 0) {
			// There's already something in the buffer - move it to the start
			System.arraycopy(array, pos, array, 0, len);
		}
		charBuffer.rewind();

		int toRead = charBuffer.capacity() - len;
		int count = reader.read(array, len, toRead);

		if (count == -1) {
			// At EOF:
			charBuffer.flip();
			return true;
		} else {
			// Get the characters
			charBuffer.limit(len + count);
			return false;
		}
	}

	/**
	 * Encode more characters into the byte buffer, reading from the reader
	 * when needed, and flip the byte buffer for reading.
	 *
	 * @return True if bytes are available in the byte buffer; false otherwise
	 */
	private boolean encodeToByteBuffer() throws IOException {
		// Going from read to write mode: clear the byteBuffer:
		byteBuffer.clear();

		while (true) {
			CoderResult result;

			// State only moves forward 0→1→2→3, and each step runs only after the previous one
			// returns UNDERFLOW. CharsetEncoder requires a final encode with endOfInput true
			// before flush.
			switch (state) {
			case 0:
				// ready to consume input
				result = encoder.encode(charBuffer, byteBuffer, false);

				if (result == CoderResult.UNDERFLOW) {
					// Mark EOF when no more characters are left to be read:
					if (fillCharBuffer()) {
						state = 1;
					}

					continue;
				}

				break;

			case 1:
				// EOF, encode the remaining characters
				result = encoder.encode(charBuffer, byteBuffer, true);

				if (result == CoderResult.UNDERFLOW) {
					state = 2;
					continue;
				}

				break;

			case 2:
				// EOF, ready to flush encoder
				result = encoder.flush(byteBuffer);

				if (result == CoderResult.UNDERFLOW) {
					state = 3;
					byteBuffer.flip();
					return byteBuffer.hasRemaining();
				}

				break;

			case 3:
				// EOF, filling completed, now just buffer contents can be read
				byteBuffer.flip();
				return byteBuffer.hasRemaining();

			default:
				throw new IOException("Internal error, endOfInput == " + state);
			}

			// After OVERFLOW the state is unchanged, so the next call resumes the same step once
			// these bytes are read.
			if (result == CoderResult.OVERFLOW) {
				// The byte buffer is full; flip for reading:
				byteBuffer.flip();
				return byteBuffer.hasRemaining();
			} else {
				// The encoders built here use REPLACE, so an error result comes only from a
				// caller-supplied encoder that reports errors. This throws a
				// CharacterCodingException.
				result.throwException();
			}
		}
	}

	/**
	 * Ensure the given buffer has bytes left, encoding more input when it is
	 * empty.
	 *
	 * @param buf
	 *            The byte buffer to check
	 * @return True if bytes are available; false at end of stream
	 */
	private boolean ensureBytes(ByteBuffer buf) throws IOException {
		// Encodes more only when every buffered byte has been consumed.
		return buf.hasRemaining() || encodeToByteBuffer();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see InputStream#read()
	 */
	@Override
	public int read() throws IOException {
		if (ensureBytes(byteBuffer)) {
			// Masking maps bytes to 0..255, which keeps -1 free to mean end of stream.
			return byteBuffer.get() & 0xFF;
		}

		// End of stream.
		return -1;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] dest, int off, int len) throws IOException {
		if (!ensureBytes(byteBuffer)) {
			return -1;
		}

		int result = 0;

		while (true) {
			int remaining = byteBuffer.remaining();

			// Returns once len bytes are copied. A shorter count happens only when encoding has
			// reached the end of input.
			if (len <= remaining) {
				// We have everything we need already in the buffer
				byteBuffer.get(dest, off, len);
				result += len;
				return result;
			} else {
				// Take what we got right away and try for another buffer full...
				byteBuffer.get(dest, off, remaining);
				result += remaining;
				off += remaining;
				len -= remaining;
			}

			// encodeToByteBuffer returns true if it produced any output, in
			// which case we loop again.
			if (!encodeToByteBuffer()) {
				return result;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see InputStream#available()
	 */
	@Override
	public int available() throws IOException {
		// Counts only bytes already encoded; the reader is not consulted.
		return byteBuffer.remaining(); // approximate estimate
	}

	/**
	 * Close the backing reader.
	 *
	 * {@inheritDoc}
	 *
	 * @see InputStream#close()
	 */
	@Override
	public void close() throws IOException {
		// Only the reader is closed. Encoder state and buffered bytes are left as they are.
		reader.close();
	}
}
