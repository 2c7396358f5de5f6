package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomNode;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

// the node kind function: returns the kind of the node as a string
public class NodeKindFunction extends EagerArgsFunction {

    private static final SequenceType[] ARGUMENT_TYPES = { (SequenceType.nodeType((short) 502, (short) 3)) };
    
    @Override
    public boolean acceptsArgCount(final int nargs) {
        return nargs == 1;
    }
    
    @Override
    public XQueryValue evaluate(final ExprInfo info, final QueryContext2 context, final XQueryValue[] args) {
        String result;
        final DomNode node = args[0].getDomNode();
        // The cases are DOM node type codes; types 3 and 4 both report "text". Any kind not listed
        // throws an internal exception instead of returning empty.
        switch (node.getNodeType()) {
        case 8:
            result = "comment";
            break;
        case 7:
            result = "processing-instruction";
            break;
        case 9:
            result = "document";
            break;
        case 1:
            result = "element";
            break;
        case 2:
            result = "attribute";
            break;
        case 4:
        case 3:
            result = "text";
            break;
        case 203:
            result = "blob";
            break;
        default:
            throw new MinetraXQueryInternalException(info, "Unexpected node kind " + node.getXQueryTypeName());
        }
        return new StringValue(result);
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 318, (short) 3);
    }

    @Override
    public SequenceType[] getSignatures(final int argc) {
        return ARGUMENT_TYPES;
    }
}
