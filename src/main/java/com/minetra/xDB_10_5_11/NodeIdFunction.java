/*
 * Builds a string identifier for a node by prefixing "node" to the value of getPageAndSlot. An
 * empty argument gives the empty string.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomNode;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.types.XQueryValueIf;

public class NodeIdFunction extends EagerArgsFunction {
    private static final SequenceType[] ARGUMENT_TYPES = { SequenceType.nodeType(XQueryValueIf.NODE, (short) 3) };

    @Override
    public boolean acceptsArgCount(int argc) {
        return argc == 1;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.ATOMIC_318;
    }

    @Override
    protected XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        String id;
        XQueryValue argValue = args[0];

        // shortCircuitsOnEmpty returns false, so the empty sequence arrives here as null instead
        // of skipping the call.
        if (argValue != null) {
            DomNode value = args[0].getDomNode();
            // Two nodes get the same id exactly when getPageAndSlot yields the same text for them.
            id = "node" + value.getPageAndSlot();
        } else {
            id = "";
        }

        return new StringValue(id);
    }

    @Override
    public boolean shortCircuitsOnEmpty() {
        return false;
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        return ARGUMENT_TYPES;
    }
}
