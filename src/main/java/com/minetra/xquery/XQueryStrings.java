/*
 * Unescapes the text of XQuery string literals in one left-to-right pass, with referencedChar
 * resolving each &...; reference to a code point or rejecting it.
 */
package com.minetra.xquery;

/**
 * String helpers for the query compiler: unescaping of XQuery string literals. Option values
 * (xs:boolean, xs:int, xs:double lexical forms) are parsed by TypeConverter.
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
        // The same three markers that the loop handles are checked here; any other text comes back
        // without copying.
        if (s == null || (s.indexOf('&') < 0 && s.indexOf("\"\"") < 0 && s.indexOf("''") < 0)) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // Either doubled quote collapses, whichever delimiter the literal used; example: a''b
            // becomes a'b.
            if ((c == '"' || c == '\'') && i + 1 < s.length() && s.charAt(i + 1) == c) {
                sb.append(c);
                i += 2;
                continue;
            }
            if (c == '&') {
                // The first ';' after the '&' ends the reference; example: in "a & b; c" the text
                // " b" is no reference, so the '&' is copied and scanning goes on after it. An
                // "&;" fails the length check in the same way.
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
            // Only a lower-case x selects hex: #x41 and #65 both give 65, while #X41 fails to
            // parse and yields -1.
            int cp = ref.charAt(1) == 'x'
                    ? Integer.parseInt(ref.substring(2), 16)
                    : Integer.parseInt(ref.substring(1), 10);
            // Zero, negative values and values past the last code point give -1, which leaves the
            // reference as written.
            return Character.isValidCodePoint(cp) && cp > 0 ? cp : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
