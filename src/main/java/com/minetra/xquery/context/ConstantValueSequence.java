package com.minetra.xquery.context;

import com.minetra.xDB_10_5_11.XQueryValue;

/**
 * Context sequence holding a single fixed value.
 *
 */
public class ConstantValueSequence extends LazyValueSequence{
	private final XQueryValue value;

	public ConstantValueSequence(XQueryValue value) {
		// Checked only with assertions enabled; a null value would otherwise fail later in rebind
		// or toString.
		assert value != null;
		this.value = value;
	}


	@Override
	protected XQueryValue computeValue() {
		return value;
	}

	/**
	 * The contained value will be converted into a value of the
	 * session of the new target context.
	 * @param targetContext The new context to bind
	 * @return a sequence holding the converted value
	 */
	@Override
	public ContextSequence rebind(QueryContext2 targetContext){
		// Builds a new sequence rather than changing this one, whose value is final.
		return new ConstantValueSequence(value.withSession(targetContext.getSession()));
	}

    @Override
    public String toString() {
        return value.toString();
    }
}
