/*
 * Returns the prefix part of a QName item as a string, or an empty result when the name has no
 * prefix; the function takes exactly one argument.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class PrefixFromQNameFunction extends EagerBuiltinFunction {

    private final static SequenceType[] argTypes = new SequenceType[]{
            SequenceType.atomicType((short) 332, (short) 3)
    };

    /**
     * Expects the argument to be a NameResults item. An unprefixed name gives an empty result, not
     * a zero-length string.
     */
    public Item evaluate(ExprInfo ei, XQueryContext xctx, Item[] args) {
        NameResults qName = (NameResults) args[0];
        String prefix = qName.getPrefix();
        if (prefix.length() == 0)
            return null;
        // The string item is built without a type code, whereas the local-name function in
        // LocalNameFromQNameFunction passes one for its result.
        return new StringValue(prefix);
    }

    public boolean acceptsArity(int nargs) {
        return nargs == 1;
    }

    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 318, (short) 3);
    }

    public SequenceType[] getArgumentTypes(int nargs) {
        return PrefixFromQNameFunction.argTypes;
    }
}
