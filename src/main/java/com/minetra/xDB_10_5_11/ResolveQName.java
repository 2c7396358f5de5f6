/*
 * Resolves a lexical QName against the namespace bindings of an element. Parsing and prefix lookup
 * are left to QNameValue.parseQNameInContext.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomElement;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

public class ResolveQName extends EagerArgsFunction {

    private static final SequenceType[] ARG_TYPES = {SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3), SequenceType.nodeType((short) 1, (short) 0)};

    @Override
    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        // An empty first argument yields the empty sequence. shortCircuitsOnEmpty returns false,
        // so this check is what handles that case.
        if (args[0] == null)
            return null;

        // Surrounding whitespace is trimmed before parsing; for example, " p:a " resolves as
        // "p:a".
        String qname = args[0].asString().trim();
        // The second argument itself is cast to DomElement, so it must already be an element
        // value.
        DomElement e = (DomElement) args[1];
        return QNameValue.parseQNameInContext(e, qname, true);
    }

    @Override
    public boolean shortCircuitsOnEmpty() {
        return false;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType(MinetraXQueryValueIf.QNAME, (short) 3);
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        return ARG_TYPES;
    }

}
