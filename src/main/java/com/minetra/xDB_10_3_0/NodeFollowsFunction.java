/*
 * Tests whether the first node comes after the second in document order.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class NodeFollowsFunction extends EagerBuiltinFunction {
    private static final SequenceType[] argumentTypes = {SequenceType.NODE, SequenceType.NODE};

    @Override
    public boolean isValidArity(int numArgs) {
        return numArgs == 2;
    }

    @Override
    public Item evaluate(ExprInfo exprInfo, XQueryContext context, Item[] args) {

        // True only for a positive NodeOrder.compare result; a result of zero or below gives
        // false, so the test is strict.
        return BooleanValue.fromBoolean((com.minetra.dom.NodeOrder.compare(args[0].asNode(), args[1].asNode()) > 0));
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    public SequenceType[] getArgumentTypes(int arity) {
        return NodeFollowsFunction.argumentTypes;
    }
}
