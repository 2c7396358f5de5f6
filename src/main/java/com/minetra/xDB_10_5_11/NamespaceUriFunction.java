/*
 * Returns the namespace URI of an element or attribute as an anyURI value, and an empty URI in
 * every other case.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.types.XQueryValueIf;

import org.w3c.dom.Node;

public class NamespaceUriFunction extends EagerArgsFunction {
    private static final SequenceType[] ARGUMENT_TYPES = {
        SequenceType.nodeType(XQueryValueIf.NODE, (short) 3)};

    @Override
    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        String namespace;
        XQueryValue arg;
        Node n;
        short type;

        // Because shortCircuitsOnEmpty is false, an empty argument reaches evaluate as null.
        if (args[0] == null) {
            return new AnyUriValue("");
        }

        arg = args[0];
        n = arg.getDomNode();
        type = n.getNodeType();

        // Only elements and attributes carry a namespace here; text, comments and other node kinds
        // give the empty URI.
        if (type != Node.ELEMENT_NODE && type != Node.ATTRIBUTE_NODE) {
            return new AnyUriValue("");
        }

        // A node with no namespace has a null URI, which is also mapped to the empty URI.
        if ((namespace = n.getNamespaceURI()) != null) {
            return new AnyUriValue(namespace);
        } else {
            return new AnyUriValue("");
        }
    }

    @Override
    public boolean shortCircuitsOnEmpty() {
        return false;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.ANY_URI);
    }

    @Override
    public SequenceType[] getSignatures(int argc) { return ARGUMENT_TYPES; }
}
