/*
 * Wraps one Lucene FastCharStream built from the given Reader so that code written against
 * CharStream2 reads through it. The adapter keeps no state of its own. Token positions and the
 * buffer that backup rereads from all live in the wrapped stream.
 */
package com.minetra.xquery.fts.queryparser;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.queryparser.classic.FastCharStream;

/**
 * Lets the token manager read through Lucene's FastCharStream. Every method forwards unchanged.
 */
final class CharStreamAdapter implements CharStream2 {
    /**
     * Final and set only in the constructor, so every call on this adapter reads the same input
     * and shares one position.
     */
    private final FastCharStream stream;

    /**
     * One adapter serves one input. parseQuery builds a new one for each query string.
     */
    CharStreamAdapter(Reader reader) {
        this.stream = new FastCharStream(reader);
    }

    @Override
    public char BeginToken() throws IOException {
        // Starts a new token. GetImage and the getBegin getters report on the token started by the
        // latest call here.
        return this.stream.BeginToken();
    }

    @Override
    public String GetImage() {
        return this.stream.GetImage();
    }

    @Override
    public void backup(int amount) {
        // The wrapped stream rereads these characters from its own buffer, not from the Reader.
        this.stream.backup(amount);
    }

    @Override
    public int getBeginColumn() {
        return this.stream.getBeginColumn();
    }

    @Override
    public int getBeginLine() {
        return this.stream.getBeginLine();
    }

    @Override
    public int getEndColumn() {
        return this.stream.getEndColumn();
    }

    @Override
    public int getEndLine() {
        return this.stream.getEndLine();
    }

    @Override
    public char readChar() throws IOException {
        return this.stream.readChar();
    }

    @Override
    public char[] GetSuffix(int len) {
        return this.stream.GetSuffix(len);
    }

    @Override
    public void Done() {
        this.stream.Done();
    }

    @Override
    public int getColumn() {
        return this.stream.getColumn();
    }

    @Override
    public int getLine() {
        return this.stream.getLine();
    }
}
