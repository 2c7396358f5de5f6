/*
 * Finds a base URI for a single node argument by checking the node and then each of its ancestors
 * in turn. It returns the first non-null value as an anyURI, or null when no value is found.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomNode;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * Implementation of the base-uri function.
 */
public class BaseUriFunction extends EagerArgsFunction {

    @Override
    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluate(final ExprInfo info, final QueryContext2 context, final XQueryValue[] args) {
        DomNode node = args[0].getDomNode();
        // A do-while checks the argument node itself before any parent, so the node must be
        // non-null on entry.
        do {
            final String baseUri = node.getBaseURI(false);
            if (baseUri != null) {
                return new AnyUriValue(baseUri);
            }
            node = node.getParentNode();
        }
        while (node != null);

        // Reaching the root without a base URI gives null, which is the empty result.
        return null;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType(MinetraXQueryValueIf.ANY_URI, (short) 3);
    }

    @Override
    public SequenceType[] getSignatures(final int argc) {
        return new SequenceType[] { SequenceType.nodeType(XQueryValueIf.NODE, (short) 3) };
    }
}
