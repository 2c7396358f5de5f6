/*
 * Translates XQuery regular expressions and replacement strings into java.util.regex form.
 * compileWithFlags parses the XQuery flag letters into Pattern options. It then either compiles
 * the expression literally (flag q) or hands it to buildPattern, which rewrites XQuery-only syntax
 * before compiling. Java syntax errors are reported as FORX0002. expandReplacement checks a
 * replacement string on its own and rewrites its group references for Matcher.replaceAll, given
 * the compiled pattern's group count.
 */
package com.minetra.xquery.functions.string;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public abstract class RegexSupport
{
    /**
     * Private constructor; the class is used only through its static helpers.
     */
    private RegexSupport()
    {}

    public static Pattern compile(XQueryStackTraceElement info, String regexp, String flags)
    {
	// Compiles without rewriting "(?" sequences.
	return compileWithFlags(info, regexp, flags, false);
    }

    public static Pattern compileWithFlags(XQueryStackTraceElement info, String regexp, String flags,
	    boolean escapeNonCapturing)
    {
	// UNICODE_CASE is always set, so flag i folds case beyond ASCII.
	int opts = Pattern.UNICODE_CASE;
	boolean ignoreWS = false;
	for (int i = 0; i < flags.length(); ++i)
	{
	    char c = flags.charAt(i);
	    switch (c)
	    {
	    case 's':
		opts |= Pattern.DOTALL;
		break;
	    case 'm':
		opts |= Pattern.MULTILINE;
		break;
	    case 'i':
		opts |= Pattern.CASE_INSENSITIVE;
		break;
	    case 'x':
		// x maps to no Pattern option; buildPattern strips the whitespace itself instead.
		ignoreWS = true;
		break;
	    case 'q':
		opts |= Pattern.LITERAL;
		break;
	    default:
		// Any flag letter other than s, m, i, x or q fails at its offset: flags "ig" fail on g at
		// offset 1.
		throw new MinetraXQueryErrorException(info, "FORX0001", "Unknown regular expression flag " + c + " at offset " + i);
	    }
	}
	try
	{
	    // With q the expression is matched as plain text, so no rewriting happens and x has no
	    // effect.
	    if ((opts & Pattern.LITERAL) != 0)
	    {
		return Pattern.compile(regexp, opts);
	    }
	    return buildPattern(info, regexp, ignoreWS, opts, escapeNonCapturing);
	}
	catch (PatternSyntaxException e)
	{
	    throw new MinetraXQueryErrorException(info, "FORX0002", "Illegal regular expression: " + e.getDescription() + " at offset "
		    + e.getIndex());
	}
    }

    /**
     * Rewrites an XQuery expression into Java syntax in up to two passes. Each pass tracks whether
     * the previous character was an unescaped backslash and how deeply character classes are
     * nested.
     */
    private static Pattern buildPattern(XQueryStackTraceElement info, String pattern, boolean ignoreWS, int opts,
	    boolean escapeNonCapturing)
    {
	StringBuilder resultPattern = new StringBuilder();

	boolean wasEscape = false;
	int inCharClass = 0; // 0 means not in a char class, > 0 is the nesting
			     // depth of char classes

	if (ignoreWS)
	{
	    // First pass, run only for flag x: drops space, CR, LF and tab outside character classes
	    // and keeps them inside, so "a b[ ]" becomes "ab[ ]".
	    for (int i = 0; i < pattern.length(); ++i)
	    {
		char c = pattern.charAt(i);
		switch (c)
		{
		case '\\':
		    if (!wasEscape)
		    {
			resultPattern.append(c);
			wasEscape = true;
			// The backslash is copied, and the next character is then seen with wasEscape set, so
			// "\[" does not open a class.
			continue;
		    }
		    else
		    {
			wasEscape = false;
		    }
		    break;
		case '[':
		    if (!wasEscape)
		    {
			++inCharClass;
		    }
		    wasEscape = false;
		    break;
		case ']':
		    if (!wasEscape)
		    {
			--inCharClass;
		    }
		    wasEscape = false;
		    break;
		case ' ':
		case '\r':
		case '\n':
		case '\t':
		    if (inCharClass != 0)
		    {
			wasEscape = false;
			break;
		    }
		    continue;
		default:
		    wasEscape = false;
		    break;
		}
		resultPattern.append(c);
	    }

	    // The stripped text replaces the input, and the scan state is reset for the second pass.
	    pattern = resultPattern.toString();
	    resultPattern.setLength(0);
	    inCharClass = 0;
	    wasEscape = false;
	}

	int length = pattern.length();
	// Counts every unescaped "(" outside a class and is never decremented, so it holds the number
	// of groups opened to the left of the current position.
	int groupDepth = 0;

	for (int i = 0; i < length; ++i)
	{
	    char c = pattern.charAt(i);
	    switch (c)
	    {
	    case '(':
		if (!wasEscape && inCharClass == 0)
		{
		    ++groupDepth;
		    if (escapeNonCapturing)
		    {
			// With escapeNonCapturing, "(?" is written as "(\?". So "(?:a)" becomes a capturing
			// group holding a literal question mark followed by ":a".
			if (pattern.startsWith("?", i + 1))
			{
			    resultPattern.append('(');
			    c = '\\';
			}
		    }
		}
		wasEscape = false;
		break;
	    case '-':
		// Example: "[a-z-[aeiou]]" becomes "[a-z&&[^aeiou]]". The inner "[" is consumed here and
		// counted as one more class level, so both closing brackets balance.
		if (inCharClass > 0 && pattern.startsWith("[", i + 1))
		{
		    // XQuery char class subtraction becomes a Java intersection with a negated class
		    resultPattern.append("&&[^");
		    ++inCharClass;
		    i++;
		    continue;
		}
		wasEscape = false;
		break;
	    case '[':
		if (!wasEscape)
		{
		    if (inCharClass > 0)
		    {
			// Inside a class, only the subtraction form above may open a nested class.
			throw new MinetraXQueryErrorException(info, "FORX0002", "Illegal regular expression: unescaped [ at offset " + i);
		    }
		    ++inCharClass;
		}
		wasEscape = false;
		break;
	    case ']':
		if (!wasEscape)
		{
		    --inCharClass;
		}
		wasEscape = false;
		break;
	    case '\\':
		if (!wasEscape && i + 1 < length)
		{
		    char nextChar = pattern.charAt(i + 1);
		    // Only the single digit after the backslash is checked. "(a)\2" fails because one
		    // group is open; "(a)\1" passes. The backslash is then copied and the digit follows as
		    // an ordinary character.
		    if (nextChar >= '0' && nextChar <= '9')
		    {
			if (groupDepth < (nextChar - '0'))
			{
			    throw new MinetraXQueryErrorException(info, "FORX0002",
				    "Illegal regular expression: back reference " + (nextChar - '0') + " higher than group count "
					    + groupDepth);
			}
			break;
		    }
		    switch (nextChar)
		    {
		    case 'I':
			// The XQuery name-character escapes \I, \C, \i and \c are expanded to explicit
			// classes. Incrementing i here, plus the loop step, skips the escape letter.
			resultPattern.append("[^_:\\p{L}]"); // not an initial name character
			i++;
			continue;
		    case 'C':
			resultPattern.append("[^-._:\\p{L}\\p{N}]"); // not a name character
			i++;
			continue;
		    case 'i':
			resultPattern.append("[_:\\p{L}]"); // initial name character
			i++;
			continue;
		    case 'c':
			resultPattern.append("[-._:\\p{L}\\p{N}]"); // name character
			i++;
			continue;
		    case '0':
		    case 'A':
		    case 'B':
		    case 'E':
		    case 'G':
		    case 'Q':
		    case 'Z':
		    case 'a':
		    case 'b':
		    case 'e':
		    case 'u':
		    case 'x':
		    case 'z':
			// Java escapes that XQuery does not define
			throw new MinetraXQueryErrorException(info, "FORX0002",
				"Illegal regular expression: unknown character escape \\" + nextChar + " at offset " + (i + 1));
		    case 'p':
		    case 'P':
			// Example: "\p{IsBasicLatin}" becomes "\p{InBasicLatin}". i moves to the s of Is, and
			// the loop step moves past it.
			if (pattern.startsWith("{Is", i + 2))
			{
			    // Java uses {In ...} for Unicode blocks instead
			    // of {Is ...}
			    resultPattern.append('\\').append(nextChar).append("{In");
			    i += 4;
			    continue;
			}
			break;
		    default:
			break;
		    }
		}
		// Any other backslash is copied. Toggling wasEscape makes "\\" a complete pair, so the
		// character after it is read normally.
		resultPattern.append(c);
		wasEscape = !wasEscape;
		continue;
	    default:
		wasEscape = false;
		break;
	    }
	    resultPattern.append(c);
	}
	return Pattern.compile(resultPattern.toString(), opts);
    }

    /**
     * Expand the $ parts of an XQuery replace pattern to a Java replacement.
     * 
     * @param info
     *            debug info
     * @param groupCount
     *            number of capturing groups
     * @param repl
     *            raw replacement string
     * @return replacement string with group references in Java's regex format
     *         ($n)
     */
    static String expandReplacement(XQueryStackTraceElement info, int groupCount, String repl)
    {
	// Scans the replacement one character at a time. "\\" and "\$" pass through as Java escapes,
	// any other backslash fails, and "$" must be followed by a digit.
	int repllen = repl.length();
	StringBuilder result = new StringBuilder(repllen);
	int i = 0;
	while (i < repllen)
	{
	    char c = repl.charAt(i);
	    if (c == '\\')
	    {
		if (i + 1 == repllen)
		{
		    throw new MinetraXQueryErrorException(info, "FORX0004",
			    "Illegal regular expression: replacement string ends in unescaped \\");
		}
		if (repl.charAt(i + 1) == '\\' || repl.charAt(i + 1) == '$')
		{
		    result.append(c);
		    result.append(repl.charAt(i + 1));
		    i += 2;
		    continue;
		}
		throw new MinetraXQueryErrorException(info, "FORX0004",
			"Illegal regular expression: single unescaped \\ in replacement string at " + i);
	    }
	    else if (c == '$')
	    {
		if (i + 1 == repllen)
		{
		    throw new MinetraXQueryErrorException(info, "FORX0004",
			    "Illegal regular expression: replacement string ends in unescaped $");
		}
		++i;
		char refNum = repl.charAt(i);
		if (refNum >= '0' && refNum <= '9')
		{
		    ++i;
		    // References beyond groupCount are dropped together with their digit, so with one
		    // group "$1-$2" becomes "$1-". Only one digit is examined per reference.
		    if ((refNum - '0') > groupCount)
		    {
			continue;
		    }
		    result.append(c);
		    result.append(refNum);
		    continue;
		}
		else
		{
		    throw new MinetraXQueryErrorException(info, "FORX0004",
			    "Illegal regular expression: replacement string contains unescaped $ not followed by a number");
		}
	    }

	    result.append(c);
	    ++i;
	}
	return result.toString();
    }
}
