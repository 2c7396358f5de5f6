/*
 * Returns the local part of a node's name as a string. Text, comment and document nodes give the
 * empty string, and so does an empty argument.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.types.XQueryValueIf;

import org.w3c.dom.Node;

public class LocalNameFunction extends EagerArgsFunction {
    private static final SequenceType[] ARGUMENT_TYPES = {
        SequenceType.nodeType(XQueryValueIf.NODE, (short) 3)};

    @Override
    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        String name;
        XQueryValue arg = args[0];

        // The node kind is read from the value itself before its DOM node is touched.
        switch (arg.getNodeType()) {
            case Node.TEXT_NODE:
            case Node.COMMENT_NODE:
            case Node.DOCUMENT_NODE:
                return new StringValue("");
            default:
                // A node without a namespace-aware local name falls back to its full node name,
                // and to the empty string if that is null too.
                if ((name = arg.getDomNode().getLocalName()) == null) {
                    if ((name = arg.getDomNode().getNodeName()) == null) {
                        name = "";
                    }
                }

                return new StringValue(name);
        }
    }

    /**
     * Result used when the argument is the empty sequence.
     */
    @Override
    public XQueryValue evaluateEmpty(QueryContext2 context, XQueryValue[] args) {
        return new StringValue("");
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING);
    }

    @Override
    public SequenceType[] getSignatures(int argc) { return ARGUMENT_TYPES; }
}
