/*
 * Captures the current bindings of a fixed list of variables as a single TupleValue, so a later
 * stage can rebind them by position, as OrderByExpr's bindVariables does with its binder
 * variables.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.util.Strings;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.ContextSequence;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.Variable;

/**An expression that returns a single TupleValue object with a mapping of the
 * current variable-bindings of the specified variables.
 */
public class TupleBinderExpr extends XQueryExpr {
    private final Variable[] variables;
    private final int[] variableSlots;

    /**Constructor.
     * @param e ExprInfo
     * @param variables Variable[]
     */
    public TupleBinderExpr(ExprInfo e, Variable[] variables) {
        super(e);
        this.variables=variables;
        this.variableSlots=new int[variables.length];
        for (int i=0;i<variables.length;i++) {
            // Slots are resolved once at construction, so evaluation reads bindings by address
            // rather than looking up each variable.
            variableSlots[i]=getAddress(variables[i]);
        }
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
        return new TupleBinderIterator(context);
    }


    private class TupleBinderIterator extends ResultSequence {
        private boolean atEnd;

        public TupleBinderIterator(QueryContext2 context) {
            super(TupleBinderExpr.this.exprInfo, context);
        }

        @Override
        public XQueryValue nextItem() {
            // Each evaluation yields exactly one tuple and then null.
            if (this.atEnd) {
                return null;
            }
            ContextSequence[] bindings=new ContextSequence[TupleBinderExpr.this.variableSlots.length];
            for (int i=0;i<bindings.length;i++) {
                // bindings[i] belongs to variables[i]; consumers that rebind by position rely on
                // this order.
                bindings[i]=this.context.getMultiVar(TupleBinderExpr.this.variableSlots[i]);
            }
            TupleValue result=new TupleValue(bindings);
            this.atEnd=true;
            return result;
        }

        @Override
        public int getFlags() {
            return 0;
        }
    }


    @Override
    public SequenceType getSequenceType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink visitor) {
        super.visitAttributes(visitor);
        visitor.setAttribute("variables", Strings.join(variables, ' '));
    }

    @Override
    public String getElementName() {
        return "tuple-binder";
    }
}
