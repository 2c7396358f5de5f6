/*
 * Base for one-argument functions that derive their result from the version of a versioned library
 * child. evaluate checks that the argument is a node whose DOM node is a library child and whose
 * version is queryable. It then passes the instance version to the subclass's versionValue.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

public abstract class VersionContextFunction extends EagerArgsFunction {

    @Override
    public boolean acceptsArgCount(int argc) {
        return argc == 1;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING);
    }

    @Override
    public boolean isUpdating() {
        return false;
    }

    @Override
    protected XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        XQueryValue node = args[0];
        // A value that is not a node, or whose DOM node is not a library child, is rejected with
        // XPTY0004.
        if (!node.isNode() || !(node.getDomNode() instanceof MinetraLibraryChildIf))
            throw new MinetraXQueryTypeException(info, "XPTY0004", "Context item is not a library child");
        MinetraLibraryChildIf lc = (MinetraLibraryChildIf) node;
        // A child whose version is not queryable is rejected with XPTY0004 before the instance
        // version is requested.
        if (!lc.getMinetraVersion().isQueryable())
            throw new MinetraXQueryTypeException(info, "XPTY0004", "Context item is not a versioned library child instance");
        MinetraVersionIf version = lc.getInstanceMinetraVersion();
        return versionValue(version);
    }

    /**
     * Receives the result of getInstanceMinetraVersion, not the getMinetraVersion object used in
     * the queryable check, and is called only after both checks pass.
     */
    protected abstract XQueryValue versionValue(MinetraVersionIf version);
}
