/*
 * Compares two strings under a collation and returns an integer whose sign gives their order.
 * evaluate reads both strings, takes the collation from the optional third argument or else from
 * the context, and clamps the collator's result to -1, 0 or 1. The other methods declare two or
 * three arguments, the argument types and the integer result type.
 */
package com.minetra.xquery.functions.string;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.Collation;
import com.minetra.xDB_10_5_11.IntegerValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

/**
 * Implementation of the fn:compare function
 */
public class CompareFunction extends EagerArgsFunction {
    /**
     * getSignatures returns this same array for both arities; the third entry types the collation
     * argument as a single string.
     */
    private final static SequenceType[] ARG_TYPES = {
        SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3),
        SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3),
        SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING)
    };

    @Override
    public boolean acceptsArgCount(int nargs) {
        return (nargs == 2 || nargs == 3);
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        String s1 = args[0].asString();
        String s2 = args[1].asString();
        // Without a third argument, the collation comes from the context.
        Collation collator = TypeConverter.getCollation(info, args.length == 3 ? args[2] : null, context);
        // A raw collator result such as 32 is clamped to 1 below, and -5 becomes -1.
        int result = collator.compare(s1, s2);
        // normalize the collator result to -1, 0 or 1
        if (result > 1) {
        	result = 1;
        } else if (result < -1) {
        	result = -1;
        }
        return IntegerValue.create(result);
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType(MinetraXQueryValueIf.INTEGER, (short) 3);
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
    	return ARG_TYPES;
    }
}
