/*
 * Parses field names with the SubPathParser machinery, passing 2 to its constructor and allowing a
 * trailing slash. A position is written as a decimal number in angle brackets.
 */
package com.minetra.lucene.subpath;

/**
 * Parser for the field names of {@link FieldNameConfigIf}.
 */
final class FieldNameParser extends SubPathParser {

    /**
     * Default constructor
     * @param input the field name to parse
     */
    FieldNameParser(String input) {
        super(input, 2);
    }

    @Override
    protected boolean supportsTrailingSlash() {
        return true;
    }

    @Override
    protected int parsePos() {
        // On a '<' lookahead it reads digits up to '>', moves past the '>' and returns the number,
        // so "<12>" gives 12. Any other character calls unexpected(). "<>" or a number too large
        // for an int makes Integer.valueOf throw NumberFormatException. Without a leading '<' it
        // returns -1 and consumes nothing.
        int c = la();
        if (c == '<') {
            StringBuilder buf = new StringBuilder();
            do {
                c = next();
                if (c == '>') {
                    next();
                    return Integer.valueOf(buf.toString());
                }
                else if (c >= '0' && c <= '9') {
                    buf.appendCodePoint(c);
                }
                else {
                    unexpected();
                }
            }
            while (true);
        }
        return -1;
    }
}
