package com.minetra.xDB_10_3_0;

import com.minetra.error.MinetraException;

/**
 * Immutable pair of millisecond values parsed from "delay interval" text, where both fields are
 * whole seconds.
 */
public final class IntervalExpression {
  private final long delay;
  private final long interval;

  private IntervalExpression(long delay, long interval) {
    this.delay = delay;
    this.interval = interval;
  }

  public long getDelay() {
    return delay;
  }

  public long getInterval() {
    return interval;
  }

  /**
   * With validate false, syntax errors still throw; only the range checks in validate() are
   * skipped.
   */
  public static IntervalExpression parseExpression(
          CharSequence expression, boolean validate) {
    IntervalParser parser = new IntervalParser(expression);
    return parser.parse(validate);
  }

  public static IntervalExpression parseExpression(CharSequence expression) {
    return parseExpression(expression, true);
  }

  /**
   * A zero interval is rejected but a zero delay is allowed.
   */
  private void validate() {
    if (interval < 1L) {
      throw new MinetraException(MinetraException.PARSE_ERROR,
              "Interval expression with an invalid 'interval' value: " + interval);
    } else if (delay < 0L) {
      throw new MinetraException(MinetraException.PARSE_ERROR,
              "Interval expression with an invalid 'delay' value: " + delay);
    }
  }

  private static final class IntervalParser {
    private final CharSequence input;
    private int pos;

    private IntervalParser(CharSequence input) {
      this.input = input;
      this.pos = 0;
    }

    public IntervalExpression parse(boolean validate) {
      final int nParts = 2;
      boolean first = true;
      final long[] values = new long[nParts];
      for (int i = 0; i < nParts; ++i) {
        // We don't complain about spacing at the very start of input
        // We also don't complain at the end, provided that if no second
        // part exists then a space must have separated it from the first part
        boolean spaces = false;
        while (accept(' ')) {
          spaces = true;
        }
        // A missing second field repeats the first, so "5" gives delay 5000 and interval 5000.
        if (i == 1 && peek() == -1) {
          values[1] = values[0];
        } else {
          // The second field must be preceded by at least one space, so "5,6" fails here.
          if (!spaces && !first) {
            unexpected();
          }
          if (first) {
            first = false;
          }
          values[i] = readField();
        }
      }
      while (accept(' ')) {
        // Skip
      }
      // Only spaces may follow the fields; anything else after them is reported at its position.
      if (peek() != -1) unexpected();
      // If we get here we have values that have been validated syntactically
      // (if not, an exception gets thrown).  Next, check for other constraint
      // violations, unless the caller doesn't want that (leading to a value
      // that's in some sense invalid, but syntactically correct).
      final IntervalExpression result = new IntervalExpression(values[0], values[1]);
      if (validate) {
        result.validate();
      }
      return result;
    }

    private long readField() {
      int c = peek();
      // Signs and decimal points are not digits, so "-1" and "1.5" fail here.
      if (c == -1 || !isDigit(c)) unexpected();
      final int fieldStart = pos;
      StringBuilder buf = new StringBuilder();
      do {
        buf.appendCodePoint(c);
        c = next();
      } while (isDigit(c));

      try {
        // Validates it to some extent and converts to milliseconds right away
        return 1000L * Long.parseLong(buf.toString());
      } catch (NumberFormatException nfe) {
        fail("Unsupported field value (position " + fieldStart +
                " of '" + input + "'): " + buf.toString());
      }
      // Unreachable because fail() always throws; it only lets the method compile.
      throw new AssertionError();
    }

    private boolean isDigit(int c) {
      return c >= '0' && c <= '9';
    }

    private int peek() {
      // Null input reads like empty input, so parsing reports an unexpected end.
      return input == null || pos >= input.length() ? -1 : input.charAt(pos);
    }

    private void skip() {
      ++pos;
    }

    private boolean accept(int c) {
      boolean result = peek() == c;
      if (result) skip();
      return result;
    }

    private int next() {
      skip();
      return peek();
    }

    private void unexpected() {
      final int c = peek();
      final String message;
      if (c == -1) {
        message = "Unexpected end of input in '" + input + '\'';
      } else {
        message = "Unexpected character (position " + pos + " of '" + input + "'): " + ((char)c);
      }
      fail(message);

    }

    private static void fail(String message) {
      throw new MinetraException(MinetraException.PARSE_ERROR, message);
    }
  }
}
