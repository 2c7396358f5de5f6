package com.minetra.xquery.functions.accessors;

import com.minetra.dom.DomElement;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryBooleanValue;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * The fn:nilled accessor. If the node is not an element node, returns an empty
 * sequence. Otherwise, returns the nil property of the element node.
 */
public class Nilled extends SimpleFunction {
    private static final SequenceType[] SIGNATURE = new SequenceType[]{SequenceType.nodeType((short) 502, (short) 3)};

    public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
        // Kind 1 is the DOM element kind; the cast to DomElement relies on this check.
        if (args[0].getNodeType() == 1) {
            return XQueryBooleanValue.getBooleanValue(((DomElement) args[0].asNode()).getNil());
        }
        // Attributes, text, documents and other kinds give the empty sequence, not false.
        return null;
    }

    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }

    public boolean checkNargs(int argc) {
        return argc == 1;
    }

    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 301, (short) 3);
    }
}
