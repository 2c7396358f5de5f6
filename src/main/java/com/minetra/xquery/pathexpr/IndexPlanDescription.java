/*
 * Serves as a lookup key for an index plan, combining the path expression, its context value and
 * the value types of its predicates. Two descriptions are equal when they refer to the same
 * PathExpr instance, have equal predicate-type arrays in the same order and equal context values.
 * The optimizer debug element can be set at any time and takes no part in equality or hashing.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Arrays;

import org.w3c.dom.Element;

/**
 * Helper class that bundles all information about an index plan, i.e. path expression and context. Only used for efficient find during plan
 * generation.
 */
public class IndexPlanDescription
{
  private final PathExpr pathExpr;
  private final MinetraLibraryChildIf topValue;
  private final short[] predtypes;
  private Element optimizerDebugElement;

  public IndexPlanDescription(PathExpr pathExpr, MinetraLibraryChildIf topValue, Predicate[] preds)
  {
    this.pathExpr = pathExpr;
    this.topValue = topValue;
    // Only each predicate's value type is kept, so descriptions whose predicates differ but have
    // the same types in the same order compare equal; an empty predicate array gives an empty type
    // list.
    predtypes = new short[preds.length];
    for( int i=0; i < predtypes.length; i++ )
    {
      predtypes[i] = preds[i].getValueType();
    }
  }

  public void setOptimizerDebugElement(Element optimizerDebugElement)
  {
    this.optimizerDebugElement = optimizerDebugElement;
  }
  
  public Element getOptimizerDebugElement()
  {
    return this.optimizerDebugElement;
  }

  @Override
  public int hashCode()
  {
    final int prime=31;
    int result=1;
    result=prime*result+pathExpr.hashCode();
    result=prime*result+Arrays.hashCode(predtypes);
    result=prime*result+topValue.hashCode();
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if( this == obj )
    {
      return true;
    }
    if( obj == null )
    {
      return false;
    }
    if( getClass() != obj.getClass() )
    {
      return false;
    }
    final IndexPlanDescription other=(IndexPlanDescription) obj;

    // The path expression is compared by identity, not by equals, the same test that belongsTo
    // uses.
    if( pathExpr != other.pathExpr )
    {
      return false;
    }

    if( !Arrays.equals(predtypes,other.predtypes) )
    {
      return false;
    }

    if( !topValue.equals(other.topValue) )
    {
      return false;
    }
    return true;
  }
  
  public boolean belongsTo(PathExpr expr)
  {
    return pathExpr == expr;
  }

  public MinetraLibraryChildIf getContext()
  {
    return topValue;
  }
}
