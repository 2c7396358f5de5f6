/*
 * Wraps a library-level variable's expression and evaluates it lazily, caching the items it has
 * produced so repeated and indexed reads need no recomputation. maybeInit creates the result on
 * first use in a clone of the context with a fresh local-variable array sized by the definition;
 * get pulls items one by one into contents, while getCount and importInto drain the result
 * completely. close runs once the result is exhausted: it records the library value and properties
 * and drops the result, and atEnd then stops any re-initialisation.
 */
package com.minetra.xquery.context;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.ArrayList;
import java.util.List;

/** A declared variable is a variable defined on a library-level scope. */

public class DeclaredVar implements Cloneable
{
  private final DeclaredVarDef varDef;

  private final XQueryContext context;

  // Initializing a result can be expensive, so we do it lazily
  private XQueryResult result;

  /**
   * Items already pulled from result, in order; null until maybeInit runs.
   */
  private List<XQueryValueIf> contents; // currently computed contents;

  /**
   * True once the result is exhausted; from then on result stays null and reads are served from
   * contents.
   */
  private boolean atEnd;

  /**
   * Separate flag because a stored library value may itself be null.
   */
  private boolean libraryValueStored;

  private List<? extends XQueryValueIf> libraryValue;

  private int properties; // bit mask with results of XQueryResult.getProperties()

  DeclaredVar(DeclaredVarDef varDef, XQueryContext c)
  {
    this.varDef = varDef;
    this.context = c;
  }

  /**
   * Lazily creates the result. Shared by all accessors so the result is always computed in exactly the same way.
   */
  private void maybeInit()
  {
    // After close, result is null but atEnd is true, so an exhausted variable is never evaluated a
    // second time.
    if (result == null && (!atEnd))
    {
      XQueryExpr expr = varDef.getExpr();
      XQueryContext newContext = context.clone(new LocalBinding[varDef.getNumVars()]);
      result = expr.createResult(newContext, true);
      contents = new ArrayList<XQueryValueIf>();
    }
  }

  public XQueryValueIf get(int i)
  {
    maybeInit();
    if (i < 0)
    {
      return null;
    }
    if (i < contents.size())
    {
      return (XQueryValueIf) contents.get(i);
    }
    if (atEnd)
    {
      return null;
    }

    // Compute more
    XQueryValueIf value;
    // Pulls items until index i is cached; for example, with one item cached, get(2) pulls two
    // more and returns the last one pulled.
    do
    {
      value = getNextAndStore();
      if (value == null)
      {
        return null; // has been ended in the previous step
      }
    }
    while (i >= contents.size());

    return value;
  }

  private XQueryValueIf getNextAndStore()
  {
    XQueryValueIf value = result.getNext();
    if (value == null)
    {
      close();
      return null;
    }
    contents.add(value);
    return value;
  }

  // Called if the result has been handled completely.
  private void close()
  {
    atEnd = true;
    if (!libraryValueStored)
    {
      // Keeps a library value fetched earlier by getLibraryValue instead of asking the result
      // again.
      libraryValue = result.getLibraryValue();
      libraryValueStored = true;
    }
    properties = result.getProperties();
    result = null;
  }

  public List<? extends XQueryValueIf> getLibraryValue()
  {
    maybeInit();
    // Once close has run, the stored flag is already set, so the null result is not dereferenced
    // here.
    if (!libraryValueStored)
    {
      libraryValue = result.getLibraryValue();
      libraryValueStored = true;
    }
    return libraryValue;
  }

  public long getCount()
  {
    forceEvaluation();
    return contents.size();
  }

  public int getProperties()
  {
    if (atEnd)
    {
      return properties;
    }
    else
    {
      maybeInit();
      return result.getProperties();
    }
  }

  SequenceType getType()
  {
    return varDef.getExpr().getType();
  }

  // DeclaredVar version of Binding.importInto
  DeclaredVar importInto(Session session)
  {
    // The copy must be complete before cloning, because the clone shares no live result and only
    // carries contents.
    forceEvaluation();
    try
    {
      // Object.clone copies fields shallowly, so contents and libraryValue are then replaced with
      // imported copies.
      DeclaredVar dv = (DeclaredVar) clone();
      ArrayList<XQueryValueIf> contentsCopy = new ArrayList<XQueryValueIf>(contents.size());
      for (XQueryValueIf value : contents)
      {
        contentsCopy.add(value.importInto(session));
      }
      dv.contents = contentsCopy;
      if (libraryValue != null)
      {
        ArrayList<XQueryValueIf> l = new ArrayList<XQueryValueIf>(libraryValue.size());
        for (XQueryValueIf lv : libraryValue)
        {
          l.add(lv.importInto(session));
        }
        dv.libraryValue = l;
      }
      return dv;
    }
    catch (CloneNotSupportedException e)
    {
      throw new MinetraException(2, e);
    }
  }

  private void forceEvaluation()
  {
    if (!atEnd)
    {
      maybeInit();
      XQueryValueIf value;
      while ((value = result.getNext()) != null)
      {
        contents.add(value);
      }
      close();
    }
  }

}
