/*
 * Joins the string values of two or more arguments into one string. Evaluation is lazy: the
 * OnceIterator evaluates and atomizes each argument expression in order only when its single item
 * is requested. Each argument may give at most one item, and empty arguments add nothing.
 */
package com.minetra.xquery.functions.string;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.StringValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.OnceIterator;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.LazyArgsFunction;

/**
 * Implementation of the fn:concat function
 */
public class ConcatFunction extends LazyArgsFunction {
    @Override
    public ResultSequence evaluate(ExprInfo info, final QueryContext2 context, boolean ordered, final XQueryExpr[] args) {
        return new OnceIterator(info, context) {
            @Override
            public XQueryValue getSingleItem() {
                ResultSequence[] results = new ResultSequence[args.length];
                StringBuilder buf = new StringBuilder();
                XQueryValue value;
                for(int i = 0; i < args.length; i++) {
                    // Arguments are evaluated left to right, and the first error stops the rest
                    // from being evaluated.
                    results[i] = args[i].evaluate(context, true).atomize();
                    value = results[i].nextItem();
                    // A second nextItem call probes for an extra item. A two-item argument raises
                    // XPTY0004 with a 1-based position, so the third argument is reported as
                    // "Parameter 3".
                    if (results[i].nextItem() != null)
                        throw new MinetraXQueryTypeException(getExprInfo(), "XPTY0004", "Parameter " + (i + 1) + " to fn:concat() has more than one item");
                    // An empty argument contributes nothing, so concat((), "a") gives "a".
                    if (value != null) {
                    	// Function items have no string value here and raise FOTY0013.
                    	if (value.isFunction()) {
                            throw new MinetraXQueryTypeException(getExprInfo(), "FOTY0013", "Function parameter " + value.toString() + " cannot be concatenated");
                    	}
                        buf.append(value.asString());
                    }
                }
                return new StringValue(buf.toString());
            }
        };
    }

    @Override
    public boolean acceptsArgCount(int argc) {
        // No upper bound on the argument count.
        return argc >= 2;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING);
    }

    @Override
    public boolean isUpdating() {
        return false;
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        // Builds one any-atomic entry per argument on each call, because the arity varies.
        SequenceType[] types = new SequenceType[argc];
        for(int k = 0; k < argc; ++k)
            types[k] = SequenceType.atomicType(MinetraXQueryValueIf.ANY_ATOMIC_TYPE, (short) 3);
        return types;
    }
}
