package com.minetra.xDB_10_5_11;

import com.minetra.error.MinetraException;

import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Utility to encode numbers into strings, which can be ordered alphabetically.
 */
@SuppressWarnings("boxing")
public final class SortableCodec
{

  private SortableCodec()
  {
    // EMPTY
  }

  /**
   * Produces exactly three chars; see writeInt for why they sort in numeric order.
   */
  public static String intToString(final int val)
  {
    final char[] arr = new char[3];
    writeInt(val, arr, 0);
    return new String(arr, 0, 3);
  }

  /**
   * Encodes an integer to a String. Note that leading zeros are ignored.
   *
   * @param val A String which represents an integer
   * @return String representing val
   * @see #decodeIntText(String)
   */
  public static String encodeIntText(final String val)
  {
    int m;
    try
    {
      // Parsing uses the default locale's number format and intValue drops any fraction, so "12.9"
      // encodes as 12.
      m = NumberFormat.getNumberInstance().parse(val).intValue();
    }
    catch (final ParseException e)
    {
      throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "Failed to parse integer to string");
    }
    return intToString(m);
  }

  /**
   * Decodes a String to an integer represented as a string.
   *
   * @param val An encoded integer String
   * @return A decoded String of an int
   * @see #encodeIntText(String)
   */
  public static String decodeIntText(final String val)
  {
    final int ival = readInt(val, 0, 3);
    return Integer.toString(ival);
  }

  /**
   * Encodes a long to a String
   *
   * @param val the value to encode
   * @return String representing number
   */
  public static String longToString(final long val)
  {
    final char[] arr = new char[5];
    writeLong(val, arr, 0);
    return new String(arr, 0, 5);
  }

  /**
   * Encodes a String to a long String
   *
   * @param val A String which represents a number
   * @return A encoded String of a long
   */
  public static String encodeLongText(final String val)
  {
    return longToString(Long.parseLong(val));
  }

  /**
   * Decodes a String to an long represented as a string.
   *
   * @param val An encoded long String
   * @return A decoded String of a long
   */
  public static String decodeLongText(final String val)
  {
    final long ival = readLong(val, 0, 5);
    return Long.toString(ival);
  }

  public static String floatToString(final float val)
  {
    int f = Float.floatToRawIntBits(val);
    // For negative floats the bits other than the sign are flipped, so a more negative float gets
    // a smaller int. For example, -2.0f (0xC0000000) becomes 0xBFFFFFFF and -1.0f (0xBF800000)
    // becomes 0xC07FFFFF. Raw bits keep NaN payloads distinct.
    if (f < 0)
    {
      f ^= 0x7fffffff;
    }
    return intToString(f);
  }

  /**
   * Encodes a float to a String
   *
   * @param val A String which represents a float
   * @return String representing val
   * @see #decodeFloatText(String)
   * @see #decodeFloatString (String) for the opposite mapping
   */
  public static String encodeFloatText(final String val)
  {
    return floatToString(Float.parseFloat(val));
  }

  /**
   * Decodes a String to an float represented as a float.
   *
   * @param val An encoded float String
   * @return A decoded value of a float
   * @see #encodeFloatText(String)
   * @see #decodeFloatString(String) for the other mapping
   */
  public static float decodeFloatText(final String val)
  {
    int f = readInt(val, 0, 3);
    if (f < 0)
    {
      f ^= 0x7fffffff;
    }
    return Float.intBitsToFloat(f);
  }

  /**
   * Decodes a String to an float represented as a string.
   *
   * @param val An encoded float String
   * @return A decoded String of a float
   * @see #encodeFloatText(String)
   */
  public static String decodeFloatString(final String val)
  {
    return Float.toString(decodeFloatText(val));
  }

  public static String doubleToString(final double val)
  {
    long f = Double.doubleToRawLongBits(val);
    // Same reordering as floatToString, applied to the 64 bits of a double.
    if (f < 0)
    {
      f ^= 0x7fffffffffffffffL;
    }
    return longToString(f);
  }

  /**
   * Encodes a double to a String
   *
   * @param val A String which represents a double
   * @return String representing val
   */
  public static String encodeDoubleText(final String val)
  {
    return doubleToString(Double.parseDouble(val));
  }

  /**
   * @param val An encoded double String
   * @return A decoded value of a double
   * @see #encodeDoubleText(String)
   * @see #decodeDoubleString(String) for the other mapping
   */
  public static double decodeDoubleText(final String val)
  {
    long f = readLong(val, 0, 6);
    if (f < 0)
    {
      f ^= 0x7fffffffffffffffL;
    }
    return Double.longBitsToDouble(f);
  }

  /**
   * Decodes a String to an double represented as a string.
   *
   * @param val An encoded double String
   * @return A decoded String of a double
   * @see #encodeDoubleText(String)
   */
  public static String decodeDoubleString(final String val)
  {
    return Double.toString(decodeDoubleText(val));
  }

  /**
   * Adding MIN_VALUE flips the sign bit, so signed order becomes unsigned order. The 32 bits are
   * split 8+12+12 into chars below 0x1000, so comparing the strings char by char matches numeric
   * order. For example, -1 gives chars 0x7F,0xFFF,0xFFF and 0 gives 0x80,0,0.
   */
  public static int writeInt(final int val, final char[] out, final int offset)
  {
    int v = (val + Integer.MIN_VALUE);
    int o = offset;
    out[o++] = (char)(v >>> 24);
    out[o++] = (char)((v >>> 12) & 0x0FFF);
    out[o] = (char)(v & 0x0FFF);
    return 3;
  }

  /**
   * The len argument is not used; exactly three chars are read from offset.
   */
  public static int readInt(final String sval, final int offset, final int len)
  {
    int o = offset;
    int val = sval.charAt(o++) << 24;
    val |= sval.charAt(o++) << 12;
    val |= sval.charAt(o);
    val -= Integer.MIN_VALUE;
    return val;
  }

  /**
   * The 64 bits are split 4+15+15+15+15 into five chars, each below 0x8000, keeping string order
   * equal to numeric order.
   */
  public static int writeLong(final long val, final char[] out, final int offset)
  {
    long v = (val + Long.MIN_VALUE);
    int o = offset;
    out[o++] = (char)(v >>> 60);
    out[o++] = (char)((v >>> 45) & 0x7FFFL);
    out[o++] = (char)((v >>> 30) & 0x7FFFL);
    out[o++] = (char)((v >>> 15) & 0x7FFFL);
    out[o] = (char)(v & 0x7FFFL);
    return 5;
  }

  /**
   * The len argument is not used; exactly five chars are read from offset.
   */
  public static long readLong(final String sval, final int offset, final int len)
  {
    int o = offset;
    long val = ((long)sval.charAt(o++)) << 60;
    val |= ((long)sval.charAt(o++)) << 45;
    val |= ((long)sval.charAt(o++)) << 30;
    val |= ((long)sval.charAt(o++)) << 15;
    val |= sval.charAt(o);
    val -= Long.MIN_VALUE;
    return val;
  }

  /**
   * Converts an integer into 4 big-endian bytes.
   * 
   * @param payload the number to encode
   * @return a byte representation of payload
   */
  public static byte[] encodeInt( int payload )
  {
    return encodeInt( payload, new byte[ 4 ], 0 );
  }

  /**
   * Converts an integer into 4 big-endian bytes.
   * 
   * @param payload the value to encode
   * @param data the array to encode into
   * @param offset where to write into data
   * @return returns data
   */
  public static byte[] encodeInt( int payload, byte[] data, int offset )
  {
    // Big-endian: the most significant byte is written first, at offset.
    data[ offset ] = (byte) ( payload >> 24 );
    data[ offset + 1 ] = (byte) ( payload >> 16 );
    data[ offset + 2 ] = (byte) ( payload >> 8 );
    data[ offset + 3 ] = (byte) ( payload );

    return data;
  }
  
  public static int decodeInt( byte[] bytes, int offset )
  {
    // Each byte is masked with 0xFF so sign extension does not spill into the higher bits.
    return (bytes[ offset ] & 0xFF) << 24 | (bytes[ offset + 1 ] & 0xFF) << 16 | (bytes[ offset + 2 ] & 0xFF) << 8
            | (bytes[ offset + 3 ] & 0xFF);
  }

  /**
   * Converts a float into 4 bytes.
   * 
   * @param payload the value to convert
   * @return a byte representation of payload
   */
  public static byte[] encodeFloat( float payload )
  {
    return encodeFloat( payload, new byte[ 4 ], 0 );
  }

  /**
   * Converts a float into 4 bytes.
   * 
   * @param payload the value to convert
   * @param data the array to encode into
   * @param offset where to write into data
   * @return returns data
   */
  public static byte[] encodeFloat( float payload, byte[] data, int offset )
  {
    // floatToIntBits, unlike the raw form used by floatToString, maps every NaN to one bit
    // pattern.
    return encodeInt( Float.floatToIntBits( payload ), data, offset );
  }

  public static float decodeFloat( byte[] bytes )
  {
    return decodeFloat( bytes, 0 );
  }
  
  public static float decodeFloat( byte[] bytes, int offset )
  {
    return Float.intBitsToFloat( decodeInt( bytes, offset ) );
  }

  /**
   * Converts a double into 8 bytes.
   * 
   * @param payload the value to convert
   * @return a byte representation of payload
   */
  public static byte[] doubleToBytes( double payload )
  {
    return longToBytes( Double.doubleToLongBits( payload ) );
  }

  public static double decodeDouble( byte[] bytes )
  {
    return decodeDoubleAt( bytes, 0 );
  }
  
  public static double decodeDoubleAt( byte[] bytes, int offset )
  {
    return Double.longBitsToDouble( decodeLongAt( bytes, offset ) );
  }

  /**
   * Big-endian 8 bytes, in the layout decodeLongAt reads back.
   */
  public static byte[] longToBytes( long value )
  {
    byte[] result = new byte[ 8 ];
    result[ 0 ] = (byte) ( value >>> 56 );
    result[ 1 ] = (byte) ( value >>> 48 );
    result[ 2 ] = (byte) ( value >>> 40 );
    result[ 3 ] = (byte) ( value >>> 32 );
    result[ 4 ] = (byte) ( value >>> 24 );
    result[ 5 ] = (byte) ( value >>> 16 );
    result[ 6 ] = (byte) ( value >>> 8 );
    result[ 7 ] = (byte) ( value );

    return result;
  }

  public static long decodeLongAt( byte[] bytes, int offset )
  {
    return (bytes[ offset ] & 0xFFL) << 56 | (bytes[ offset + 1 ] & 0xFFL) << 48 | (bytes[ offset + 2 ] & 0xFFL) << 40
            | (bytes[ offset + 3 ] & 0xFFL) << 32 | (bytes[ offset + 4 ] & 0xFFL) << 24 | (bytes[ offset + 5 ] & 0xFFL)
            << 16 | (bytes[ offset + 6 ] & 0xFFL) << 8 | (bytes[ offset + 7 ] & 0xFFL);
  }

}
