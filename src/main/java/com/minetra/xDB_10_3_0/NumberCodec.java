/*
 * Encodes numbers as short char strings whose char-by-char order matches numeric order, and
 * converts ints, floats, longs and doubles to and from big-endian byte arrays. Floats are encoded
 * through ints and doubles through longs, ending in writeIntChars or writeLongChars. The byte
 * methods all go through writeIntBytes, longToBytes, readInt or readLong.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.MinetraException;

import java.text.NumberFormat;
import java.text.ParseException;

public final class NumberCodec {

  private NumberCodec() {
  }

  public static String encodeInt(int val) {
    char[] arr = new char[3];
    writeIntChars(val, arr, 0);
    return new String(arr, 0, 3);
  }

  public static String encodeIntString(String val) {
    int m = 0;
    try {
      // NumberFormat uses the default locale and may parse only a leading part of the text, and
      // intValue drops any fraction, so "12.7" encodes as 12.
      m = NumberFormat.getNumberInstance().parse(val).intValue();
    } catch (ParseException e) {
      throw new MinetraException(MinetraException.INTERNAL_ERROR, e,
          "Failed to parse integer to string");
    }
    return encodeInt(m);
  }

  public static String encodeLong(long val) {
    char[] arr = new char[5];
    writeLongChars(val, arr, 0);
    return new String(arr, 0, 5);
  }

  public static String encodeLongString(String val) {
    return encodeLong(Long.parseLong(val));
  }

  public static String encodeFloat(float val) {
    int f = Float.floatToRawIntBits(val);
    // For negative floats the non-sign bits are inverted, so larger magnitudes sort lower. For
    // example, -2.0f (0xc0000000) becomes 0xbfffffff, which is below -1.0f's 0xc07fffff. Positive
    // bit patterns already rise with value.
    if (f < 0) {
      f ^= 0x7fffffff;
    }
    return encodeInt(f);
  }

  public static String encodeFloatString(String val) {
    return encodeFloat(Float.parseFloat(val));
  }

  public static String encodeDouble(double val) {
    long f = Double.doubleToRawLongBits(val);
    if (f < 0) {
      f ^= 0x7fffffffffffffffL;
    }
    return encodeLong(f);
  }

  public static String encodeDoubleString(String val) {
    return encodeDouble(Double.parseDouble(val));
  }

  public static int writeIntChars(int val, char[] out, int offset) {
    // Adding Integer.MIN_VALUE flips the sign bit, turning signed order into unsigned order: -1
    // becomes 0x7fffffff and 0 becomes 0x80000000. The 8+12+12 bit split keeps every char below
    // 0x1000, so -1 encodes as 0x7f,0xfff,0xfff and sorts before 0, which encodes as 0x80,0,0.
    int v = val + Integer.MIN_VALUE;
    int o = offset;
    out[o++] = (char) (v >>> 24);
    out[o++] = (char) ((v >>> 12) & 0xfff);
    out[o++] = (char) (v & 0xfff);
    // Returns the number of chars written, not the next offset, and out must have room up to
    // offset+3.
    return 3;
  }

  public static int writeLongChars(long val, char[] out, int offset) {
    // Uses the same sign flip as writeIntChars; the top 4 bits plus four 15-bit groups cover all
    // 64 bits.
    long v = val + Long.MIN_VALUE;
    int o = offset;
    out[o++] = (char) (v >>> 60);
    out[o++] = (char) ((v >>> 45) & 0x7fff);
    out[o++] = (char) ((v >>> 30) & 0x7fff);
    out[o++] = (char) ((v >>> 15) & 0x7fff);
    out[o] = (char) (v & 0x7fff);
    return 5;
  }

  /**
   * Convenience method to convert an integer to 4 bytes.
   *
   * @param payload the integer to convert
   * @return the converted payload
   */
  public static byte[] intToBytes(int payload) {
    return writeIntBytes(payload, new byte[4], 0);
  }

  public static byte[] writeIntBytes(int payload, byte[] data, int offset) {
    // Big-endian: the most significant byte is stored first.
    data[offset] = (byte) (payload >> 24);
    data[offset + 1] = (byte) (payload >> 16);
    data[offset + 2] = (byte) (payload >> 8);
    data[offset + 3] = (byte) (payload);
    return data;
  }

  public static int readInt(byte[] bytes, int offset) {
    // Masking each byte with 0xff stops sign extension before the shift.
    return (bytes[offset] & 0xff) << 24
           | (bytes[offset + 1] & 0xff) << 16
           | (bytes[offset + 2] & 0xff) << 8
           | (bytes[offset + 3] & 0xff);
  }

  /**
   * Convenience method to convert a float to 4 bytes.
   *
   * @param payload the float to convert
   * @return the converted payload
   */
  public static byte[] floatToBytes(float payload) {
    return writeFloatBytes(payload, new byte[4], 0);
  }

  /**
   * Convenience method to write a float to a byte buffer starting at a given offset.
   *
   * @param payload the float to convert
   * @param data the output buffer
   * @param offset starting offset in the output buffer
   * @return the converted payload
   */
  public static byte[] writeFloatBytes(float payload, byte[] data, int offset) {
    // floatToIntBits folds every NaN into one canonical pattern, unlike the raw bits used by
    // encodeFloat.
    return writeIntBytes(Float.floatToIntBits(payload), data, offset);
  }

  public static float readFloat(byte[] bytes, int offset) {
    return Float.intBitsToFloat(readInt(bytes, offset));
  }

  public static byte[] doubleToBytes(double payload) {
    return longToBytes(Double.doubleToLongBits(payload));
  }

  public static double readDouble(byte[] bytes) {
    // Always reads from offset 0.
    return readDoubleAt(bytes, 0);
  }

  public static double readDoubleAt(byte[] bytes, int offset) {
    return Double.longBitsToDouble(readLong(bytes, offset));
  }

  public static byte[] longToBytes(long value) {
    byte[] result = new byte[8];
    result[0] = (byte) (value >>> 56);
    result[1] = (byte) (value >>> 48);
    result[2] = (byte) (value >>> 40);
    result[3] = (byte) (value >>> 32);
    result[4] = (byte) (value >>> 24);
    result[5] = (byte) (value >>> 16);
    result[6] = (byte) (value >>> 8);
    result[7] = (byte) (value);
    return result;
  }

  public static long readLong(byte[] bytes, int offset) {
    return (bytes[offset] & 0xffL) << 56
           | (bytes[offset + 1] & 0xffL) << 48
           | (bytes[offset + 2] & 0xffL) << 40
           | (bytes[offset + 3] & 0xffL) << 32
           | (bytes[offset + 4] & 0xffL) << 24
           | (bytes[offset + 5] & 0xffL) << 16
           | (bytes[offset + 6] & 0xffL) << 8
           | (bytes[offset + 7] & 0xffL);
  }
}
