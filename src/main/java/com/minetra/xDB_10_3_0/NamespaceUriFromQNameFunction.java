/*
 * Returns the namespace URI of a QName argument wrapped in an AnyUriValue. The URI is read from
 * the javax.xml.namespace.QName that asQName provides.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

import javax.xml.namespace.QName;

public class NamespaceUriFromQNameFunction extends EagerBuiltinFunction {

    private static final SequenceType[] argTypes = new SequenceType[]{
            SequenceType.atomicType((short) 332, (short) 3)
    };

    public boolean acceptsArity(int nargs) {
        return nargs == 1;
    }

    public Item evaluate(ExprInfo ei, XQueryContext xctx, Item[] args) {
        QName value = args[0].asQName();
        // javax.xml.namespace.QName reports a name with no namespace as the empty string, so an
        // unqualified name yields an empty URI value.
        String uri = value.getNamespaceURI();

        return new AnyUriValue(uri);
    }

    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 331, (short) 3);
    }

    public SequenceType[] getArgumentTypes(int nargs) {
        return NamespaceUriFromQNameFunction.argTypes;
    }
}
