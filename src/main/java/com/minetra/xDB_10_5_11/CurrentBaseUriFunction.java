/*
 * Implements a zero-argument query function that returns the static context's base URI as an
 * xs:anyURI value, or an empty result when no base URI is set.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

public class CurrentBaseUriFunction extends EagerArgsFunction {


    /**
     * Holds no signatures, since acceptsArgCount allows only zero arguments; one shared instance
     * serves every call.
     */
    private  static final SequenceType[] emptyArgTypes = new SequenceType[0];

    @Override
    public XQueryValue evaluate(ExprInfo exprInfo, QueryContext2 context, XQueryValue[] args) {
        // get the base URI from the static context
        String baseURI = context.getStaticContext().getBaseURI();
        // if there is no base URI return the empty sequence
        if (baseURI == null) {
            return null;
        }

        // return the URI
        return new AnyUriValue(baseURI);
    }

    @Override
    public boolean acceptsArgCount(int nArgs) {
        return nArgs == 0;
    }

    @Override
    public SequenceType getResultType() {
        // The result type is built from the anyURI type code and occurrence code 3.
        return SequenceType.atomicType(MinetraXQueryValueIf.ANY_URI, (short) 3);
    }

    @Override
    public SequenceType[] getSignatures(int nArgs) {
        return emptyArgTypes;
    }
}
