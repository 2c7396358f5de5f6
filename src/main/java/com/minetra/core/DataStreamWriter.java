/*
 * Encodes values into a compact byte stream: variable-length ints and longs whose leading bits
 * give the byte count, length-prefixed strings in a one-to-three-byte char form, Java-serialized
 * blobs, and stored objects written through a chain of SerialFrame steps. A header int is written
 * at construction and again at close. A namebase is written in full once per entry count and by
 * key after that. A separate table gives each stored object, by page and slot, a number and a mark
 * flag.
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

public final class DataStreamWriter {

  /**
   * Negative as an int, so writeInt writes it in the five-byte form: 0xf0, then four bytes.
   */
  static final int HEADER_MAGIC = 0xDEADBEEF;

  private final OutputStream out;
  /**
   * Key and entry count from each namebase's last full write. Entries are never removed, and
   * clear() leaves them in place.
   */
  private final Map<Namebase, NamebaseEntry> namebaseEntries = Maps.newHashMap();
  /**
   * Namebase keys start at 0 and go up by one with each full write.
   */
  private long nextNamebaseKey;
 
  public DataStreamWriter(OutputStream out) throws IOException {
    this.out = out;
    writeHeader();
  }

  public OutputStream getOutputStream() {
    return this.out;
  }

  public void writeBoolean(boolean v) throws IOException {
    this.out.write(v ? 1 : 0);
  }

  public void writeByte(int v) throws IOException {
    this.out.write(v);
  }

  public void writeRawBytes(byte[] b, int off, int len) throws IOException {
    this.out.write(b, off, len);
  }

  /**
   * The lead-byte prefix gives the length: 0xxxxxxx is one byte, 10 two, 110 three and 1110 four,
   * holding 7, 14, 21 and 28 bits. OutputStream.write keeps only the low 8 bits of each argument.
   * Example: 300 = 0x12C is written as 0x81, 0x2C.
   */
  public void writeInt(int v) throws IOException {
    // Negative values, and values that need 29 or more bits, take the fixed five-byte form.
    if (v < 0 || v >= 0x10000000) {
      out.write(0xf0);
      out.write(v >>> 24);
      out.write(v >>> 16);
      out.write(v >>> 8);
      out.write(v);
      return;
    }
    if (v < 0x80) {
      out.write(v);
      return;
    }
    if (v < 0x4000) {
      out.write((v >>> 8) | 0x80);
      out.write(v);
      return;
    }
    if (v < 0x200000) {
      out.write((v >>> 16) | 0xc0);
      out.write(v >>> 8);
      out.write(v);
      return;
    }
    out.write((v >>> 24) | 0xe0);
    out.write(v >>> 16);
    out.write(v >>> 8);
    out.write(v);
  }

  /**
   * Extends the writeInt prefixes: 11110 gives five bytes (35 bits), 111110 six (42 bits), 1111110
   * seven (49 bits), 0xfe plus seven bytes gives 56 bits, and 0xff plus eight bytes covers
   * negatives and anything larger.
   */
  public void writeLong(long v) throws IOException {
    if (v < 0 || v >= 0x100000000000000L) {
      out.write(0xff);
      out.write((int) (v >>> 56));
      out.write((int) (v >>> 48));
      out.write((int) (v >>> 40));
      out.write((int) (v >>> 32));
      out.write((int) (v >>> 24));
      out.write((int) (v >>> 16));
      out.write((int) (v >>> 8));
      out.write((int) v);
      return;
    }
    // Checked before the small cases because the seven-byte form only holds values below 2^49.
    // Values from 2^49 to 2^56 - 1 get a bare 0xfe lead byte.
    if (v >= 0x2000000000000L) {
      out.write(0xfe);
      out.write((int) (v >>> 48));
      out.write((int) (v >>> 40));
      out.write((int) (v >>> 32));
      out.write((int) (v >>> 24));
      out.write((int) (v >>> 16));
      out.write((int) (v >>> 8));
      out.write((int) v);
      return;
    }
    if (v < 0x80) {
      out.write((int) v);
      return;
    }
    if (v < 0x4000) {
      out.write((int) (v >>> 8) | 0x80);
      out.write((int) v);
      return;
    }
    if (v < 0x200000) {
      out.write((int) (v >>> 16) | 0xc0);
      out.write((int) (v >>> 8));
      out.write((int) v);
      return;
    }
    if (v < 0x10000000) {
      out.write((int) (v >>> 24) | 0xe0);
      out.write((int) (v >>> 16));
      out.write((int) (v >>> 8));
      out.write((int) v);
      return;
    }
    if (v < 0x800000000L) {
      out.write((int) (v >>> 32) | 0xf0);
      out.write((int) (v >>> 24));
      out.write((int) (v >>> 16));
      out.write((int) (v >>> 8));
      out.write((int) v);
      return;
    }
    if (v < 0x40000000000L) {
      out.write((int) (v >>> 40) | 0xf8);
      out.write((int) (v >>> 32));
      out.write((int) (v >>> 24));
      out.write((int) (v >>> 16));
      out.write((int) (v >>> 8));
      out.write((int) v);
      return;
    }
    out.write((int) (v >>> 48) | 0xfc);
    out.write((int) (v >>> 40));
    out.write((int) (v >>> 32));
    out.write((int) (v >>> 24));
    out.write((int) (v >>> 16));
    out.write((int) (v >>> 8));
    out.write((int) v);
  }

  public void writeString(String str) throws IOException {
    // Null is written as a single 0 byte. Non-null lengths are written plus one, so an empty
    // string writes 1 and can never be mistaken for null.
    if (str == null) {
      this.out.write(0);
      return;
    }
    int len = str.length();
    this.writeInt(len + 1);
    this.writeChars(str, len);
  }

  /**
   * Writes chars with no length prefix. A char below 0x7f is one byte of value ch+1, which keeps 0
   * out. A char up to 0x3fff takes two bytes with 10 in the top bits. Larger chars are written as
   * 0xc0, then their two bytes. Example: 'A' (0x41) gives 0x42, and 0x100 gives 0x81, 0x00.
   */
  private void writeChars(String str, int len) throws IOException {
    for (int i = 0; i < len; i++) {
      int ch = str.charAt(i);
      if (ch < 0x7f) {
        this.out.write(ch + 1);
      } else if (ch < 0x4000) {
        this.out.write((ch >>> 8) | 0x80);
        this.out.write(ch);
      } else {
        this.out.write(0xc0);
        this.out.write(ch >>> 8);
        this.out.write(ch);
      }
    }
  }

  /**
   * The bytes must already be in writeChars form. The prefix is their char count plus one, the
   * same as in writeString.
   */
  public void writeUtf8Bytes(byte[] bytes, int off, int len) throws IOException {
    int n = countUtf8Chars(bytes, off, len);
    this.writeInt(n + 1);
    this.writeRawBytes(bytes, off, len);
  }

  /**
   * Counts chars by their lead byte, read as signed. Bytes 0x80 to 0xfe (below -1) add a second
   * byte, and 0xc0 and up add a third. A 0xff byte counts as one char, which is how the
   * writeStringList separators are counted. The final assert holds only if the last char ends
   * exactly at off + len.
   */
  static int countUtf8Chars(byte[] bytes, int off, int len) {
    int end = off + len;
    int i = off;
    int n = 0;
    while (i < end) {
      n++;
      int c = bytes[i++];
      if (c < -1) {
        i++;                    // at least a two-byte char
        if (c >= -64) {         // 0xC0 lead byte: three-byte char
          assert c == -64;
          i++;
        }
      }
    }
    assert i == end;
    return n;
  }

  /**
   * Writes the strings joined by 0xff under one shared prefix. Example: ["ab", "c"] gives total 5
   * and the bytes 0x62, 0x63, 0xff, 0x64, which is four units plus one, as countUtf8Chars counts
   * them. An empty list writes the prefix 0, the same byte as a null string.
   */
  void writeStringList(List<String> names) throws IOException {
    int total = 0;
    for (String str : names) {
      total += str.length() + 1;
    }
    this.writeInt(total);
    boolean first = true;
    for (String str : names) {
      if (first) {
        first = false;
      } else {
        this.writeByte(0xff);
      }
      this.writeChars(str, str.length());
    }
  }

  public void writeBytes(byte[] b, int off, int len) throws IOException {
    this.writeUtf8Bytes(b, off, len);
  }

  /**
   * Null is marked by 0x80. Otherwise the type byte comes first, then the fields. serializeFields
   * returns the first frame, and each serializeStep gets that frame's next and returns the frame
   * to run after it. Nested data is therefore written by this loop, not by recursion, and writing
   * ends when a step returns null.
   */
  public void writeObject(StoredObject object) throws IOException {
    if (object == null) {
      this.writeByte(0x80);
    } else {
      int typebyte = object.getTypeByte();
      this.writeByte(typebyte);
      for (SerialFrame stack = object.serializeFields(this, null); stack != null; stack = stack.serializeStep(this, stack.getNext())) {}
    }
  }

  /**
   * Writes a false byte for null. Otherwise it writes a true byte, the byte count, then the Java
   * serialization bytes. The ObjectOutputStream is closed first so that all of its data is in the
   * buffer before size is read.
   */
  public void writeSerialized(Object object) throws IOException {
    if (object == null) {
      this.writeBoolean(false);
    } else {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      oos.writeObject(object);
      oos.close();
      this.writeBoolean(true);
      int size = bos.size();
      this.writeInt(size);
      byte[] array = bos.toByteArray();
      this.writeRawBytes(array, 0, size);
    }
  }

  /**
   * A namebase is written in full (a new key, then the object) the first time, and again whenever
   * its entry count differs from the count at its last full write. Otherwise only its earlier key
   * is written. Each full write takes a fresh key, so no key is reused.
   */
  public void writeNamebase(Namebase namebase) throws IOException {
    int currentSize = namebase.getNumEntries();
    NamebaseEntry data = namebaseEntries.get(namebase);
    if (data != null && currentSize == data.size) {
      this.writeLong(data.key);
    } else {
      long newKey = nextNamebaseKey++;
      this.writeLong(newKey);
      this.writeObject(namebase);
      NamebaseEntry newData = new NamebaseEntry(newKey, currentSize);
      namebaseEntries.put(namebase, newData);
    }
  }

  private void writeHeader() throws IOException {
    writeInt(HEADER_MAGIC);
  }

  /**
   * Writes the header value a second time as a trailer, then flushes. The underlying stream stays
   * open.
   */
  public void close() throws IOException {
    writeHeader();
    out.flush();
  }
  
  /**
   * Key and entry count recorded at a namebase's last full write.
   */
  private static final class NamebaseEntry {
    final long key;
    final int size;
    
    NamebaseEntry(long key, int size) {
      this.key = key;
      this.size = size;
    }
  }
  
  /**
   * A per-object number and a mark flag, both tied to one page-and-slot value.
   */
  private static final class ObjectKey {
    private final long key;
    private boolean marked;
    
    ObjectKey(long key) {
      this.key = key;
    }
    
    public void mark() {
      marked = true;
    }
    
    public void unmark() {
      marked = false;
    }
    
    public boolean isMarked() {
      return marked;
    }
    
    public long getKey() {
      return key;
    }
  }
  
  /**
   * Keyed by page-and-slot, so two objects with the same page and slot share one key and one mark.
   */
  private final Map<Long, ObjectKey> objectKeys = Maps.newHashMap();
  
  private long objectKeyCounter;
  
  /**
   * Drops all object keys and marks, and numbering restarts at 1. Namebase keys are kept.
   */
  public void clear() {
    objectKeys.clear();
    objectKeyCounter = 0;
  }
  
  /**
   * Null maps to 0. Other objects get keys from 1 upward on their first request, by pre-increment,
   * so 0 never names a real object. Repeat calls return the same key until clear().
   */
  public long getObjectKey(StoredObject object) {
    if (object == null) {
      return 0;
    }
    long pageAndSlot = object.getPageAndSlot();
    ObjectKey nodeData = objectKeys.get(pageAndSlot);
    if (nodeData == null) {
      nodeData = new ObjectKey(++objectKeyCounter);
      objectKeys.put(pageAndSlot, nodeData);
    }
    return nodeData.getKey();
  }
  
  /**
   * False for objects that never got a key.
   */
  public boolean isMarked(StoredObject node) {
    ObjectKey nodeData = objectKeys.get(node.getPageAndSlot());
    return nodeData != null && nodeData.isMarked();
  }
  
  /**
   * getObjectKey must have been called for this node first, or this throws NullPointerException;
   * unmark has the same rule.
   */
  public void mark(StoredObject node) {
    ObjectKey nodeData = objectKeys.get(node.getPageAndSlot());
    nodeData.mark();
  }

  public void unmark(StoredObject node) {
    ObjectKey nodeData = objectKeys.get(node.getPageAndSlot());
    nodeData.unmark();
  }
  
  /**
   * Clears every mark but keeps all keys.
   */
  public void unmarkAll() {
    for (ObjectKey nodeData : objectKeys.values()) {
      nodeData.unmark();
    }
  }
}
