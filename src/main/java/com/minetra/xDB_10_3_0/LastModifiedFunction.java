/*
 * Resolves a path argument to a library child and returns that child's last-modified time as a
 * single date-time value. The arity check, the one atomic argument type and the result type
 * describe the call, and evaluateWithSequences does all the work.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class LastModifiedFunction extends AbstractSimpleFunction {
    private static final SequenceType[] ARG_TYPES = {SequenceType.ATOMIC_VALUE};

    @Override
    protected ResultSequence evaluateWithSequences(ExprInfo info, XQueryContext context, boolean ordered, ResultSequence[] args) {
        // Only the first item is used as the path; resolvePath turns it into a library child,
        // whose last-modified time becomes an xs:dateTime-style value.
        String uri = args[0].nextItem().asString();
        // Looking up the path, and handling a path that is not found, are left to
        // DocFunction.resolvePath.
        DomBasicLibraryChild child =  DocFunction.resolvePath(uri, context, info);
        // The result is a one-value constant sequence built from the child's timestamp when the
        // call runs.
        return ConstantResult.ofValue(info, context, AtomicValue.dateTimeValue(child.getLastModified(), context));
    }

    @Override
    public SequenceType[] getArgumentTypes(int nargs) {
        // The same one-entry array is returned whatever nargs is, because acceptsArity only admits
        // one argument.
        return ARG_TYPES;
    }

    @Override
    public boolean acceptsArity(int argc) {
        return argc == 1;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 337);
    }
}
