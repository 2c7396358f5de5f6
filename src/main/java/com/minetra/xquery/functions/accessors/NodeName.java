package com.minetra.xquery.functions.accessors;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryQNameValue;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * The fn:node-name accessor may be used to retrieve the name property of a
 * node. For element, attribute and processing-instruction nodes the name is
 * returned as a QName; for other kinds of nodes, the accessor returns the
 * empty sequence.
 */
public class NodeName extends SimpleFunction {
    private static final SequenceType[] SIGNATURE = new SequenceType[]{SequenceType.nodeType((short) 502, (short) 3)};

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
        MinetraNodeIf node = args[0].asNode();
        // Attribute (2), element (1) and processing-instruction (7) use the DOM node type
        // constants; every other kind has no name.
        switch (node.getNodeType()) {
            case 2:
            case 1:
            case 7:
            case 202:
                String uri = node.getNamespaceURI();
                // A node in no namespace gets an empty URI, so the QName is built with no
                // namespace instead of from null.
                if (uri == null) {
                    uri = "";
                }
                return XQueryQNameValue.createFromURI(uri, node.getNodeName());
            default:
                // Text, comment, document and other unnamed kinds give the empty sequence.
                return null;
        }
    }

    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 332);
    }

    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }

}
