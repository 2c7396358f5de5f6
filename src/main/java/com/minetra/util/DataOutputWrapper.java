/*
 * Writes primitives and bytes by forwarding to the wrapped DataOutputStream. writeUTF instead
 * splits a string into marked records, so strings longer than DataOutputStream.writeUTF allows
 * (65535 encoded bytes) can still be written. Each record starts with '1' if more records follow,
 * or with '0' if it is the last one, and DataInputWrapper.readUTF joins them back.
 */
package com.minetra.util;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps DataOutputStream
 * DataOutputStream throws UTFDataFormatException when user tries to writeUTF() a string
 * whose encoded length is more than 64k.
 * In this case we need to write user's string in chunks.
 * 
 */
public final class DataOutputWrapper extends OutputStream implements DataOutput
{
    /**
     * "continuation" is special character used as a prefix to
     * every chunk of a long string except the last one
     * 
     */
    final static private char continuation = '1';
    /** prefix of the last (or only) chunk of a string */
    final static private char terminating = '0';
    /**
     * Receives every write; flush() and close() pass through to it.
     */
    private final DataOutputStream delegate;

    public DataOutputWrapper(DataOutputStream delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public void write(int v) throws IOException
    {
        delegate.write(v);
    }

    @Override
    public void write(byte[] b) throws IOException
    {
        delegate.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        delegate.write(b, off, len);
    }

    @Override
    public void writeBoolean(boolean v) throws IOException
    {
        delegate.writeBoolean(v);
    }

    @Override
    public void writeBytes(String s) throws IOException
    {
        delegate.writeBytes(s);
    }

    @Override
    public void writeByte(int v) throws IOException
    {
        delegate.writeByte(v);
    }

    @Override
    public void writeChar(int v) throws IOException
    {
        delegate.writeChar(v);
    }

    @Override
    public void writeChars(String s) throws IOException
    {
        delegate.writeChars(s);
    }

    @Override
    public void writeDouble(double v) throws IOException
    {
        delegate.writeDouble(v);
    }

    @Override
    public void writeFloat(float v) throws IOException
    {
        delegate.writeFloat(v);
    }

    @Override
    public void writeInt(int v) throws IOException
    {
        delegate.writeInt(v);
    }

    @Override
    public void writeLong(long v) throws IOException
    {
        delegate.writeLong(v);
    }

    @Override
    public void writeShort(int v) throws IOException
    {
        delegate.writeShort(v);
    }

    @Override
    public void writeUTF(String s) throws IOException
    {
        // 16384 characters plus the one-character marker encode to at most 16385 × 3 = 49155 bytes
        // in modified UTF-8, which stays under the 65535-byte writeUTF limit whatever the
        // characters are.
        final int MAX_CHUNK_LENGTH = 16384;
        if (s.length() > MAX_CHUNK_LENGTH)
        {
            int start = 0, end = 0;
            // Chunk i covers characters i*16384 up to i*16384+16384, and the first chunk that
            // reaches the end is written with the terminating marker. Example: 16385 characters
            // give a '1' chunk of 16384 and a '0' chunk of 1; 32768 characters give a '1' chunk
            // and a '0' chunk of 16384 each, so the last chunk is never empty.
            for (int i = 0; ; ++i) {
                start = i * MAX_CHUNK_LENGTH;
                // Holds because the previous pass's end equals this start; it is checked only when
                // assertions are enabled.
                assert start == end;
                end = start + MAX_CHUNK_LENGTH;
                if (end >= s.length()) {
                    delegate.writeUTF(terminating + s.substring(start, s.length()));
                    break;
                }
                else
                    delegate.writeUTF(continuation + s.substring(start, end));
            }
        }
        else {
            // Strings of up to 16384 characters, the empty string included, go out as a single '0'
            // record.
            delegate.writeUTF(terminating + s);
        }
    }

    @Override
    public void flush() throws IOException
    {
        delegate.flush();
    }

    @Override
    public void close() throws IOException
    {
        delegate.close();
    }
}
