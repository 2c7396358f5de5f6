/*
 * Answers whether its single node argument has any child nodes, giving a boolean from the DOM
 * node's own hasChildNodes, with attribute nodes handled separately.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomNode;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.types.XQueryValueIf;

import org.w3c.dom.Node;

public class HasChildNodesFunction extends EagerArgsFunction {
    private static final SequenceType[] ARGUMENT_TYPES = {
        SequenceType.nodeType(XQueryValueIf.NODE, (short) 3)};

    @Override
    public boolean acceptsArgCount(int argc) {
        return argc == 1;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    protected XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        DomNode value = args[0].getDomNode();

        // Attribute nodes always answer false, even though DOM attributes can hold text children.
        if (value.getNodeType() == Node.ATTRIBUTE_NODE) {
            return BooleanValue.valueOf(false);
        }

        // Per DOM, this is true when at least one child node exists, so an empty element such as
        // <a/> gives false.
        return BooleanValue.valueOf(value.hasChildNodes());
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        // The same array is returned whatever argc is, since acceptsArgCount allows only one
        // argument.
        return ARGUMENT_TYPES;
    }
}
