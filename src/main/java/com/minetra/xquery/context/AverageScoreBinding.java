/*
 * Averages the scores of all items an expression yields and exposes the result as a single-item
 * context sequence through LazyValueSequence. The first computeValue call evaluates the expression
 * and caches a DoubleValue. rebind either builds a fresh unevaluated binding on a clone of the
 * target context or, once the average is cached, copies this object.
 */
package com.minetra.xquery.context;

import com.minetra.error.MinetraException;
import com.minetra.xDB_10_5_11.DoubleValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.XQueryExpr;

public class AverageScoreBinding extends LazyValueSequence {
	private final XQueryExpr expr;
	private final QueryContext2 context;
	private XQueryValue cachedValue;

	public AverageScoreBinding(XQueryExpr expr, QueryContext2 context){
		this.expr = expr;
		this.context = context;
	}

	@Override
	protected XQueryValue computeValue() {
		if ( cachedValue == null ){
			ResultSequence result = expr.evaluate( context, false );
			double score = 0.0;
			int n = 0;
			XQueryValue v;
			while ((v = result.nextItem()) != null) {
				score += v.getScore();
				n++;
			}
			// With no items n stays 0 and the division is skipped, so an empty result gives 0.0
			// rather than NaN; scores 0.5 and 1.0 sum to 1.5, and 1.5 over n=2 gives 0.75.
			if ( n > 0 ) {
				score = score / (double) n;
			}
			cachedValue = new DoubleValue( score );
		}
		return cachedValue;
	}

	@Override
	public ContextSequence rebind(QueryContext2 targetContext) {
		AverageScoreBinding binding;
		if ( cachedValue == null ) {
			// Nothing has been computed yet, so the new binding evaluates the expression later
			// against a clone of the target context.
			return new AverageScoreBinding( expr, targetContext.clone(true) );
		}
		try {
			// Field-by-field copy of an evaluated binding: the clone keeps the same expr, context
			// and cached average.
			binding = (AverageScoreBinding) clone();
		} catch (CloneNotSupportedException e) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
		}
		return binding;
	}
}
