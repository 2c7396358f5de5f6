/*
 * Returns the last-modification time of one library child as a single constant value. The child is
 * named by the first value of the only argument, and the time is produced when the function is
 * called, not while the result is iterated.
 */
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
 * Implements the  minetra:last-modified() method.
 */
public class LastModified extends DeterministicTypeCheckedFunction {

	private static final SequenceType[] SIGNATURE = { SequenceType.ATOMIC_318};
	

    public LastModified() {
    }

    /**
     * The URI is resolved by the same lookup doc() uses. The modification time is converted to an
     * XQuery value using the query context.
     */
    protected XQueryResult callTyped(final ExprInfo info, final XQueryContext context, final boolean ordered, final XQueryResult[] args) {
        // getNext reads just the first item of the argument; any further items are ignored.
        final String uri = args[0].getNext().asString();
        final DomBasicLibraryChild child = Doc.findLibraryChild(uri, context, info);
        // child is used without a null check, so this relies on findLibraryChild returning a child
        // for the URI.
        return ConstantResult.createResult(info, context, XQueryValue.toValue(child.getLastModified(), context));
    }

    public SequenceType[] getTypes(final int argc) {
        return SIGNATURE;
    }

	/**
	 * Exactly one argument, matching the one-entry SIGNATURE.
	 */
	public boolean checkNargs(final int argc) {
		return argc == 1;
	}

	public SequenceType getResultType() {
		return SequenceType.atomicSingleType((short) 337);
	}

}
