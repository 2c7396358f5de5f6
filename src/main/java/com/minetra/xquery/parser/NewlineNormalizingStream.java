package com.minetra.xquery.parser;

import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

import org.antlr.runtime.ANTLRStringStream;

/**
 * CharStream input stream for line-break normalization, implementation according to
 * http://www.w3.org/TR/xml11/#sec-line-ends: All of these forms are translated into <code>\n</code>
 * <p> U+000D U+000A </p>
 * <p> U+000D U+0085 </p>
 * <p> U+000D </p>
 * <p> U+0085 </p>
 * <p> U+2028 </p>
 */
public class NewlineNormalizingStream extends ANTLRStringStream {
    /**
     * Creates a NewlineNormalizingStream, using s as the character data.
     * @param s String input
     * @param xmlVersion XML version; U+0085 and U+2028 are only converted to line breaks in XML 1.1.
     */
    public NewlineNormalizingStream(String s, MinetraXQueryCompilerIf.XMLVersion xmlVersion) {
        boolean xml11 = xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML11;
        // Normalizing only ever removes characters, so the input length is an upper bound. n
        // records how much of the array is used.
        data = new char[s.length()];
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\r':
                // The CR of a CR LF pair, or in XML 1.1 a CR NEL pair, is dropped. The next
                // character supplies the line break: "a\r\nb" becomes "a\nb".
                if (i + 1 < s.length() && (s.charAt(i + 1) == '\n' || (xml11 && s.charAt(i + 1) == '\u0085'))) {
                    continue;
                }
                c = '\n';
                break;
            case '\u0085':
            case '\u2028':
                if (xml11) {
                    c = '\n';
                }
                break;
            default:
            }
            data[count++] = c;
        }
        // Slots past count stay unused.
        n = count;
    }
}
