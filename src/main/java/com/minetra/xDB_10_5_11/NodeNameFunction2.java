/*
 * Returns a node's full name as a string. Text, comment and document nodes give the empty string,
 * and so does an empty argument.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.types.XQueryValueIf;

import org.w3c.dom.Node;

public class NodeNameFunction2 extends EagerArgsFunction {
    private static final SequenceType[] ARGUMENT_TYPES = {
        SequenceType.nodeType(XQueryValueIf.NODE, (short) 3)};

    @Override
    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        // Because shortCircuitsOnEmpty is false, the empty sequence is passed in as null.
        if (args[0] == null) {
            return new StringValue("");
        }

        XQueryValue arg = args[0];

        switch (arg.getNodeType()) {
            case Node.TEXT_NODE:
            case Node.COMMENT_NODE:
            case Node.DOCUMENT_NODE:
                return new StringValue("");
            default:
                // Uses getNodeName, so a prefixed element such as x:item yields "x:item", whereas
                // LocalNameFunction yields "item". Unlike that function, there is no fallback when
                // the name is null.
                return new StringValue(arg.getDomNode().getNodeName());
        }
    }

    @Override
    public boolean shortCircuitsOnEmpty() {
        return false;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING);
    }

    @Override
    public SequenceType[] getSignatures(int argc) { return ARGUMENT_TYPES; }
}
