/*
 * Evaluates a reference to a declared variable by returning a VariableIterator over the cached
 * value held at the variable's address in the query context. The iterator is a window defined by a
 * zero-based start offset and a length. evaluate opens a window starting at offset 0, while
 * subsequence and skipTo build narrower windows that read the same cached variable. Timers in the
 * context are paused for the address around each item read through nextItem.
 */
package com.minetra.xquery;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.CachedVariable;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.Variable;

/**
 * XPath expression that represents a variable reference.
 */
public class VariableRefExpr extends XQueryExpr
{
    private final Variable variable;

    /**
     * Creates a new <code>VariableRefExpr</code> instance.
     *
     * @param variable Variable
     */
    public VariableRefExpr(ExprInfo info, Variable variable)
    {
        super(info);
        this.variable = variable;
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean preserveOrder)
    {
        // A length of Integer.MAX_VALUE puts no upper bound on the window.
        return new VariableIterator(context, 0, Integer.MAX_VALUE);
    }

    public Variable getVariable()
    {
        return variable;
    }

    @Override
    public SequenceType getSequenceType()
    {
        return SequenceType.ITEM_STAR;
    }

    private class VariableIterator extends ResultSequence
    {
        private final CachedVariable declaredVar;
        /**
         * Zero-based offset of the window's first item within the cached variable.
         */
        private final int start;
        private final int length;
        /**
         * Zero-based position of the next item inside the window.
         */
        private int index;
        /**
         * The address is taken from the enclosing expression's variable once, when the iterator is
         * created.
         */
        private final int address = variable.getAddress();

        public VariableIterator(QueryContext2 context, int start, int length) {
            super(VariableRefExpr.this.exprInfo, context);
            this.declaredVar = context.getDeclaredVar(address);
            assert start >= 0 : start;
            this.start = start;
            assert length >= 0 : length;
            this.length = length;
            index = 0;
        }

        @Override
        public XQueryValue nextItem()
        {
            if (index >= length)
            {
                return null;
            } else
            {
                // timers are paused while the variable is read
                context.pauseAllTimers(address);
                // Reads at window offset plus position, then advances the position; start 2 and
                // index 0 read cached item 2.
                XQueryValue val = declaredVar.itemAt(index++ + start);
                context.resumeAllTimers(address);
                return val;
            }
        }


        @Override
        public Iterable<? extends XQueryValue> getItemIterable()
        {
            return declaredVar.getIterable();
        }

        @Override
        public long getCount()
        {
            // With 10 cached items, start 3 and length 4, the count is min(4, max(0, 7)) = 4; with
            // start 12 it is max(0, -2) = 0.
            return Math.min(length, Math.max(0, declaredVar.getCount() - start));
        }



        @Override
        public XQueryValue itemAt(long n)
        {
            // compute index with long, detect overflow
            long idx = ((long) start) + n - 1;
            return (n > length || idx > Integer.MAX_VALUE) ? null : declaredVar.itemAt((int) idx);
        }

        @Override
        public ResultSequence skipTo(long st)
        {
            // delegates to subsequence
            return subsequence(st, Integer.MAX_VALUE);
        }

        @Override
        public ResultSequence subsequence(long subStart, long subLength)
        {
            // A start at or below zero shortens the length by the positions before 1; for example,
            // subStart 0 and subLength 3 become start 1 and length 2.
            if (subStart <= 0)
            {
                subLength += subStart - 1;
                subStart = 1;
            }
            // coerce to integers, checking for overflow
            long st = ((long) start) + subStart;
            // st is a one-based absolute position, and startInt - 1 converts it back to
            // zero-based. With start 2 and subStart 3, st is 5 and the new offset is 4, the
            // window's third item.
            int startInt = (st > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) st;
            // The length is clipped to what remains of this window: with length 5 and subStart 3,
            // at most 3 items. A negative result is clamped to 0 below.
            long len = Math.min(subLength, length - subStart + 1);
            int lengthInt = (len < 0) ? 0 : ((len > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) len);
            return new VariableIterator(context, startInt - 1, lengthInt);
        }


        @Override
        public int getFlags()
        {
            // Flags are the cached variable's value kind.
            return declaredVar.getValueKind();
        }
    }

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink sink)
    {
        super.visitAttributes(sink);
        // The variable is recorded through its toString, the same text this expression's toString
        // returns.
        sink.setAttribute("variable", variable);
    }

    @Override
    public String getElementName()
    {
        return "declared-variable-access";
    }

    @Override
    public String toString()
    {
        return variable.toString();
    }
}
