/*
 * Returns the expanded name of a single node argument as a QName, built from its namespace URI and
 * node name, for attribute, element, namespace and processing-instruction nodes; every other node
 * kind yields null, the empty result.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.types.XQueryValueIf;

import org.w3c.dom.Node;

// the node name function's definition
public class NodeNameFunction extends EagerArgsFunction {

    /**
     * One shared signature array, returned by getSignatures whatever the argument count.
     */
    private static final SequenceType[] ARGUMENT_TYPES = { SequenceType.nodeType(XQueryValueIf.NODE, (short) 3) };

    
    @Override
    public boolean acceptsArgCount(final int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluate(final ExprInfo info, final QueryContext2 context, final XQueryValue[] args) {
        final MinetraNodeIf node = args[0].getDomNode();
        switch (node.getNodeType()) {
        case Node.ATTRIBUTE_NODE:
        case Node.ELEMENT_NODE:
        case MinetraNodeIf.NAMESPACE_NODE:
        case Node.PROCESSING_INSTRUCTION_NODE:
            String uri = node.getNamespaceURI();
            // A missing namespace URI becomes the empty string, so the QName always gets a
            // non-null URI; an element with no namespace, for example, gets URI "".
            if (uri == null) {
                uri = "";
            }
            return QNameValue.ofUriAndName(uri, node.getNodeName());
        default:
            // other node kinds have no name: return empty
            return null;
        }
      
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.QNAME);
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        return ARGUMENT_TYPES;
    }
}
