/*
 * Binding holding one double as a single-item sequence.
 */
package com.minetra.xquery.context;

import com.minetra.xquery.types.XQueryDoubleValue;
import com.minetra.xquery.types.XQueryValueIf;

public class DoubleBinding extends SimpleBinding
{
  private final double value;

  public DoubleBinding(double v)
  {
    value = v;
  }

  /**
   * Builds a new value object on every call.
   */
  protected XQueryValueIf getValue()
  {
    return new XQueryDoubleValue(value);
  }

  /**
   * Holds only a primitive and no context, so the same instance serves every context.
   */
  public Binding importInto(XQueryContext targetContext)
  {
    return this;
  }
}
