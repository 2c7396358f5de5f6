/*
 * Implements a one-argument XQuery function that takes a document URI, resolves it to a library
 * child through Doc.resolvePath, and returns that child's last-modified value as a single atomic
 * result declared as a dateTime.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;
import com.minetra.xquery.functions.seq.Doc;

public class DocLastModifiedFunction extends ArgumentCheckedFunction {

    public DocLastModifiedFunction() {
    }

    @Override
    protected ResultSequence invoke(ExprInfo info, QueryContext2 context, boolean ordered, ResultSequence[] args) {
        // acceptsArgCount admits only one argument, so args[0] holds the URI, and only its first
        // item is read.
        String uri = args[0].nextItem().asString();
        DomBasicLibraryChild child = Doc.resolvePath(uri, context, info);
        return ConstantResult.create(info, context, AtomicValue2.fromObject(child.getLastModified(), context));
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        return argTypes;
    }

    @Override
    public boolean acceptsArgCount(int argc) {
        return argc == 1;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.DATE_TIME);
    }

    private static final SequenceType[] argTypes = { SequenceType.ATOMIC_318 };

}
