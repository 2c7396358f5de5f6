/*
 * A sink that takes an encoding in init, then characters or raw bytes, then close.
 */
package com.minetra.xquery.serialization;

interface CharOutput {
    void init(String encoding);

    boolean canEncode(char ch);

    void writeChars(CharSequence chars);

    void writeChar(char ch);

    void writeCharArray(char[] chars, int start, int length);

    void writeByte(int value);

    void close();
}
