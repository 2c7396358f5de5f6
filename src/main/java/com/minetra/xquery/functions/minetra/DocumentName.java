package com.minetra.xquery.functions.minetra;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomNode;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * Returns the name of the document or blob the node belongs to.
 */
public class DocumentName extends SimpleFunction {

    private static final SequenceType[] SIGNATURE = new SequenceType[]{
            SequenceType.nodeType((short) 502, (short) 3)
    };

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    public XQueryValueIf call(final ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
        DomNode node = args[0].asNode();
        DomBasicLibraryChild lc;
        if (node instanceof DomBasicLibraryChild) {
            lc = (DomBasicLibraryChild) node;
        } else {
            lc = node.getOwnerDomDocument();
        }
        if (lc == null) {
            return null;
        }
        String name = lc.getName();
        if (name == null) {
            return null;
        }
        return new XQueryStringValue(name);
    }


    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 318, (short) 3);
    }

    public SequenceType[] getTypes(int nargs) {
        return SIGNATURE;
    }
}
