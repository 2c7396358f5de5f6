/*
 * Captures the current values of a fixed set of variables as a single tuple value, for group by
 * and order by to consume. The variables are turned into context slot addresses once, in the
 * constructor. Each evaluation then reads those slots from its evaluation context and returns
 * exactly one tuple before reporting the end.
 */
package com.minetra.xquery.flwor;

import com.minetra.util.StringUtil;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.Binding;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Variable;
import com.minetra.xquery.types.XQueryValueIf;
import com.minetra.xquery.types.XQueryValueTuple;

/**
 * TupleBinderExpr.java - A very specific class that merely binds variables
 * to a tuple, to use within group by and order by
 */
public class TupleBinderExpr extends XQueryExpr {
    private final Variable[] variables;
    /**
     * Slot addresses in the same order as variables, so entry i of the tuple holds the binding of
     * variables[i].
     */
    private final int[] varAddrs;

    /**
     * Create a TupleBinder for the variables given
     *
     * @param info      The expression info.
     * @param variables The variables to be bound
     */
    public TupleBinderExpr(ExprInfo info, Variable[] variables) {
        super(info);
        this.variables = variables;
        varAddrs = new int[variables.length];
        for (int i = 0; i < variables.length; i++) {
            varAddrs[i] = varAddr(variables[i]);
        }
    }

    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        return new TupleBinderResult(context);
    }

    public SequenceType getType() {
        return SequenceType.ITEM_STAR;
    }

    private class TupleBinderResult extends XQueryResult {
        /**
         * Set once the single tuple has been handed out, so every later call returns null.
         */
        private boolean atEnd;

        public TupleBinderResult(XQueryContext context) {
            super(TupleBinderExpr.this.info, context);
        }

        public XQueryValueIf getNext() {
            if (atEnd)
                return null;
            // The bindings are read when getNext first runs, not when the result was created, so
            // the tuple holds whatever is bound in the context at that moment.
            Binding[] bindings = new Binding[varAddrs.length];
            for (int i = 0; i < bindings.length; i++) {
                bindings[i] = context.getMultiVar(varAddrs[i]);
            }
            XQueryValueTuple result = new XQueryValueTuple(bindings);
            atEnd = true;
            return result;
        }

        public int getProperties() {
            return 0x00;
        }
    }

    public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor) {
        super.addAttributes(visitor);
        visitor.addAttribute("variables", StringUtil.join(variables, ' '));
    }

    public String getElementName() {
        return "tuple-binder";
    }
}
