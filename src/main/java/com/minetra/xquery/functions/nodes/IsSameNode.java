/*
 * Answers whether two single-node arguments are the same node, as a boolean. checkNargs accepts
 * exactly two arguments, SIGNATURE declares each as exactly one node, and call converts both with
 * asNode before comparing them.
 */
package com.minetra.xquery.functions.nodes;

import com.minetra.dom.DomNode;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryBooleanValue;
import com.minetra.xquery.types.XQueryValueIf;

/** A function that determines whether two nodes are the same node. */
public class IsSameNode extends SimpleFunction {

    private static final SequenceType[] SIGNATURE = new SequenceType[]{
            SequenceType.NODE_ONE, SequenceType.NODE_ONE
    };

    /** {@inheritDoc} */
    public boolean checkNargs(int nargs) {
        return nargs == 2;
    }

    /** {@inheritDoc} */
    public XQueryValueIf call(ExprInfo caller, XQueryContext context, XQueryValueIf[] args) {
        DomNode value1 = args[0].asNode();
        DomNode value2 = args[1].asNode();
        // The outcome rests entirely on DomNode.equals, so whatever equality that class defines is
        // what counts as the same node here.
        return XQueryBooleanValue.getBooleanValue(value1.equals(value2));
    }

    /** {@inheritDoc} */
    public SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;
    }

    /** {@inheritDoc} */
    public SequenceType[] getTypes(int nargs) {
        return SIGNATURE;
    }
}
