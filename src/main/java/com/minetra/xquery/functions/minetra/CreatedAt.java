package com.minetra.xquery.functions.minetra;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicTypeCheckedFunction;
import com.minetra.xquery.functions.seq.Doc;
import com.minetra.xquery.types.XQueryValue;

/**
 * minetra:created-at(
 * $uri as xs:anyURI) as xs:dateTime
 * Returns the creation timestamp for the resource
 * identified by $uri.
 * This function is deterministic.
 */
public class CreatedAt extends DeterministicTypeCheckedFunction {

    private static final SequenceType[] SIGNATURE = new SequenceType[]{
            SequenceType.ATOMIC_318
    };

    @Override
    protected XQueryResult callTyped(final ExprInfo info, final XQueryContext context, final boolean global, final XQueryResult[] args) {
        final String uri = args[0].getNext().asString();
        DomBasicLibraryChild node = Doc.findLibraryChild(uri, context, info);

        return ConstantResult.createResult(info, context, XQueryValue.toValue(node.getCreated(), context));
    }

    @Override
    public SequenceType[] getTypes(int nargs) {
        return SIGNATURE;
    }

    @Override
    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 337);
    }
}
