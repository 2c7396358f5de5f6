/*
 * Evaluates a reference to a bound variable by reading the sequence stored in the query context at
 * the address resolved once in the constructor. Each evaluation returns a new iterator over that
 * context sequence. Every item or iterable fetch pauses all context timers for this variable index
 * and resumes them afterwards, keeping the fetch out of the timers' measurements. Plans show the
 * variable as an attribute under the element name variable-access.
 */
package com.minetra.xquery.context;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.parser.Variable;

/**
 * Represents a XQuery Variable Access Expression a.k.a. VarExpr:
 * VarRef ::= "$" VarName
 * <p>
 * A variable expression is an expression that simply returns the value of a variable.
 *
 */
public class VariableAccessExpr extends XQueryExpr {

	private final int variableIndex;
	private final Variable variable;

	public VariableAccessExpr(ExprInfo exprInfo, Variable var) {
		super(exprInfo);
		assert var.isBound() : "Variable must be bound " + exprInfo.toString();
		this.variable = var;
        // Resolved once here; every evaluation reads the context slot at this address, so the
        // variable must already be bound, as the assertion checks.
        this.variableIndex = getAddress(var);
	}

    public Variable getVariable() {
		return variable;
	}

	@Override
	public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
        return new VariableAccessIterator(context);
    }

	@Override
	public SequenceType getSequenceType() {
		return SequenceType.ITEM_STAR;
	}


    /**
     * Timers are paused while the value of the variable is fetched.
     */
	private final class VariableAccessIterator extends ResultSequence {
        private final ContextSequence values;
        private int position;

		private VariableAccessIterator(QueryContext2 context) {
            super(VariableAccessExpr.this.exprInfo, context);
            // The sequence is fetched once when the iterator is created; nextItem then reads it by
            // position, starting at 0.
            values = context.getMultiVar(variableIndex);
            position = 0;
		}

		@Override
		public XQueryValue nextItem() {
            context.pauseAllTimers(variableIndex);
            // position advances on every call; the sequences LazyValueSequence and
            // ValueListSequence return null past their end, which ends the iteration.
            XQueryValue value = values.itemAt(position++);
            context.resumeAllTimers(variableIndex);
			return value;
		}

        @Override
        public Iterable<? extends XQueryValue> getItemIterable() {
            context.pauseAllTimers(variableIndex);
            Iterable<? extends XQueryValue> libraryValue = values.getIterable();
            context.resumeAllTimers(variableIndex);
            return libraryValue;
        }

        @Override
        public XQueryValue itemAt(long n) {
            // n is 1-based, so n=1 reads index 0. An index above Integer.MAX_VALUE cannot be
            // passed to the int-indexed sequence, so null is returned instead of a truncated cast.
            long index = n - 1;
            if (index > Integer.MAX_VALUE) {
                return null;
            }
            context.pauseAllTimers(variableIndex);
            XQueryValue value = values.itemAt((int) index);
            context.resumeAllTimers(variableIndex);
            return value;
        }

        @Override
        public long getCount() {
            return values.getCount();
        }

        @Override
        public int getFlags(){
            // The iterator's flags are the sequence's value kind, for example 15 for any
            // LazyValueSequence.
            return values.getValueKind();
        }
	}

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink attributeSink) {
        super.visitAttributes(attributeSink);
        attributeSink.setAttribute("variable", variable);
    }

    @Override
    public String getElementName() {
        return "variable-access";
    }
}
