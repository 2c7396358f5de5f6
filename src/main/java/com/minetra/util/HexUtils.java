package com.minetra.util;

/**
 * Utility class wrapping the dumping of byte, int and long values in hex format.
 */
public final class HexUtils {

	/**
	 * 4 and 8 bytes respectively.
	 */
	private static final int INT_BYTES = Integer.SIZE / Byte.SIZE;
	private static final int LONG_BYTES = Long.SIZE / Byte.SIZE;

	private HexUtils() {
		// no instantiation
	}

	/**
	 * Appends hex dumps of all bytes in the given array to out. Separates the dumps by
	 * the given separator.
	 * 
	 * @param bytes array of bytes to dump
	 * @param separator dumps will be separated by the value of this parameter
	 * @return the given out object with its hex string appended to it 
	 */
	public static StringBuilder appendBytesHex(StringBuilder out, byte[] bytes, String separator) {
		// An empty array appends nothing. The separator goes only between bytes, never after the
		// last one.
		for (int i = 0; i < bytes.length; i++) {
			appendByteHexDigits(out, bytes[i]);
			if (i < bytes.length - 1) {
				out.append(separator);
			}
		}
		return out;
	}
	
	/**
	 * Returns a hex dumps of all bytes in the given array. Separates the dumps by
	 * the given separator.
	 * 
	 * @param bytes array of bytes to dump
	 * @param separator dumps will be separated by the value of this parameter
	 * @return concatenated hex dumps of given bytes
	 */
	public static String bytesToHex(byte[] bytes, String separator) {
		return appendBytesHex(new StringBuilder(), bytes, separator).toString();
	}

	/**
	 * Appends a hex dump of the given byte array <code>bytes</code> to the previous content
	 * of given StringBuilder <code>out</code>. The array is dumped <code>columns</code>
	 * bytes at a time on a line. Each byte is written as a 2-digit hex value.
	 * Each line is prefixed with its 0-based offset in the new hex dump,
	 * i.e. the offset in the given byte array plus the given <code>dataOffset</code>.
	 * 
	 * @param out a StringBuilder, to which previously generated content is appended
	 * @param bytes array of bytes to dump
	 * @param columns controls the number of bytes on a line, until there is a linebreak
	 * @param dataOffset offset that is added to the line annotations. Use a value
	 * greater than zero if the given <code>bytes</code> array represents only part
	 * of a larger set of bytes.
	 * @return the concatenation of the previous content of <code>out</code> and the
	 * generated hex dump.
	 */
	public static StringBuilder appendHexDump(StringBuilder out, byte[] bytes, int columns, long dataOffset) {
		// All offset labels are padded to the width of the largest label. For example, 20 bytes at
		// offset 0 give 0x14, which is "14", so labels are two digits. 256 gives "0100", four
		// digits, since trimming removes only whole bytes.
		int digits = appendTrimmedLongHex(new StringBuilder(), bytes.length + dataOffset).length();
		int currentCol = 0;
		for (int i = 0; i < bytes.length; i++) {
			if (currentCol == 0) {
				out.append("[");
				appendPadded(out,
						appendTrimmedLongHex(new StringBuilder(), dataOffset + i).toString(), '0', digits, true);
				out.append("] ");
			}
			appendByteHexDigits(out, bytes[i]);
			currentCol++;
			// No space or line break follows the last byte. The single newline below is always
			// appended, so an empty array yields just "\n".
			if (i < bytes.length - 1) {
				// columns must be positive; zero makes this modulo throw ArithmeticException. With
				// 16 columns and 20 bytes the lines are "[00] " with 16 bytes and "[10] " with 4
				// bytes.
				if (currentCol % columns == 0) {
					currentCol = 0;
					out.append("\n");
				} else {
					out.append(" ");
				}
			}
		}
		out.append("\n");
		return out;
	}
	
	/**
	 * Returns a hex dump of the given byte array <code>bytes</code>.
	 * The array is dumped <code>columns</code>
	 * bytes at a time on a line. Each byte is written as a 2-digit hex value.
	 * Each line is prefixed with its 0-based offset in the new hex dump,
	 * i.e. the offset in the given byte array plus the given <code>dataOffset</code>.
	 * 
	 * @param bytes array of bytes to dump
	 * @param columns controls the number of bytes on a line, until there is a linebreak
	 * @param dataOffset offset that is added to the line annotations. Use a value
	 * greater than zero if the given <code>bytes</code> array represents only part
	 * of a larger set of bytes.
	 * @return the hex dump of the given byte array 
	 */
	public static String hexDump(byte[] bytes, int columns, long dataOffset) {
		return appendHexDump(new StringBuilder(), bytes, columns, dataOffset).toString();
	}
	
