/*
 * Implements fn:default-collation as a function that accepts only zero arguments. evaluate ignores
 * its argument array and reads the URI from the static context each time it runs. getSignatures
 * returns the same empty array whatever count it is asked about.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

/**
 * fn:default-collation: takes no arguments and returns the URI of the default collation of the
 * static context as a string.
 */
public class DefaultCollationFunction extends EagerArgsFunction {

    /**
     * Shared by every call, because there are no argument types to check.
     */
    private static final SequenceType[] emptyArgTypes = new SequenceType[0];

    @Override
    public XQueryValue evaluate(ExprInfo exprInfo, QueryContext2 context, XQueryValue[] args) {
        return new StringValue(context.getStaticContext().getDefaultCollationURI());
    }

    @Override
    public boolean acceptsArgCount(int nArgs) {
        return nArgs == 0;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING);
    }

    @Override
    public SequenceType[] getSignatures(int nArgs) {
        return emptyArgTypes;
    }
}
