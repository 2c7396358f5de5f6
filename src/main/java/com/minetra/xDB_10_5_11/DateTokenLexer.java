/*
 * Splits the text of a date, time or duration value into tokens for DateTimeParser. mTokens looks
 * at one character: a digit sends it to mNUMBER, which takes the whole run of digits, and each
 * allowed letter or sign becomes its own token. Any other character fails. Both methods leave the
 * token type and channel in the shared recognizer state, and the ANTLR Lexer base builds the token
 * from that. Failures reach reportError, which reads exprInfo and errorContext, so both must be
 * set before the lexer meets a bad character.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.ExprInfo;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;

/**
 * Lexer for the lexical forms of the date, time and duration types read by DateTimeParser: runs
 * of digits and the single characters + - . : D H M P S T Y Z. Token numbers must stay equal to
 * those of DateTimeParser (its tokenNames are indexed by them).
 */
public class DateTokenLexer extends Lexer {
    public static final int EOF=-1;
    /**
     * The lower numbers are taken by ANTLR's reserved token types, so the date tokens start at 4.
     */
    public static final int NUMBER=4;
    public static final int plusToken=5;
    public static final int minusToken=6;
    public static final int dotToken=7;
    public static final int colonToken=8;
    public static final int dayToken=9;
    public static final int hourToken=10;
    public static final int minuteToken=11;
    public static final int periodToken=12;
    public static final int secondToken=13;
    public static final int timeToken=14;
    public static final int yearToken=15;
    public static final int zuluToken=16;

    // set by DateTimeParser.create: the expression reported with errors, and the parser whose
    // type name the error message names
    ExprInfo exprInfo;
    DateTimeParser errorContext;

    /**
     * Leaves the lexer without an input stream, so one must be supplied before tokens are
     * requested.
     */
    public DateTokenLexer() {}
    public DateTokenLexer(CharStream input) {
        this(input, new RecognizerSharedState());
    }
    public DateTokenLexer(CharStream input, RecognizerSharedState state) {
        super(input,state);
    }
    public String getGrammarFileName() { return "com/minetra/xquery/datetime/Date.g"; }

    /**
     * Shares the parser's table, so error messages name tokens the same way whichever of the two
     * reports them.
     */
    public String[] getTokenNames() {
        return DateTimeParser.tokenNames;
    }

    /**
     * A character outside the date alphabet ends the parse with the FORG0001 error that the
     * parser's callers raise for the parser's own recognition errors; nothing is skipped.
     */
    @Override
    public void reportError(RecognitionException e) {
        // The unchecked throw leaves nextToken before its recovery step can run. For input "12X",
        // lexing stops at 'X' and the message describes that character.
        throw new MinetraXQueryTypeException(exprInfo, "FORG0001", "Error in " + errorContext.typeName + ": "
                + getErrorMessage(e, getTokenNames()));
    }

    // digits only: sign, fraction point and separators are tokens of their own
    public final void mNUMBER() throws RecognitionException {
        // Counts the digits consumed, so an empty run can be detected afterwards.
        int cnt=0;
        while (input.LA(1)>='0' && input.LA(1)<='9') {
            input.consume();
            cnt++;
        }
        // mTokens only calls this when a digit is next, so this branch matters only for other
        // callers.
        if (cnt<1) {
            throw new NoViableAltException("", 1, 0, input);
        }
        state.type = NUMBER;
        state.channel = DEFAULT_TOKEN_CHANNEL;
    }

    public void mTokens() throws RecognitionException {
        // LA(1) only peeks; the character is consumed later by mNUMBER or by match.
        int c = input.LA(1);
        if (c>='0' && c<='9') {
            mNUMBER();
            return;
        }
        int type;
        switch (c) {
        case '+': type = plusToken; break;
        case '-': type = minusToken; break;
        case '.': type = dotToken; break;
        case ':': type = colonToken; break;
        case 'D': type = dayToken; break;
        case 'H': type = hourToken; break;
        case 'M': type = minuteToken; break;
        case 'P': type = periodToken; break;
        case 'S': type = secondToken; break;
        case 'T': type = timeToken; break;
        case 'Y': type = yearToken; break;
        case 'Z': type = zuluToken; break;
        default:
            // Only uppercase designators are accepted, so "p1d" fails at its first character.
            throw new NoViableAltException("", 0, 0, input);
        }
        // Consumes the character just checked, so this match cannot fail.
        match(c);
        state.type = type;
        state.channel = DEFAULT_TOKEN_CHANNEL;
    }
}
