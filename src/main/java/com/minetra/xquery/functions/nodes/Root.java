/*
 * Finds the root of the tree containing a node argument. call rejects non-node input with XPTY0004
 * and returns document nodes unchanged. Nodes of type 203 stand as their own root when the
 * RETURN_BLOBS setting parses as true; every other node climbs getXQueryParentNode to its topmost
 * ancestor.
 */
package com.minetra.xquery.functions.nodes;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.types.XQueryValueIf;

import org.w3c.dom.Node;

public class Root extends SimpleFunction {

    private static final SequenceType[] SIGNATURE = {
            SequenceType.nodeType((short) 502, (short) 3),
    };

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    public XQueryValueIf call(ExprInfo caller, XQueryContext context, XQueryValueIf[] args) {
        XQueryValueIf node = args[0];
        if (!node.isNode()) {
            throw new MinetraXQueryTypeException(caller, "XPTY0004", "root: Context item is not a node");
        }

        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            return node;
        }

        // blob nodes are their own root when blobs are returned
        if (node.getNodeType() == 203) {
            // The setting is looked up per call through the caller's settings and the context; a
            // missing value falls through to the normal climb.
            String retBlobs = caller.getSettings().lookup(context, Settings.Type.RETURN_BLOBS);
            if (retBlobs != null && XQueryUtil.parseBoolean(retBlobs)) {
                return node;
            }
        }

        // find root node
        XQueryValueIf parent;
        // The climb stops at the first node without a parent, so a tree not under a document
        // returns its topmost node, and a parentless node returns itself.
        while ((parent = node.getXQueryParentNode()) != null) {
            node = parent;
        }

        return node;
    }

    public SequenceType getResultType() {
        return SequenceType.nodeType((short) 9, (short) 0);
    }

    public SequenceType[] getTypes(int nargs) {
        return SIGNATURE;
    }

}
