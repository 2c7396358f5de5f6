/*
 * Adapts a Reader to the CharStream2 interface by wrapping it in a Lucene FastCharStream and
 * forwarding every call unchanged. A token manager calls BeginToken to start each token, readChar
 * to advance, and backup to give characters back, then reads the scanned text through GetImage or
 * GetSuffix and positions through the line and column getters. All of these share the one wrapped
 * stream's buffer and position.
 */
package com.minetra.xquery.fts.queryparser;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.queryparser.classic.FastCharStream;

/**
 * A character stream adapter that simply forwards all methods to a Lucene FastCharStream.
 * We need this to implement our own CharStream interface.
 */
final class QueryCharStreamAdapter implements CharStream2 {
    /**
     * Holds all buffer and position state; the adapter itself keeps none.
     */
    private final FastCharStream charStream;

    QueryCharStreamAdapter(Reader reader) {
        this.charStream = new FastCharStream(reader);
    }

    @Override
    public char BeginToken() throws IOException {
        // Starts a new token, so GetImage afterwards covers text read from here on.
        return charStream.BeginToken();
    }

    @Override
    public void Done() {
        charStream.Done();
    }

    @Override
    public String GetImage() {
        return charStream.GetImage();
    }

    @Override
    public char[] GetSuffix(int len) {
        return charStream.GetSuffix(len);
    }

    @Override
    public void backup(int amount) {
        charStream.backup(amount);
    }

    @Override
    public int getBeginColumn() {
        return charStream.getBeginColumn();
    }

    @Override
    public int getBeginLine() {
        return charStream.getBeginLine();
    }

    @Override
    public int getColumn() {
        return charStream.getColumn();
    }

    @Override
    public int getEndColumn() {
        return charStream.getEndColumn();
    }

    @Override
    public int getEndLine() {
        return charStream.getEndLine();
    }

    @Override
    public int getLine() {
        return charStream.getLine();
    }

    @Override
    public char readChar() throws IOException {
        return charStream.readChar();
    }
}
