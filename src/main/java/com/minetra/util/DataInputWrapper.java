/*
 * Reads primitive values and raw bytes by passing each call straight to the wrapped
 * DataInputStream, so this wrapper and the delegate share one read position. The one exception is
 * readUTF, which undoes the chunked string format of DataOutputWrapper.writeUTF: each string
 * arrives as one or more modified-UTF-8 records, and each record starts with a marker character.
 * Strings should be read here only if they were written through DataOutputWrapper, because a plain
 * writeUTF record has no marker and would be misread.
 */
package com.minetra.util;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps DataInputStream
 * DataOutputStream cannot writeUTF() very long strings, so {@link DataOutputWrapper}
 * writes them in chunks; readUTF() reassembles these chunks.
 * 
 */
public final class DataInputWrapper extends InputStream implements DataInput
{
    /**
     * Source of every read; close(), mark() and reset() act on it as well.
     */
    private final DataInputStream delegate;

    public DataInputWrapper(DataInputStream delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public boolean readBoolean() throws IOException
    {
        return delegate.readBoolean();
    }

    @Override
    public byte readByte() throws IOException
    {
        return delegate.readByte();
    }

    @Override
    public char readChar() throws IOException
    {
        return delegate.readChar();
    }

    @Override
    public double readDouble() throws IOException
    {
        return delegate.readDouble();
    }

    @Override
    public float readFloat() throws IOException
    {
        return delegate.readFloat();
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException
    {
        delegate.readFully(b, off, len);
    }

    @Override
    public void readFully(byte[] b) throws IOException
    {
        delegate.readFully(b);
    }

    @Override
    public int readInt() throws IOException
    {
        return delegate.readInt();
    }

    @Override
    @Deprecated
    public String readLine() throws IOException
    {
        return delegate.readLine();
    }

    @Override
    public long readLong() throws IOException
    {
        return delegate.readLong();
    }

    @Override
    public short readShort() throws IOException
    {
        return delegate.readShort();
    }

    @Override
    public int readUnsignedByte() throws IOException
    {
        return delegate.readUnsignedByte();
    }

    @Override
    public int readUnsignedShort() throws IOException
    {
        return delegate.readUnsignedShort();
    }

    /**
     * Reads one marked record, and a leading '0' means it holds the whole string, so only the
     * marker is dropped. Any other leading character starts a chain: records are appended without
     * their markers until one starting with '0' arrives. Example: a 40000-character string comes
     * as '1' plus 16384 characters, '1' plus 16384, then '0' plus 7232, which rebuilds the 40000
     * characters. An empty string arrives as the single record "0" and comes back empty.
     */
    @Override
    public String readUTF() throws IOException
    {
        // every chunk is prefixed with '0' if it is the last one
        String chunk = delegate.readUTF();
        if ('0' == chunk.charAt(0))
            return chunk.substring(1);
        else {
            // The first record's marker is stripped here, and the loop strips the marker of each
            // following record.
            StringBuilder sb = new StringBuilder(chunk.substring(1));
            do {
                chunk = delegate.readUTF();
                sb.append(chunk.substring(1));
            } while ('0' != chunk.charAt(0));
            return sb.toString();
        }
    }

    @Override
    public int skipBytes(int n) throws IOException
    {
        return delegate.skipBytes(n);
    }

    @Override
    public int read() throws IOException
    {
        return delegate.read();
    }

    @Override
    public int read(byte[] b) throws IOException
    {
        return delegate.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        return delegate.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException
    {
        return delegate.skip(n);
    }

    @Override
    public int available() throws IOException
    {
        return delegate.available();
    }

    @Override
    public void close() throws IOException
    {
        delegate.close();
    }

    @Override
    public synchronized void mark(int readlimit)
    {
        delegate.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException
    {
        delegate.reset();
    }

    @Override
    public boolean markSupported()
    {
        return delegate.markSupported();
    }
}
