/*
 * Extracts the local part of a QName argument and returns it as a string item with type code 323.
 * The name is read through the javax.xml.namespace.QName that asQName supplies.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

import javax.xml.namespace.QName;

public class LocalNameFromQNameFunction extends EagerBuiltinFunction {

    private static final SequenceType[] argTypes = new SequenceType[]{
            SequenceType.atomicType((short) 332, (short) 3)
    };

    public boolean acceptsArity(int nargs) {
        return nargs == 1;
    }

    public Item evaluate(ExprInfo ei, XQueryContext xctx, Item[] args) {
        // For a name such as p:item the result is item; the prefix and namespace are dropped.
        QName value = args[0].asQName();
        return new StringValue(value.getLocalPart(), (short) 323);
    }

    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 323);
    }

    public SequenceType[] getArgumentTypes(int nargs) {
        return LocalNameFromQNameFunction.argTypes;
    }
}
