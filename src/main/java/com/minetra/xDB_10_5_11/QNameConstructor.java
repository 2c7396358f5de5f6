/*
 * Builds an xs:QName from a namespace URI and a lexical name. Both are trimmed first. Names that
 * are not valid QNames are rejected, and so are names that carry a prefix while the namespace is
 * empty.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.XmlNameValidator;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

public class QNameConstructor extends EagerArgsFunction {

    private static final SequenceType[] ARG_TYPES = {SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3), SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING)};

    @Override
    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        // An empty first argument counts as the empty URI; shortCircuitsOnEmpty returns false so
        // that this case reaches evaluate.
        String namespaceUri = args[0] == null ? "" : args[0].asString().trim();
        String qname = args[1].asString().trim();
        // For example, an empty URI with the name "p:a" fails with FOCA0002, while a non-empty URI
        // with the same name goes on to validation.
        if (namespaceUri.length() == 0 && qname.indexOf(':') != -1)
            throw new MinetraXQueryTypeException(info, "FOCA0002", "invalid second argument to function fn:QName(): argument contains a ':', but the namespace URI is empty");
        if (!XmlNameValidator.isValidQName(qname, false))
            throw new MinetraXQueryTypeException(info, "FOCA0002", "Not a legal xs:QName " + qname);
        // Only a trimmed and validated name reaches QNameValue.ofUriAndName.
        return QNameValue.ofUriAndName(namespaceUri, qname);
    }

    @Override
    public boolean shortCircuitsOnEmpty() {
        return false;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.QNAME);
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        return ARG_TYPES;
    }

}
