/*
 * Carries a full-text query syntax error. The three-argument constructor builds the message from
 * the parser's last good token, the expected token kinds and their printable names. The other two
 * constructors leave all three fields null.
 */
package com.minetra.xquery.fts.queryparser;

/**
 * A full-text query that does not follow the query grammar. Built by the parser with the token it
 * could not take and the kinds it expected there, or with a message of its own.
 */
public class ParseException extends Exception {
    private static final long serialVersionUID = 1L;

    /** The last token taken; the token that failed is its next. */
    public Token currentToken;

    /** Each entry is a sequence of kinds that was expected at the failing token. */
    public int[][] expectedTokenSequences;

    /** Names of the kinds, from QueryParserConstants. */
    public String[] tokenImage;

    public ParseException(Token currentToken, int[][] expectedTokenSequences, String[] tokenImage) {
        super(message(currentToken, expectedTokenSequences, tokenImage));
        this.currentToken = currentToken;
        this.expectedTokenSequences = expectedTokenSequences;
        this.tokenImage = tokenImage;
    }

    public ParseException() {
        super();
    }

    public ParseException(String message) {
        super(message);
    }

    private static String message(Token currentToken, int[][] expected, String[] tokenImage) {
        StringBuilder sb = new StringBuilder("Encountered ");
        // Falls back to currentToken itself when it has no next token.
        Token failed = currentToken.next != null ? currentToken.next : currentToken;
        // EOF is printed by its kind name, since the lexer gives it an empty image.
        if (failed.kind == QueryParserConstants.EOF) {
            sb.append(tokenImage[QueryParserConstants.EOF]);
        } else {
            sb.append('"').append(failed.image).append('"');
        }
        // The position printed is where the failing token starts.
        sb.append(" at line ").append(failed.beginLine).append(", column ").append(failed.beginColumn).append('.');
        if (expected.length > 0) {
            sb.append(expected.length == 1 ? " Was expecting:" : " Was expecting one of:");
            // Example: expected {{17}, {12, 17}} appends " Was expecting one of: <TERM> "("
            // <TERM>", with the names in each sequence joined by spaces.
            for (int[] sequence : expected) {
                sb.append(' ');
                for (int i = 0; i < sequence.length; i++) {
                    if (i > 0) {
                        sb.append(' ');
                    }
                    sb.append(tokenImage[sequence[i]]);
                }
            }
        }
        return sb.toString();
    }
}
