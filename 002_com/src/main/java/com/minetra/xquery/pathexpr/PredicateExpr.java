package com.minetra.xquery.pathexpr;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xDB_10_5_13.ItemValue;
import com.minetra.xDB_10_5_13.ItemValueFactory;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.EmptySequenceExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExprVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SingleItemSequence;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.ExprContext;
import com.minetra.xquery.context.IntegerBinding;
import com.minetra.xquery.context.ItemBinding;
import com.minetra.xquery.context.LazyBinding;
import com.minetra.xquery.context.VariableBinding;
import com.minetra.xquery.parser.VariableDecl;

import java.util.ArrayList;

/**
 * Filters expr1 by the predicate expr2. Without item, position or last variables the predicate is
 * evaluated once for the whole sequence; otherwise it is evaluated again for each item.
 */
public class PredicateExpr extends BinaryExpr {

	public enum PredicateType {
		NORMAL, LT_UNI, LE_UNI, LT_MULTI, LE_MULTI, LASTPREDICATE
	}

	private final PredicateType predicateType;
	private final VariableDecl itemVar;
	private final VariableDecl positionVar;
	private final VariableDecl lastVar;

	public PredicateExpr(final ExprInfo exprInfo, final PredicateType predicateType, final VariableDecl itemVar,
			final VariableDecl positionVar, final VariableDecl lastVar, final XQueryExpr e1, final XQueryExpr pred) {
		super(exprInfo, e1, pred);
		this.predicateType = predicateType;
		this.itemVar = itemVar;
		this.positionVar = positionVar;
		this.lastVar = lastVar;
	}

	@Override
	public ResultSequence evaluate(final ExprContext context, final boolean orderNeeded) {
		if (itemVar == null && positionVar == null && lastVar == null) {
			return evaluatePredicate(expr1, expr2, predicateType, info, context, orderNeeded);
		} else {
			return new PredicateIterator(context, orderNeeded);
		}
	}

	public static ResultSequence evaluatePredicate(final XQueryExpr e1, final XQueryExpr pred, final PredicateType pt,
			final ExprInfo exprInfo, final ExprContext context, final boolean orderNeeded) {
		/*
		 * The predicate is evaluated first, so that an empty sequence can be returned
		 * without evaluating e1, and so that it is known whether the result of e1
		 * needs to be ordered.
		 */
		final ResultSequence resPred = pred.evaluate(context, false);
		
		// 0 yields the empty sequence without evaluating e1. -1 keeps the whole input under
		// NORMAL, and a positive value is a position or an upper bound.
		int i = resPred.toPosition(pt);
		if (i == 0) {
			ResultSequence re = new EmptySequenceExpr(exprInfo, context);
		    return re;
		}
		
		// A positive position selects by place, so e1 must then be evaluated in order.
		final ResultSequence res1 = e1.evaluate(context, orderNeeded || i > 0);

		if (pt == PredicateType.NORMAL) {
			/* Return only the item at position i. */
			if (i == -1) {
				return res1;
			} else {
				return SingleItemSequence.create(exprInfo, context, res1.itemAt(i));
			}
		} else {
			// For the bounded types, items 1 through i are kept; i = 3 keeps the first three.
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
		private ArrayList<ItemValue> cacheItems;
		private int cacheIndex;
		private CachedItems lastCache;

		/**
		 * Order is needed when the caller asks for it, when a position is bound, or when the
		 * predicate is not boolean-typed and may therefore yield a position.
		 */
		public PredicateIterator(final ExprContext context, final boolean orderNeeded) {
			super(PredicateExpr.this.info, context);
			boolean needOrder = orderNeeded || positionVar != null;
			if (!needOrder) {
				final SequenceType type = expr2.getSequenceType();
				needOrder = !type.isBoolean();
			}
			// The lazy cache is created only when a last variable is bound.
			if (lastVar != null) {
				lastCache = this.new CachedItems();
			}
			inputSequence = expr1.evaluate(context, needOrder);
			index = 0;
			cached = false;
		}

		private void finish() {
			if (cached) {
				cacheItems.clear();
			}
		}

		@Override
		public ItemValue next() {
			for (;;) {
				ItemValue result;
				if (cached) {
					if (cacheIndex < cacheItems.size()) {
						result = cacheItems.get(cacheIndex++);
					} else {
						result = null;
					}
				} else {
					result = inputSequence.next();
				}
				if (result == null) {
					finish();
					return null;
				}
				index++;
				// Each item gets a fresh variable clone, so bindings for one item do not leak into
				// the next.
				final ExprContext pContext = context.getVarClone();
				if (itemVar != null) {
					final VariableBinding itemBinding = new ItemBinding(result);
					pContext.setVar(itemVar, itemBinding);
				}
				if (positionVar != null) {
					final VariableBinding positionBinding = new IntegerBinding(index);
					pContext.setVar(positionVar, positionBinding);
				}
				if (lastVar != null) {
					pContext.setVar(lastVar, lastCache);
				}
				final ResultSequence predicateResult = expr2.evaluate(pContext, false);
				final int predicateIndex = predicateResult.toPosition(predicateType);
				boolean advance;
				// Under NORMAL an item is kept when the predicate gives -1 or exactly this item's
				// position. Otherwise items past the bound are skipped, so a bound of 2 keeps
				// items 1 and 2, but the input is still read to its end.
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
		public int getOrdering() { 
			return inputSequence.getOrdering();
		}

		private final class CachedItems extends LazyBinding {

			private ItemValue lastValue;

			/**
			 * Reading last drains the rest of the input into the cache, and next() then reads from
			 * the cache. The count starts at index because the current item was already consumed:
			 * with index 3 and 4 items remaining, last is 7.
			 */
			private void store() {
				if (cacheItems == null) {
					cacheItems = new ArrayList<ItemValue>();
				}
				cacheItems.clear();
				ItemValue result;
				int i = index;
				for (; (result = inputSequence.next()) != null; i++) {
					cacheItems.add(result);
				}
				lastValue = ItemValueFactory.createInteger(i);
				cacheIndex = 0;
				cached = true;
			}

			@Override
			protected ItemValue computeValue() {
				// The cache is filled once; later reads reuse lastValue.
				if (!cached) {
					store();
				}
				return lastValue;
			}

			@Override
			public VariableBinding resolve(final ExprContext contextForEval) {
				throw new UnsupportedOperationException();
			}
		}
	}

	@Override
	public void writeAttributes(final ExprVisitor.AttributeWriter visitor) {
		super.writeAttributes(visitor);
		// LASTPREDICATE has no case here and reaches the exception.
		switch (predicateType) {
			case NORMAL:
				visitor.write("condition", "expr");
				break;
			case LT_UNI:
				visitor.write("condition", "position() lt ...");
				break;
			case LE_UNI:
				visitor.write("condition", "position() le ...");
				break;
			case LT_MULTI:
				visitor.write("condition", "position() < ...");
				break;
			case LE_MULTI:
				visitor.write("condition", "position() <= ...");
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
