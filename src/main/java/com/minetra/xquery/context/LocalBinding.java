/*
 * Binding that evaluates an expression on demand and caches its items, optionally checking them
 * against a declared type. The first call to getValue, getLibraryValue or getProperties runs
 * start, which creates the result and captures its properties and library value. getValue then
 * pulls items into contents until the requested index exists; when the result is exhausted the
 * context and result are released. importInto yields a fresh, unevaluated binding over the same
 * expression.
 */
package com.minetra.xquery.context;

import com.google.common.collect.Lists;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * A lazily computed value.
 */
public final class LocalBinding implements Binding
{
  private final XQueryExpr expr;

  /**
   * Not final because it is released once every item has been read.
   */
  private XQueryContext context;

  private XQueryResult result;

  /**
   * atStart until start runs; atEnd once the result returned null.
   */
  private boolean atStart, atEnd;

  private final List<XQueryValueIf> contents = Lists.newArrayListWithCapacity(1);

  private List<? extends XQueryValueIf> libraryValue;

  private final ExprInfo info;

  private final SequenceType type;

  private final boolean typePromotion;

  private final String errorMessage;

  /**
   * Captured in start, so it stays valid after the result has been released.
   */
  private int properties; // bit mask with results of XQueryResult.getProperties()

  private final Object[] formatArgs;

  private final boolean ordered;

  private QName name;

  public LocalBinding(XQueryExpr e, XQueryContext c, boolean ordered, SequenceType type, ExprInfo info, String errorMessage, Object[] formatArgs, boolean typePromotion)
  {
    this.expr = e;
    this.context = c;
    this.ordered = ordered;
    this.atStart = true;

    this.type = type;
    this.info = info;
    this.typePromotion = typePromotion;
    this.errorMessage = errorMessage;
    this.formatArgs = formatArgs;
  }

  /**
   * Creates the binding and, if force is set, evaluates it completely right away.
   */
  public LocalBinding(XQueryExpr e, XQueryContext c, boolean ordered, SequenceType type, ExprInfo info, String errorMessage, Object[] formatArgs, boolean typePromotion,
      boolean force)
  {
    // With force set, the whole sequence is computed during construction, so later reads need no
    // context.
    this(e, c, ordered, type, info, errorMessage, formatArgs, typePromotion);
    if (force)
    {
      forceEvaluation(false);
    }
  }

  /**
   * With evaluateOnlyLibValue set, items are pulled only when there is no library value; callers
   * here pass false, so all items are read.
   */
  private void forceEvaluation(boolean evaluateOnlyLibValue)
  {
    List<? extends XQueryValueIf> value = getLibraryValue();
    if (!evaluateOnlyLibValue || value == null)
    {
      // Walks indices from 0 until getValue returns null, which fills contents completely.
      for (int i = 0; getValue(i++) != null;)
      {
        // Nop
      }
    }
  }

  public LocalBinding(XQueryExpr e, XQueryContext c, boolean ordered)
  {
    this(e, c, ordered, null, null, null, null, false);
  }

  private void start()
  {
    result = expr.createResult(context, ordered);
    if (type != null)
    {
      // verify type constraints here
      result = result.assertType(info, errorMessage, formatArgs, type, typePromotion);
    }
    properties = result.getProperties();
    // Read once from the fresh result; start runs only while atStart is true.
    libraryValue = result.getLibraryValue();
    atStart = false;
    atEnd = false;
    contents.clear();
  }

  public XQueryValueIf getValue(int index)
  {
    XQueryValueIf value;
    if (atStart)
    {
      start();
    }

    if (index < contents.size())
    {
      return contents.get(index);
    }

    if (atEnd)
    {
      return null;
    }

    int pos = contents.size(); // position is 1 based, so increment first

    // For example, with two items cached, getValue(4) pulls up to three more and returns the
    // fifth, or null if the result runs out first.
    do
    {
      pos++;
      value = result.getNext();
      if (value == null)
      {
        // all values have been computed, free the context and result
        atEnd = true;
        // Dropping both lets them be reclaimed; atEnd keeps them from being used again.
        context = null;
        result = null;
        return null;
      }
      else
      {
        contents.add(value);
      }
    }
    while (index >= contents.size());

    return value;
  }

  public List<? extends XQueryValueIf> getLibraryValue()
  {
    if (atStart)
    {
      start();
    }
    return libraryValue;
  }

  public long getCount()
  {
    forceEvaluation(false);
    return contents.size();
  }

  public int getProperties()
  {
    if (atStart)
    {
      start();
    }
    return properties;
  }

  public void setVariableName(QName varName)
  {
    this.name = varName;
  }

  public QName getVariableName()
  {
    return name;
  }

  public Binding importInto(XQueryContext targetContext)
  {
    // Builds a new binding against the target context; cached items are not carried over, so the
    // expression is evaluated again there.
    return new LocalBinding(expr, targetContext, ordered, type, info, errorMessage, formatArgs, typePromotion);
  }

  public String toString()
  {
    return  (name != null ? (name + ":") : "" )+ contents.toString();
  }


}
