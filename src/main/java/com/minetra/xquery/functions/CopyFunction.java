/*
 * Takes exactly one node argument, already evaluated by the EagerArgsFunction superclass, and
 * returns what the creation document's importNode gives for it. The result belongs to a different
 * document than the input.
 */
package com.minetra.xquery.functions;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * fn:copy, one argument. It imports its node argument into the context's creation document.
 */
public class CopyFunction extends EagerArgsFunction {

    private static final SequenceType[] ARGUMENT_TYPES = { SequenceType.nodeType(XQueryValueIf.NODE, (short) 3) };

    @Override
    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    protected XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        // The value returned is the imported node owned by the creation document, not the
        // argument node.
        return context.getCreationDocument().importNode(args[0].getDomNode(), true, true);
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.NODE_ONE;
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        // The same array is returned for any argc, since acceptsArgCount already limits calls to
        // one argument.
        return ARGUMENT_TYPES;
    }
}
