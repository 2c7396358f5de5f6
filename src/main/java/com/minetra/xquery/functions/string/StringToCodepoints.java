/*
 * Turns a string into its sequence of Unicode code points as integers, produced lazily. invoke
 * wraps the argument in a CodepointIterator, which reads the first item once when constructed.
 * Each nextItem call then returns the code point at the current position and advances past it. At
 * the end of the text it returns null.
 */
package com.minetra.xquery.functions.string;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.IntegerValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;

public class StringToCodepoints extends ArgumentCheckedFunction
{
    private static final SequenceType[] ARG_TYPES = new SequenceType[] {
	    SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3), };

    @Override
    public boolean acceptsArgCount(int argc)
    {
        return argc == 1;
    }

    /**
     * Holds the text and a UTF-16 index into it. position always sits at the start of a code
     * point.
     */
    private static class CodepointIterator extends ResultSequence
    {
        private final ResultSequence source;

        private String text;
        private int position;

        CodepointIterator(ExprInfo info, QueryContext2 context, ResultSequence[] args)
        {
            super(info, context);
            source = args[0];
            // Only the first item of the argument is read. An empty argument gives empty text, so
            // nextItem returns null at once.
            XQueryValue value = source.nextItem();

            if (value == null)
            {
                text = "";
            }
            else
            {
                text = value.asString();
            }

            position = 0;
        }

        @Override
        public int getFlags()
        {
            return 0;
        }

        @Override
        public XQueryValue nextItem()
        {
            if (position >= text.length())
            {
                return null;
            }
            int c = text.codePointAt(position);
            // Surrogate pairs advance by two. For "a" followed by U+1F600, position goes 0, 1, 3
            // and the items are 97 and 128512.
            position += Character.charCount(c);
            return IntegerValue.create(c);
        }

    }

    @Override
    public SequenceType getResultType()
    {
        return SequenceType.atomicType(MinetraXQueryValueIf.INTEGER, (short) 1);
    }

    @Override
    public SequenceType[] getSignatures(int argc)
    {
        return ARG_TYPES;
    }

    @Override
    protected ResultSequence invoke(ExprInfo info, QueryContext2 context, boolean ordered, final ResultSequence[] args)
    {
        return new CodepointIterator(info, context, args);
    }

}
