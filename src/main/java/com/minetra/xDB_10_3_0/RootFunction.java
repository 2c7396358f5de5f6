/*
 * Finds the root of a node's tree. Document nodes are returned directly, and blob nodes of type
 * 203 are returned unchanged when the RETURN_BLOBS setting parses as true. Any other node is
 * followed up through getParentItem until no parent remains.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Settings;
import org.w3c.dom.Node;

public class RootFunction extends EagerBuiltinFunction {

    private static final SequenceType[] argTypes = new SequenceType[]{
            SequenceType.nodeType((short) 502, (short) 3)
    };

    public boolean acceptsArity(int nargs) {
        return nargs == 1;
    }

    public Item evaluate(ExprInfo ei, XQueryContext xctx, Item[] args) {
        Item node = args[0];
        // Non-node items are rejected with XPTY0004 before any tree navigation.
        if (!node.isNode())
            throw new MinetraXQueryTypeException(ei, "XPTY0004", "root: Context item is not a node");
        if (node.getNodeType() == Node.DOCUMENT_NODE)
            return node;
        // blob node: returned as is when blobs are returned
        if (node.getNodeType() == 203) {
            // A missing setting, or one that parses as false, falls through to the normal parent
            // walk.
            String returnBlob = ei.getSettings().getSetting(xctx, Settings.Type.RETURN_BLOBS);
            if (returnBlob != null) {
                if (TypeConverter.parseBoolean(returnBlob))
                    return node;
            }
        }
        Item parent;
        // The topmost ancestor is returned even when it is not a document node; for example, an
        // element with no parent is its own root.
        while ((parent = node.getParentItem()) != null)
            node = parent;
        return node;
    }

    public SequenceType getResultType() {
        return SequenceType.nodeType((short) 9, (short) 0);
    }

    public SequenceType[] getArgumentTypes(int nargs) {
        return RootFunction.argTypes;
    }
}
