/*
 * Builds a QName from a namespace URI and a lexical name. evaluate trims both strings and treats
 * an empty first argument as no namespace. It raises FOCA0002 for a prefixed name without a
 * namespace and for any lexically invalid name, then hands the pair to NameResults.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.util.XmlNameChecker;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class QNameConstructorFunction extends EagerBuiltinFunction {

    private static final SequenceType[] argTypes = new SequenceType[]{
            SequenceType.atomicType((short) 318, (short) 3),
            SequenceType.atomicSingleType((short) 318)
    };

    public boolean acceptsArity(int nargs) {
        return nargs == 2;
    }

    public Item evaluate(ExprInfo ei, XQueryContext xctx, Item[] args) {
        // Whitespace around both arguments is dropped before checking, so " item " is treated as
        // item.
        String namespace = args[0] == null ? "" : args[0].asString().trim();
        String qname = args[1].asString().trim(); // Check QName
        // For example, an empty namespace with p:item fails here, while an empty namespace with
        // item goes on to the lexical check.
        if ("".equals(namespace) && qname.indexOf(':') != -1)
            throw new MinetraXQueryTypeException(ei, "FOCA0002",
                    "invalid second argument to function fn:QName(): argument contains a ':', but the namespace URI is empty");
        if (!XmlNameChecker.isValidQName(qname, false))
            throw new MinetraXQueryTypeException(ei, "FOCA0002", "Not a legal xs:QName " + qname);
        return NameResults.create(namespace, qname);
    }

    public boolean isDeferrable() {
        return false;
    }

    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 332);
    }

    public SequenceType[] getArgumentTypes(int nargs) {
        return QNameConstructorFunction.argTypes;
    }
}
