/*
 * Returns a node's full name as a string, empty when the argument is absent or is a comment, text
 * or document node. returnsEmptySequenceOnEmptySequenceArgument is overridden to false, and call
 * handles the null argument itself.
 */
package com.minetra.xquery.functions.nodes;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

import org.w3c.dom.Node;

/** Implements the <code>fn:name</code> function. */
public class Name extends SimpleFunction {

    private static final SequenceType[] SIGNATURE = {
            SequenceType.nodeType((short) 502, (short) 3)
    };

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    public XQueryValueIf call(ExprInfo caller, XQueryContext context, XQueryValueIf[] args) {
        if (args[0] == null) {
            return new XQueryStringValue("");
        }

        XQueryValueIf arg = args[0];
        // The kind is read from the value itself rather than from the converted DOM node.
        switch (arg.getNodeType()) {
            case Node.COMMENT_NODE :
            case Node.TEXT_NODE :
            case Node.DOCUMENT_NODE :
                return new XQueryStringValue("");

            default :
                // getNodeName keeps any prefix, so an element written xs:element yields
                // "xs:element", where LocalName returns "element".
                return new XQueryStringValue(arg.asNode().getNodeName());
        }
    }

    public boolean returnsEmptySequenceOnEmptySequenceArgument() {
        return false;
    }

    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 318);
    }

    public SequenceType[] getTypes(int nargs) {
        return SIGNATURE;
    }
}
