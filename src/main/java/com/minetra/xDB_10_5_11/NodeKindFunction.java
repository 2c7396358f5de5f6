/*
 * Reports the kind of one node as a fixed string such as "element" or "text", chosen by switching
 * on its DOM node type code. evaluate reads the node from the single argument, maps each handled
 * code to its name and wraps that name in a StringValue. acceptsArgCount and getSignatures
 * restrict the call to one node argument, and getResultType declares a string result.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.types.XQueryValueIf;

import org.w3c.dom.Node;

// the node kind function: returns the kind of the node as a string
public class NodeKindFunction extends EagerArgsFunction {

    private static final SequenceType[] ARGUMENT_TYPES = { (SequenceType.nodeType(XQueryValueIf.NODE, (short) 3)) };
    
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
        case Node.COMMENT_NODE:
            result = "comment";
            break;
        case Node.PROCESSING_INSTRUCTION_NODE:
            result = "processing-instruction";
            break;
        case Node.DOCUMENT_NODE:
            result = "document";
            break;
        case Node.ELEMENT_NODE:
            result = "element";
            break;
        case Node.ATTRIBUTE_NODE:
            result = "attribute";
            break;
        case Node.CDATA_SECTION_NODE:
        case Node.TEXT_NODE:
            result = "text";
            break;
        // BLOB_NODE comes from MinetraNodeIf rather than org.w3c.dom.Node and is reported under
        // its own kind name, "blob".
        case MinetraNodeIf.BLOB_NODE:
            result = "blob";
            break;
        default:
            // The message names the node by getXQueryTypeName rather than by its numeric code.
            // info is passed along so that the exception carries this call's expression
            // information.
            throw new MinetraXQueryInternalException(info, "Unexpected node kind " + node.getXQueryTypeName());
        }
        // result is always assigned here, because each case that does not throw sets it before its
        // break.
        return new StringValue(result);
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3);
    }

    @Override
    public SequenceType[] getSignatures(final int argc) {
        return ARGUMENT_TYPES;
    }
}
