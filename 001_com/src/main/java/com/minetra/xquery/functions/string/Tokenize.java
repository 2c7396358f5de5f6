/*
 * Splits the first argument into strings at each match of a regular expression, and a third
 * argument can supply flags. The iterator works out every token in its constructor, then hands
 * them out as one StringValue per computeNext call and returns null when none are left. An absent
 * or empty input gives an empty sequence, and a pattern that matches the empty string raises
 * FORX0003.
 */
package com.minetra.xquery.functions.string;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xDB_10_3_0.AbstractSimpleFunction;
import com.minetra.xDB_10_3_0.StringValue;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.XQueryContext;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tokenize extends AbstractSimpleFunction
{
  private static final SequenceType[] argumentTypes = {SequenceType.atomicType((short) 318, (short) 3), SequenceType.ATOMIC_318, SequenceType.ATOMIC_318};

  private static final class TokenIterator
    extends ResultSequence
  {
    private final Iterator<String> tokens;

    TokenIterator(ExprInfo info, XQueryContext context, ResultSequence[] args)
    {
      super(info, context);
      Item value = args[0].getSingleItem();
      if (value == null)
      {
        this.tokens = Iterators.emptyIterator();
      }
      else
      {
        String input = value.asString();
        String regexp = args[1].getSingleItem().asString();
        String flags = args.length == 3 ? args[2].getSingleItem().asString() : "";
        // For an empty input the pattern is never built, so neither its syntax nor the empty-match
        // check is tested.
        if (!input.equals(""))
        {
          Pattern pattern = Connection.drainQueue(info, regexp, flags);
          // A pattern that can match the empty string would produce zero-length matches, so it is
          // rejected before any splitting.
          if (pattern.matcher("").matches())
          {
            throw new MinetraXQueryErrorException(info, "FORX0003", "fn:tokenize(): pattern matches empty string");
          }

          Matcher matcher = pattern.matcher(input);

          List<String> tokens = Lists.newArrayList();

          // Each token runs from the end of the previous match to the start of the next. For
          // "a,b,,c" split on "," this yields "a", "b", "" and "c".
          int index = 0;
          while (matcher.find())
          {
            tokens.add(input.substring(index, matcher
              .start()));
            index = matcher.end();
          }
          // The remainder after the last match is always added, so a trailing separator gives a
          // trailing empty token.
          tokens.add(input.substring(index, input.length()));

          this.tokens = tokens.iterator();
        }
        else
        {
          this.tokens = Iterators.emptyIterator();
        }
      }
    }

    @Override
    public Item computeNext()
    {
      if (this.tokens.hasNext())
      {
        return new StringValue(this.tokens.next());
      }

      return null;
    }

    @Override
    public int getProperties()
    {
      return 0;
    }
  }

  @Override
  public boolean acceptsArgumentCount(int argumentCount)
  {
    return (argumentCount == 2) || (argumentCount == 3);
  }

  @Override
  public SequenceType getResultType()
  {
    return SequenceType.atomicType((short) 318, (short) 1);
  }

  @Override
  public ResultSequence createSequence(ExprInfo info, XQueryContext context, boolean ordered, ResultSequence[] args)
  {
    return new TokenIterator(info, context, args);
  }

  @Override
  public SequenceType[] getArgumentTypes(int numberOfArguments)
  {
    return argumentTypes;
  }
}
