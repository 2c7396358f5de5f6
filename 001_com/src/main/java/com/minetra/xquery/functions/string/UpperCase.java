/*
 * Converts its single argument to upper case and returns the empty string for a null argument.
 */
package com.minetra.xquery.functions.string;

import com.minetra.xDB_10_3_0.EagerBuiltinFunction;
import com.minetra.xDB_10_3_0.StringValue;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

import java.util.Locale;

public class UpperCase extends EagerBuiltinFunction {

  private static final SequenceType[] argumentTypes = {SequenceType.atomicType((short) 318, (short) 3)};

  @Override
  public boolean acceptsArgumentCount(int argumentCount)
  {
    return argumentCount == 1;
  }

  @Override
  public Item evaluate(ExprInfo info, XQueryContext context, Item[] args)
  {
    if (args[0] == null)
    {
      return new StringValue("");
    }

    // Locale.ENGLISH fixes the case rules, so the result does not depend on the JVM default
    // locale, where Turkish rules for example would map "i" to a dotted capital I.
    return new StringValue(args[0].asString().toUpperCase(Locale.ENGLISH));
  }

  @Override
  public boolean isDeferrable()
  {
    return false;
  }

  @Override
  public SequenceType getResultType()
  {
    return SequenceType.atomicSingleType((short) 318);
  }

  @Override
  public SequenceType[] getArgumentTypes(int numberOfArguments)
  {
    return argumentTypes;
  }
}
