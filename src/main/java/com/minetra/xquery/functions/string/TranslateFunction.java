/*
 * Works on arrays of code points. The map and translation strings become int arrays once per call.
 * Each code point of the input is then found by linear search in the map and is copied, replaced
 * or dropped. Because positions are counted in code points, a supplementary character takes one
 * slot in the map and in the translation.
 */
package com.minetra.xquery.functions.string;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.StringValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

/**
 * Implementation of the fn:translate function: each character of the first argument found in
 * the map string is replaced by the character at the same position in the translation string, or
 * removed when the translation string is shorter. Characters are code points; of repeated map
 * characters the first one counts.
 */
public class TranslateFunction extends EagerArgsFunction {
    private final static SequenceType[] ARG_TYPES = {
        SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3),
        SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING),
        SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING)
    };

    @Override
    public boolean acceptsArgCount(int nargs) {
        return nargs == 3;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        // An empty-sequence first argument yields "".
        if (args[0] == null) {
            return new StringValue("");
        }
        String string = args[0].asString();
        // Code points are used rather than chars, so a character outside the BMP is one position
        // here and in trans alike.
        int[] map = args[1].asString().codePoints().toArray();
        int[] trans = args[2].asString().codePoints().toArray();
        // The buffer is sized for the input, but the result can be shorter when characters are
        // dropped.
        StringBuilder result = new StringBuilder(string.length());
        string.codePoints().forEach(c -> {
            // Example: translate("abcabc", "ab", "BA") gives "BAcBAc". translate("--aaa--",
            // "abc-", "ABC") gives "AAA", because '-' sits at index 3 and trans has only 3
            // entries.
            int index = indexOf(map, c);
            if (index < 0) {
                result.appendCodePoint(c);
            } else if (index < trans.length) {
                result.appendCodePoint(trans[index]);
            }
        });
        return new StringValue(result.toString());
    }

    private static int indexOf(int[] codePoints, int c) {
        // Linear search, so the work grows with the input length times the map length.
        for (int i = 0; i < codePoints.length; i++) {
            if (codePoints[i] == c) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING);
    }

    @Override
    public boolean shortCircuitsOnEmpty() {
        // False, because evaluate itself returns "" for an empty first argument.
        return false;
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        return ARG_TYPES;
    }
}
