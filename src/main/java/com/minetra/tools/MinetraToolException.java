/*
 * Signals a tool-level failure, such as a malformed argument, optionally carrying the underlying
 * cause.
 */
package com.minetra.tools;

/**
 *  Wrapper Exception class for  com.minetra.tools package
 */
public class MinetraToolException extends Exception {

    public MinetraToolException(String message, Throwable cause) {
        super(message, cause);
    }

    public MinetraToolException(String message) {
        super(message);
    }
}
