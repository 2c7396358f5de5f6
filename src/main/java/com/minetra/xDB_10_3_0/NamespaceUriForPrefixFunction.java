/*
 * Looks up the namespace URI bound to a prefix, as seen from a given node, and returns it as a URI
 * item, or an empty result when no binding exists. The function takes exactly two arguments,
 * evaluates them eagerly and reports itself as not deferrable.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomNode;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class NamespaceUriForPrefixFunction extends EagerBuiltinFunction {

    /**
     * The first entry types the prefix argument and the second types the node whose namespace
     * scope is searched; getArgumentTypes returns this same array whatever arity it is given.
     */
    private final static SequenceType[] argTypes = new SequenceType[]{
            SequenceType.atomicType((short) 318, (short) 3),
            SequenceType.nodeType((short) 1, (short) 0)
    };

    public boolean acceptsArity(int nargs) {
        return nargs == 2;
    }

    public Item evaluate(ExprInfo ei, XQueryContext xctx, Item[] args) {
        // An empty or absent prefix becomes null, so lookupNamespaceURI looks up the default
        // namespace.
        String prefix = null;
        if (args[0] != null) {
            prefix = args[0].asString();
            if (prefix.length() == 0)
                prefix = null;
        }
        DomNode node = args[1].getNode();
        String result = node.lookupNamespaceURI(prefix);
        // A prefix with no binding gives an empty result, not an error.
        if (result != null)
            return new AnyUriValue(result);
        else
            return null;
    }

    public boolean isDeferrable() {
        return false;
    }

    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 331, (short) 3);
    }

    public SequenceType[] getArgumentTypes(int nargs) {
        return NamespaceUriForPrefixFunction.argTypes;
    }
}
