/*
 * Turns the characters of a full-text query into tokens on demand. advanceToken skips white space,
 * reads the first character, and either maps it straight to a kind or hands off to readQuoted,
 * readNumber or readWord to consume the rest of the token. newToken then records the image and
 * positions and remembers the kind, which decides how a later "~" is read. reInit allows reuse on
 * a new stream.
 */
package com.minetra.xquery.fts.queryparser;

import java.io.IOException;

/**
 * The lexer of the full-text query language. It reads a CharStream2 and hands QueryParser one
 * token at a time:
 * <ul>
 * <li>AND, OR, NOT (also &amp;&amp;, ||, !), +, -, (, ), ^;</li>
 * <li>text in double or single quotes, where a backslash escapes the next character;</li>
 * <li>"~" with an optional number: the slop right after quoted text, else the fuzzy marker;</li>
 * <li>words: NUMBER when they are digits with an optional fraction, PREFIXTERM when their only
 * wildcard is a final '*', WILDTERM when they hold '*' or '?' elsewhere, else TERM. A backslash
 * escapes the next character, which then neither ends the word nor counts as a wildcard.</li>
 * </ul>
 * White space separates tokens. At the end of the input every call returns an EOF token.
 */
public class QueryTokenManager implements QueryParserConstants {
    private CharStream2 input;

    /** Kind of the token returned last; a "~" right after quoted text is its slop. */
    private int previousKind = EOF;

    public QueryTokenManager(CharStream2 stream) {
        this.input = stream;
    }

    public void reInit(CharStream2 stream) {
        this.input = stream;
        this.previousKind = EOF;
    }

    /** Reads the next token. */
    public Token advanceToken() {
        char c;
        do {
            try {
                // BeginToken signals the end of the input with an IOException, which becomes an
                // EOF token with an empty image.
                c = input.BeginToken();
            } catch (IOException eof) {
                Token t = newToken(EOF);
                t.image = "";
                return t;
            }
        } while (Character.isWhitespace(c));

        int kind;
        switch (c) {
            case '(':
                kind = LPAREN;
                break;
            case ')':
                kind = RPAREN;
                break;
            case '^':
                kind = CARAT;
                break;
            case '+':
                kind = PLUS;
                break;
            case '-':
                kind = MINUS;
                break;
            case '!':
                kind = NOT;
                break;
            case '"':
                kind = readQuoted('"', QUOTED);
                break;
            case '\'':
                kind = readQuoted('\'', APOS_QUOTED);
                break;
            case '~':
                readNumber();
                // Example: "a b"~2 gives QUOTED then SLOP, while foo~2 gives TERM then FUZZY,
                // because readWord stops before the '~'.
                kind = (previousKind == QUOTED || previousKind == APOS_QUOTED) ? SLOP : FUZZY;
                break;
            case '&':
            case '|':
                // && and || are operators only at the start of a token. A single & or | begins a
                // word, and in a&&b the pair is just part of one TERM, since readWord does not
                // stop at them.
                if (nextIs(c)) {
                    kind = c == '&' ? AND : OR;
                } else {
                    kind = readWord(c);
                }
                break;
            default:
                kind = readWord(c);
        }
        return newToken(kind);
    }

    private Token newToken(int kind) {
        Token t = new Token();
        t.kind = kind;
        if (kind != EOF) {
            t.image = input.GetImage();
        }
        t.beginLine = input.getBeginLine();
        t.beginColumn = input.getBeginColumn();
        t.endLine = input.getEndLine();
        t.endColumn = input.getEndColumn();
        // Set for every kind, so a "~" becomes SLOP only when it directly follows quoted text.
        previousKind = kind;
        return t;
    }

    /** Reads one more character; true if it is c, else it is given back. */
    private boolean nextIs(char c) {
        try {
            if (input.readChar() == c) {
                return true;
            }
            input.backup(1);
        } catch (IOException eof) {
            // nothing more to read
        }
        return false;
    }

