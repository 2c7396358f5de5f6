package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

/** Implementation of the {@literal <}tt{@literal >}fn:implicit-timezone{@literal <}/tt{@literal >} function */
public class ImplicitTimezoneFunction extends EagerArgsFunction {

	/** {@inheritDoc} */
	@Override
	public boolean acceptsArgCount(int nargs) {
		return nargs == 0;
	}

	/** {@inheritDoc} */
	@Override
	public SequenceType getResultType() {
		return SequenceType.atomicType(MinetraXQueryValueIf.DAY_TIME_DURATION, (short) 3);
	}

	/**
	 * {@inheritDoc} Internal method; not intended for use in the client application.
	 */
	@Override
	public XQueryValue evaluate(ExprInfo ec, QueryContext2 dc, XQueryValue[] args) {
		// The same implicit timezone setting feeds the current-date and current-time functions.
		// Its string form is parsed as a day-time duration.
		String s = ec.getSettings().getImplicitTimeZone(dc);
		return new DayTimeDuration(s);
	}

	/** {@inheritDoc} */
	@Override
	public SequenceType[] getSignatures(int argc) {
		return NO_ARG_TYPES;
	}

	private static final SequenceType[] NO_ARG_TYPES = new SequenceType[0];
}
