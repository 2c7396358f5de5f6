/*
 * Translates an XML Schema style regular expression and its flag string into a
 * java.util.regex.Pattern, and separately checks replacement strings against a group count.
 * compile turns the flags into Pattern options and hands the text to compilePattern.
 * compilePattern strips whitespace for the 'x' flag, then rewrites escapes, class subtractions and
 * back references in a second pass. Errors found while rewriting raise FORX0002, and a
 * PatternSyntaxException from Pattern.compile is converted to the same code.
 */
package com.minetra.xquery.functions.string;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Helper class to convert a schema regular expression into a java Pattern.
 */
public abstract class SchemaRegularExpression {

    private SchemaRegularExpression() {}

    /**
     * Produce a Pattern from a schema regular expression.
     *
     * @param info the expression
     * @param pattern the regular expression pattern
     * @param flags the flags for the pattern
     * @return the Pattern
     */
    public static Pattern compile(XQueryStackTraceElement info, String pattern, String flags) {
        // UNICODE_CASE is always set so that, once 'i' adds CASE_INSENSITIVE, case folding also
        // covers non-ASCII letters; on its own it changes nothing.
        int opts = Pattern.UNICODE_CASE;
        boolean ignoreWS = false;
        // Repeated flags are harmless and an empty flag string keeps the default options. Any
        // other char stops with FORX0001 and reports its offset.
        for (int i = 0; i < flags.length(); i++) {
            char c = flags.charAt(i);
            switch (c) {
            case 'i':
                opts |= Pattern.CASE_INSENSITIVE;
                break;
            case 'm':
                opts |= Pattern.MULTILINE;
                break;
            case 's':
                opts |= Pattern.DOTALL;
                break;
            case 'x':
                // This is not mapped to Pattern.COMMENTS, which would also treat # as the start of
                // a comment; the pre-pass in compilePattern removes the whitespace instead.
                ignoreWS = true;
                break;
            default:
                throw new MinetraXQueryErrorException(info, "FORX0001", "Unknown regular expression flag " + c + " at offset " + i);
            }
        }
        try {
            // Only PatternSyntaxException is caught here; errors that compilePattern throws itself
            // pass through unchanged.
            return compilePattern(info, pattern, ignoreWS, opts);
        } catch (PatternSyntaxException e) {
            throw new MinetraXQueryErrorException(info, "FORX0002", "Illegal regular expression: " + e.getDescription() + " at offset " + e.getIndex());
        }
    }

