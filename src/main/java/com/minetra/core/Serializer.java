/*
 * Writes values to an output stream in a compact byte format. Ints, longs and string lengths use
 * variable-length encodings in which the high bits of the first byte give the length. Strings are
 * packed one to three bytes per char. Objects are written as a type byte followed by a chain of
 * serialization frames. A namebase is written in full once and afterwards only by a numeric key,
 * as long as its entry count has not changed. The constructor writes a marker value and close
 * writes it again, so the marker brackets everything written in between.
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

/**
 * Serializer class for the internal data
 * 
 */
public final class Serializer {
    static final int MAGIC_NUMBER = 0xdeadbeef;

    private final OutputStream out;
    /**
     * Remembers the key and entry count each namebase had when it was last written in full;
     * lookups rely on Namebase equality.
     */
    private final Map<Namebase, NamebaseData> namebases = Maps.newHashMap();

    /**
     * Next key to hand out; starts at 0 and grows by one per full namebase write.
     */
    private long nextNamebaseKey;

    public Serializer(OutputStream out) throws IOException {
        this.out = out;
        writeMagic();
    }

    public OutputStream getOutputStream() {
        return this.out;
    }

    public void writeBoolean(boolean b) throws IOException {
        this.out.write(b ? 1 : 0);
    }

    public void writeByte(int n) throws IOException {
        this.out.write(n);
    }

    public void writeByteArray(byte[] buf, int off, int len) throws IOException {
        this.out.write(buf, off, len);
    }

    public void writeInt(int n) throws IOException {
        // The leading 1 bits of the first byte give the byte count: 0xxxxxxx is one byte, 10 two,
        // 110 three, 1110 four; e.g. 300 is written as 0x81 0x2C. OutputStream.write keeps only
        // the low 8 bits of each argument.
        if (n >= 0 && n < 0x80)
            this.out.write(n);
        else if (n >= 0 && n < 0x4000) {
            this.out.write((n >>> 8) | 0x80);
            this.out.write(n);
        } else if (n >= 0 && n < 0x200000) {
            this.out.write((n >>> 16) | 0xc0);
            this.out.write(n >>> 8);
            this.out.write(n);
        } else if (n >= 0 && n < 0x10000000) {
            this.out.write((n >>> 24) | 0xe0);
            this.out.write(n >>> 16);
            this.out.write(n >>> 8);
            this.out.write(n);
        } else {
            // Negative values and values of 0x10000000 or more take a 0xf0 tag byte plus all four
            // bytes.
            this.out.write(0xf0);
            this.out.write(n >>> 24);
            this.out.write(n >>> 16);
            this.out.write(n >>> 8);
            this.out.write(n);
        }
    }

    /**
     * Same prefix scheme as writeInt, extended to 11110, 111110, 1111110 and a 0xfe tag for ranges
     * up to 56 bits.
     */
    public void writeLong(long n) throws IOException {
        if (n >= 0 && n < 0x80)
            this.out.write((int) n);
        else if (n >= 0 && n < 0x4000) {
            this.out.write((int) (n >>> 8) | 0x80);
            this.out.write((int) n);
        } else if (n >= 0 && n < 0x200000) {
            this.out.write((int) (n >>> 16) | 0xc0);
            this.out.write((int) (n >>> 8));
            this.out.write((int) n);
        } else if (n >= 0 && n < 0x10000000) {
            this.out.write((int) (n >>> 24) | 0xe0);
            this.out.write((int) (n >>> 16));
            this.out.write((int) (n >>> 8));
            this.out.write((int) n);
        } else if (n >= 0 && n < 0x800000000L) {
            this.out.write((int) (n >>> 32) | 0xf0);
            this.out.write((int) (n >>> 24));
            this.out.write((int) (n >>> 16));
            this.out.write((int) (n >>> 8));
            this.out.write((int) n);
        } else if (n >= 0 && n < 0x40000000000L) {
            this.out.write((int) (n >>> 40) | 0xf8);
            this.out.write((int) (n >>> 32));
            this.out.write((int) (n >>> 24));
            this.out.write((int) (n >>> 16));
            this.out.write((int) (n >>> 8));
            this.out.write((int) n);
        } else if (n >= 0 && n < 0x2000000000000L) {
            this.out.write((int) (n >>> 48) | 0xfc);
            this.out.write((int) (n >>> 40));
            this.out.write((int) (n >>> 32));
            this.out.write((int) (n >>> 24));
            this.out.write((int) (n >>> 16));
            this.out.write((int) (n >>> 8));
            this.out.write((int) n);
        } else if (n >= 0 && n < 0x100000000000000L) {
            this.out.write(0xfe);
            this.out.write((int) (n >>> 48));
            this.out.write((int) (n >>> 40));
            this.out.write((int) (n >>> 32));
            this.out.write((int) (n >>> 24));
            this.out.write((int) (n >>> 16));
            this.out.write((int) (n >>> 8));
            this.out.write((int) n);
        } else {
            // Negative values and values of 2^56 or more use a 0xff tag and all eight bytes.
            this.out.write(0xff);
            this.out.write((int) (n >>> 56));
            this.out.write((int) (n >>> 48));
            this.out.write((int) (n >>> 40));
            this.out.write((int) (n >>> 32));
            this.out.write((int) (n >>> 24));
            this.out.write((int) (n >>> 16));
            this.out.write((int) (n >>> 8));
            this.out.write((int) n);
        }
    }

