/*
 * Returns the namespace URI of a node as a URI value, empty when the argument is absent, when the
 * node is not an element or attribute, or when its name has no namespace.
 * returnsEmptySequenceOnEmptySequenceArgument is false, so call handles the null argument itself.
 */
package com.minetra.xquery.functions.nodes;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryAnyUriValue;
import com.minetra.xquery.types.XQueryValueIf;

import org.w3c.dom.Node;

/** Implements the <code>fn:namespace-uri</code> function. */
public class NamespaceURI extends SimpleFunction {

    private static final SequenceType[] SIGNATURE = {
            SequenceType.nodeType((short) 502, (short) 3),
    };

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    /** {@inheritDoc} */
    public XQueryValueIf call(ExprInfo caller, XQueryContext context, XQueryValueIf[] args) {
        if (args[0] == null) {
            return new XQueryAnyUriValue("");
        }

        XQueryValueIf arg = args[0];
        // Unlike Name and LocalName, the kind is read from the converted DOM node rather than from
        // the value.
        Node n = arg.asNode();

        short type = n.getNodeType();
        // Only elements and attributes carry a namespace; any other kind, such as a text node,
        // yields the empty URI.
        if (type != Node.ELEMENT_NODE && type != Node.ATTRIBUTE_NODE) {
            return new XQueryAnyUriValue("");
        }

        String namespace;

        // A name in no namespace has a null URI, reported as the empty string.
        if ((namespace = n.getNamespaceURI()) == null) {
            namespace = "";
        }

        return new XQueryAnyUriValue(namespace);
    }

    public boolean returnsEmptySequenceOnEmptySequenceArgument() {
        return false;
    }

    /** {@inheritDoc} */
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 331);
    }

    /** {@inheritDoc} */
    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }
}
