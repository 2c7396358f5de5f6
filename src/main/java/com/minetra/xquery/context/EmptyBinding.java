/*
 * Binding for the empty sequence: no items, no library value, zero count and zero properties.
 */
package com.minetra.xquery.context;

import com.minetra.xquery.types.XQueryValueIf;

import java.util.List;

public class EmptyBinding implements Binding
{

  public XQueryValueIf getValue(int i)
  {
    return null;
  }

  public List<? extends XQueryValueIf> getLibraryValue()
  {
    return null;
  }

  public long getCount()
  {
    return 0;
  }

  public int getProperties()
  {
    return 0;
  }

  public Binding importInto(XQueryContext contextForEval)
  {
    // Returns a new instance although it holds no state.
    return new EmptyBinding();
  }

}
