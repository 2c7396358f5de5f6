/*
 * Maps the node-type code of a single node argument to its kind name as a new string value, for
 * example 1 to "element" or 9 to "document".
 */
package com.minetra.xquery.functions.accessors;

import com.minetra.dom.DomNode;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * The fn:node-kind
 */
public class NodeKind extends SimpleFunction {

    private static final SequenceType[] SIGNATURE = new SequenceType[]{SequenceType.nodeType((short) 502, (short) 3)};

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
        XQueryStringValue res;
        DomNode node = args[0].asNode();
        switch (node.getNodeType()) {
            case 2:
                res = new XQueryStringValue("attribute");
                break;
            // Both type codes 4 and 3 are reported as "text", so the two cannot be told apart from
            // this result.
            case 4:
            case 3:
                res = new XQueryStringValue("text");
                break;
            case 8:
                res = new XQueryStringValue("comment");
                break;
            case 9:
                res = new XQueryStringValue("document");
                break;
            case 1:
                res = new XQueryStringValue("element");
                break;
            case 7:
                res = new XQueryStringValue("processing-instruction");
                break;
            // Code 203 yields "blob", the only name here that is not among the standard XQuery
            // node kinds.
            case 203:
                res = new XQueryStringValue("blob");
                break;
            default:
                // Any other code is treated as an internal error rather than a user error, and the
                // message carries the node's type name for diagnosis.
                throw new MinetraXQueryInternalException(info, "Unexpected node kind " + node.getXQueryTypeName());
        }
        return res;
    }

    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 318, (short) 3);
    }

    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }

}
