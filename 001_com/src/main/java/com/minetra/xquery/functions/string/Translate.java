/*
 * Replaces characters of the first string using two further strings: each code point of the second
 * maps to the code point at the same position in the third, or is deleted when the third is
 * shorter. A lookup array indexed by code point minus the smallest map code point is built first,
 * then the input is scanned once and rebuilt. A null input yields the empty string.
 */
package com.minetra.xquery.functions.string;

import com.minetra.xDB_10_3_0.EagerBuiltinFunction;
import com.minetra.xDB_10_3_0.StringValue;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

import java.util.Arrays;

public class Translate extends EagerBuiltinFunction {

  private static final SequenceType[] argumentTypes = {SequenceType.atomicType((short) 318, (short) 3), SequenceType.atomicSingleType((short) 318), SequenceType.atomicSingleType((short) 318)};

  @Override
  public boolean acceptsArgumentCount(int argumentCount)
  {
    return argumentCount == 3;
  }

  @Override
  public Item evaluate(ExprInfo info, XQueryContext context, Item[] args)
  {
    if (args[0] == null)
    {
      return new StringValue("");
    }

    String inval = args[0].asString();
    int inlen = inval.length();
    String map = args[1].asString();
    int maplen = map.length();
    String trans = args[2].asString();
    int translen = trans.length();

    // With an empty map nothing can change, so the input item itself is returned.
    if (maplen == 0)
    {
      return args[0];
    }

    int min = map.codePointAt(0);
    int max = min;

    int cp;
    // Stepping by Character.charCount keeps surrogate pairs together as single code points. The
    // array length then depends on the span from min to max, not on the length of map.
    for (int mapIndex = 0; mapIndex < maplen; mapIndex += Character.charCount(cp))
    {
      cp = map.codePointAt(mapIndex);
      if (cp < min)
        min = cp; else
        if (cp > max)
          max = cp;
    }
    // -1: character is kept as is, -2: character is removed
    int[] replace = new int[max - min + 1];
    Arrays.fill(replace, -1);

    int transIndex = 0;
    int mapCp;
    // Map and trans code points pair by position. Map characters beyond the end of trans get -2. A
    // repeated map character keeps its first pairing.
    for (int mapIndex = 0; mapIndex < maplen; mapIndex += Character.charCount(mapCp))
    {
      mapCp = map.codePointAt(mapIndex);
      int transCh;
      if (transIndex < translen)
      {
        transCh = trans.codePointAt(transIndex);
        transIndex += Character.charCount(transCh);
      }
      else
      {
        transCh = -2;
      }

      if (replace[(mapCp - min)] == -1)
      {
        replace[(mapCp - min)] = transCh;
      }
    }

    // For example, map "abc" and trans "AB" give min 97 and slots [A, B, -2], so the input "cab"
    // becomes "AB".
    StringBuilder outval = new StringBuilder();
    int inCp;
    for (int inIndex = 0; inIndex < inlen; inIndex += Character.charCount(inCp))
    {
      inCp = inval.codePointAt(inIndex);
      int transCh;
      // Code points outside min..max cannot be in map and are copied unchanged.
      if ((inCp >= min) && (inCp <= max))
      {
        transCh = replace[(inCp - min)];
      }
      else
      {
        transCh = -1;
      }
      switch (transCh)
      {
        case -2:
          break;
        case -1:
          outval.appendCodePoint(inCp);
          break;
        default:
          outval.appendCodePoint(transCh);
        }
    }

    return new StringValue(outval.toString());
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