    private int readQuoted(char quote, int kind) {
        try {
            while (true) {
                char c = input.readChar();
                if (c == quote) {
                    return kind;
                }
                if (c == '\\') {
                    // The escaped character is read without being checked, so a backslash before
                    // the quote character keeps the quote from closing the text.
                    input.readChar();
                }
            }
        } catch (IOException eof) {
            // Input that ends inside the quotes, even right after a backslash, raises
            // TokenMgrError.
            throw lexicalError("unclosed quote " + quote);
        }
    }

    /** Reads the digits and dots that may follow a "~". */
    private void readNumber() {
        try {
            char c;
            do {
                c = input.readChar();
            } while (Character.isDigit(c) || c == '.');
            // The loop always reads one character too many, so that one is given back; at the end
            // of the input there is none to give back.
            input.backup(1);
        } catch (IOException eof) {
            // the number ends the input
        }
    }

    private int readWord(char first) {
        // wildcard is set when a '*' or '?' was seen anywhere but the last position, and finalStar
        // when the character just handled was an unescaped '*'. digitsOnly and dot track whether
        // the word can still be a NUMBER.
        boolean wildcard = false;
        boolean finalStar = false;
        boolean digitsOnly = Character.isDigit(first);
        boolean dot = false;
        boolean escaping = false;
        char c = first;
        try {
            while (true) {
                if (c == '\\') {
                    // Set around the read so that input ending right after a backslash is reported
                    // as an error instead of as a finished word.
                    escaping = true;
                    input.readChar();
                    escaping = false;
                    // The escaped character is skipped, so it never counts as a wildcard or a
                    // digit; example: a\* is a TERM, not a PREFIXTERM.
                    wildcard |= finalStar;
                    finalStar = false;
                    digitsOnly = false;
                } else if (c == '*' || c == '?') {
                    // A pending '*' becomes a wildcard once anything follows it; example: foo** is
                    // WILDTERM, foo* is PREFIXTERM and f?o is WILDTERM.
                    wildcard |= finalStar;
                    finalStar = c == '*';
                    wildcard |= !finalStar;
                    digitsOnly = false;
                } else {
                    wildcard |= finalStar;
                    finalStar = false;
                    // One dot is allowed among digits; example: 12.5 stays a number candidate, but
                    // 1.2.3 does not.
                    if (c == '.' && !dot && digitsOnly) {
                        dot = true;
                    } else if (!Character.isDigit(c)) {
                        digitsOnly = false;
                    }
                }
                c = input.readChar();
                if (!isTermChar(c)) {
                    input.backup(1);
                    break;
                }
            }
        } catch (IOException eof) {
            if (escaping) {
                throw lexicalError("escape at the end of the input");
            }
        }

        String image = input.GetImage();
        if (wildcard) {
            return WILDTERM;
        }
        if (finalStar) {
            return PREFIXTERM;
        }
        // A number may not end with its dot, so 12. is a TERM.
        if (digitsOnly && !image.endsWith(".")) {
            return NUMBER;
        }
        if ("AND".equals(image)) {
            return AND;
        }
        if ("OR".equals(image)) {
            return OR;
        }
        if ("NOT".equals(image)) {
            return NOT;
        }
        return TERM;
    }

    private static boolean isTermStart(char c) {
        // Characters that end a word when met inside it, apart from the three that isTermChar lets
        // back in.
        switch (c) {
            case '+':
            case '-':
            case '!':
            case '(':
            case ')':
            case '^':
            case '"':
            case '\'':
            case '~':
                return false;
            default:
                return !Character.isWhitespace(c);
        }
    }

    private static boolean isTermChar(char c) {
        // After the first character, +, - and ' are word characters too; example: e-mail and don't
        // are each one TERM, while -mail is MINUS then TERM.
        return c == '+' || c == '-' || c == '\'' || isTermStart(c);
    }

    private TokenMgrError lexicalError(String what) {
        // The position reported is where reading stopped, not where the token began.
        return new TokenMgrError("Lexical error at line " + input.getEndLine() + ", column "
                + input.getEndColumn() + ": " + what);
    }
}
