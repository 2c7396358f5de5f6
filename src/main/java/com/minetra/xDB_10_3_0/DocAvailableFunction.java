/*
 * Evaluates to true when its single string argument resolves to a document through
 * DocFunction.resolveUri, and false when it does not. Failed lookups and read-permission refusals
 * become false instead of errors.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

/**
 * Implementation of the XPath 2.0 <code>doc-available()</code> function.
 */
public class DocAvailableFunction extends EagerBuiltinFunction {
	private static final SequenceType[] argumentTypes = new SequenceType[] {
			SequenceType.atomicType((short) 318, (short) 3)};

	@Override
	public Item evaluate(ExprInfo info, XQueryContext context, Item[] args) {
		final String path = args[0].asString();
		boolean result;
		try {
			// Passing true only picks the error code used for a malformed URL. Both exception
			// types are caught below, so that code never reaches the caller; other exception types
			// still propagate.
			MinetraLibraryChildIf doc = DocFunction.resolveUri(path, context, info, true);
			result = (doc != null);
		} catch(MinetraXQueryErrorException xhe) {
			result = false;
		} catch(MinetraXQuerySecurityException xhe) {
			result = false;
		}
		return BooleanValue.fromBoolean(result);
	}

	@Override
	public boolean acceptsArity(int argc) {
		return argc == 1;
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.BOOLEAN_ONE;
	}

	@Override
	public SequenceType[] getArgumentTypes(int argc) {
		return argumentTypes;
	}

}
