/*
 * Reads a declared variable's value by address from the evaluation context and exposes it as a
 * lazily read window over the stored items. DeclaredVariableResult fixes a zero-based start and a
 * length. getNext, getNth, getCount and getSubsequence all translate positions through that
 * window. getSubsequence returns a new, narrower window over the same variable instead of copying
 * items.
 */
package com.minetra.xquery;

import com.minetra.xquery.context.DeclaredVar;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Variable;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.List;

public class DeclaredVariableExpr extends XQueryExpr
{
	private final Variable variable;


    public DeclaredVariableExpr(ExprInfo info, Variable variable) {
    	super(info);
    	this.variable = variable;
    }

	@Override
	public XQueryResult createResult(XQueryContext context, boolean ordered) {
    	// Start 0 with length Integer.MAX_VALUE is an unbounded window over the whole variable;
    	// getCount clamps it to var.getCount().
    	return new DeclaredVariableResult(context, 0, Integer.MAX_VALUE);
    }

    @Override
    public SequenceType getType() {
        return SequenceType.ITEM_STAR;
    }

    private class DeclaredVariableResult extends XQueryResult {
		private final DeclaredVar var;
		private final int start;
		private final int length;
		private int index;
		private final int address = DeclaredVariableExpr.this.variable.getAddress();

		public DeclaredVariableResult(XQueryContext context, int start, int length) {
			super(DeclaredVariableExpr.this.info, context);
			// The variable is resolved when the result is built, so each result reads the binding
			// from the context it was created with.
			this.var = context.getDeclaredVar(address);
			assert start >= 0 : start;
			this.start = start;
			assert length >= 0 : length;
			this.length = length;
			this.index = 0;
		}


		@Override
		public XQueryValueIf getNext() {
			if (index >= length)
				return null;
			// Every fetch is bracketed by a pause call and a resume call on the same address.
			context.pauseAllTimers(address);
			XQueryValueIf value = var.get(index++ + start);
			context.resumeAllTimers(address);
			return value;
		}

		@Override
		public List<? extends XQueryValueIf> getLibraryValue() {
			return var.getLibraryValue();
		}


		@Override
		public long getCount() {
			// Example: with 10 items, start 2 and length 5, this gives min(5, 8) = 5; with start
			// 12 it gives 0.
			return Math.min(length, Math.max(0, var.getCount() - start));
		}

		@Override
		public XQueryValueIf getNth(final long n) {
		    // n is one-based: with start 2, n = 1 maps to zero-based index 2.
		    final long idx = start + n - 1;
            return (n > length || idx > Integer.MAX_VALUE) ? null : var.get((int) idx);
		}

		@Override
		public XQueryResult getSubsequence(final long start) {
            return getSubsequence(start, Integer.MAX_VALUE);
		}

        @Override public XQueryResult getSubsequence(long start, long length) {
            // Positions below 1 shrink the length by the part that falls before the sequence. For
            // example, start 0 and length 3 become start 1 and length 2, which gives items 1 and
            // 2.
            if (start <= 0) {
                length += start - 1;
                start = 1;
            }
            final long st = this.start + start;
            final int startInt = st > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) st;
            // Trace on the full window: start 3 and length 2 give st = 3 and len = 2, so the new
            // window starts at zero-based index 2 and covers items 3 and 4. Values are clamped to
            // the int range, and negative lengths become 0.
            final long len = Math.min(length, (this.length-start)+1);
            final int lengthInt = len < 0 ? 0 : len > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) len;
            return new DeclaredVariableResult(context, startInt-1, lengthInt);
        }

		@Override
		public int getProperties() {
			return var.getProperties();
		}
    }

    @Override
    public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor) {
    	super.addAttributes(visitor);
    	visitor.addAttribute("variable", variable);
    }

	@Override public String getElementName()
	{
		return "declared-variable-access";
	}

	@Override
	public String toString() {
		return variable.toString();
	}
}
