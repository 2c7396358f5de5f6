/*
 * Returns a node's local name as a string. Items with type codes 3, 8 and 9 give an empty string.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class LocalNameFunction extends EagerBuiltinFunction {

    private static final SequenceType[] argumentTypes = {SequenceType.nodeType((short) 502, (short) 3)};

    @Override
    public boolean isValidArity(int numArgs) {
        return numArgs == 1;
    }

    @Override
    public Item evaluate(ExprInfo exprInfo, XQueryContext ctx, Item[] args) {

        Item i = args[0];
        switch (i.getNodeType()) {
            case 3:
            case 8:
            case 9:
                return new StringValue("");
        }
        String s;
        // getLocalName is null for nodes built without namespace support, so the full node name is
        // used instead, and "" if that is null too.
        if ((s = i.asNode().getLocalName()) == null
                && (s = i.asNode().getNodeName()) == null) {
            s = "";
        }
        return new StringValue(s);

    }

    /**
     * Called when no context item exists; the result is then the empty string.
     */
    @Override
    public Item evaluateWithoutContext(XQueryContext context, Item[] args) {
        return new StringValue("");
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 318);
    }

    @Override
    public SequenceType[] getArgumentTypes(int arity) {
        return argumentTypes;
    }
}
