/*
 * Writer that forwards each write, flush and close to every writer it was given, in array order.
 */
package com.minetra.xquery.parser;

import java.io.IOException;
import java.io.Writer;

/**
* Pass every character sent to one writer to a list of other writers.
*/
public class TeeWriter extends Writer {

    private final Writer[] writers;

    TeeWriter(Writer... writers) {
        this.writers = writers;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        // Writers are called in array order. An IOException from one stops the loop, so later
        // writers miss that chunk.
        for (Writer writer : writers) {
            writer.write(cbuf, off, len);
        }
    }

    @Override
    public void flush() throws IOException {
        for (Writer writer : writers) {
            writer.flush();
        }
    }

    @Override
    public void close() throws IOException {
        for (Writer writer : writers) {
            writer.close();
        }
    }

}
