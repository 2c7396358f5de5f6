/*
 * Returns the namespace URI of an element or attribute as an anyURI value, and an empty URI for
 * every other case, including an empty argument.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

import org.w3c.dom.Node;

public class NamespaceUriFunction extends EagerBuiltinFunction {

    private static final SequenceType[] argumentTypes = {SequenceType.nodeType((short) 502, (short) 3)};

    @Override
    public boolean isValidArity(int numArgs) {
        return numArgs == 1;
    }

    @Override
    public Item evaluate(ExprInfo exprInfo, XQueryContext ctx, Item[] args) {
        if (args[0] == null) {
            return new AnyUriValue("");
        }
        Item item = args[0];
        Node node = item.asNode();
        short nodeType = node.getNodeType();
        // DOM types 1 and 2 are element and attribute.
        if (nodeType == 1 ||
                nodeType == 2) {
            String namespaceURI = node.getNamespaceURI();
            // An element or attribute without a namespace gives "" rather than null.
            return new AnyUriValue(namespaceURI != null ? namespaceURI : "");
        } else {
            // only elements and attributes have a namespace URI
            return new AnyUriValue("");
        }
    }

    @Override
    public boolean isDeferrable() {
        return false;

    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 331);
    }

    @Override
    public SequenceType[] getArgumentTypes(int arity) {
        return NamespaceUriFunction.argumentTypes;
    }

}
