/*
 * Implements a one-argument query function that reports the name of the stored library child a
 * node belongs to, so any node inside a stored document yields that document's name as a string.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.types.XQueryValueIf;

public class NodeName extends EagerArgsFunction {

    private static final SequenceType[] ARG_TYPES = new SequenceType[]{SequenceType.nodeType(XQueryValueIf.NODE, (short) 3)};

    @Override
    public boolean acceptsArgCount(final int nargs) {
        return nargs == 1;
    }

    /**
     * Uses the node itself when it is a DomBasicLibraryChild, otherwise its owning library child. Returns null
     * when there is no library child or the library child has no name.
     */
    @Override
    public XQueryValue evaluate(final ExprInfo info, final QueryContext2 context, final XQueryValue[] args) {
        final DomNode node = args[0].getDomNode();
        DomBasicLibraryChild lc;
        if (node instanceof DomBasicLibraryChild) {
            lc = (DomBasicLibraryChild) node;
        } else {
            // Any node that is not itself a library child, such as an element or text node, falls
            // back to its owning document, which may be null and is handled just below.
            lc = node.getOwnerDomDocument();
        }
        if (lc == null) {
            return null;
        }
        String name = lc.getName();
        if (name == null) {
            return null;
        } else {
            // Only the bare name is returned as a string value, with no path or base prefix added.
            return new StringValue(name);
        }
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3);
    }

    @Override
    public SequenceType[] getSignatures(final int i) {
        return ARG_TYPES;
    }
}
