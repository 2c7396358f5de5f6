package com.minetra.util.interfaces;

/**
 * A character stream collecting its output in a string buffer.
 */
public class StringWriter extends java.io.StringWriter {
}
