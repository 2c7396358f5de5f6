/*
 * Implements a one-argument query function that resolves a path string to a library child and
 * returns that child's creation date as a single dateTime value.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.seq.Doc;

public class DocumentCreated extends com.minetra.xquery.functions.ArgumentCheckedFunction {

    private static final SequenceType[] ARG_TYPES = new SequenceType[]{SequenceType.ATOMIC_318};

    @Override
    protected ResultSequence invoke(final ExprInfo info, final QueryContext2 context, final boolean ordered, final ResultSequence[] arguments) {
        final String uri = arguments[0].nextItem().asString();
        final DomBasicLibraryChild child = Doc.resolvePath(uri, context, info);
        // No node-type check is made, so a library resolves just like a document. The created
        // value is converted with AtomicValue2.fromObject in the query context and wrapped in a
        // one-item constant result.
        return ConstantResult.create(info, context, AtomicValue2.fromObject(child.getCreated(), context));
    }

    @Override
    public SequenceType[] getSignatures(final int nargs) {
        return ARG_TYPES;
    }

    @Override
    public boolean acceptsArgCount(final int nargs) {
        return nargs == 1;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.DATE_TIME);
    }

}
