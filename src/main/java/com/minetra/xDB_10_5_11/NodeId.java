package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

public class NodeId extends EagerArgsFunction {

    private static final SequenceType[] ARG_TYPES = new SequenceType[]{SequenceType.nodeType((short) 502, (short) 3)};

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
        if (node instanceof DomBasicLibraryChild) {
            lc = (DomBasicLibraryChild) node;
        } else {
            lc = node.getOwnerDomDocument();
        }
        if (lc == null) {
            return null;
        }
        long id = lc.getId();
        return IntegerValue.create(id, (short) 306);
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 306, (short) 3);
    }

    @Override
    public SequenceType[] getSignatures(final int i) {
        return ARG_TYPES;
    }
}