	/**
	 * Appends the hex string representation of a single byte <code>b</code> to
	 * the given StringBuilder out.
	 * 
	 * @param out the StringBuilder parameter the hex value is appended to
	 * @param b the byte value to create the hex string from
	 * @return the given StringBuilder object with its hex string appended to it
	 */
	public static StringBuilder appendByteHex(StringBuilder out, byte b) {
		return appendByteHexDigits(out, b);
	}

	/**
	 * Returns the hex string representation of a single byte <code>b</code>.
	 * 
	 * @param b the byte value to create the hex string from
	 * @return the 2-digit hex string of <code>b</code>
	 */
	public static String byteToHex(byte b) {
		return appendByteHex(new StringBuilder(), b).toString();
	}

	/**
	 * Appends a concatenated, leading zero stripped hex string representation
	 * of the four bytes of <code>i</code> to the given StringBuilder.
	 * 
	 * @param out the StringBuilder parameter the hex value is appended to
	 * @param i the integer value to create the hex string from
	 * @return the given StringBuilder object with its hex string appended to it
	 */
	public static StringBuilder appendTrimmedIntHex(StringBuilder out, int i) {
		return out.append(trimLeadingZeroBytes(appendIntBytes(new StringBuilder(), i)));
	}
	
	/**
	 * Returns the leading zero stripped hex string of the four bytes of <code>i</code>.
	 * 
	 * @param i the integer value to create the hex string from
	 * @return concatenated, leading zero stripped hex string representation of
	 *         <code>i</code>
	 */
	public static String trimmedIntHex(int i) {
		return trimLeadingZeroBytes(appendIntBytes(new StringBuilder(), i)).toString();
	}

	/**
	 * Appends a concatenated, non-stripped hex string representation
	 * of the four bytes of <code>i</code> to the given StringBuilder.
	 * 
	 * @param out the StringBuilder parameter the hex value is appended to
	 * @param i the integer value to create the hex string from
	 * @return the given StringBuilder object with its hex string appended to it
	 */
	public static StringBuilder appendIntBytes(StringBuilder out, int i) {
		// shiftBits runs 24, 16, 8, 0, so the most significant byte is emitted first. For example
		// 0x1A2B gives "00001a2b", in lowercase.
		int shiftBits = INT_BYTES * Byte.SIZE;
		for (int index = 0; index < INT_BYTES; index++)
		{
			shiftBits -= Byte.SIZE;
			// No mask is needed here; appendByteHexDigits reads only the low 8 bits.
			appendByteHexDigits(out, i >>> shiftBits);
		}
		return out;
	}
	
	/**
	 * Generates a concatenated, non-stripped hex string representation
	 * of the four bytes of <code>i</code>. Each byte is written as two
	 * hex digits, so the result always has the same length.
	 * 
	 * @param i the integer value to create the hex string from
	 * @return concatenated, non-stripped hex string of <code>i</code>
	 */
	public static String toHex(int i) {
		return appendIntBytes(new StringBuilder(), i).toString();
	}

	/**
	 * Appends a concatenated, non-stripped hex string representation
	 * of the four bytes of <code>i</code> to the given StringBuilder.
	 * 
	 * @param out the StringBuilder parameter the hex value is appended to
	 * @param i the integer value to create the hex string from
	 * @param separator the String used to separated bytes in the output
	 * @return the given StringBuilder object with its hex string appended to it
	 */
	public static StringBuilder appendIntBytesSeparated(StringBuilder out, int i, String separator) {
		int shiftBits = INT_BYTES * Byte.SIZE;
		for (int index = 0; index < INT_BYTES; index++) {
			shiftBits -= Byte.SIZE;
			appendByteHexDigits(out, i >>> shiftBits);
			// The separator goes only between bytes: 0x1A2B with ":" gives "00:00:1a:2b".
			if (index < INT_BYTES - 1) {
				out.append(separator);
			}
		}
		return out;
	}
	
	/**
	 * Generates a concatenated, non-stripped hex string representation
	 * of the four bytes of <code>i</code>, with the bytes separated by
	 * <code>separator</code>.
	 * 
	 * @param i the integer value to create the hex string from
	 * @param separator the String used to separate bytes
	 * @return concatenated, non-stripped hex string of <code>i</code> with
	 *         bytes separated by <code>separator</code>
	 * @see #toHex(int)
	 */
	public static String intToHexSeparated(int i, String separator) {
		return appendIntBytesSeparated(new StringBuilder(), i, separator).toString();
	}
	
	/**
	 * Appends a concatenated, leading zero stripped hex string representation
	 * of the eight bytes of <code>l</code> to the given StringBuilder out.
	 * 
	 * @param out the StringBuilder parameter the hex value is appended to
	 * @param l the long value to create the hex string from
	 * @return the given StringBuilder object with its hex string appended to it
	 */
	public static StringBuilder appendTrimmedLongHex(StringBuilder out, long l) {
		return out.append(trimLeadingZeroBytes(appendLongBytes(new StringBuilder(), l)));
	}
	
