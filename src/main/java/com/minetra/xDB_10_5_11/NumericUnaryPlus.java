/*
 * Implements unary plus: the single numeric argument is returned unchanged, so the result keeps
 * that argument's exact type and value.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.types.XQueryValueIf;

public class NumericUnaryPlus extends EagerArgsFunction {

    private static final SequenceType[] ARG_TYPES = {SequenceType.atomicSingleType(XQueryValueIf.NUMERIC)};

    @Override
    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        // The same value object is returned, with no conversion or type promotion.
        return args[0];
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(XQueryValueIf.NUMERIC);
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        return ARG_TYPES;
    }

}
