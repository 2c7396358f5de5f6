/*
 * Implements a one-argument XQuery function that returns the namespace URI of a QName as an anyURI
 * value.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

import javax.xml.namespace.QName;

public class NamespaceUriFromQName extends EagerArgsFunction {

    private static final SequenceType[] ARG_TYPES = {SequenceType.atomicType(MinetraXQueryValueIf.QNAME, (short) 3)};

    @Override
    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        QName value = args[0].asQName();
        // A javax QName reports a missing namespace as the empty string rather than null, so a
        // QName with no namespace yields an empty anyURI, not the empty sequence.
        String uri = value.getNamespaceURI();
        return new AnyUriValue(uri);
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType(MinetraXQueryValueIf.ANY_URI, (short) 3);
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        return ARG_TYPES;
    }

}
