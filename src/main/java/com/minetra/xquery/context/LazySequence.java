/*
 * Holds a variable's value as an expression that is evaluated on first access and buffered item by
 * item, so positional reads evaluate only as far as needed. The first call to itemAt, getIterable
 * or getValueKind runs start, which evaluates the expression, optionally wraps it in a type check,
 * and records the flags and item iterable. Once the input yields null, the sequence is marked
 * finished and drops its context and input. Rebind builds a fresh, unevaluated copy for another
 * context.
 */
package com.minetra.xquery.context;

import com.google.common.collect.Lists;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;

import java.util.List;

import javax.xml.namespace.QName;

public final class LazySequence implements ContextSequence {
	private final XQueryExpr expr;
	private QueryContext2 evalContext;
	private ResultSequence input;
	private boolean atStart;
	private boolean atEnd;
	private final List<XQueryValue> buffer = Lists.newArrayListWithCapacity(1);
	private Iterable<? extends XQueryValue> iterable;
	private final ExprInfo info;
	private final SequenceType sequenceType;
	private final boolean typePromotion;
	private final String errorMessage;
	private int valueKind;
	private final Object[] formatArgs;
	private final boolean ordered;
	private QName name;

	public LazySequence(XQueryExpr expr, QueryContext2 evalContext, boolean ordered, SequenceType type, ExprInfo info,
            String errorMessage, Object[] formatArgs, boolean typePromotion) {
		this.expr = expr;
		this.evalContext = evalContext;
		this.ordered = ordered;
		atStart = true;
		sequenceType = type;
		this.info = info;
		this.typePromotion = typePromotion;
		this.errorMessage = errorMessage;
		this.formatArgs = formatArgs;
	}

	public LazySequence(XQueryExpr expr, QueryContext2 evalContext, boolean ordered, SequenceType type, ExprInfo info,
            String errorMessage, Object[] formatArgs, boolean typePromotion, boolean force) {
		this(expr, evalContext, ordered, type, info, errorMessage, formatArgs, typePromotion);
		if (force) {
			// With force set, every item is pulled now, so any evaluation or type error surfaces
			// during construction.
			materialize(false);
		}
	}

	/**
	 * Evaluates all items of this LazySequence, unless materializeOnlyLibValues is set and
	 * an item iterable is available.
	 * 
	 * @param materializeOnlyLibValues set to true if we are only interested in library values.
	 */
	private void materialize(boolean materializeOnlyLibValues) {
		Iterable<? extends XQueryValue> value = getIterable();
		if (materializeOnlyLibValues && value != null) {
			// we now skip the fetching, as we are only interested in library values.
			return;
		}
		// Reads positions 0, 1, 2 and so on until itemAt returns null, which fills the buffer
		// completely and marks the end.
		for (int i = 0; itemAt(i++) != null;) ;
	}

	public LazySequence(XQueryExpr expr, QueryContext2 evalContext, boolean ordered) {
		this(expr, evalContext, ordered, null, null, null, null, false);
	}

	public XQueryExpr getExpr() {
		return expr;
	}

	private void start() {
		input = expr.evaluate(evalContext, ordered);
		if (sequenceType != null) {
			// The type check wraps the input, so the flags and iterable below come from the
			// checked sequence rather than the raw one.
			input = input.checkTypeWithArgs(info, errorMessage, formatArgs, sequenceType, typePromotion);
		}
		valueKind = input.getFlags();
		iterable = input.getItemIterable();
		atStart = false;
		atEnd = false;
		buffer.clear();
	}

	@Override
	public XQueryValue itemAt(int n) {
		if (atStart) {
			start();
		}
        // Items already read are served from the buffer, so repeated or backward reads never
        // re-evaluate.
        if (n < buffer.size()) {
            return buffer.get(n);
        }
        if (atEnd) {
            return null;
        }
        XQueryValue value;
        int pos = buffer.size();
		// Pulls items until index n is buffered. For example, with two items buffered and n = 4,
		// three more are read and the fifth is returned.
		do {
            value = input.nextItem();
            if (value == null) {
				atEnd = true;
				// Clearing the context and input at the end lets them be collected, while the
				// buffer stays as the complete value.
				evalContext = null;
				input = null;
				return null;
            }
			buffer.add(value);
		} while (n >= buffer.size());
		return value;
	}

	@Override
	public Iterable<? extends XQueryValue> getIterable() {
		if (atStart) {
			start();
		}
		return iterable;
	}

	@Override
	public long getCount() {
		materialize(false);
		return buffer.size();
	}

	@Override
	public int getValueKind() {
		if (atStart) {
			start();
		}
		return valueKind;
	}
	public void setName(QName name) {
		this.name = name;
	}

	public QName getName() {
		return name;
	}

    @Override
    public ContextSequence rebind(QueryContext2 targetContext) {
        // The rebound copy starts unevaluated and carries neither the buffer nor the name.
        return new LazySequence(expr, targetContext, ordered, sequenceType, info, errorMessage, formatArgs,
                typePromotion);
    }

	@Override
	public String toString() {
		return (name != null ? name + ":" : "") + buffer.toString();
	}
}
