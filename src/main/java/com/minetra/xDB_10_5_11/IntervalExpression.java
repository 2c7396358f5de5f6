/*
 * Parses a text of one or two space-separated decimal integers, a delay and an optional interval,
 * into an immutable pair, with each value multiplied by 1000. The static parse methods build a
 * private Parser2 cursor that reads the fields from left to right and throws MinetraException
 * PARSE_ERROR on an unexpected character or a number too large for a long. The validate step then
 * rejects an interval below 1 or a negative delay. For example, "5 10" gives delay 5000 and
 * interval 10000, while "5" gives 5000 for both.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.MinetraException;

public final class IntervalExpression
{
  private final long delay;

  private final long interval;

  private IntervalExpression(final long delay, final long interval)
  {
    this.delay = delay;
    this.interval = interval;
  }

  public long getDelay()
  {
    return delay;
  }

  public long getInterval()
  {
    return interval;
  }

  public static IntervalExpression parse(final CharSequence expression, final boolean validate)
  {
    final Parser2 parser = new Parser2(expression);
    return parser.parse(validate);
  }

  /**
   * Delegates with validate set to true, so this overload always runs the range checks.
   */
  public static IntervalExpression parse(final CharSequence expression)
  {
    return parse(expression, true);
  }

  private static final class Parser2
  {
    private static final int EOF = -1;

    private static final int SEPARATOR = ' ';

    private final CharSequence input;

    /**
     * Index of the next unread char; only skip moves it forward.
     */
    private int pos;

    private Parser2(final CharSequence input)
    {
      this.input = input;
      this.pos = 0;
    }

    @SuppressWarnings("boxing")
    public IntervalExpression parse(final boolean validate)
    {
      // Spaces may come before the first field but are not required there, while the second field
      // must follow at least one space, so "5 10" parses and a sign or letter in place of the
      // space fails.
      boolean first = true;
      final long[] values = new long[2];
      for (int i = 0; i < 2; i++)
      {
        boolean spaces = false;
        while (accept(SEPARATOR))
        {
          spaces = true;
        }
        // End of input after the spaces in the second round means no interval was given, so the
        // delay is copied; "5 " therefore parses like "5".
        if ((i == 1) && (peek() == EOF))
        {
          // we read the interval, but no interval has been specified
          values[1] = values[0];
        }
        else
        {
          if ((!spaces) && (!first))
          {
            fail();
          }
          first = false;
          values[i] = parseField();
        }
      }
      while (accept(SEPARATOR))
      {
        // DO NOTHING
      }
      // Anything left after trailing spaces is rejected, for example a third field or the x in "5
      // 10x".
      if (peek() != EOF)
      {
        fail();
      }
      final IntervalExpression result = new IntervalExpression(values[0], values[1]);
      if (validate)
      {
        result.validate();
      }
      return result;
    }

    /**
     * Reads the longest run of ASCII digits starting at pos, failing before it consumes anything
     * if the first char is not a digit. A run beyond Long.MAX_VALUE raises PARSE_ERROR that names
     * the position where the field starts.
     */
    private long parseField()
    {
      int c = peek();
      if ((c == EOF) || (!isDigit(c)))
      {
        fail();
      }
      final int fieldStart = this.pos;
      final StringBuilder buf = new StringBuilder();
      do
      {
        buf.appendCodePoint(c);
        c = next();
      }
      while (isDigit(c));
      try
      {
        return Long.parseLong(buf.toString()) * 1000;
      }
      catch (final NumberFormatException e)
      {
        error("Unsupported field value (position " + fieldStart + " of '" + this.input + "'): "
                + buf.toString());
        throw new AssertionError(); // not reached, error() always throws
      }
    }

    private boolean isDigit(final int c)
    {
      return (c >= '0') && (c <= '9');
    }

    /**
     * A null input reads as already at its end, so parsing null fails with an end-of-input message
     * instead of a NullPointerException.
     */
    private int peek()
    {
      if ((this.input != null) && (this.pos < this.input.length()))
      {
        return this.input.charAt(this.pos);
      }
      return EOF;
    }

    private void skip()
    {
      this.pos++;
    }

    private boolean accept(final int c)
    {
      final boolean result = (peek() == c);
      if (result)
      {
        skip();
      }
      return result;
    }

    private int next()
    {
      skip();
      return peek();
    }

    /**
     * Builds its message from the char still at pos, so it must be called before that char is
     * consumed.
     */
    private void fail()
    {
      final int c = peek();
      final String message;
      if (c == EOF)
      {
        message = "Unexpected end of input in '" + this.input + '\'';
      }
      else
      {
        message = "Unexpected character (position " + this.pos + " of '" + this.input + "'): "
                + (char)c;
      }
      error(message);
    }

    private static void error(final String message)
    {
      throw new MinetraException(MinetraException.PARSE_ERROR, message);
    }
  }

  /**
   * Fields can only hold unsigned digits, so an input such as "5 0" is what reaches the first
   * branch; the interval is checked before the delay.
   */
  private void validate()
  {
    if (this.interval < 1)
    {
      throw new MinetraException(MinetraException.PARSE_ERROR,
              "Interval expression with an invalid 'interval' value: " + this.interval);
    }
    else if (this.delay < 0)
    {
      throw new MinetraException(MinetraException.PARSE_ERROR,
              "Interval expression with an invalid 'delay' value: " + this.delay);
    }
  }
}
