/*
 * Returns the prefix of a QName as a string, or the empty sequence when the QName has no prefix.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

public class PrefixFromQName extends EagerArgsFunction {

    private static final SequenceType[] ARG_TYPES = {SequenceType.atomicType(MinetraXQueryValueIf.QNAME, (short) 3)};

    /**
     * Returns the empty sequence when the QName has no prefix.
     */
    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        // The cast requires the argument to already be a QNameValue, and its prefix must be
        // non-null because its length is read next.
        QNameValue qName = (QNameValue) args[0];
        String prefix = qName.getPrefix();
        if (prefix.length() == 0) {
            return null;
        } else {
            // The result uses the plain string type; for example, the QName p:item yields "p".
            return new StringValue(prefix);
        }
    }

    @Override
    public boolean acceptsArgCount(int argc) {
        return argc == 1;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3);
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        return ARG_TYPES;
    }

}
