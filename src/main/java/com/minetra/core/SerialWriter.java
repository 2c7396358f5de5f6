/*
 * Encodes booleans, variable-length ints and longs, strings, byte arrays, Java-serialized objects
 * and stored objects into one output stream. The constructor writes a header, and close writes it
 * again as a trailer and flushes. A writer keeps a namebase cache and a key counter across calls,
 * so one instance should serve one stream from start to close. Stored objects are written as a
 * type byte followed by a chain of WriteTask steps run in a loop.
 */
package com.minetra.core;

import com.google.common.collect.Maps;
import com.minetra.dom.namebase.Namebase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public final class SerialWriter {
    private final OutputStream out;
    private final Map<Namebase, NamebaseEntry> namebaseEntries = Maps.newHashMap();
    /**
     * Next namebase key to hand out, counting up from 0 for each writer.
     */
    private long nextKey;

    public SerialWriter(final OutputStream out) throws IOException {
        this.out = out;
        this.writeHeader();
    }

    /**
     * Bytes written here bypass the encoding, so the caller must keep the reader's view of the
     * stream in step.
     */
    public OutputStream getOutputStream() {
        return this.out;
    }

    /**
     * One byte, 1 or 0; write keeps only the low 8 bits of any value passed to writeByte.
     */
    public void writeBoolean(final boolean value) throws IOException {
        this.out.write(value ? 1 : 0);
    }

    public void writeByte(final int n) throws IOException {
        this.out.write(n);
    }

    public void writeBytes(final byte[] buf, final int off, final int len) throws IOException {
        this.out.write(buf, off, len);
    }

    /**
     * The leading bits of the first byte give the length: 0xxxxxxx for 1 byte, 10 for 2, 110 for
     * 3, 1110 for 4. Example: 300 needs 2 bytes, 300>>>8 = 1, so 0x81 then 0x2C. Negative values
     * and values of 2^28 or more take the 5-byte form: 240 followed by all four bytes.
     */
    public void writeInt(final int n) throws IOException {
        if (n >= 0) {
            if (n < 128) {
                this.out.write(n);
                return;
            }
            if (n < 16384) {
                this.out.write(n >>> 8 | 0x80);
                this.out.write(n);
                return;
            }
            if (n < 2097152) {
                this.out.write(n >>> 16 | 0xC0);
                this.out.write(n >>> 8);
                this.out.write(n);
                return;
            }
            if (n < 268435456) {
                this.out.write(n >>> 24 | 0xE0);
                this.out.write(n >>> 16);
                this.out.write(n >>> 8);
                this.out.write(n);
                return;
            }
        }
        this.out.write(240);
        this.out.write(n >>> 24);
        this.out.write(n >>> 16);
        this.out.write(n >>> 8);
        this.out.write(n);
    }

    /**
     * Same prefix scheme extended up to 9 bytes. Below 2^56 the top marker is 254 followed by
     * seven bytes; negative values and larger ones write 255 followed by all eight bytes.
     */
    public void writeLong(final long n) throws IOException {
        if (n >= 0L) {
            if (n < 128L) {
                this.out.write((int)n);
                return;
            }
            if (n < 16384L) {
                this.out.write((int)(n >>> 8) | 0x80);
                this.out.write((int)n);
                return;
            }
            if (n < 2097152L) {
                this.out.write((int)(n >>> 16) | 0xC0);
                this.out.write((int)(n >>> 8));
                this.out.write((int)n);
                return;
            }
            if (n < 268435456L) {
                this.out.write((int)(n >>> 24) | 0xE0);
                this.out.write((int)(n >>> 16));
                this.out.write((int)(n >>> 8));
                this.out.write((int)n);
                return;
            }
            if (n < 34359738368L) {
                this.out.write((int)(n >>> 32) | 0xF0);
                this.out.write((int)(n >>> 24));
                this.out.write((int)(n >>> 16));
                this.out.write((int)(n >>> 8));
                this.out.write((int)n);
                return;
            }
            if (n < 4398046511104L) {
                this.out.write((int)(n >>> 40) | 0xF8);
                this.out.write((int)(n >>> 32));
                this.out.write((int)(n >>> 24));
                this.out.write((int)(n >>> 16));
                this.out.write((int)(n >>> 8));
                this.out.write((int)n);
                return;
            }
            if (n < 562949953421312L) {
                this.out.write((int)(n >>> 48) | 0xFC);
                this.out.write((int)(n >>> 40));
                this.out.write((int)(n >>> 32));
                this.out.write((int)(n >>> 24));
                this.out.write((int)(n >>> 16));
                this.out.write((int)(n >>> 8));
                this.out.write((int)n);
                return;
            }
            if (n < 72057594037927936L) {
                this.out.write(254);
                this.out.write((int)(n >>> 48));
                this.out.write((int)(n >>> 40));
                this.out.write((int)(n >>> 32));
                this.out.write((int)(n >>> 24));
                this.out.write((int)(n >>> 16));
                this.out.write((int)(n >>> 8));
                this.out.write((int)n);
                return;
            }
        }
        this.out.write(255);
        this.out.write((int)(n >>> 56));
        this.out.write((int)(n >>> 48));
        this.out.write((int)(n >>> 40));
        this.out.write((int)(n >>> 32));
        this.out.write((int)(n >>> 24));
        this.out.write((int)(n >>> 16));
        this.out.write((int)(n >>> 8));
        this.out.write((int)n);
    }

    /**
     * null writes a single 0, while a string writes its length plus one, so "" writes 1 and stays
     * distinct from null. Example: "A" writes 0x02 and then 66.
     */
    public void writeString(final String s) throws IOException {
        if (s == null) {
            this.out.write(0);
            return;
        }
        final int len = s.length();
        this.writeInt(len + 1);
        this.writeChars(s, len);
    }

    /**
     * Chars below 127 are shifted up by one, so the char 0 becomes 1 and never looks like a null
     * marker. Chars below 16384 take two bytes with 0x80 set in the first (char 200 becomes 0x80
     * 0xC8). Anything higher takes three bytes, led by 192.
     */
    private void writeChars(final String s, final int len) throws IOException {
        for (int i = 0; i < len; ++i) {
            final int ch = s.charAt(i);
            if (ch < 127) {
                this.out.write(ch + 1);
            }
            else if (ch < 16384) {
                this.out.write(ch >>> 8 | 0x80);
                this.out.write(ch);
            }
            else {
                this.out.write(192);
                this.out.write(ch >>> 8);
                this.out.write(ch);
            }
        }
    }

    /**
     * The prefix counts characters, not bytes, matching writeString; the bytes must already use
     * the char encoding of writeChars.
     */
    public void writeLengthPrefixedBytes(final byte[] buf, final int off, final int len) throws IOException {
        final int n = countUtf8Chars(buf, off, len);
        this.writeInt(n + 1);
        this.writeBytes(buf, off, len);
    }

    /**
     * Walks the bytes using writeChars' lead bytes: 0x80 to 0xBF start a two-byte char, 0xC0 a
     * three-byte one, and everything else, 0xFF included, is one byte. Example: 0x42 0x80 0xC8
     * counts 2.
     */
    static int countUtf8Chars(final byte[] buf, final int off, final int len) {
        final int end = off + len;
        int i = off;
        int n = 0;
        while (i < end) {
            ++n;
            int value = buf[i++];
            if (value < -1) {
                ++i;
                if (value < -64) {
                    continue;
                }
                assert value == -64;
                ++i;
            }
        }
        assert i == end;
        return n;
    }

    /**
     * The prefix is the sum of each length plus one, so ["ab","c"] writes 5. Then comes "ab", a
     * 0xFF delimiter byte, and "c", with no delimiter before the first string.
     */
    void writeStringList(final List<String> list) throws IOException {
        int total = 0;
        for (final String s : list) {
            total += s.length() + 1;
        }
        this.writeInt(total);
        boolean prependDelimiter = false;
        for (final String s : list) {
            if (prependDelimiter) {
                this.writeByte(-1);
            }
            else {
                prependDelimiter = true;
            }
            this.writeChars(s, s.length());
        }
    }

    public void writeByteArray(final byte[] buf, final int off, final int len) throws IOException {
        this.writeLengthPrefixedBytes(buf, off, len);
    }

    /**
     * null writes 0x80 (-128 truncated to a byte). Otherwise a loop runs the task chain: each task
     * writes its part and returns the task to run next, receiving its own successor as an
     * argument.
     */
    public void writeObject(final StoredObject object) throws IOException {
        if (object == null) {
            this.writeByte(-128);
        }
        else {
            final int typebyte = object.getTypeByte();
            this.writeByte(typebyte);
            for (WriteTask stack = object.serializeFields(this, null); stack != null; stack = stack.write(this, stack.getNext())) {}
        }
    }

    /**
     * The ObjectOutputStream is closed before the size is taken, so every buffered byte has
     * reached the array. The form is a false flag for null, or a true flag, the byte count and the
     * raw bytes.
     */
    public void writeJavaSerialized(final Object object) throws IOException {
        if (object == null) {
            this.writeBoolean(false);
        }
        else {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(object);
            oos.close();
            this.writeBoolean(true);
            final int size = bos.size();
            this.writeInt(size);
            final byte[] array = bos.toByteArray();
            this.writeBytes(array, 0, size);
        }
    }

    /**
     * A namebase is written in full only when it is unseen or its entry count has changed;
     * otherwise only its key is written. Example: the first write with 10 entries gives key 0 plus
     * the object, a repeat gives just 0, and after growth to 11 it gives key 1 plus the object.
     */
    public void writeNamebase(final Namebase namebase) throws IOException {
        final int currentSize = namebase.getNumEntries();
        NamebaseEntry data = this.namebaseEntries.get(namebase);
        if (data == null || currentSize != data.size) {
            final long newKey = this.nextKey++;
            this.writeLong(newKey);
            this.writeObject(namebase);
            final NamebaseEntry newData = new NamebaseEntry(newKey, currentSize);
            this.namebaseEntries.put(namebase, newData);
        }
        else {
            this.writeLong(data.key);
        }
    }

    /**
     * The constant is negative, so writeInt emits it in the 5-byte form.
     */
    private void writeHeader() throws IOException {
        this.writeInt(-559038737);
    }

    /**
     * Flushes but does not close the underlying stream.
     */
    public void close() throws IOException {
        this.writeHeader();
        this.out.flush();
    }

    private static final class NamebaseEntry
    {
        final long key;
        final int size;

        NamebaseEntry(final long key, final int size) {
            this.key = key;
            this.size = size;
        }
    }
}
