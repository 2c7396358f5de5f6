/*
 * Static helpers that read, write and compare the term text of a CharTermAttribute directly
 * through its char buffer and length.
 */
package com.minetra.core.index.fts;

import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public final class TermAttributeUtil {

    private TermAttributeUtil() {
    }

    public static String getTerm(CharTermAttribute termAttr) {
        // The buffer can be longer than the term, so only its first length chars are used.
        char[] buffer = termAttr.buffer();
        int length = termAttr.length();
        return new String(buffer, 0, length);
    }

    public static void setTerm(CharTermAttribute termAttr, String term) {
        termAttr.setEmpty().append(term);
    }
    
    public static void copyTerm(CharTermAttribute termAttr, CharTermAttribute termAttrNew) {
        int newLength = termAttrNew.length();
        // Grows the target buffer to fit, then copies just the valid chars of the source.
        termAttr.resizeBuffer(newLength);
        termAttr.copyBuffer(termAttrNew.buffer(), 0, newLength);
        termAttr.setLength(newLength);        
    }

    public static boolean termEquals(CharTermAttribute termAttr, String str) {
        if (str == null) {
            return false;
        }
        final int len = termAttr.length();
        // Checking length first lets the loop compare chars without running past either end.
        if (len != str.length()) {
            return false;
        }
        final char[] buffer = termAttr.buffer();
        for (int i = 0; i < len; i++) {
            if (buffer[i] != str.charAt(i)) {
                return false;
            }
        }
        return true;
    }
    
    public static boolean termEndsWith(CharTermAttribute termAttr, String str) {
        final int len = termAttr.length();
        // A null str throws here, while termEquals returns false for it.
        if (len < str.length()) {
            return false;
        }
        
        final char[] buffer = termAttr.buffer();
        
        int j = 0;
        // Compares only the last str.length() chars; term "walking" with "ing" checks indexes 4 to
        // 6.
        for (int i = len - str.length(); i < len; i++) {
            if (buffer[i] != str.charAt(j)) {
                return false;
            }
            j++;
        }
        return true;
    }
}
