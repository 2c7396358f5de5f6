/*
 * Compares two nodes by document order and answers whether the first comes after the second. call
 * passes both arguments, converted with asNode, to OrderComparator.compare and maps the sign of
 * the result to a boolean, while checkNargs demands two arguments and SIGNATURE one node each.
 */
package com.minetra.xquery.functions.nodes;

import com.minetra.dom.OrderComparator;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryBooleanValue;
import com.minetra.xquery.types.XQueryValueIf;

/** A function that determines whether a node appears later in document order than another node. */
public class NodeAfter extends SimpleFunction {

    private static final SequenceType[] SIGNATURE = new SequenceType[]{
            SequenceType.NODE_ONE, SequenceType.NODE_ONE
    };

    /** {@inheritDoc} */
    public boolean checkNargs(int nargs) {
        return nargs == 2;
    }

    /** {@inheritDoc} */
    public XQueryValueIf call(ExprInfo caller, XQueryContext context, XQueryValueIf[] args) {
        // Only a strictly positive result yields true; a zero result gives false.
        return XQueryBooleanValue.getBooleanValue(OrderComparator.compare(args[0].asNode(), args[1].asNode()) > 0);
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
