package com.minetra.util;

/**
 * Utility class for converting byte arrays to hex representation.
 */
public final class HexUtil {
    
    /**
     * Byte counts iterated for an int and a long: ISZ * Byte.SIZE equals Integer.SIZE, LSZ *
     * Byte.SIZE equals Long.SIZE.
     */
    private static final int  ISZ  = 4;
    private static final int  LSZ  = 8;

    /**
     * Converts a byte array to hex representation.
     * @param out the output string builder
     * @param data the data to convert
     * @param separator the string that will separate the hex values of 
     * neighbouring bytes 
     * @return	the output string builder
     */
    public static StringBuilder addHex(StringBuilder out, byte[] data, String separator) {
    	// Two lowercase digits per byte, separator only between bytes: {0x0A, (byte) 0xFF} with
    	// ":" gives "0a:ff"; an empty array gives "".
    	for (int i = 0; i < data.length; i++) {
            addHexDigits(out, data[i]);
            
            if (i < data.length - 1) {
                out.append(separator); 
            }
        }
    	return out;
    }

    public static String toHex(byte[] data, String separator) {
        return addHex(new StringBuilder(), data, separator).toString();
    }
    
    /**
     * Converts a byte array to a paged hex representation.
     * @param out      the output string builder
     * @param data     the data to convert
     * @param columns  the number of bytes to display per line
     * @param dataOffset the offset of the data in the entire file of which it is 
     * part (this is used for calculating the addresses)
     * @return      the output string builder
     */
    public static StringBuilder addHexPage(StringBuilder out, byte[] data, int columns, long dataOffset) {
        // Address width is that of the compact end offset, so all addresses line up: offset 0 with
        // 300 bytes gives 0x12c, compacted to "012c", so 4 digits.
        int nrAdrDigs = addCompactHex(new StringBuilder(), dataOffset + data.length).length();
        
        int currentCol = 0;
        for (int i = 0; i < data.length; i++) {
            if (currentCol == 0) {
                out.append("[");
                // Addresses are zero-padded at the front; one longer than nrAdrDigs is not cut.
                addPadded(out, 
                		addCompactHex(new StringBuilder(), dataOffset + i).toString(), 
                		'0', nrAdrDigs, true);
                out.append("] ");
            }
            
            addHexDigits(out, data[i]);
            currentCol++;
            if (i < data.length - 1) {
                // Line break after every columns bytes, a space otherwise, nothing after the last
                // byte. columns must be at least 1; 0 makes the modulo throw ArithmeticException
                // once there are two bytes.
                if (currentCol % columns == 0) {
                    currentCol = 0;
                    out.append("\n");
                } else {
                    out.append(" ");
                }  
            } 
        }
        // Always appended, so empty data yields a single "\n".
        out.append("\n"); // finish the last line
        return out;
    }

    public static String toHexPage(byte[] data, int columns, long dataOffset) {
        return addHexPage(new StringBuilder(), data, columns, dataOffset).toString();
    }
    
    /**
     * Converts a byte to hex representation.
     * @param out 	the output string builder
     * @param b		the byte to convert
     * @return	the output string builder
     */
    public static StringBuilder addHex(StringBuilder out, byte b) {
        return addHexDigits(out, b);
    }
    
    public static String toHex(byte b) {
        return addHex(new StringBuilder(), b).toString();
    }
    
    /**
     * Converts an int to a compact hex representation. See {@link #compactNr}
     * @param out 	the output string builder
     * @param i		the integer to convert
     * @return	the output string builder
     */
    public static StringBuilder addCompactHex(StringBuilder out, int i) {
        // Produces eight digits and then drops leading zero bytes: 0x100 gives "0100", 0 gives
        // "00".
        return out.append(compactNr(addHex(new StringBuilder(), i)));
    }

    public static String toCompactHex(int i) {
        return compactNr(addHex(new StringBuilder(), i)).toString();
    }
    
    /**
     * Converts an int to hex representation.
     * @param out 	the output string builder
     * @param i		the integer to convert
     * @return	the output string builder
     */
    public static StringBuilder addHex(StringBuilder out, int i) {
        // Most significant byte first, with shifts 24, 16, 8, 0; addHexDigits keeps only the low 8
        // bits, so 0x1234ABCD gives "1234abcd".
        int shiftBits = Integer.SIZE;
        for (int idx = 0; idx < ISZ; idx++) {
            shiftBits -= Byte.SIZE; 
            addHexDigits(out, i >>> shiftBits);
        }
        return out;
    }
    
