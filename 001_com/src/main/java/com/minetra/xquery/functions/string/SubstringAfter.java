/*
 * Returns the part of the first string that follows the second string, for calls with two or three
 * arguments, and leaves the search itself to Collation.substringAfter. Null arguments are read as
 * empty strings, and the optional third argument selects the collation through
 * TypeConverter.getCollation.
 */
package com.minetra.xquery.functions.string;

import com.minetra.xDB_10_3_0.Collation;
import com.minetra.xDB_10_3_0.EagerBuiltinFunction;
import com.minetra.xDB_10_3_0.StringValue;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.XQueryContext;

public class SubstringAfter extends EagerBuiltinFunction {

  /**
   * One shared signature array is returned for any argument count, and its third entry applies
   * only to three-argument calls.
   */
  private static final SequenceType[] argumentTypes = {SequenceType.atomicType((short) 318, (short) 3), SequenceType.atomicType((short) 318, (short) 3), SequenceType.atomicSingleType((short) 318)};

  @Override
  public boolean acceptsArgumentCount(int argumentCount)
  {
    return (argumentCount == 2) || (argumentCount == 3);
  }

  @Override
  public Item evaluate(ExprInfo info, XQueryContext context, Item[] args)
  {
    String substring = args[1] == null ? "" : args[1].asString();
    int substringLength = substring.length();
    String string = args[0] == null ? "" : args[0].asString();
    // An empty search string returns the input before the collation is read.
    if (substringLength == 0)
    {
      return new StringValue(string);
    }
    // A two-argument call passes null here, which leaves the choice of collation to TypeConverter
    // and the context.
    Collation c = TypeConverter.getCollation(info, args.length == 3 ? args[2] : null, context);

    String result = c.substringAfter(string, substring);

    return new StringValue(result);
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
