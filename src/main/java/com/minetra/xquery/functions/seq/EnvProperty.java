/*
 * Looks up a name first as an operating-system environment variable and then as a JVM system
 * property, returning the first non-null value found as a string.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.xDB_10_5_11.StringValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

public class EnvProperty extends EagerArgsFunction {

    @Override
    public boolean acceptsArgCount(int n) {
        return n == 1;
    }


    @Override
    public SequenceType getResultType() {
        return SequenceType.ATOMIC_318;
    }

    private static final SequenceType[] ARG_TYPES = {
        SequenceType.ATOMIC_318
    };

    @Override
    public SequenceType[] getSignatures(int argCount) {
        return ARG_TYPES;
    }

// ACTION

    @Override
    protected XQueryValue evaluate(
        ExprInfo info, QueryContext2 qc, XQueryValue[] args) {
        // environment variable first, then system property
        final String varName = args[0].asString();
        String result = System.getenv(varName);
        if (result != null) {
            return new StringValue(result);
        }
        result = System.getProperty(varName);
        if (result != null) {
            return new StringValue(result);
        }
        // Neither source defines the name, so null is returned. An environment variable shadows a
        // system property of the same name.
        return null;
    }
}
