package com.minetra.lucene.util;

import com.minetra.error.MinetraException;

/**
 * An interval expression specifies how often an action should be taken and the delay
 * before the first action.
 */
public final class IntervalExpression {

    /** The delay before the first action should be taken. In milliseconds. */
    private final long delay;
    /** The interval between subsequent actions. In milliseconds */
    private final long interval;

    /**
     * Both values are in milliseconds. Only the parser creates instances.
     */
    private IntervalExpression(final long delay, final long interval) {
        this.delay = delay;
        this.interval = interval;
    }

    /**
     * @return The delay before the first action should be taken. In milliseconds.
     */
    public long getDelay() {
        return delay;
    }

    /**
     * @return The interval between subsequent actions. In milliseconds.
     */
    public long getInterval() {
        return interval;
    }

    /**
     * Parses an interval expression.
     * 
     * @param src The interval expression to parse. The interval expression should
     * be of the form: [delay intervalValue] | intervalValue, with intervalValue 
     * &gt; = 1.
     * Where delay is optional and represents the delay before the first action should
     * be taken.
     * If no delay is provided, the regular interval is used.
     * intervalValue represents the interval between subsequent actions.
     * Both delay and intervalValue are in seconds.
     * 
     * @return The parsed interval expression.
     */
    public static IntervalExpression parse(final CharSequence src) {
        return parse(src, true);
    }

    /**
     * Parses an interval expression.
     *
     * @param src The interval expression to parse. The interval expression should
     * be of the form: [delay intervalValue] | intervalValue[, with intervalValue 
     * &gt; = 1]. (i.e. intervalValue is required, but no special validation for the
     * intervalValue if {@code validate} is {@code false}).
     * Where delay is optional and represents the delay before the first action should
     * be taken.
     * If no delay is provided, the regular interval is used.
     * intervalValue represents the interval between subsequent actions.
     * Both delay and intervalValue are in seconds.
     *
     * @param validate If {@code true}, the interval and delay values are validated.
     *
     * @return The parsed interval expression.
     */
    public static IntervalExpression parse(final CharSequence src, final boolean validate) {
        IntervalParser parser = new IntervalParser(src);
        // Examples: "30" gives delay 30000 and interval 30000. " 5 60 " gives delay 5000 and
        // interval 60000. Null or empty input fails with MinetraException 900.
        return parser.parse(validate);
    }

    /**
     * Validation of the interval expression.
     * @exception MinetraException If the interval expression represents an invalid interval.
     */
    private void validate() {
        // the minimum update period should not be less than 1 second
        if (interval < 1) {
            // Fields are whole seconds times 1000, so this rejects only an interval of 0.
            throw new MinetraException(MinetraException.PARSE_ERROR, "Interval expression with an invalid 'interval' value: " + interval);
        }
        // '-' is never accepted as a field character, so a negative delay can only come from the
        // overflow in parseField.
        if (delay < 0) {
            throw new MinetraException(MinetraException.PARSE_ERROR, "Interval expression with an invalid 'delay' value: " + delay);
        }
    }

    private static final class IntervalParser {

        private static final int EOF = -1;
        /**
         * Only the ASCII space separates fields. Tabs are rejected as unexpected characters.
         */
        private static final int SEPARATOR = ' ';

        private final CharSequence input;
        private int pos;

        private IntervalParser(final CharSequence input) {
            this.input = input;
            this.pos = 0;
        }

        public IntervalExpression parse(final boolean validate) {
            boolean first = true;
            // Index 0 holds the delay and index 1 holds the interval.
            long[] values = new long[]{0L, 0L};
            for (int i = 0; i < values.length; i++) {
                boolean spaces = false;
                while (skipIf(SEPARATOR)) {
                    spaces = true;
                }
                // With a single field, the same value is used for both. "30" gives a delay of
                // 30000 and an interval of 30000.
                if (i == 1 && la() == EOF) {
                    values[1] = values[0];
                } else if (spaces || first) {
                    values[i] = parseField();
                    if (first) {
                        first = false;
                    }
                } else {
                    unexpected();
                }
            }
            // Trailing spaces are allowed. Anything else, such as a third field in "1 2 3", is
            // rejected below.
            while (skipIf(SEPARATOR)) {
            }
            if (la() != EOF) {
                unexpected();
            }
            IntervalExpression result = new IntervalExpression(values[0], values[1]);
            // Without validation, "0" yields an interval of 0.
            if (validate) {
                result.validate();
            }
            return result;
        }

        private long parseField() {
            int c = la();
            if (c == EOF || !isValidFieldChar(c)) {
                unexpected();
            }
            final int fieldStart = this.pos;
            StringBuilder buf = new StringBuilder();
            do {
                buf.appendCodePoint(c);
                c = next();
            } while (isValidFieldChar(c));
            try {
                // Seconds become milliseconds. Values above Long.MAX_VALUE / 1000 wrap around, and
                // digits too long for a long end in the catch below.
                return Long.parseLong(buf.toString()) * 1000;
            } catch (NumberFormatException nfe) {
                unexpected("Unsupported field value (position " + fieldStart + " of '" + input + "'): " + buf.toString());
                // unexpected always throws. This line only gives the compiler a path that does not
                // return.
                throw new AssertionError(); // Will never be reached
            }
        }

        private boolean isValidFieldChar(final int c) {
            return c >= '0' && c <= '9';
        }

        private int la() {
            // Null input reads as empty, so parse(null) reports an unexpected end of input.
            if (input == null || pos >= input.length()) {
                return EOF;
            } else {
                return input.charAt(pos);
            }
        }

        private void skip() {
            pos++;
        }

        private boolean skipIf(final int c) {
            boolean result = la() == c;
            if (result) {
                skip();
            }
            return result;
        }

        private int next() {
            skip();
            return la();
        }

        private void unexpected() {
            int c = la();
            String message;
            if (c == EOF) {
                message = "Unexpected end of input in '" + input + '\'';
            } else {
                message = "Unexpected character (position " + pos + " of '" + input + "'): " + (char) c;
            }
            unexpected(message);
        }

        private static void unexpected(final String message) {
            throw new MinetraException(MinetraException.PARSE_ERROR, message);
        }
    }


}
