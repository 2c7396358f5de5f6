/*
 * Returns a node's full name, as DOM getNodeName gives it, as a string, or the empty string when
 * there is no argument.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class NodeNameFunction2 extends EagerBuiltinFunction {

    private static final SequenceType[] argumentTypes = {SequenceType.nodeType((short) 502, (short) 3)};

    @Override
    public boolean isValidArity(int numArgs) {
        return numArgs == 1;
    }

    @Override
    public Item evaluate(ExprInfo exprInfo, XQueryContext ctx, Item[] args) {

        if (args[0] == null) {
            return new StringValue("");
        }
        Item i = args[0];
        // Items with type codes 3, 8 and 9 give the empty string instead of their DOM node name.
        switch (i.getNodeType()) {
            case 3:
            case 8:
            case 9:
                return new StringValue("");
        }
        // getNodeName keeps any prefix, so an element written as "x:item" gives "x:item", not
        // "item".
        return new StringValue(i.asNode().getNodeName());
    }

    @Override
    public boolean isDeferrable() {
        return false;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 318);
    }

    @Override
    public SequenceType[] getArgumentTypes(int arity) {
        return NodeNameFunction2.argumentTypes;
    }
}
