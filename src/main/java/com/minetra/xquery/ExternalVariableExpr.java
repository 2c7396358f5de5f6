/*
 * Reads an external XQuery variable from the query context's parameters and, if no parameter is
 * bound, evaluates the default expression instead; if neither exists it raises XPDY0002. Each
 * evaluate call builds a fresh ConvertingSequenceExpr subclass, whose getSequence hands the raw
 * values to the base class for conversion. All context timers are paused while each item is
 * produced.
 */
package com.minetra.xquery;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;

import java.util.Iterator;

import javax.xml.namespace.QName;

public class ExternalVariableExpr extends XQueryExpr {
    private final QName qname;
    private final XQueryExpr defaultValue;

    public ExternalVariableExpr(ExprInfo exprInfo, QName qname, XQueryExpr defaultValue) {
        super(exprInfo);
        this.qname = qname;
        this.defaultValue = defaultValue;
    }

	@Override
	public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
		return new ExternalVariableIterator(context, ordered);
	}

	@Override
	public SequenceType getSequenceType() {
		return SequenceType.ITEM_STAR;
	}

	private class ExternalVariableIterator extends ConvertingSequenceExpr {
		private Iterator<?> externalValues;

		public ExternalVariableIterator(QueryContext2 context, boolean ordered) {
			// The base class puts the offending item's class name first, so in this pattern {0} is
			// that class name and {1} is the qname.
			super(ExternalVariableExpr.this.exprInfo, context, "class \"{0}\" is not a legal value for external variable {1}", qname);
			externalValues = context.getParam(qname);
			// A default expression is evaluated only when no parameter is bound, and it is
			// evaluated in the same context and ordering as this access.
			if (externalValues == null) {
				if (defaultValue != null) {
					externalValues = new ResultIterator(defaultValue.evaluate(context, ordered));
				}
				if (externalValues == null) {
					throw new MinetraXQueryErrorException(ExternalVariableExpr.this.exprInfo, "XPDY0002", "External variable " + qname + " not set");
				}
			}
		}
		@Override
		public XQueryValue nextItem() {
			// Pausing with -1 around super.nextItem keeps the time spent pulling and converting
			// external values out of the running timers.
			context.pauseAllTimers(-1);
			XQueryValue value = super.nextItem();
			context.resumeAllTimers(-1);
			return value;
		}
		@Override
		public int getFlags() {
			return 0;
		}
		@Override
		protected Iterator<?> getSequence() {
			return externalValues;
		}
	}

	@Override
	public void visitAttributes(PlanVisitor.AttributeSink visitor) {
		super.visitAttributes(visitor);
		visitor.setAttribute("qname", qname);
	}

	@Override
	public String getElementName() {
		return "external-variable-access";
	}

	@Override
	public void visitChildren(PlanVisitor visitor) {
		if (defaultValue != null) {
			visitor.visit(defaultValue);
		}
	}
}
