/*
 * Caps a result sequence at a given item count: each nextItem spends one unit of the remaining
 * length, and at zero it returns null without reading the source.
 */
package com.minetra.xquery;

import com.minetra.xDB_10_5_11.XQueryValue;

public final class LimitIterator extends ResultSequence
{
  private final ResultSequence source;

  private long length;

  public LimitIterator(ResultSequence result, long length)
  {
    super(result.getExprInfo(), result.context);
    source = result;
    this.length = length;
  }

  public XQueryValue nextItem()
  {
    if (length > 0)
    {
      length--;
      return source.nextItem();
    }

    return null;
  }

  public int getFlags()
  {
    return source.getFlags();
  }
}