    private static Pattern compilePattern(XQueryStackTraceElement info, String pattern, boolean ignoreWS, int opts) {
        StringBuilder resultPattern = new StringBuilder();
        // wasEscape is true right after an unconsumed backslash, and inCharClass holds the current
        // bracket depth.
        boolean wasEscape = false;
        int inCharClass = 0;
        // The first pass drops space, tab, newline and carriage return outside brackets, so "a b [
        // ]" becomes "ab[ ]".
        if (ignoreWS) {
            for (int i = 0; i < pattern.length(); i++) {
                char c = pattern.charAt(i);
                switch (c) {
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                    // skip whitespace
                    if (inCharClass == 0) {
                        continue;
                    }
                    // but not in a character class
                    break;
                case '\\':
                    // The backslash is copied and marks the next char as escaped, so "\[" leaves
                    // the bracket depth unchanged.
                    if (!wasEscape) {
                        resultPattern.append(c);
                        wasEscape = true;
                        continue;
                    }
                    break;
                case '[':
                    if (!wasEscape) {
                        inCharClass++;
                    }
                    break;
                case ']':
                    if (!wasEscape) {
                        inCharClass--;
                    }
                    break;
                default:
                    break;
                }
                wasEscape = false;
                resultPattern.append(c);
            }
            pattern = resultPattern.toString();
            // The builder and the state are reset so the second pass starts fresh on the stripped
            // text.
            resultPattern.setLength(0);
            inCharClass = 0;
            wasEscape = false;
        }
        int length = pattern.length();
        int groupDepth = 0;
        for (int i = 0; i < length; i++) {
            char c = pattern.charAt(i);
            switch (c) {
            case '-':
                // -[ inside a character class is a class subtraction
                if (inCharClass > 0 && pattern.startsWith("[", i + 1)) {
                    // Example: "[a-z-[aeiou]]" becomes "[a-z&&[^aeiou]]". The skipped "[" still
                    // counts in inCharClass, so the inner "]" closes it.
                    resultPattern.append("&&[^");
                    inCharClass++;
                    i++;
                    continue;
                }
                break;
            case '\\':
                // special character escapes
                if (wasEscape) {
                    // escaped backslash ends the escape
                    wasEscape = false;
                    resultPattern.append(c);
                    continue;
                } else if (i + 1 < length) {
                    char nextChar = pattern.charAt(i + 1);
                    switch (nextChar) {
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        // groupDepth counts the groups opened so far, so "(a)\2" fails while
                        // "(a)\1" passes; only the first digit is checked. The backslash is
                        // appended here and the digit by the next iteration.
                        if (groupDepth < nextChar - '0') {
                            throw new MinetraXQueryErrorException(info, "FORX0002", "Illegal regular expression: back reference " + (nextChar - '0') + " higher than group count " +
                                                                                  groupDepth);
                        } else {
                            resultPattern.append(c);
                        }
                        continue;
                    // Java escapes that schema regular expressions do not allow
                    case 'Q':
                    case 'E':
                    case 'G':
                    case 'a':
                        // bell
                    case 'A':
                    case 'B':
                        // not a word boundary
                    case 'b':
                        // word boundary
                    case 'e':
                        // escape
                    case 'x':
                        // hexadecimal
                    case 'u':
                    case 'Z':
                    case 'z':
                        throw new MinetraXQueryErrorException(info, "FORX0002", "Illegal regular expression: unknown character escape \\" + nextChar + " at offset " + (i + 1));
                    case 'c':
                        // The name-character escapes become explicit classes of letters, digits
                        // and the listed punctuation; i++ skips the escape letter.
                        resultPattern.append("[-._:\\p{L}\\p{N}]");
                        i++;
                        continue;
                    case 'C':
                        resultPattern.append("[^-._:\\p{L}\\p{N}]");
                        i++;
                        continue;
                    case 'i':
                        resultPattern.append("[_:\\p{L}]");
                        i++;
                        continue;
                    case 'I':
                        resultPattern.append("[^_:\\p{L}]");
                        i++;
                        continue;
                    case 'p':
                    case 'P':
                        if (pattern.startsWith("{Is", i + 2)) {
                            // schema block names \p{IsX} become Java's \p{InX}
                            resultPattern.append('\\');
                            resultPattern.append(nextChar);
                            resultPattern.append("{In");
                            // Skipping four chars passes over "p{Is", so "\p{IsBasicLatin}"
                            // becomes "\p{InBasicLatin}".
                            i += 4;
                            continue;
                        }
                        break;
                    default:
                        // anything else is just literal
                        break;
                    }
                }
                // Any other escape copies the backslash and sets wasEscape, so the following char
                // does not change the bracket or group counts.
                resultPattern.append(c);
                wasEscape = true;
                continue;
            case '[':
                if (!wasEscape) {
                    if (inCharClass > 0) {
                        // The only nested class allowed is the "-[" subtraction handled above, so
                        // any other unescaped "[" inside a class is an error.
                        throw new MinetraXQueryErrorException(info, "FORX0002", "Illegal regular expression: unescaped [ at offset " + i);
                    }
                    inCharClass++;
                }
                break;
            case ']':
                if (!wasEscape) {
                    inCharClass--;
                }
                break;
            case '(':
                if (!wasEscape && inCharClass == 0) {
                    // groupDepth is never decremented, so it holds the number of groups opened
                    // before the current position.
                    groupDepth++;
                    if (pattern.startsWith("?", i + 1)) {
                        // (? has no special meaning here, so the ? is escaped
                        resultPattern.append('(');
                        resultPattern.append('\\');
                        continue;
                    }
                }
                break;
            default:
                break;
            }
            wasEscape = false;
            resultPattern.append(c);
        }
        return Pattern.compile(resultPattern.toString(), opts);
    }

    /**
     * Converts an XQuery replacement string into the form Matcher replacement methods read. Only
     * "\\", "\$" and "$" followed by a digit are allowed. A reference to a group above groupCount
     * is dropped, so with groupCount 1, "$1-$2" becomes "$1-".
     */
    static String fixReplacementString(XQueryStackTraceElement info, int groupCount, String repl) {
        int repllen = repl.length();
        StringBuilder result = new StringBuilder(repllen);
        for (int i = 0; i < repllen;) {
            char c = repl.charAt(i);
            if (c == '\\') {
                if (i + 1 == repllen) {
                    throw new MinetraXQueryErrorException(info, "FORX0004", "Illegal regular expression: replacement string ends in unescaped \\");
                }
                // Both allowed escapes are copied unchanged, because Matcher reads "\\" and "\$"
                // as a literal backslash and a literal dollar.
                if (repl.charAt(i + 1) != '\\' && repl.charAt(i + 1) != '$') {
                    throw new MinetraXQueryErrorException(info, "FORX0004", "Illegal regular expression: single unescaped \\ in replacement string at " + i);
                }
                result.append(c);
                result.append(repl.charAt(i + 1));
                i += 2;
                continue;
            }
            if (c == '$') {
                if (i + 1 == repllen) {
                    throw new MinetraXQueryErrorException(info, "FORX0004", "Illegal regular expression: replacement string ends in unescaped $");
                }
                i++;
                c = repl.charAt(i);
                // Only one digit is read per reference and any later digits are copied as plain
                // chars, so "$12" is copied unchanged when groupCount is 1.
                if (c >= '0' && c <= '9') {
                    i++;
                    if (c - '0' <= groupCount) {
                        // group exists
                        result.append('$');
                        result.append(c);
                    } // else drop replacement group
                } else {
                    throw new MinetraXQueryErrorException(info, "FORX0004", "Illegal regular expression: replacement string contains unescaped $ not followed by a number");
                }
                continue;
            }
            result.append(c);
            i++;
        }
        return result.toString();
    }
}
