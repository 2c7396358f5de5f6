/*
 * Base for sequences of at most one item, which subclasses supply through getSingleItem; nextItem
 * hands that item out on the first call only.
 */
package com.minetra.xquery;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;

public abstract class OnceIterator extends ResultSequence
{

  private boolean used;

  public OnceIterator(ExprInfo exprInfo, QueryContext2 context)
  {
    super(exprInfo, context);
  }

  public final XQueryValue nextItem()
  {
    if (used)
    {
      return null;
    }
    used = true;
    return getSingleItem();
  }

  @Override
  public abstract XQueryValue getSingleItem();

  @Override
  public long getCount()
  {
    // Calls getSingleItem afresh, whether or not nextItem has already run.
    return getSingleItem() == null ? 0 : 1;
  }

  public int getFlags()
  {
    return 15;
  }
}
