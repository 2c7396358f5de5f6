/*
 * Converts one item argument to its string value. evaluate maps an empty argument to "", rejects
 * function items and otherwise wraps asString in a StringValue. getSignatures and getResultType
 * declare an item parameter and a single string result.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * The fn:string function definition.
 */
public class StringFunction extends EagerArgsFunction {

    /**
     * Shared by getSignatures for every argument count.
     */
    private static final SequenceType[] ARGUMENT_TYPES = {SequenceType.nodeType(XQueryValueIf.ITEM, (short) 3)};

    @Override
    public boolean acceptsArgCount(final int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluate(final ExprInfo info, final QueryContext2 context, final XQueryValue[] args) {
        // An empty-sequence argument arrives as null and yields "", not the empty sequence.
        // Function items are rejected with FOTY0014 before asString is called.
        if (args[0] == null) {
            return new StringValue("");
        }
        else if (args[0].isFunction()) {
            throw new MinetraXQueryErrorException(info, "FOTY0014", "Function item argument not allowed");
        }

        return new StringValue(args[0].asString());
    }

    /**
     * Returns false so that an empty argument still reaches evaluate, where the null check turns
     * it into "" rather than an empty result.
     */
    @Override
    public boolean shortCircuitsOnEmpty() {
        return false;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING);
    }

    @Override
    public SequenceType[] getSignatures(final int argc) {
        return ARGUMENT_TYPES;
    }
}
