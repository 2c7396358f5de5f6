package com.minetra.xquery;

import com.minetra.error.xquery.MinetraXQueryTypeException;

/**
 * String helpers for the query compiler: unescaping of XQuery string literals and parsing of
 * option values given as xs:boolean, xs:int or xs:double lexical forms.
 */
public final class XQueryStrings {

    private XQueryStrings() {
    }

    /**
     * Unescapes the content of an XQuery string literal (without its delimiters): a doubled
     * delimiter ("" or '') stands for one, the predefined entity references (&lt; &gt; &amp;
     * &quot; &apos;) and character references (&#65; &#x41;) for the character they name. A
     * reference that is none of these is kept as written.
     *
     * @param s the literal content, may be null
     * @return the unescaped string, or s itself when there is nothing to unescape
     */
    public static String unescape(String s) {
        if (s == null || (s.indexOf('&') < 0 && s.indexOf("\"\"") < 0 && s.indexOf("''") < 0)) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if ((c == '"' || c == '\'') && i + 1 < s.length() && s.charAt(i + 1) == c) {
                sb.append(c);
                i += 2;
                continue;
            }
            if (c == '&') {
                int end = s.indexOf(';', i + 1);
                if (end > i + 1) {
                    String ref = s.substring(i + 1, end);
                    int cp = referencedChar(ref);
                    if (cp >= 0) {
                        sb.appendCodePoint(cp);
                        i = end + 1;
                        continue;
                    }
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /**
     * The code point a reference (the text between '&' and ';') names, or -1.
     */
    private static int referencedChar(String ref) {
        switch (ref) {
            case "lt": return '<';
            case "gt": return '>';
            case "amp": return '&';
            case "quot": return '"';
            case "apos": return '\'';
            default: break;
        }
        if (ref.length() < 2 || ref.charAt(0) != '#') {
            return -1;
        }
        try {
            int cp = ref.charAt(1) == 'x'
                    ? Integer.parseInt(ref.substring(2), 16)
                    : Integer.parseInt(ref.substring(1), 10);
            return Character.isValidCodePoint(cp) && cp > 0 ? cp : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Parses an xs:boolean lexical form: "true" or "1", "false" or "0" (letter case and
     * surrounding whitespace ignored).
     *
     * @throws MinetraXQueryTypeException FORG0001 for any other value
     */
    public static boolean parseBoolean(String v) {
        String inval = v.trim();
        if (inval.equalsIgnoreCase("TRUE") || inval.equals("1")) {
            return true;
        }
        if (inval.equalsIgnoreCase("FALSE") || inval.equals("0")) {
            return false;
        }
        throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + inval + "\" is not an xs:boolean");
    }

    /**
     * Parses an xs:int lexical form (surrounding whitespace and one leading '+' allowed).
     *
     * @throws MinetraXQueryTypeException FORG0001 if v is no xs:int
     */
    public static int parseInt(String v) {
        String inval = v.trim();
        if (inval.startsWith("+")) {
            inval = inval.substring(1);
        }
        try {
            return Integer.parseInt(inval);
        } catch (NumberFormatException e) {
            throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is not an xs:int");
        }
    }

    /**
     * Parses an xs:double lexical form, including INF, -INF and NaN.
     *
     * @throws MinetraXQueryTypeException FORG0001 if v is no xs:double
     */
    public static double parseDouble(String v) {
        String inval = v.trim();
        if ("INF".equals(inval)) {
            return Double.POSITIVE_INFINITY;
        } else if ("-INF".equals(inval)) {
            return Double.NEGATIVE_INFINITY;
        } else if ("NaN".equals(inval)) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(inval);
        } catch (NumberFormatException e) {
            throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is not an xs:double");
        }
    }
}
