package com.minetra.xquery.functions.accessors;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryAnyUriValue;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * The fn:document-uri accessor. Returns the full library path of the node as
 * a URI, or the empty sequence if the node is not a library child or has no
 * path.
 */
public class DocumentURI extends SimpleFunction {
    private static final SequenceType[] SIGNATURE = new SequenceType[]{SequenceType.nodeType((short) 502, (short) 3)};

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
        MinetraNodeIf node = args[0].asNode();
        // Checked by class, not node kind, so any node that is a library child yields its path,
        // not only document nodes.
        if (!(node instanceof DomBasicLibraryChild))
            return null;
        DomBasicLibraryChild lc = (DomBasicLibraryChild) node;
        String uri = lc.getFullPathInternal();
        // A library child without a full path gives the empty sequence rather than an empty URI.
        if (uri == null)
            return null;
        else
            return new XQueryAnyUriValue(uri);
    }

    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 331);
    }

    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }
}
