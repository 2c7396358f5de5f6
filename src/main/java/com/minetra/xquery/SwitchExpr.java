/*
 * Evaluates a switch. The input is atomized and reduced to at most one value, and the case clauses
 * are then tried in the order addClause added them. The first clause with an entry equal to that
 * value supplies the result, and otherwise the default clause does. The choice is made inside
 * evaluate, so only the chosen branch is returned as a sequence, and entry expressions after the
 * match are not evaluated.
 */
package com.minetra.xquery;

import com.google.common.collect.Lists;
import com.minetra.xDB_10_5_11.Collation;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;

import java.util.ArrayList;
import java.util.List;

public class SwitchExpr extends XQueryExpr
{
  private final XQueryExpr input;

  /**
   * Order of addition is the order of testing, so an earlier clause wins when two clauses share an
   * equal entry.
   */
  private final List<SwitchCase> clauses = Lists.newArrayList();

  private final XQueryExpr defaultClause;

  public SwitchExpr(ExprInfo exprInfo, XQueryExpr input, XQueryExpr defaultClause)
  {
    super(exprInfo);
    this.input = input;
    this.defaultClause = defaultClause;
  }

  @Override
  public String getElementName()
  {
    return "switch";
  }

  @Override
  public void visitChildren(PlanVisitor etvn)
  {
    etvn.visit(input);
    for (SwitchCase c : clauses)
    {
      etvn.visit(c);
    }
    etvn.visit(defaultClause);
  };

  public ResultSequence evaluate(QueryContext2 context, boolean ordered)
  {
    // Get the operand value
    XQueryValue operand = input.evaluate(context, ordered).atomize().checkType(getExprInfo(),
      "switch operand must be empty or exactly one value", SequenceType.ITEM_OPTIONAL, false).nextItem();
    // get the default collator for value equality
    final Collation defaultCollation = context.getStaticContext().getDefaultCollation();
    // Look for first case equalling the operand
    XQueryExpr selectedClause = null;
    for (final SwitchCase clause : clauses)
    {
      for (final XQueryExpr entryExpr : clause.entries)
      {
        // Each entry is atomized and limited to empty or one value, like the operand, before it is
        // compared.
        XQueryValue entryValue = entryExpr.evaluate(context, ordered).atomize().checkType(getExprInfo(),
          "switch case operand must empty or exactly one value", SequenceType.ITEM_OPTIONAL, false).nextItem();
        // An empty operand matches only an empty entry; two values match when
        // TypeConverter.deepEqual holds under the static context's default collation, and an empty
        // value never matches a non-empty one.
        if ((operand == null && entryValue == null)
          || (operand != null && entryValue != null && TypeConverter
            .deepEqual(entryValue, operand, defaultCollation)))
        {
          selectedClause = clause.returnClause;
          break;
        }
      }
      // The inner break leaves only the entry loop, so this second check stops the clause loop
      // too.
      if (selectedClause != null)
      {
        break;
      }
    }
    // If no matching case, evaluate the default case
    if (selectedClause == null)
    {
      selectedClause = defaultClause;
    }
    // return the return clause result
    return selectedClause.evaluate(context, ordered);
  }

  public SequenceType getSequenceType()
  {
    return SequenceType.ITEM_STAR;
  }

  private static class SwitchCase implements PlanVisitable
  {
    private final List<XQueryExpr> entries;

    private final XQueryExpr returnClause;

    SwitchCase(List<XQueryExpr> entries, XQueryExpr returnClause)
    {
      this.entries = entries;
      this.returnClause = returnClause;
    }

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink etvn)
    {
    }

    @Override
    public void visitChildren(PlanVisitor etvn)
    {
      for (XQueryExpr entry : entries)
      {
        etvn.visit(entry);
      }
      etvn.visit(returnClause);
    }

    @Override
    public String getElementName()
    {
      return "case";
    }
  }

  /**
   * Add a case clause to this expression
   */
  public void addClause(ArrayList<XQueryExpr> entries, XQueryExpr returnClause)
  {
    clauses.add(new SwitchCase(entries, returnClause));
  }

}
