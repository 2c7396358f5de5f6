package com.minetra.tools;

import jline.AnsiWindowsTerminal;

/**
 * xDB wrapper for the standard Ansi Windows terminal that reports a clear error
 * when the terminal's native support is missing.
 */
public class MinetraAnsiWindowsTerminal extends AnsiWindowsTerminal {

    public MinetraAnsiWindowsTerminal() throws Exception {
        super();
    }
    
    @Override
    public void init() throws Exception {
        try {
            // A NoClassDefFoundError from initialisation is replaced by one that carries an
            // installation hint.
            super.init();
        } catch (NoClassDefFoundError e) {
            NoClassDefFoundError exception = 
                new NoClassDefFoundError("In order to use the command line client on Windows XP and Windows 2008 you must install Microsoft C++ Redistributable Package. Please refer to documentation");
            StackTraceElement[] emptyStackTrace = new StackTraceElement[0];
            // With an empty stack trace, only the message is printed. The original error is not
            // chained as a cause.
            exception.setStackTrace(emptyStackTrace);
            throw exception;
        }
    }

}
