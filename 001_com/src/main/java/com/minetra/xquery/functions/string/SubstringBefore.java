/*
 * Returns the part of the first string that comes before the second string, for calls with two or
 * three arguments, using Collation.substringBefore. Null arguments are read as empty strings, and
 * the optional third argument picks the collation through TypeConverter.getCollation.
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

public class SubstringBefore extends EagerBuiltinFunction {

  /**
   * Both arities share this array, and the collation entry is only used when three arguments are
   * given.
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
    // An empty search string or an empty input skips the collation lookup and returns the empty
    // string.
    if ((substringLength != 0) && (string.length() != 0))
    {
      // Null stands for no explicit collation when only two arguments are passed.
      Collation c = TypeConverter.getCollation(info, args.length == 3 ? args[2] : null, context);
      String result = c.substringBefore(string, substring);
      return new StringValue(result);
    }
    // For example, an input of "abc" with a search string of "" ends here and yields "".
    return new StringValue("");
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
