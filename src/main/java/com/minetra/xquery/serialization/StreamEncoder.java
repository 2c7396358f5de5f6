/*
 * Encodes characters to bytes in a chosen charset and writes them to an output stream. init
 * creates the CharsetEncoding that does the work; the other public methods are synchronized, fail
 * before init, and forward to it. Characters are encoded one at a time through small reused
 * buffers, and raw bytes skip the charset. close finishes the charset encoding and flushes the
 * stream without closing it, after which init is needed again.
 */
package com.minetra.xquery.serialization;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

public class StreamEncoder implements Encoder {
    private static final int DEFAULT_BUFFER_SIZE = 1024;
    private final OutputStream out;
    private CharsetEncoding delegate;

    /**
     * Constructs a new <code>StreamEncoder</code>.
     *
     * @param os Destination for encoded bytes.
     */
    public StreamEncoder(OutputStream os) {
        // An existing BufferedOutputStream, or a subclass of it, is used as is; any other stream
        // is wrapped so single-byte writes are buffered.
        out = os instanceof BufferedOutputStream ? os : new BufferedOutputStream(os, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Fails for any call before init or after close, since close clears the delegate.
     */
    private void ensureInitialized() {
        if (delegate == null) {
            throw new SerializationException(SerializationException.NOT_INITIALIZED, "Encoder not inititialized");
        }
    }

    @Override
    public synchronized void init(String encoding) {
        delegate = new CharsetEncoding(encoding);
    }

    @Override
    public synchronized boolean canEncode(char ch) {
        ensureInitialized();
        return delegate.canEncode(ch);
    }

    @Override
    public synchronized void writeChars(CharSequence chars) {
        ensureInitialized();
        delegate.writeChars(chars);
    }

    @Override
    public synchronized void writeChar(char ch) {
        ensureInitialized();
        delegate.writeChar(ch);
    }

    @Override
    public synchronized void writeCharArray(char[] chars, int start, int length) {
        ensureInitialized();
        delegate.writeCharArray(chars, start, length);
    }

    @Override
    public synchronized void writeByte(int value) {
        ensureInitialized();
        delegate.writeByte(value);
    }

    @Override
    public synchronized void close() {
        ensureInitialized();
        delegate.close();
        delegate = null;
        try {
            // Only flushes; the caller still owns and closes the stream.
            out.flush();
        } catch (IOException ioe) {
            throw new SerializationException(SerializationException.SERIALIZATION_FAILED, ioe);
        }
    }

    /**
     * Encodes chars to bytes and outputs to underlying output stream.
     * All of the operations here must be synchronized in the StreamEncoder above
     * <p/>
     * Word of warning: CharsetEncoders are not necessarily thread safe, only use this from 1 thread.
     */
    private final class CharsetEncoding implements Encoder {
        private final CharsetEncoder charsetEncoder;
        /**
         * The input buffer (one character, or a held high surrogate plus its low surrogate) and
         * the byte output buffer are reused for every write, so no arrays are allocated per
         * character.
         */
        private final CharBuffer charBuffer = CharBuffer.allocate(2).flip();
        /**
         * Backing array of byteBuffer; handleResult copies out its first position() bytes after
         * each encode.
         */
        private final byte[] byteArray = new byte[16];
        private final ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray);

        public CharsetEncoding(String encoding) {
            Charset charset;
            try {
                // Unknown or malformed charset names throw IllegalArgumentException subclasses,
                // reported here as UNSUPPORTED_ENCODING.
                charset = Charset.forName(encoding);
            } catch (IllegalArgumentException iae) {
                throw new SerializationException(SerializationException.UNSUPPORTED_ENCODING, iae);
            }
            try {
                // Decode-only charsets throw here. A new encoder reports malformed and unmappable
                // input rather than replacing it, so such characters make handleResult throw.
                charsetEncoder = charset.newEncoder();
            } catch (UnsupportedOperationException uoe) {
                throw new SerializationException(SerializationException.UNSUPPORTED_ENCODING, uoe);
            }
        }

        @Override
        public void init(String encoding) { /* nothing to do */ }

        @Override
        public boolean canEncode(char ch) {
            // CharsetEncoder.canEncode(char) is false for any surrogate, even though writeChar
            // accepts a valid pair.
            return charsetEncoder.canEncode(ch);
        }

        @Override
        public void writeChars(CharSequence chars) {
            if (chars != null) {
                // Null writes nothing; each char goes through writeChar, so a surrogate pair split
                // across calls still joins.
                for (int i = 0, length = chars.length(); i < length; i++) {
                    final char ch = chars.charAt(i);
                    writeChar(ch);
                }
            }
        }

        @Override
        public void writeCharArray(char[] chars, int start, int length) {
            if (chars != null) {
                for (int i = start, cnt = 0; cnt < length; cnt++, i++) {
                    final char ch = chars[i];
                    writeChar(ch);
                }
            }
        }

        @Override
        public void writeChar(char ch) {
            // Any character the encoder left unconsumed (a high surrogate) is kept ahead of ch.
            charBuffer.compact();
            // Trace: with the buffer empty, compact gives position 0 and limit 2; put and flip
            // leave one char, which the encoder consumes. A high surrogate is left unconsumed, so
            // the next compact keeps it at index 0 and the low surrogate lands at index 1.
            charBuffer.put(ch);
            charBuffer.flip();
            // endOfInput false lets the encoder wait for the second half of a pair.
            CoderResult result = charsetEncoder.encode(charBuffer, byteBuffer, false);
            handleResult(result);
        }

        @Override
        public void writeByte(int value) {
            try {
                // Only the low 8 bits are written, so the byte -61 from byteArray goes out as 195.
                out.write(value & 0xFF);
            } catch (IOException ioe) {
                throw new SerializationException(SerializationException.SERIALIZATION_FAILED, ioe);
            }
        }

        @Override
        public synchronized void close() {
            // endOfInput true turns a held, unpaired high surrogate into an error instead of
            // dropping it; flush then emits any bytes the encoder still holds.
            CoderResult result = charsetEncoder.encode(charBuffer, byteBuffer, true);
            handleResult(result);
            result = charsetEncoder.flush(byteBuffer);
            handleResult(result);
        }

        private void handleResult(CoderResult result) {
            // Malformed or unmappable input throws, with the CoderResult's text as the parameter.
            if (result.isError()) {
                throw new SerializationException(SerializationException.SERIALIZATION_FAILED, result.toString());
            }
            final int pos = byteBuffer.position();
            for (int i = 0; i < pos; i++) {
                writeByte(byteArray[i]);
            }
            byteBuffer.clear();
            if (result.isUnderflow()) {
                return;
            }
            if (result.isOverflow()) {
                return;
            }
        }
    }
}
