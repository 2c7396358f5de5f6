/*
 * Holds shared constants: the log directory name, a 4096-byte page size and a kilobyte multiplier.
 */
package com.minetra.xDB_10_5_11;

public final class LogConstants {

    public static final String LOG_DIR_NAME = "log";

    public static final int PAGE_SIZE = 4 * 1024;

    public static final int KILOBYTE = 1024;


    private LogConstants() {
    }

}