    public static String toHex(int i) {
        return addHex(new StringBuilder(), i).toString();
    }
    
    /**
     * Converts an into to hex representation.
     * @param out 		the output string builder
     * @param i			the integer to convert
     * @param separator the string that will separate the hex values of 
     * consecutive bytes
     * @return	the output string builder
     */
    public static StringBuilder addHex(StringBuilder out, int i, String separator) {
        int shiftBits = Integer.SIZE;
        for (int idx = 0; idx < ISZ; idx++) {
            shiftBits -= Byte.SIZE; 
            addHexDigits(out, i >>> shiftBits);
            
            if (idx < ISZ - 1) { 
                out.append(separator);
            }
        }
        return out;
    }
    
    public static String toHex(int i, String separator) {
        return addHex(new StringBuilder(), i, separator).toString();
    }

    /**
     * Converts a long to a compact hex representation. See {@link #compactNr}
     * @param out 	the output string builder
     * @param l		the long to convert
     * @return	the output string builder
     */
    public static StringBuilder addCompactHex(StringBuilder out, long l) {
        return out.append(compactNr(addHex(new StringBuilder(), l)));
    }

    public static String toCompactHex(long l) {
        return compactNr(addHex(new StringBuilder(), l)).toString();
    }
    
    /**
     * Converts a long to hex representation.
     * @param out 	the output string builder
     * @param l		the long to convert
     * @return	the output string builder
     */
    public static StringBuilder addHex(StringBuilder out, long l) {
        int shiftBits = Long.SIZE;
        for (int idx = 0; idx < LSZ; idx++) {
            shiftBits -= Byte.SIZE; 
            // The long overload of addHexDigits is chosen here; shifts run from 56 down to 0.
            addHexDigits(out, l >>> shiftBits);
        }
        return out;
    }
       
    public static String toHex(long l) {
        return addHex(new StringBuilder(), l).toString();
    }
    
    /**
     * Converts a long to hex representation.
     * @param out 	    the output string builder
     * @param l		    the long to convert
     * @param separator the string that will separate the hex values of 
     * consecutive bytes
     * @return	the output string builder
     */
    public static StringBuilder addHex(StringBuilder out, long l, String separator) {
        int shiftBits = Long.SIZE;
        for (int idx = 0; idx < LSZ; idx++) {
            shiftBits -= Byte.SIZE; 
            addHexDigits(out, l >>> shiftBits);
            
            if (idx < LSZ - 1) { 
                out.append(separator);
            }
        }
        return out;
    }

    public static String toHex(long l, String separator) {
        return addHex(new StringBuilder(), l, separator).toString();
    }
    
    
    /**
     * Makes a compact representation of the hex digits in the buffer so that 
     * redundant leading '00' characters are removed.
     * @return a reference to the buffer 
     */
    private static StringBuilder compactNr(StringBuilder sb) {
        int s = 0;
        int len = sb.length();
        // Drops whole leading "00" bytes but always keeps the last two digits, so the result has
        // even length. indexOf equals s only when the pair starting at s is "00".
        while ((len - s > 2) && (sb.indexOf("00", s) == s)) {
            s += 2;
        }
        
        /* replace the buffer with the compact string */
        sb.delete(0, s);
        
        return sb;
    }
    
    /**
     * Converts a byte to only two hex digits.
     * @return a reference to the buffer 
     */
    private static StringBuilder addHexDigits(StringBuilder result, int i) {
        // Only the low byte counts, so a negative byte, sign-extended, still yields two digits: -1
        // gives "ff".
        result.append(Integer.toHexString((i & 0xF0) >> 4));
        result.append(Integer.toHexString(i & 0x0F));
        return result;
    }
    
    /**
     * Converts a byte to only two hex digits.
     * @return a reference to the buffer 
     */
    private static StringBuilder addHexDigits(StringBuilder result, long l) {
        result.append(Long.toHexString((l & 0xF0) >> 4));
        result.append(Long.toHexString(l & 0x0F));
        return result;
    }
    
	/**
     * Appends the string, padded with filler characters so that it will be
     * "len" characters long; the padding goes in front if {@code front} is set.
     */
    private static StringBuilder addPadded(
    		StringBuilder out, 
    		String string, 
    		char filler, 
    		int len, boolean front) {
        // A string longer than len gives a negative count: no padding and no truncation.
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
    
    private HexUtil() {}
}
