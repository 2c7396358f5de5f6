/*
 * Chooses one branch of an XQuery switch and evaluates only that branch. The operand is atomized
 * and must be empty or a single item. Case clauses, added with addClause in source order, are then
 * tried one by one. Within a clause, each case operand is evaluated and atomized in turn. The
 * first case value that matches the operand selects that clause's return expression, and no later
 * case operand is evaluated. If nothing matches, the default expression is used. An empty operand
 * matches only an empty case value. Two single values match when XQueryUtil.deepEqual holds under
 * the static context's default collation. For example, an operand of 3 with clauses (1, 2) and (3)
 * skips the first clause and picks the second.
 */
package com.minetra.xquery;

import com.google.common.collect.Lists;
import com.minetra.xquery.comparison.StringCollator;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.ArrayList;
import java.util.List;

public class SwitchExpr extends XQueryExpr {
	private final XQueryExpr input;
	/**
	 * Clauses in the order they were added; this order decides which clause wins when several
	 * could match.
	 */
	private final List<SwitchCaseClause> clauses = Lists.newArrayList();
	private final XQueryExpr defaultClause;

	public SwitchExpr(ExprInfo info, XQueryExpr input, XQueryExpr defaultClause) {
		super(info);
		this.input = input;
		this.defaultClause = defaultClause;
	}

	@Override
	public String getElementName() {
		return "switch";
	}

	@Override
	public void traverseSubtree(ExpressionTreeVisitorIf visitor) {
		visitor.accept(input);
		for (SwitchCaseClause clause : clauses) {
			visitor.accept(clause);
		}
		visitor.accept(defaultClause);
	}

	@Override
	public XQueryResult createResult(XQueryContext context, boolean ordered) {
		// getNext on the asserted one-or-none result yields null for an empty operand, and that
		// null is what the match test below compares against.
		XQueryValueIf operand = input.createResult(context, ordered)
			.atomize()
			.assertType(getInfo(), "switch operand must be empty or exactly one value", SequenceType.ITEM_OPTIONAL, false)
			.getNext();
		StringCollator collator = context.getStaticContext().getDefaultCollation();
		XQueryExpr match = null;
		// The label lets a match leave both the case-operand loop and the clause loop at once, so
		// the first match in source order wins.
		clauseLoop: for (SwitchCaseClause clause : clauses) {
			for (XQueryExpr caseOperand : clause.entries) {
				XQueryValueIf caseValue = caseOperand.createResult(context, ordered)
					.atomize()
					.assertType(getInfo(), "switch case operand must empty or exactly one value", SequenceType.ITEM_OPTIONAL, false)
					.getNext();
				// An empty operand and an empty case value count as equal, but empty against a
				// value never does.
				if (operand == null && caseValue == null || operand != null && caseValue != null && XQueryUtil.deepEqual(caseValue, operand, collator)) {
					match = clause.returnClause;
					break clauseLoop;
				}
			}
		}
		// The default expression is reached only when no case matched, so it must be set whenever
		// that can happen.
		if (match == null) {
			match = defaultClause;
		}
		return match.createResult(context, ordered);
	}

	@Override
	public SequenceType getType() {
		return SequenceType.ITEM_STAR;
	}

	private static class SwitchCaseClause implements ExpressionTreeVisitable {
		private final List<XQueryExpr> entries;
		private final XQueryExpr returnClause;

		SwitchCaseClause(List<XQueryExpr> entries, XQueryExpr returnClause) {
			this.entries = entries;
			this.returnClause = returnClause;
		}

		@Override
		public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor) {

		}

		@Override
		public void traverseSubtree(ExpressionTreeVisitorIf visitor) {
			for (XQueryExpr entry : entries) {
				visitor.accept(entry);
			}
			visitor.accept(returnClause);
		}

		@Override
		public String getElementName() {
			return "case";
		}
	}

	/**
	 * The given list is stored as it stands in the new clause, not copied.
	 */
	public void addClause(ArrayList<XQueryExpr> entryExprs, XQueryExpr returnClause) {
		this.clauses.add(new SwitchCaseClause(entryExprs, returnClause));
	}
}
