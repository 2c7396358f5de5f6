/*
 * Evaluates one level of a FLWOR group by. Tuples streamed from the binding expression are bound
 * to the binder variables, and the grouping specs are evaluated per tuple to get a key array.
 * Tuples with equal keys are gathered into groups. Each group is then bound once and the return
 * expression is evaluated for it: grouping variables take the first tuple's value, and every other
 * variable is concatenated across the group's tuples. The first matchingSpecCount specs are taken
 * to arrive already sorted, so groups are built in buffers that end whenever one of those keys
 * changes, and the later keys are matched by collation-aware deep equality within a buffer.
 */
package com.minetra.xDB_10_5_11;

import com.google.common.collect.Lists;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.util.Strings;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.ContextSequence;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.context.ValueListSequence;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.parser.Variable;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/** A level of grouping within a 'group by' flwor clause */
public class GroupByExpr extends XQueryExpr {

	private final XQueryExpr bindingExpr;

	private final XQueryExpr[] groupingSpecs;

	private final XQueryExpr returnExpr;

	private final Variable[] binderVars;

	/**
	 * One flag per binder variable, true when its name is among the grouping variable names; index
	 * k matches binderVars[k] and the k-th binding of each tuple.
	 */
	private boolean[] groupingFlags;

	/**
	 * Collation URIs indexed like groupingSpecs; a null entry selects the static context's default
	 * collation.
	 */
	private final String[] collators;

	/**
	 * Number of leading grouping specs whose keys the binder sequence already delivers in sorted
	 * order.
	 */
	private final int matchingSpecCount;

	public GroupByExpr(ExprInfo info, XQueryExpr binderExpr, XQueryExpr[] groupingSpecs, List<QName> groupingVarNames, Variable[] binderVars, String[] collators, int matchingOrderingSpecs,
			XQueryExpr returnExpr) {
		super(info);
		this.bindingExpr = binderExpr;
		this.groupingSpecs = groupingSpecs;
		this.returnExpr = returnExpr;
		this.binderVars = binderVars;
		this.collators = collators;
		this.matchingSpecCount = matchingOrderingSpecs;
		computeGroupingFlags(groupingVarNames);
	}