    public void writeString(String s) throws IOException {
        // Null is written as a single 0 byte, which a real string never produces, because its
        // length is written as length plus one.
        if (s == null)
            this.out.write(0);
        else {
            final int len = s.length();
            writeInt(len + 1);
            writeStringContents(s, len);
        }
    }

    /**
     * Writes each char without a count, so both writeString and writeStringList can put their own
     * prefix in front.
     */
    private void writeStringContents(String s, final int len) throws IOException {
        for (int i = 0; i < len; ++i) {
            int c = (int) s.charAt(i);
            // Chars below 0x7f are shifted up by one, so a single-byte char is never 0 and never
            // reaches the tag ranges; 'A' (0x41) becomes 0x42.
            if (c < 0x7f)
                this.out.write(c + 1);
            else if (c < 0x4000) {
                // Chars from 0x7f to 0x3fff take two bytes with a 10 tag; anything higher gets a
                // 0xc0 tag byte and two more bytes.
                this.out.write((c >>> 8) | 0x80);
                this.out.write(c);
            } else {
                this.out.write(0xc0);
                this.out.write(c >>> 8);
                this.out.write(c);
            }
        }
    }

    /**
     * Same as {@link #writeString(String)} but writes a string contained in a packed string buffer instead of a string.
     */
    public void writeString(byte[] buf, int off, int len) throws IOException {
        // The length written is the number of packed chars, not bytes, so the prefix matches what
        // writeString(String) would produce.
        int n = packedStringLength(buf, off, len);
        writeInt(n + 1);
        writeByteArray(buf, off, len);
    }

    /**
     * Counts packed chars by walking the byte tags, read as signed bytes. -1 (0xff) counts as one
     * char, which is how writeStringList's separators get counted. Values below -64 (0x80–0xbf)
     * start a two-byte char, and -64 (0xc0) starts a three-byte char. The assertion requires the
     * tags to end exactly at off + len.
     */
    static int packedStringLength(byte[] buf, int off, int len) {
        int end = off + len;
        for (int i = off, n = 0;;) {
            if (i >= end) {
                assert i == end;
                return n;
            }
            ++n;
            int b = buf[i++];
            if (b < -1) {
                ++i;
                if (b < -64)
                    continue;
                assert b == -64;
                ++i;
            }
        }
    }

    /**
     * Writes a list of strings, separated by a -1 byte. Before the actual strings, the total number of characters plus
     * one per string is written.
     */
    void writeStringList(List<String> list) throws IOException {
        // The total is chars plus one per string. For ["ab","c"] it is 5, and the bytes are 'a'+1,
        // 'b'+1, 0xff, 'c'+1. packedStringLength counts those four bytes as 4 and writeString adds
        // 1, so both list writers give the same prefix.
        int total = 0;
        for (String s : list)
            total += s.length() + 1;
        writeInt(total);
        boolean first = true;
        for (String s : list) {
            if (first)
                first = false;
            else
                writeByte(-1);
            writeStringContents(s, s.length());
        }
    }

    /**
     * Writes a list of strings contained in a packed string buffer, prefixed with its packed length plus one.
     */
    public void writeStringList(byte[] buf, int off, int len) throws IOException {
        // the stringlist is already packed, so we can just write them
        writeString(buf, off, len);
    }

    /**
     * Null is written as the byte -128 (0x80) in place of a type byte.
     */
    public void writeObject(StoredObject object) throws IOException {
        if (object == null)
            writeByte(-128);
        else {
            int typebyte = object.getTypeByte();
            writeByte(typebyte);
            // The fields are written by a chain of frames run in this loop. Each frame returns the
            // next one to run, and null ends the chain.
            SerialFrame c = object.serializeFields(this, null);
            while (c != null)
                c = c.call(this, c.getNext());
        }
    }

    @SuppressWarnings("resource")
    public void writeObjectSerialization(Object object) throws IOException {
        if (object == null)
            writeBoolean(false);
        else {
            // Java serialization goes into a memory buffer first so that its byte size can be
            // written before the bytes. Closing oos flushes its buffered data into bos before size
            // is read.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(object);
            oos.close();
            writeBoolean(true);
            int size = bos.size();
            writeInt(size);
            byte[] array = bos.toByteArray();
            writeByteArray(array, 0, size);
        }
    }

    public void writeNamebase(Namebase namebase) throws IOException {
        int currentSize = namebase.getNumEntries();
        NamebaseData data = this.namebases.get(namebase);
        // A namebase whose entry count is unchanged is written as its key alone. Otherwise it gets
        // a new key and is written again; e.g. first write key 0 plus object, then key 0 alone,
        // then after entries are added key 1 plus object.
        if (data != null && currentSize == data.size)
            writeLong(data.key);
        else {
            long newKey = this.nextNamebaseKey++;
            writeLong(newKey);
            writeObject(namebase);
            NamebaseData newData = new NamebaseData(newKey, currentSize);
            this.namebases.put(namebase, newData);
        }
    }

    private void writeMagic() throws IOException {
        writeInt(MAGIC_NUMBER);
    }

    /**
     * Writes the closing marker and flushes, but leaves the underlying stream open.
     */
    public void close() throws IOException {
        writeMagic();
        this.out.flush();
    }

    /**
     * Snapshot of a namebase's assigned key and its entry count at the time it was written.
     */
    private static final class NamebaseData {
        final long key;
        final int size;

        NamebaseData(long key, int size) {
            this.key = key;
            this.size = size;
        }
    }
}
