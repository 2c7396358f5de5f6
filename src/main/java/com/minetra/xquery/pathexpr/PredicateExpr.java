/*
 * Filters a sequence by a predicate expression in one of two ways. Without item, position or last
 * variables, the static evaluate runs the predicate once against the outer context and turns the
 * returned index into an empty result, the whole sequence, a single item or a prefix. With any of
 * those variables bound, PredicateIterator re-evaluates the predicate for each input item in a
 * cloned context and keeps the items whose predicate index allows them. Its lazy last() binding
 * drains the rest of the input into a cache, which later calls to nextItem then read from.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xDB_10_5_11.IntegerValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.ConstantValueSequence;
import com.minetra.xquery.context.ContextSequence;
import com.minetra.xquery.context.LazyValueSequence;
import com.minetra.xquery.context.LongLiteralExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.Variable;

import java.util.ArrayList;

public class PredicateExpr extends BinaryExpr {

	public enum PredicateType {
		NORMAL, LT_UNI, LE_UNI, LT_MULTI, LE_MULTI, LASTPREDICATE
	}

	private final PredicateType predicateType;
	private final Variable itemVar;
	private final Variable positionVar;
	private final Variable lastVar;

	public PredicateExpr(final ExprInfo exprInfo, final PredicateType predicateType, final Variable itemVar,
			final Variable positionVar, final Variable lastVar, final XQueryExpr e1, final XQueryExpr pred) {
		super(exprInfo, e1, pred);
		this.predicateType = predicateType;
		this.itemVar = itemVar;
		this.positionVar = positionVar;
		this.lastVar = lastVar;
	}

	@Override
	public ResultSequence evaluate(final QueryContext2 context, final boolean orderNeeded) {
		// The predicate can differ between items only through these variables, so without them one
		// evaluation serves the whole sequence.
		if (itemVar == null && positionVar == null && lastVar == null) {
			return evaluate(firstOperand, secondOperand, predicateType, exprInfo, context, orderNeeded);
		} else {
			return new PredicateIterator(context, orderNeeded);
		}
	}

	public static ResultSequence evaluate(final XQueryExpr e1, final XQueryExpr pred, final PredicateType pt,
			final ExprInfo exprInfo, final QueryContext2 context, final boolean orderNeeded) {
		/*
		 * The predicate is evaluated first, so that an empty sequence can be returned
		 * without evaluating e1, and so that it is known whether the result of e1
		 * needs to be ordered.
		 */
		final ResultSequence resPred = pred.evaluate(context, false);
		
		// As used below, 0 gives an empty result, -1 keeps the whole sequence, and any other value
		// is a position.
		int i = resPred.evaluatePredicate(pt);
		if (i == 0) {
			return new EmptyResult(exprInfo, context);
		}
		
		// A positive index means positions are counted, so the input must then be ordered even
		// when the caller did not ask for order.
		final ResultSequence res1 = e1.evaluate(context, orderNeeded || i > 0);

		if (pt == PredicateType.NORMAL) {
			/* Return only the item at position i. */
			if (i == -1) {
				return res1;
			} else {
				return ConstantResult.create(exprInfo, context, res1.itemAt(i));
			}
		} else {
			// Position-limited types keep items 1 through i; for i = 3, that is the first three
			// items.
			return res1.subsequence(1L, i);
		}
	}

	@Override
	public SequenceType getSequenceType() {
		return SequenceType.ITEM_STAR;
	}

	private class PredicateIterator extends ResultSequence {

		private int index;
		private final ResultSequence inputSequence;
		private boolean cached;
		private ArrayList<XQueryValue> cacheItems;
		private int cacheIndex;
		private CachedItems lastCache;

		public PredicateIterator(final QueryContext2 context, final boolean orderNeeded) {
			super(PredicateExpr.this.exprInfo, context);
			// A position variable, or a non-boolean predicate that may yield a position number,
			// needs the input in order.
			boolean needOrder = orderNeeded || positionVar != null;
			if (!needOrder) {
				final SequenceType type = secondOperand.getSequenceType();
				needOrder = !type.isBoolean();
			}
			// The last() binding is created only when the predicate refers to it, since filling it
			// reads the whole remaining input.
			if (lastVar != null) {
				lastCache = this.new CachedItems();
			}
			inputSequence = firstOperand.evaluate(context, needOrder);
			index = 0;
			cached = false;
		}

		/**
		 * Releases the cached items once the input is exhausted.
		 */
		private void finish() {
			if (cached) {
				cacheItems.clear();
			}
		}

		@Override
		public XQueryValue nextItem() {
			for (;;) {
				XQueryValue result;
				if (cached) {
					if (cacheIndex < cacheItems.size()) {
						result = cacheItems.get(cacheIndex++);
					} else {
						result = null;
					}
				} else {
					result = inputSequence.nextItem();
				}
				if (result == null) {
					finish();
					return null;
				}
				// index is the 1-based position of result and is bound as the position variable.
				index++;
				// Each item gets its own clone, so bindings made for one item don't carry over to
				// the next.
				final QueryContext2 pContext = context.getVarClone();
				if (itemVar != null) {
					final ContextSequence itemBinding = new ConstantValueSequence(result);
					pContext.setVar(itemVar, itemBinding);
				}
				if (positionVar != null) {
					final ContextSequence positionBinding = new LongLiteralExpr(index);
					pContext.setVar(positionVar, positionBinding);
				}
				if (lastVar != null) {
					pContext.setVar(lastVar, lastCache);
				}
				final ResultSequence predicateResult = secondOperand.evaluate(pContext, false);
				final int predicateIndex = predicateResult.evaluatePredicate(predicateType);
				boolean advance;
				// NORMAL keeps an item when the predicate gives -1 or the item's own position.
				// Other types keep items whose position is at most the predicate index, so with a
				// predicate index of 3, items 1 to 3 pass.
				if (predicateType == PredicateType.NORMAL) {
					advance = predicateIndex != -1 && predicateIndex != index;
				} else {
					advance = predicateIndex < index;
				}
				if (!advance) {
					return result;
				}
			}
		}

		@Override
		public int getFlags() { 
			return inputSequence.getFlags();
		}

		private final class CachedItems extends LazyValueSequence {

			private XQueryValue lastValue;

			/**
			 * Reads all remaining input into the cache and switches nextItem to reading from it.
			 * The count starts at index, the position of the item being tested, so with index 2
			 * and three items left, last() is 5.
			 */
			private void store() {
				if (cacheItems == null) {
					cacheItems = new ArrayList<XQueryValue>();
				}
				cacheItems.clear();
				XQueryValue result;
				int i = index;
				for (; (result = inputSequence.nextItem()) != null; i++) {
					cacheItems.add(result);
				}
				lastValue = IntegerValue.create(i);
				cacheIndex = 0;
				cached = true;
			}

			@Override
			protected XQueryValue computeValue() {
				// The input is drained only on the first request; later requests reuse the stored
				// count.
				if (!cached) {
					store();
				}
				return lastValue;
			}

			@Override
			public ContextSequence rebind(final QueryContext2 contextForEval) {
				throw new UnsupportedOperationException();
			}
		}
	}

	@Override
	public void visitAttributes(final PlanVisitor.AttributeSink visitor) {
		super.visitAttributes(visitor);
		switch (predicateType) {
			case NORMAL:
				visitor.setAttribute("condition", "expr");
				break;
			case LT_UNI:
				visitor.setAttribute("condition", "position() lt ...");
				break;
			case LE_UNI:
				visitor.setAttribute("condition", "position() le ...");
				break;
			case LT_MULTI:
				visitor.setAttribute("condition", "position() < ...");
				break;
			case LE_MULTI:
				visitor.setAttribute("condition", "position() <= ...");
				break;
			default:
				throw new MinetraXQueryInternalException("unexpected predicate type: " + predicateType);
		}
	}

	@Override
	public String getElementName() {
		return "predicate";
	}
}
