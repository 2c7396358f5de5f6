/*
 * Built-in function that accepts exactly one argument and returns a single document node, built by
 * importing that argument's value into the query context's creation document.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class DocumentFunction extends EagerBuiltinFunction {

	@Override
	public boolean acceptsArity(final int nargs) {
		return nargs == 1;
	}

	@Override
	public Item compute(final ExprInfo source, final XQueryContext ctx, final Item[] args) {
		// Reading args[0] is safe here because acceptsArity admits only one argument; both true
		// flags are passed unchanged to importValue.
		return ctx.getCreationDocument().importValue(args[0].getValue(), true, true);
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.DOCUMENT_NODE_ONE;
	}

	@Override
	public SequenceType[] getArgumentTypes(final int nargs) {
		return new SequenceType[] { SequenceType.nodeType((short) 502, (short) 3) };
	}
}
