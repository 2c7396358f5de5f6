/*
 * Resolves a lexical QName string against the namespaces in scope on an element and returns the
 * resulting QName item, or an empty result when the name argument is empty. The function takes
 * exactly two arguments, evaluates them eagerly and reports itself as not deferrable.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomElement;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class ResolveQNameFunction extends EagerBuiltinFunction {

    private static final SequenceType[] argTypes = new SequenceType[]{
            SequenceType.atomicType((short) 318, (short) 3),
            SequenceType.nodeType((short) 1, (short) 0)
    };

    public boolean acceptsArity(int nargs) {
        return nargs == 2;
    }

    /**
     * An empty name argument gives an empty result. Otherwise the trimmed name is resolved by
     * NameResults against the element given as second argument.
     */
    public Item evaluate(ExprInfo ei, XQueryContext xctx, Item[] args) {
        if (args[0] == null)
            return null;
        String qname = args[0].asString().trim();
        // The element item itself is cast to DomElement, not reached through getNode as the node
        // argument is in NamespaceUriForPrefixFunction.
        DomElement e = (DomElement) args[1];
        return NameResults.resolve(e, qname, true);
    }

    public boolean isDeferrable() {
        return false;
    }

    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 332, (short) 3);
    }

    public SequenceType[] getArgumentTypes(int nargs) {
        return ResolveQNameFunction.argTypes;
    }
}
