package com.minetra.util;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * class for handling the printing output of the currently running tool
 */
public class ReportPrinter {
    private final PrintWriter out;

    /**
     * Set only by the StringWriter constructor and null otherwise.
     */
    private StringWriter stringWriter;

    /**
     * getDeadObjects returns this list itself, so changes made by callers show up here.
     */
    private final List<Long> deadObjects = new ArrayList<Long>();

    /**
     * the line width
     */
    public static final int LINE_WIDTH = 60;

    /**
     * create a report printer for a given print writer
     * 
     * @param out
     *            the writer to write to
     */
    public ReportPrinter(PrintWriter out) {
        this.out = out;
    }

    /**
     * create a report printer for a given string writer
     * 
     * @param stringWriter
     *            the string writer to write to
     */
    public ReportPrinter(StringWriter stringWriter) {
        this.stringWriter = stringWriter;
        out = new PrintWriter(stringWriter);
    }

    /**
     * print the given string synchronized
     * 
     * @param s
     *            the string to print
     */
    public synchronized void printSynchronized(String s) {
        // Only calls made through this method are serialized with each other. The other print
        // methods do not lock.
        out.print(s);
    }

    /**
     * returns current string writer used by the report printer. May be NULL.
     * 
     * @return the current string writer
     */
    public StringWriter getStringWriter() {
        return stringWriter;
    }

    /**
     * create a new report printer for a given writer
     * 
     * @param out
     *            the writer to write to.
     */
    public ReportPrinter(Writer out) {
        this.out = new PrintWriter(out);
    }

    /**
     * create a new report printer for given output stream
     * 
     * @param os
     *            the output stream to write to
     */
    public ReportPrinter(OutputStream os) {
        out = new PrintWriter(new OutputStreamWriter(os, Strings.UTF8));
    }

    // Print a line of equal signs
    public void printRule() {
        for (int i = 0; i < LINE_WIDTH; i++) {
            out.print("=");
        }
        out.println();
    }

    // Print that the given structure(s) have been found consistent
    public void printConsistent(String message) {
        print("The " + message + " is/are consistent.");
        out.println();
    }

    // Printout that something failed
    public void printFailed() {
        print("FAILED");
        out.println();
    }

    // Print a banner containing the specified text inside a rule
    public void printBanner(String text) {
        printRule();
        print(text);
        printRule();
    }

    // Print the specified message and terminate the line
    // Lines are automatically wrapped when a line is longer than LINE_WIDTH
    public void println(String message) {
        // print already ends its last line, so this adds an empty line after the message.
        print(message);
        out.println();
    }

    // Print the specified message, wrapped into lines
    // Lines are automatically wrapped when a line is longer than LINE_WIDTH
    public void print(String message) {
        // A null message prints "null". An empty message prints nothing, not even a line break.
        String str = message == null ? "null" : message;
        int start = 0;
        int i;

        while (start < str.length()) {
            // Each line holds at most LINE_WIDTH characters when a break is found. For example, a
            // 70-character message with a space at index 55 prints characters 0 to 54, and the
            // next line starts at 56.
            i = Math.min(start + LINE_WIDTH, str.length());
            if (i < str.length()) {
                // Try to find the first whitespace before the
                // end of the line
                i = findWhitespaceBackward(str, start, i);
                if (i != -1) {
                    out.println(str.substring(start, i));
                    // Only the one whitespace character at the break is dropped. Further spaces
                    // start the next line.
                    start = i + 1;
                } else {
                    // Try to find whitespace after the end of the line
                    i = findWhitespaceForward(str, start, str.length());
                    if (i != -1) {
                        out.println(str.substring(start, i));
                        start = i + 1;
                    } else {
                        out.println(str.substring(start));
                        start = str.length();
                    }
                }
            } else {
                // Last line
                out.println(str.substring(start));
                break;
            }
        }
    }

    // Print the specified exception
    public void printStackTrace(Throwable t) {
        t.printStackTrace(out);
    }

    // Flush the output
    public void flush() {
        // The PrintWriters built by these constructors do not flush automatically, so output may
        // stay buffered until this is called.
        out.flush();
    }

    // Search for whitespace, starting with index 'minBound' and
    // ending at 'maxBound'-1
    private int findWhitespaceForward(String s, int minBound, int maxBound) {
        for (int i = minBound; i < maxBound; i++) {
            if (Character.isWhitespace(s.charAt(i))) {
                return i;
            }
        }
        return -1; // No whitespace found
    }

    // Search for whitespace, starting with index 'maxBound'-1 and
    // ending at 'minBound'
    private int findWhitespaceBackward(String s, int minBound, int maxBound) {
        // Scans from maxBound - 1 down to minBound. A hit at minBound gives an empty line.
        for (int i = (maxBound - 1); i >= minBound; i--) {
            if (Character.isWhitespace(s.charAt(i))) {
                return i;
            }
        }
        return -1; // No whitespace found
    }

    public PrintWriter getWriter() {
        return out;
    }

    /**
     * add a dead object id to the list of dead objects
     * 
     * @param deadObject
     *            the id of the object that does not exist
     */
    public void addDeadObject(Long deadObject) {
        deadObjects.add(deadObject);
    }

    /**
     * clears the list of dead objects
     */
    public void clearDeadObjects() {
        deadObjects.clear();
    }

    /**
     * returns the list of dead objects
     * 
     * @return the list of dead objects
     */
    public List<Long> getDeadObjects() {
        return deadObjects;
    }
}
