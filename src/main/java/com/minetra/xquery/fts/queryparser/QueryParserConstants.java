/*
 * Numbers every token kind of the full-text query language and names each kind for error messages.
 * The kind numbers and the order of tokenImage must stay in step, because ParseException looks a
 * name up by using a kind as an index into tokenImage.
 */
package com.minetra.xquery.fts.queryparser;

/**
 * Token kinds of the full-text query language. QueryTokenManager produces them and QueryParser
 * consumes them by number. Kinds 1 to 6 name character classes of the lexer and are never
 * returned as tokens.
 */
public interface QueryParserConstants {
    /** End of input. */
    int EOF = 0;
    /**
     * Although only the lexer uses these, they still take slots in tokenImage, so the later
     * indexes line up.
     */
    int NUM_CHAR = 1;
    int ESCAPED_CHAR = 2;
    int TERM_START_CHAR = 3;
    int TERM_CHAR = 4;
    int WHITESPACE = 5;
    int QUOTED_CHAR = 6;
    /** "AND" or "&&" */
    int AND = 7;
    /** "OR" or "||" */
    int OR = 8;
    /** "NOT" or "!" */
    int NOT = 9;
    int PLUS = 10;
    int MINUS = 11;
    int LPAREN = 12;
    int RPAREN = 13;
    /** Boost marker, followed by a NUMBER. */
    int CARAT = 14;
    /** Text in double quotes, analyzed as a phrase. */
    int QUOTED = 15;
    /** Text in single quotes, analyzed as a phrase. */
    int APOS_QUOTED = 16;
    /**
     * A plain word; lower-case and, or and not also come out as TERM, since only the upper-case
     * words are keywords.
     */
    int TERM = 17;
    /** "~" after a term, with an optional number that is not used. */
    int FUZZY = 18;
    /** "~" and a number after quoted text: the phrase slop. */
    int SLOP = 19;
    /** A term whose only wildcard is a final '*'. */
    int PREFIXTERM = 20;
    /** A term with the wildcards '*' or '?' elsewhere. */
    int WILDTERM = 21;
    /** Digits with an optional fraction: a boost value, or else a term. */
    int NUMBER = 22;

    /** How each kind is named in error messages, indexed by kind. */
    String[] tokenImage = {
        "<EOF>",
        "<_NUM_CHAR>",
        "<_ESCAPED_CHAR>",
        "<_TERM_START_CHAR>",
        "<_TERM_CHAR>",
        "<_WHITESPACE>",
        "<_QUOTED_CHAR>",
        "<AND>",
        "<OR>",
        "<NOT>",
        "\"+\"",
        "\"-\"",
        "\"(\"",
        "\")\"",
        "\"^\"",
        "<QUOTED>",
        "<APOS_QUOTED>",
        "<TERM>",
        "\"~\"",
        "<SLOP>",
        "<PREFIXTERM>",
        "<WILDTERM>",
        "<NUMBER>",
    };
}
