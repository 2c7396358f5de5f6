/*
 * Both constructors raise the same code 9630 and fill the message's two placeholders with the
 * library path and the detail; the second constructor also keeps the cause.
 */
package com.minetra.error;

/**
 * Stored data that cannot be read as it should (a checksum, page id or file that does not match):
 * error 9630, "Library {0} is possibly corrupted. {1}.", naming the library path and what was
 * found.
 */
public class MinetraDataCorruptionException extends MinetraException {

    public MinetraDataCorruptionException(String libraryPath, String message) {
        super(9630, libraryPath, message);
    }

    public MinetraDataCorruptionException(Throwable cause, String libraryPath, String message) {
        super(9630, cause, libraryPath, message);
    }
}
