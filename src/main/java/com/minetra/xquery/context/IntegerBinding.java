/*
 * Binding holding one long as a single-item integer sequence.
 */
package com.minetra.xquery.context;

import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryValueIf;

public class IntegerBinding extends SimpleBinding
{
  private final long value;

  public IntegerBinding(long v)
  {
    value = v;
  }

  protected XQueryValueIf getValue()
  {
    // Builds the value through the factory on every call.
    return XQueryIntegerValue.create(value);
  }

  /**
   * Holds only a primitive and no context, so the same instance serves every context.
   */
  public Binding importInto(XQueryContext targetContext)
  {
    return this;
  }
}
