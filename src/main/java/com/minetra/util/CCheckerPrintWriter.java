package com.minetra.util;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes consistency checker output to a {@code PrintWriter}, wrapping long lines.
 */
public class CCheckerPrintWriter {

    /** The wrapped {@code PrintWriter}. */
    private final PrintWriter pw;    
    
    /** Buffer for illegal dead objects. */
    private List<Long> deadObjects = new ArrayList<Long>();
    
    /** Output width. */
    public static final int OUTPUT_WIDTH = 60;
    
    /**
     * Constructor.
     * @param p the {@code PrintWriter} to write to
     */
    public CCheckerPrintWriter(PrintWriter p) {
        pw = p;
    }
    
    /**
     * Prints a line with '=' signs.
     */
    public void emphLine() {
        for (int i = 0; i < OUTPUT_WIDTH; i++) {
            pw.print("=");
        }
        pw.println();
    }
    
    /**
     * Prints the message that a particular structure is consistent.
     * @param structure the structure, e.g., "linked list"
     */
    public void ok(String structure) {
        // print() already ends its last line, so this adds a blank line after the message.
        print("The " + structure + " is/are consistent.");
        pw.println();
    }
    
    /**
     * Prints a message indicating that an inconsistency has been found.
     */
    public void failed() {
        // As in ok(), the message line is followed by an empty line.
        print("FAILED");
        pw.println();
    }
    
    /**
     * Takes a string and prints it wrapped in empasis lines.
     * @param message - the message to print.
     */
    public void printlnWrapedIntoEmphLines(String message) {
        if (message == null) {
            message = "null";
        }
        emphLine();
        // Both emphasis lines are OUTPUT_WIDTH '=' signs; print() ends the message line itself.
        print(message);
        emphLine();
    }
    
    /**
     * Takes a string and prints it on it's own line.
     * @param message - the message to print.
     */
    public void println(String message) {
        if (message == null) {
            message = "null";
        }
        print(message);
        // Ends the line a second time, so a non-empty message is followed by a blank line; an
        // empty one yields just this newline.
        pw.println();
    }
   
    /**
     * Prints the given message to the underlying {@code PrintWriter}. This method takes care of long lines.
     * @param message the message to print
     */
    public void print(String message) {
        // A null message is printed as the text "null" rather than failing.
        if (message == null) {
            message = "null";
        }
        
        // Breaks lines at whitespace, dropping the whitespace character itself. A line exceeds
        // OUTPUT_WIDTH only when a word has no whitespace within the width. An empty message
        // prints nothing, not even a newline.
        int i = 0;
        while (i < message.length()) {
            // a. determine the bound of this output line
            int bound = Math.min(i + OUTPUT_WIDTH, message.length());
            
            // b. If this is the last iteration: print everyting and stop
            if (bound >= message.length()) {
                pw.println(message.substring(i));
                return;
            }
            
            // c. find last whitespace before current outputline bound
            int wsIndex = findLastWhitespace(message, i, bound);
            
            // d. if found, use it to determine the end of the current line
            if (wsIndex != -1) {
                // The search range ends before bound, so this line holds at most OUTPUT_WIDTH
                // characters; whitespace at position i gives an empty line.
                pw.println(message.substring(i, wsIndex));
                i = wsIndex + 1;
                continue;
            }
            
            // e. no whitespace found in the output line. Look for any whitespace
            // all the way to the end of the message
            wsIndex = findFirstWhitespace(message, i, message.length());
            
            // f. if there is no whitespace all the way to the end of the message,
            // just print the whole rest of the message
            if (wsIndex == -1) {
                pw.println(message.substring(i));
                i = message.length();
                break;
            }
            
            // g. There is a whitespace character on this line that is after
            // the current bound. Take it's position as end-of-line marker
            pw.println(message.substring(i, wsIndex));
            // Example: 70 non-blank characters, a space and more text give a first line of 70
            // characters.
            i = wsIndex + 1;
        }        
    }
    
    /**
     * Prints the given {@code Throwable} and its nested cause(s) to the underlying 
     * {@code PrintWriter}.
     * <p>
     * This method does <em>not</em> wrap lines. See {@link Throwable#printStackTrace(PrintWriter)}
     * for details.
     * @param t the throwable to print
     */
    public void printStackTrace(Throwable t) {
        // Unlike the other methods, output goes straight to the writer without wrapping.
        t.printStackTrace(pw);
    }
    
    /**
     * Flushes the underlying buffers.
     */
    public void flush() {
        pw.flush();
    }
    
    /**
     * Finds the first whitespace character in the range indicated by the given parameters.
     * @param data the string in which to find the whitespace
     * @param minBound the start position (inclusive) in the data
     * @param maxBound the end position (exclusive) in the data
     * @return the position of the first whitespace character in the given range, 
     * or {@code -1} if no whitespace was found
     */
    private int findFirstWhitespace(String data, int minBound, int maxBound) {
        for (int i = minBound; i < maxBound; i++) {
            if (Character.isWhitespace(data.charAt(i))) {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Finds the last whitespace character in the range indicated by the given parameters.
     * @param data the string in which to find the whitespace
     * @param minBound the start position (inclusive) in the data
     * @param maxBound the end position (exclusive) in the data
     * @return the position of the last whitespace character in the given range, 
     * or {@code -1} if no whitespace was found
     */
    private int findLastWhitespace(String data, int minBound, int maxBound) {
        for (int i = maxBound - 1; i >= minBound; i--) {
            if (Character.isWhitespace(data.charAt(i))) {
                return i;
            }
        }
        
        return -1;
    }

    /**
     * Returns the associated {@code PrintWriter}.
     * @return the underlying {@code PrintWriter}
     */
    public PrintWriter getOutWriter() {
        return pw;
    }

    /**
     * Adds a dead object to the internal buffer.
     * @param oid The OID of the dead object.
     */
    public void addDeadObject(Long oid) {
        // Duplicates and null are kept as given.
        deadObjects.add(oid);
    }

    /**
     * Clear the dead-objects buffer 
     */
    public void clearDeadObjectsList() {
        deadObjects.clear();
    }

    /**
     * Method for getting all the dead-objects that this printer has received so far. 
     * @return A {@code List} of OIDs of dead objects.
     */
    public List<Long> getDeadObjects() {
        // Returns the buffer itself, not a copy: changes by the caller alter it, and later
        // additions show up in it.
        return deadObjects;
    }
}
