/*
 * One class serves two functions, chosen by the iri flag. evaluate walks the input by code point,
 * and keep decides for each code point whether it is copied as is. Every other code point is
 * written as its UTF-8 bytes, each as a percent sign followed by two uppercase hex digits.
 */
package com.minetra.xquery.functions.string;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.StringValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Implementation of fn:encode-for-uri and fn:iri-to-uri. Characters to escape are written as
 * their UTF-8 bytes, each as %XX with uppercase hex digits. encode-for-uri leaves only the
 * unreserved characters A-Z, a-z, 0-9, '-', '_', '.' and '~'; iri-to-uri escapes only characters
 * outside printable ASCII and the space and &lt; &gt; " { } | \ ^ ` characters.
 */
public class UriEncodeFunction extends EagerArgsFunction {
    private final static SequenceType[] ARG_TYPES = {SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3)};

    /**
     * Fixed at construction; it picks which rule keep applies.
     */
    private final boolean iri;

    /**
     * @param iri true for iri-to-uri, false for encode-for-uri
     */
    public UriEncodeFunction(boolean iri) {
        this.iri = iri;
    }

    @Override
    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        // The empty sequence yields "".
        String uri = args[0] == null ? "" : args[0].asString();
        StringBuilder result = new StringBuilder(uri.length());
        uri.codePoints().forEach(c -> {
            if (keep(c)) {
                // keep accepts only code points below 0x7f in both modes, so the cast to char
                // loses nothing.
                result.append((char) c);
            } else {
                // Character.toChars gives one or two chars, so a supplementary code point is
                // encoded as one four-byte sequence rather than per surrogate. Example: é (U+00E9)
                // has the bytes C3 A9 and is written as %C3%A9.
                for (byte b : new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8)) {
                    result.append('%');
                    // b & 0xFF turns the signed byte into 0 to 255, so bytes above 0x7F do not
                    // print as negative. A single digit is padded, so byte 0x0A is written as %0A.
                    String hex = Integer.toHexString(b & 0xFF).toUpperCase(Locale.ENGLISH);
                    if (hex.length() == 1) {
                        result.append('0');
                    }
                    result.append(hex);
                }
            }
        });
        return new StringValue(result.toString());
    }

    private boolean keep(int c) {
        if (iri) {
            // Keeps printable ASCII above the space, minus the listed characters. The space (0x20)
            // and DEL (0x7f) fall outside the range and are escaped, so "a b" becomes "a%20b" in
            // both modes.
            return c > 0x20 && c < 0x7f && "<>\"{}|\\^`".indexOf(c) < 0;
        }
        // For encode-for-uri, '/' and ':' are escaped as well, so "a/b" becomes "a%2Fb".
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING);
    }

    @Override
    public boolean shortCircuitsOnEmpty() {
        // False, because evaluate itself returns "" for the empty sequence.
        return false;
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        return ARG_TYPES;
    }
}