	/**
	 * @param l the long value to create the hex string from
	 * @return concatenated, leading zero stripped hex string representation of
	 *         <code>l</code>
	 */
	public static String trimmedLongHex(long l) {
		return trimLeadingZeroBytes(appendLongBytes(new StringBuilder(), l)).toString();
	}

	/**
	 * Appends a concatenated, non-stripped hex string representation
	 * of the eight bytes of <code>l</code> to the given StringBuilder.
	 * 
	 * @param out the StringBuilder parameter the hex value is appended to
	 * @param l the long value to create the hex string from
	 * @return the given StringBuilder object with its hex string appended to it
	 */
	public static StringBuilder appendLongBytes(StringBuilder out, long l) {
		int shiftBits = LONG_BYTES * Byte.SIZE;
		for (int index = 0; index < LONG_BYTES; index++) {
			shiftBits -= Byte.SIZE;
			// The long variant is used so masking happens on the long. Shifts run 56 down to 0.
			appendLongByteHexDigits(out, l >>> shiftBits);
		}
		return out;
	}

	/**
	 * Generates a concatenated, non-stripped hex string representation
	 * of the eight bytes of <code>l</code>. Each byte is written as two
	 * hex digits, so the result always has the same length.
	 * 
	 * @param l the long value to create the hex string from
	 * @return concatenated, non-stripped hex string of <code>l</code>
	 */
	public static String longToHex(long l) {
		return appendLongBytes(new StringBuilder(), l).toString();
	}
	
	/**
	 * Appends a concatenated, non-stripped hex string representation
	 * of the eight bytes of <code>l</code> to the given StringBuilder.
	 * 
	 * @param out the StringBuilder parameter the hex value is appended to
	 * @param l the long value to create the hex string from
	 * @param separator the String used to separated bytes in the output
	 * @return the given StringBuilder object with its hex string appended to it
	 */
	public static StringBuilder appendLongBytesSeparated(StringBuilder out, long l, String separator) {
		int shiftBits = LONG_BYTES * Byte.SIZE;
		for (int index = 0; index < LONG_BYTES; index++) {
			shiftBits -= Byte.SIZE;
			appendLongByteHexDigits(out, l >>> shiftBits);
			if (index < LONG_BYTES - 1) {
				out.append(separator);
			}
		}
		return out;
	}

	/**
	 * Generates a concatenated, non-stripped hex string representation
	 * of the eight bytes of <code>l</code>, with the bytes separated by
	 * <code>separator</code>.
	 * 
	 * @param l the long value to create the hex string from
	 * @param separator the String used to separate bytes
	 * @return concatenated, non-stripped hex string of <code>l</code> with
	 *         bytes separated by <code>separator</code>
	 * @see #longToHex(long)
	 */
	public static String longToHexSeparated(long l, String separator) {
		return appendLongBytesSeparated(new StringBuilder(), l, separator).toString();
	}
	
	/**
	 * Strips leading "00" pairs but always keeps the last two digits, so 0 gives "00". 0x1A2B
	 * gives "1a2b", and 10 gives "0a", because only whole bytes are removed. The input must
	 * consist of whole two-digit pairs.
	 */
	private static StringBuilder trimLeadingZeroBytes(StringBuilder sb) {
		int offset = 0;
		int length = sb.length();
		while (length - offset > 2 && sb.indexOf("00", offset) == offset) {
			offset += 2;
		}
		return sb.delete(0, offset);
	}

	/**
	 * Always writes exactly two digits, high nibble first. Bits above the low byte are ignored, so
	 * a negative byte such as -1 gives "ff".
	 */
	private static StringBuilder appendByteHexDigits(StringBuilder result, int i) {
		result.append(Integer.toHexString((i & 0xF0) >> 4));
		result.append(Integer.toHexString(i & 0xF));
		return result;
	}

	private static StringBuilder appendLongByteHexDigits(StringBuilder result, long l) {
		result.append(Long.toHexString((l & 0xF0) >> 4));
		result.append(Long.toHexString(l & 0xF));
		return result;
	}
	
	private static StringBuilder appendPadded(StringBuilder out, String string, char filler, int len, boolean front) {
		// If string is already len or longer, the count is zero or negative, no filler is added,
		// and string is appended in full.
		int nrPadChars = len - string.length();
		if (!front) {
			out.append(string);
		}
		for (int i = 0; i < nrPadChars; i++) {
			out.append(filler);
		}
		if (front) {
			out.append(string);
		}
		return out;
	}
}
