/*
 * Evaluates a typeswitch: the source becomes a LazySequence tested against each non-default case's
 * types in order, and the last case added acts as the default. The same LazySequence is bound to
 * the chosen case's variable, if it has one, in a cloned context, and that case's return
 * expression gives the result.
 */
package com.minetra.xquery;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.LazySequence;
import com.minetra.xquery.context.QueryContext2;

import java.util.ArrayList;

public class TypeswitchExpr extends XQueryExpr
{

  private final XQueryExpr sourceExpr;

  private final ArrayList<TypeswitchCase> caseClauses = new ArrayList<>();

  /**
   * Constructor.
   */
  public TypeswitchExpr(ExprInfo exprInfo, XQueryExpr sourceExpr)
  {
    super(exprInfo);
    this.sourceExpr = sourceExpr;
  }

  public void addCase(TypeswitchCase caseClause)
  {
    caseClauses.add(caseClause);
  }

  public ResultSequence evaluate(QueryContext2 context, boolean ordered)
  {
    LazySequence source = new LazySequence(sourceExpr, context, ordered);
    TypeswitchCase match = findMatch(source);
    if (match == null)
    {
      // At least one case must have been added before evaluation, since the index here would
      // otherwise be -1.
      match = caseClauses.get(caseClauses.size() - 1);
    }
    QueryContext2 pContext = context;
    if (match.getVariable() != null)
    {
      pContext = context.getVarClone();
      pContext.setVar(match.getVariable(), source);
    }
    return match.getReturnExpr().evaluate(pContext, ordered);
  };

  private TypeswitchCase findMatch(LazySequence source)
  {
    // The bound stops one short, so the default case is never tested.
    for (int i = 0; i < caseClauses.size() - 1; i++)
    {
      final TypeswitchCase clause = caseClauses.get(i);
      for (int k = 0; k < clause.getTypes().length; k++)
      {
        final SequenceType type = clause.getTypes()[k];
        if (matchesType(type, source))
        {
          return clause;
        }
      }
    }
    return null;
  }

  private boolean matchesType(SequenceType type, LazySequence source)
  {
    boolean matched = true;
    int index = 0;
    index++;
    XQueryValue val = source.itemAt(0);
    if (val != null)
    {
      do
      {
        // Every item must match the type, and a type whose cardinality is 4 never matches a
        // non-empty source.
        if (!type.matchesValue(val) || type.getCardinality() == 4)
        {
          matched = false;
        }
        val = source.itemAt(index++);
        // Example: for two items and a type that allows only one, the second itemAt returns a
        // value and allowsMany is false, so matching fails.
        if (val != null && !type.allowsMany())
        {
          matched = false;
          // Stop matching
          break;
        }
      }
      while (val != null && matched);
    }
    else
    {
      // An empty source matches only types that allow the empty sequence.
      matched = type.isEmptyAllowed();
    }
    return matched;
  }

  public SequenceType getSequenceType()
  {
    return SequenceType.ITEM_STAR;
  }

  public void visitChildren(PlanVisitor etvn)
  {
    etvn.visit(sourceExpr);
    for (TypeswitchCase e : caseClauses)
    {
      etvn.visit(e);
    }
  }

  @Override
  public String getElementName()
  {
    return "typeswitch";
  }
}
