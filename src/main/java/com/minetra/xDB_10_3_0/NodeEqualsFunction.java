/*
 * Implements a two-argument builtin that unwraps both node arguments and returns one boolean
 * saying whether the nodes are equal.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class NodeEqualsFunction extends EagerBuiltinFunction {
    /**
     * Both positions are typed as nodes, and the same array is returned whatever arity is
     * requested.
     */
    private final static SequenceType[] argumentTypes = {SequenceType.NODE, SequenceType.NODE};

    @Override
    public boolean isValidArity(int i) {
        return i == 2;
    }

    @Override
    public Item evaluate(ExprInfo exprInfo, XQueryContext context, Item[] args) {
        com.minetra.dom.DomNode node1 = args[0].asNode();
        com.minetra.dom.DomNode node2 = args[1].asNode();

        // Equality is whatever DomNode.equals defines. Both arguments must be present, since
        // asNode is called without a null check.
        return BooleanValue.fromBoolean(node1.equals(node2));
    }

    @Override
    public SequenceType getResultType() {
        // The result is always exactly one boolean, never empty.
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    public SequenceType[] getArgumentTypes(int arity) {
        return NodeEqualsFunction.argumentTypes;
    }
}
