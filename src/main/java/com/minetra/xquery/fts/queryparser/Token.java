/*
 * A plain mutable record of one lexed token, with public fields filled in by its creator; toString
 * gives only image, so tokens of different kinds with the same text print alike, and an unset
 * image prints as null.
 */
package com.minetra.xquery.fts.queryparser;

/**
 * One token of a full-text query: its kind (see QueryParserConstants), its text and where it
 * stands. The parser links the tokens it has read through next.
 */
public class Token {
    public int kind;

    public int beginLine;
    public int beginColumn;
    public int endLine;
    public int endColumn;

    public String image;

    /** The token after this one, or null while it has not been read. */
    public Token next;

    @Override
    public String toString() {
        return image;
    }
}