	private boolean isGroupingVariable(QName varName, List<QName> groupingVarNames) {
		for (QName name : groupingVarNames) {
			if (varName.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called from the constructor after binderVars is set, because the flag array is sized from
	 * it.
	 */
	private void computeGroupingFlags(List<QName> groupingVarNames) {
		groupingFlags = new boolean[binderVars.length];
		for (int k = 0; k < binderVars.length; k++) {
			Variable variable = binderVars[k];
			groupingFlags[k] = isGroupingVariable(variable.getName(), groupingVarNames);
		}
	}

	public XQueryExpr[] getGroupingSpecs() {
		return groupingSpecs;
	}

	public boolean[] getGroupingFlags() {
		return groupingFlags;
	}

	@Override
	public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
		return new GroupByIterator(context, ordered);
	}

	/**
	 * The return type's cardinality is merged with the binding expression's, as the return
	 * expression runs once per group.
	 */
	@Override
	public SequenceType getSequenceType() {
		return returnExpr.getSequenceType().withCardinalityMerged(bindingExpr.getSequenceType().getCardinality());
	}

	private class GroupByIterator extends ResultSequence {

		/**
		 * Iterates the groups of the current buffer; null means the next buffer has to be filled.
		 */
		private Iterator<List<TupleValue>> groupIterator;

		/**
		 * Next tuple not yet placed in a group; null once the binder sequence is exhausted.
		 */
		private TupleValue currentBinderValue;

		/**
		 * Keys already computed for currentBinderValue when it ended the previous buffer, reused
		 * so its grouping specs are not evaluated twice.
		 */
		private XQueryValue[] pendingGroupingKeys;

		private ResultSequence resultIterator;

		private final boolean ordered;

		private boolean atEnd = false;

		private final ResultSequence binderIterator;

		public GroupByIterator(QueryContext2 context, boolean ordered) {
			super(GroupByExpr.this.exprInfo, context);
			this.ordered = ordered;
			this.binderIterator = bindingExpr.evaluate(context, ordered);
			// Only an order by iterator reports how many specs it serves from an index; the debug
			// lines compare that count with matchingSpecCount.
			if (this.binderIterator instanceof OrderByExpr.OrderByIterator) {
				PrintWriter queryPlanDebug = GroupByExpr.this.getSettings().getDebugWriter(context, Settings.Type.QUERYPLAN_DEBUG);
				if (queryPlanDebug != null) {
					int optimizedOrderByExpressions = ((OrderByExpr.OrderByIterator) this.binderIterator).getIndexedSpecCount();
					if ((matchingSpecCount > 0) && (matchingSpecCount == optimizedOrderByExpressions)) {
						queryPlanDebug.println(getExprInfo() + "All grouping specs match the optimized order specs. Grouping optimized.");
					} else if ((matchingSpecCount > 0) && (matchingSpecCount < optimizedOrderByExpressions)) {
						queryPlanDebug.println(getExprInfo() + "The first " + matchingSpecCount + " grouping specs match optimized order specs. Partially optimized grouping.");
					} else if ((optimizedOrderByExpressions > 0) && (optimizedOrderByExpressions < matchingSpecCount)) {
						queryPlanDebug.println(getExprInfo() + "The first " + optimizedOrderByExpressions + " of " + groupingSpecs.length
								+ " grouping specs match optimized order specs. Partially optimized grouping.");
					} else {
						queryPlanDebug.println(getExprInfo() + "Unable to optimize grouping specs.");
					}
				}
			}
			// The first tuple is read eagerly, so loadNextGroup starts with a pending tuple, or
			// with null for an empty input.
			this.currentBinderValue = (TupleValue) binderIterator.nextItem();
		}

		@Override
		public XQueryValue nextItem() {
			// The first call starts the first group lazily; with no groups atEnd is set, the loop
			// below is skipped and null is returned.
			if (resultIterator == null) {
				advanceGroup();
			}
			XQueryValue nextVal = null;
			// A group whose return expression yields nothing is skipped by moving on to the next
			// group.
			while (!atEnd && (nextVal = resultIterator.nextItem()) == null) {
				advanceGroup();
			}
			return nextVal;
		}

		private boolean loadNextGroup() {
			if (groupIterator == null) {
				// Parallel lists: tupleKeys holds the key array of each group's first tuple and
				// tupleValues that group's tuples in arrival order.
				List<XQueryValue[]> tupleKeys = Lists.newArrayList();
				List<List<TupleValue>> tupleValues = Lists.newArrayList();
				boolean bufferFilled = false;
				try {
					while ((currentBinderValue != null) && (!bufferFilled)) {
						ContextSequence[] vars = (currentBinderValue).getBindings();
						QueryContext2 newContext = createGroupContext(vars);
						XQueryValue[] groupingKeys;
						if (pendingGroupingKeys != null) {
							groupingKeys = pendingGroupingKeys;
							pendingGroupingKeys = null;
						} else {
							groupingKeys = new XQueryValue[groupingSpecs.length];
							for (int i = 0; i < groupingSpecs.length; i++) {
								XQueryExpr groupingSpec = groupingSpecs[i];
								ResultSequence groupingRes = groupingSpec.evaluate(newContext, false).atomize();
								XQueryValue key = groupingRes.nextItem();
								// An empty grouping value gives a null key; more than one item is
								// a type error.
								if ((key != null) && (groupingRes.nextItem() != null)) {
									throw new MinetraXQueryErrorException(GroupByExpr.this.exprInfo, "XPTY0004", "Grouping variable value consists of more than 1 item");
								}
								if (i < matchingSpecCount) {
									// we know that the grouping variables that match an indexed order by spec are already in the correct order
									// so we can greedily know when a grouping key change occurs.
									if ((tupleKeys.size() > 0) && !groupKeysMatch(key, tupleKeys.get(0)[i], collators[i])) {
										// Only group 0's key is compared, since every group in a
										// buffer shares the same leading keys; the loop still
										// computes the remaining keys so the stored array is
										// complete.
										bufferFilled = true;
									}
								}
								groupingKeys[i] = key;
							}
						}
						if (!bufferFilled) {
							addTupleToGroup(tupleKeys, tupleValues, groupingKeys, currentBinderValue);

							currentBinderValue = (TupleValue) binderIterator.nextItem();
						} else {
							// The tuple stays current with its keys so it opens the next buffer.
							// Example with matchingSpecCount 1 and keys (a,x), (a,y), (a,x),
							// (b,x): the buffer holds group (a,x) with tuples 1 and 3 and group
							// (a,y) with tuple 2, while tuple 4 waits here.
							this.pendingGroupingKeys = groupingKeys;
						}
					}
					groupIterator = tupleValues.iterator();
				} catch (ClassCastException e) {
					throw new MinetraXQueryInternalException(GroupByExpr.this.exprInfo, "malformed order by expression");
				}
			}
			if (groupIterator.hasNext()) {
				return true;
			} else if (currentBinderValue != null) {
				groupIterator = null;
				return loadNextGroup();
			} else {
				return false;
			}
		}

		private ContextSequence[] currentGroupBindings() {
			List<TupleValue> valueTuples = groupIterator.next();
			return bindGroupTuples(valueTuples);
		}

		private ContextSequence[] bindGroupTuples(List<TupleValue> valueTuples) {
			int numTuples = valueTuples.size();
			TupleValue firstValueTuple = valueTuples.get(0);
			// A lone tuple's bindings are reused as they are.
			if (numTuples == 1) {
				return firstValueTuple.getBindings();
			} else {
				int numBindings = firstValueTuple.getBindings().length;
				ContextSequence[] resultBindings = new ContextSequence[numBindings];
				for (int b = 0; b < numBindings; b++) {
					// Grouping variables hold equal keys in every tuple of the group, so the first
					// tuple's binding stands for all.
					if (groupingFlags[b]) {
						resultBindings[b] = firstValueTuple.getBindings()[b];
					} else {
						// Other variables become the concatenation of their items over all tuples
						// in tuple order, skipping null bindings; for example, two tuples binding
						// $y to 1 and to (2, 3) give (1, 2, 3).
						List<XQueryValue> values = Lists.newArrayListWithCapacity(numTuples);
						for (int t = 0; t < numTuples; t++) {
							ContextSequence binding = valueTuples.get(t).getBindings()[b];
							if (binding != null) {
								for (int m = 0; m < binding.getCount(); m++) {
									values.add(binding.itemAt(m));
								}
							}
						}
						resultBindings[b] = new ValueListSequence(values);
					}
				}
				return resultBindings;
			}
		}

		private void addTupleToGroup(List<XQueryValue[]> tupleKeys, List<List<TupleValue>> tupleValues, XQueryValue[] groupingKeys, TupleValue nextBinderValue) {
			int index = findGroupIndex(tupleKeys, groupingKeys);
			List<TupleValue> values;
			if (index != -1) {
				values = tupleValues.get(index);
			} else {
				values = Lists.newArrayList();
				tupleValues.add(values);
				tupleKeys.add(groupingKeys);
			}
			values.add(nextBinderValue);
		}

		private int findGroupIndex(List<XQueryValue[]> tupleKeys, XQueryValue[] groupingKeys) {
			int numKeys = groupingKeys.length;
			for (int t = 0; t < tupleKeys.size(); t++) {
				XQueryValue[] keys = tupleKeys.get(t);
				boolean found = true;
				// Keys below matchingSpecCount are equal for every tuple of a buffer, so only the
				// later keys are compared; the search is linear in the number of groups.
				for (int k = matchingSpecCount; k < numKeys; k++) {
					XQueryValue gk = groupingKeys[k];
					XQueryValue tk = keys[k];
					String collatorUri = collators[k];
					if (!groupKeysMatch(gk, tk, collatorUri)) {
						found = false;
						break;
					}
				}
				if (found) {
					return t;
				}
			}
			return -1;
		}

		private boolean groupKeysMatch(XQueryValue value1, XQueryValue value2, String collatorUri) {
			// The collation is resolved again on every comparison.
			Collation collator = (collatorUri == null) ? context.getStaticContext().getDefaultCollation() : TypeConverter.getCollationByName(GroupByExpr.this.exprInfo, collatorUri, context);
			return TypeConverter.deepEqual(value1, value2, collator);
		}

		private void advanceGroup() {
			boolean newItems = loadNextGroup();
			if (!newItems) {
				atEnd = true;
			} else {
				ContextSequence[] tupleBindings = currentGroupBindings();
				QueryContext2 newContext = createGroupContext(tupleBindings);
				resultIterator = returnExpr.evaluate(newContext, ordered);
			}
		}

		private QueryContext2 createGroupContext(ContextSequence[] bindings) {
			// Bindings are set by position onto a variable clone of the outer context, so the
			// bindings array must not be longer than binderVars.
			QueryContext2 newContext = context.getVarClone();
			for (int i = 0; i < bindings.length; i++) {
				newContext.setVar(binderVars[i], bindings[i]);
			}
			return newContext;
		}

		@Override
		public int getFlags() {
			return 0;
		}

		@Override
		public int getQueryResultSizeEstimation() {
			return binderIterator.getQueryResultSizeEstimation();
		}

	}

	@Override
	public void visitAttributes(PlanVisitor.AttributeSink sink) {
		super.visitAttributes(sink);
		sink.setAttribute("binder-variables", Strings.join(binderVars, ' '));
	}

	/**
	 * Grouping specs are not visited here; visitGroupingSpecs walks them separately.
	 */
	@Override
	public void visitChildren(PlanVisitor visitor) {
		visitor.visit(bindingExpr);
		visitor.visit(returnExpr);
	}

	public void visitGroupingSpecs(PlanVisitor visitor) {
		for (int i = 0; i < groupingSpecs.length; i++) {
			XQueryExpr expr = groupingSpecs[i];
			visitor.visit(expr);
		}
	}

	@Override
	public String getElementName() {
		return "group-by";
	}
}
