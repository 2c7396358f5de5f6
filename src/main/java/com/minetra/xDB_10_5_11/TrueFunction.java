package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

/** Implementation of the {@literal <}tt{@literal >}fn:true{@literal <}/tt{@literal >} function */
public class TrueFunction extends EagerArgsFunction {

	/** {@inheritDoc} */
	@Override
	public boolean acceptsArgCount(int nargs) {
		// No arguments are accepted, so the signature list is empty.
		return nargs == 0;
	}

	/**
	 * {@inheritDoc} Internal method; not intended for use in the client application.
	 */
	@Override
	public XQueryValue evaluate(ExprInfo ec, QueryContext2 dc, XQueryValue[] args) {
		// The result is constant and does not depend on context or arguments.
		return BooleanValue.valueOf(true);
	}

	/** {@inheritDoc} */
	@Override
	public SequenceType getResultType() {
		return SequenceType.atomicSingleType(MinetraXQueryValueIf.BOOLEAN);
	}

	/** {@inheritDoc} */
	@Override
	public SequenceType[] getSignatures(int argc) {
		return NO_ARG_TYPES;
	}

	private static final SequenceType[] NO_ARG_TYPES = new SequenceType[0];
}
