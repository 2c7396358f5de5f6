/*
 * Implements a one-argument XQuery function that returns the local part of a QName as an
 * NCNAME-typed string; for example, the QName p:item yields "item".
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

import javax.xml.namespace.QName;

public class LocalNameFromQName extends EagerArgsFunction {

    private static final SequenceType[] ARG_TYPES = {SequenceType.atomicType(MinetraXQueryValueIf.QNAME, (short) 3)};

    @Override
    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        // asQName converts the argument to a javax QName, and only its local part is kept, so the
        // prefix and namespace URI are dropped.
        QName value = args[0].asQName();
        return new StringValue(value.getLocalPart(), MinetraXQueryValueIf.NCNAME);
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.NCNAME);
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        return ARG_TYPES;
    }

}
