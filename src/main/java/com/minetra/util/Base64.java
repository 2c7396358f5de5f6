/*
 * Thin static wrappers over the basic java.util.Base64 encoder and decoder. decodeToBytes removes
 * whitespace first and reports bad input with null instead of an exception.
 */
package com.minetra.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding (RFC 4648 alphabet, with padding) of byte arrays and strings, on top of
 * java.util.Base64.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * Encodes the bytes; the result holds the ASCII characters of the encoding.
     */
    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    /**
     * Decodes the ASCII characters of an encoding; throws IllegalArgumentException if they are not
     * one.
     */
    public static byte[] decode(byte[] encoded) {
        return java.util.Base64.getDecoder().decode(encoded);
    }

    /**
     * Decodes an encoding that may hold whitespace between its characters (as the lexical form of
     * xs:base64Binary does); returns null if the string is not an encoding.
     */
    public static byte[] decodeToBytes(String encoded) {
        StringBuilder sb = new StringBuilder(encoded.length());
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            // Only space, tab, line feed and carriage return are dropped; any other character
            // outside the alphabet still makes decoding fail.
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                sb.append(c);
            }
        }
        try {
            // An input of 10 characters with one line break and one space leaves 8 characters,
            // which decode to at most 6 bytes.
            return java.util.Base64.getDecoder().decode(sb.toString().getBytes(StandardCharsets.US_ASCII));
        } catch (IllegalArgumentException e) {
            // Invalid input yields null, so callers check the result instead of catching an
            // exception.
            return null;
        }
    }

    public static String encodeToString(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
