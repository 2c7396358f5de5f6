package com.minetra.tools;

import jline.AnsiWindowsTerminal;

/**
 * Wrapper for jline.AnsiWindowsTerminal that throws an exception containing a decent error message
 * if initialising the windows terminal fails.
 */
public class WindowsCommandLineTerminal extends AnsiWindowsTerminal {

    public WindowsCommandLineTerminal()throws Exception {
        super();
    }

    @Override
    public void init() throws Exception {
        try {
            super.init();
        } catch (NoClassDefFoundError e) {
            NoClassDefFoundError exception = new NoClassDefFoundError("In order to use the command line client on Windows XP and Windows 2008 you must install Microsoft C++ Redistributable Package. Please refer to documentation");
            StackTraceElement[] emptyStackTrace = new StackTraceElement[0];
            // The empty stack trace keeps the output to the message alone. The original error is
            // not attached as a cause.
            exception.setStackTrace(emptyStackTrace);
            throw exception;
        }
    }
}
