/*
 * Base for bindings whose sequence is at most one item: the subclass supplies that item, and index
 * 0 is the only position that yields it.
 */
package com.minetra.xquery.context;

import com.minetra.xquery.types.XQueryValueIf;

import java.util.List;

public abstract class SimpleBinding implements Binding
{

  protected abstract XQueryValueIf getValue();

  public XQueryValueIf getValue(int i)
  {
    // Any other index, negative ones included, gives null, so a sequential reader stops after one
    // item.
    return (i == 0) ? getValue() : null;
  }

  public List<? extends XQueryValueIf> getLibraryValue()
  {
    return null;
  }

  public long getCount()
  {
    // Reports one item without calling getValue.
    return 1L;
  }

  public int getProperties()
  {
    // The same fixed property mask for every subclass.
    return 15;
  }
}
