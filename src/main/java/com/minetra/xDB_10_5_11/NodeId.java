/*
 * Exposes the stored id behind a node as an XQuery long. The argument arrives already evaluated
 * through EagerArgsFunction, and evaluate reads its DOM node and picks the library child whose id
 * is returned.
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

public class NodeId extends EagerArgsFunction {

    private static final SequenceType[] ARG_TYPES = new SequenceType[]{SequenceType.nodeType(XQueryValueIf.NODE, (short) 3)};

    @Override
    public boolean acceptsArgCount(final int nargs) {
        return nargs == 1;
    }

    /**
     * For a DomBasicLibraryChild this returns its own id, otherwise the id of the library child that owns the
     * node. Returns null when there is no owning library child.
     */
    @Override
    public XQueryValue evaluate(final ExprInfo info, final QueryContext2 context, final XQueryValue[] args) {
        final DomNode node = args[0].getDomNode();
        DomBasicLibraryChild lc;
        // This test comes first because a library child is itself the object whose id is wanted.
        // Only other nodes go through getOwnerDomDocument.
        if (node instanceof DomBasicLibraryChild) {
            lc = (DomBasicLibraryChild) node;
        } else {
            lc = node.getOwnerDomDocument();
        }
        if (lc == null) {
            return null;
        }
        long id = lc.getId();
        // The long id is kept unchanged as a LONG value, so ids above the int range keep their
        // full value.
        return IntegerValue.create(id, MinetraXQueryValueIf.LONG);
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType(MinetraXQueryValueIf.LONG, (short) 3);
    }

    @Override
    public SequenceType[] getSignatures(final int i) {
        return ARG_TYPES;
    }
}
