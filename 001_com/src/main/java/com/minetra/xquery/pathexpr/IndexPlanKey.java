/*
 * Identifies one optimizer plan for a path expression. The key combines the expression instance,
 * the top value and the value type of each predicate value, so two keys are equal only when all
 * three agree. A debug element can be attached and read back, but it has no part in equality or
 * hashing.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Arrays;

import org.w3c.dom.Element;

/** Distinguishes one optimizer query plan for a single PathExpr 
 * from another PathExpr query plan. */
public class IndexPlanKey
{
  private final PathExpr pathExpr;
  private final MinetraLibraryChildIf topValue;
  private final short[] predicateValueTypes;
  
  private Element optimizerDebugElement;
  
  public IndexPlanKey(final PathExpr pathExpr, final MinetraLibraryChildIf topValue, PredicateValue[] predicates)
  {
    super();
    this.pathExpr = pathExpr;
    this.topValue = topValue;
    // Only the value types are kept, not the predicate values themselves, so keys built from
    // different values of the same types compare equal.
    predicateValueTypes = new short[predicates.length];
    for (int i = 0; i < predicateValueTypes.length; i++)
    {
      predicateValueTypes[i] = predicates[i].getValueType();
    }
  }
  
  public void setOptimizerDebugElement(Element optimizerDebugElement)
  {
    this.optimizerDebugElement = optimizerDebugElement;
  }

  public Element getOptimizerDebugElement()
  {
    return optimizerDebugElement;
  }
  
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + pathExpr.hashCode();
    result = prime * result + Arrays.hashCode(predicateValueTypes);
    result = prime * result + topValue.hashCode();
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    if (getClass() != obj.getClass())
    {
      return false;
    }
    final IndexPlanKey other = (IndexPlanKey)obj;
    // The expression is compared by reference, as in isForPathExpr, while the type arrays are
    // compared element by element.
    if (pathExpr != other.pathExpr)
    {
      return false;
    }
    if (!Arrays.equals(predicateValueTypes, other.predicateValueTypes))
    {
      return false;
    }
    if (!topValue.equals(other.topValue))
    {
      return false;
    }
    return true;
  }

  public boolean isForPathExpr(PathExpr expr)
  {
    return pathExpr == expr;
  }

  public MinetraLibraryChildIf getTopValue()
  {
    return topValue;
  }
}
