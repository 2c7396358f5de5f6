/*
 * Finds the base URI of a node by asking the node itself and then each ancestor in turn, returning
 * the first one found as an XQueryAnyUriValue.
 */
package com.minetra.xquery.functions.accessors;

import com.minetra.dom.DomNode;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryAnyUriValue;
import com.minetra.xquery.types.XQueryValueIf;

public class BaseURI extends SimpleFunction {

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
        DomNode node = args[0].asNode();
        do {
            String baseUri = node.getBaseURI(false);
            if (baseUri != null) {
                return new XQueryAnyUriValue(baseUri);
            }
            node = node.getXQueryParentNode();
        } while (node != null);

        // Reached only when neither the node nor any of its ancestors has a base URI; null then
        // stands for no result.
        return null;
    }

    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 331, (short) 3);
    }

    public SequenceType[] getTypes(int argc) {
        return new SequenceType[]{SequenceType.nodeType((short) 502, (short) 3)};
    }

}
