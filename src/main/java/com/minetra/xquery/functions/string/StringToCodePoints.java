/*
 * Turns a string into a lazily produced sequence of integer code points. callTyped wraps the first
 * argument in StringToCodePointsResult, whose constructor reads one item. Each getNext call then
 * returns the next code point of the string and returns null at the end.
 */
package com.minetra.xquery.functions.string;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicTypeCheckedFunction;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryValueIf;

public class StringToCodePoints extends DeterministicTypeCheckedFunction {

    private static final SequenceType[] SIGNATURE = {SequenceType.atomicType((short) 318, (short) 3)};

    @Override
    public boolean checkNargs(int argc) {
        return argc == 1;
    }

    /**
     * Holds the string and a UTF-16 cursor i. Each getNext advances i, and nothing in this class
     * resets it.
     */
    private static class StringToCodePointsResult extends XQueryResult {

        private final XQueryResult result;
        private String s;
        private int i;

        StringToCodePointsResult(ExprInfo eInfo, XQueryContext context, XQueryResult[] args) {
            super(eInfo, context);
            result = args[0];
            // Only the first item of the argument is read. An empty argument gives an empty string
            // and therefore an empty sequence.
            XQueryValueIf value = result.getNext();
            if (value==null) {
                s = "";
            } else {
                s = value.asString();
            }
            i = 0;
        }

        public XQueryValueIf getNext() {
            if (i >= s.length()) {
                return null;
            }
            int c = s.codePointAt(i);
            // The cursor advances by charCount, so a surrogate pair is read as one code point: "A"
            // followed by U+1F600 yields 65 and then 128512.
            i += Character.charCount(c);
            return XQueryIntegerValue.create(c);
        }

        public int getProperties() {
            return 0;
        }
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 305, (short) 1);
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }

    @Override
    protected XQueryResult callTyped(ExprInfo info, XQueryContext context, boolean ordered, XQueryResult[] args) {
        return new StringToCodePointsResult(info, context, args);
    }
}
