/*
 * Finds the namespace URI bound to a prefix at a given node through the DOM lookupNamespaceURI
 * method. The result is an anyURI value, or the empty sequence when nothing is bound.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomNode;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

public class NamespaceUriForPrefix extends EagerArgsFunction {

    private static final SequenceType[] ARG_TYPES = {SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3), SequenceType.nodeType((short) 1, (short) 0)};

    @Override
    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        String prefix = null;
        // Both an empty first argument and an empty string become null, which lookupNamespaceURI
        // treats as a request for the default namespace.
        if (args[0] != null) {
            prefix = args[0].asString();
            if (prefix.length() == 0)
                prefix = null;
        }

        DomNode node = args[1].getDomNode();

        String result = node.lookupNamespaceURI(prefix);
        if (result != null)
            return new AnyUriValue(result);

        // An unbound prefix gives null, which is the empty sequence.
        return null;
    }

    @Override
    public boolean shortCircuitsOnEmpty() {
        // Returning false lets evaluate run even with an empty prefix argument, which is why
        // args[0] is checked for null above.
        return false;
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
