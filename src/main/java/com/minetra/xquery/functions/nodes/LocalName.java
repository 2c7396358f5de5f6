/*
 * Returns a node's local name as a string value, empty for comment, document and text nodes. call
 * picks the name by node type, and callWithNoArgs returns the empty string without consulting the
 * context.
 */
package com.minetra.xquery.functions.nodes;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

import org.w3c.dom.Node;

public class LocalName extends SimpleFunction {

    private static final SequenceType[] SIGNATURE = {
            SequenceType.nodeType((short) 502, (short) 3),
    };

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    public XQueryValueIf call(ExprInfo caller, XQueryContext context, XQueryValueIf[] args) {
        String localName;
        XQueryValueIf arg = args[0];

        // Every other kind, elements and attributes included, goes to the DOM lookup below.
        switch (arg.getNodeType()) {
            case Node.COMMENT_NODE :
            case Node.DOCUMENT_NODE :
            case Node.TEXT_NODE :
                localName = "";
                break;
            default :
                // DOM getLocalName is null for nodes built without namespace support and for
                // processing instructions, so the node name is used instead, e.g.
                // createElement("item") still yields "item".
                if ((localName = arg.asNode().getLocalName()) == null) {
                    if ((localName = arg.asNode().getNodeName()) == null) {
                        localName = "";
                    }
                }
        }

        return new XQueryStringValue(localName);
    }

    public XQueryValueIf callWithNoArgs(XQueryContext context, XQueryValueIf[] args) {
        return new XQueryStringValue("");
    }

    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 318);
    }

    public SequenceType[] getTypes(int nargs) {
        return SIGNATURE;
    }
}
