/*
 * invoke reads the input, the pattern and the optional flags, compiles the pattern, rejects one
 * that matches "", and returns a TokenIterator that splits lazily. Each nextItem runs one more
 * find on the shared matcher and returns the text from the previous match end to this match start.
 * The text after the last match is returned last and ends the sequence.
 */
package com.minetra.xquery.functions.string;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.StringValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of the fn:tokenize function: the parts of the input between the matches of the
 * pattern, in order, including empty parts at the start, between adjacent matches and at the end.
 * An empty input yields the empty sequence; a pattern that matches "" raises FORX0003.
 */
public class TokenizeFunction extends ArgumentCheckedFunction {
    private final static SequenceType[] ARG_TYPES = {
        SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3),
        SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING),
        SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING)
    };

    @Override
    public boolean acceptsArgCount(int nargs) {
        return nargs == 2 || nargs == 3;
    }

    @Override
    protected ResultSequence invoke(ExprInfo info, QueryContext2 context, boolean ordered, ResultSequence[] args) {
        // Only the first item of each argument sequence is read, and an empty input becomes "".
        XQueryValue input = args[0].nextItem();
        String string = input == null ? "" : input.asString();
        // The pattern argument is read without a null check; its signature is a single string, so
        // it is expected to yield one item.
        String regex = args[1].nextItem().asString();
        String flags = "";
        if (args.length == 3) {
            flags = args[2].nextItem().asString();
        }
        Pattern pattern = RegexSupport.compile(info, regex, flags);
        // A pattern matching the empty string is rejected before any splitting. For example, "a*"
        // finds a match in "" and raises FORX0003.
        if (pattern.matcher("").find()) {
            throw new MinetraXQueryErrorException(info, "FORX0003", "Regular expression matches zero-length string");
        }
        // The matcher keeps its search position between nextItem calls, so tokens come out only in
        // order and each only once.
        return new TokenIterator(info, context, pattern.matcher(string), string);
    }

    /**
     * Yields the tokens one by one as the matcher advances.
     */
    private static class TokenIterator extends ResultSequence {
        private final Matcher matcher;
        private final String string;
        // Start of the next token; -1 once the last token has been returned.
        private int start;

        TokenIterator(ExprInfo info, QueryContext2 context, Matcher matcher, String string) {
            super(info, context);
            this.matcher = matcher;
            this.string = string;
            // An empty input starts finished, so tokenize("", ",") yields no items rather than one
            // empty string.
            this.start = string.length() == 0 ? -1 : 0;
        }

        @Override
        public int getFlags() {
            return 0;
        }

        @Override
        public XQueryValue nextItem() {
            if (start < 0) {
                return null;
            }
            String token;
            // Example with input "a,,b" and pattern ",": the match at 1 gives "a" and start 2, and
            // the match at 2 gives "" and start 3. With no match left, the rest gives "b" and
            // start -1, so the result is ("a", "", "b").
            if (matcher.find()) {
                token = string.substring(start, matcher.start());
                start = matcher.end();
            } else {
                token = string.substring(start);
                // After the trailing token, every later call returns null at once.
                start = -1;
            }
            return new StringValue(token);
        }
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 1);
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        return ARG_TYPES;
    }
}
