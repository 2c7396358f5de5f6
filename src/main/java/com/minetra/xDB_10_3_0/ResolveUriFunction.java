/*
 * Implements resolve-uri with one or two arguments using java.net.URI. An absolute first argument
 * is returned normalized; a relative one is resolved against the second argument or the static
 * base URI, and every %20 in the result becomes a space. Errors are FORG0002 for an unparsable URI
 * or a base that is neither absolute nor starting with "/", and FONS0005 when the static base URI
 * is missing.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

import java.net.URI;
import java.net.URISyntaxException;

public class ResolveUriFunction extends EagerBuiltinFunction {

    private final static SequenceType[] paramTypes = {
        SequenceType.atomicType((short) 318, (short) 3),
        SequenceType.atomicSingleType((short) 318),
    };

    @Override
    public boolean acceptsArity(int nargs) {
        // Both arities share paramTypes, whose two entries cover the input and the optional base.
        return nargs == 1 || nargs == 2;
    }

    @Override
    public Item evaluateItems(ExprInfo info, XQueryContext context, Item[] args) {
        final String inputUri = args[0].asString();
        URI relativeUri = null;
        try {
            relativeUri = new URI(inputUri);
        } catch (URISyntaxException e) {
            throw new MinetraXQueryTypeException(info, "FORG0002", "Invalid first argument to resolve-uri: " + e.getMessage());
        }
        if (relativeUri.isAbsolute()) {
            // An absolute input ignores any base and is returned as the normalized first argument.
            return args[0].normalize();
        }

        String baseString = null;
        URI baseUri = null;
        // An explicit base is used as given, with no trailing slash added.
        if (args.length == 2) {
            baseString = args[1].asString();
        } else {
            baseString = context.getStaticContext().getBaseURI();
            if (baseString == null) {
                throw new MinetraXQueryTypeException(info, "FONS0005", "Base uri undefined in the static context");
            }
            // A slash is appended so the last segment is kept: base ".../dir" with input "a.xml"
            // resolves to ".../dir/a.xml" rather than ".../a.xml"; an empty input leaves the base
            // unchanged.
            if (inputUri.length() > 0) {
                if (!baseString.endsWith("/")) {
                    baseString += "/";
                }
            }
        }

        try {
            baseUri = new URI(baseString);
        } catch (URISyntaxException e) {
            throw new MinetraXQueryTypeException(info, "FORG0002", "Invalid second argument to resolve-uri: " + e.getMessage());
        }
        // A path-only base such as "/data/" is accepted even though URI reports it as not
        // absolute.
        if (baseUri.isAbsolute() || baseString.startsWith("/")) {
            URI result = baseUri.resolve(relativeUri);
            /* Transcode %20 into space */
            final String resolved = result.toString();

            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < resolved.length(); i++) {
                // The bound i < length - 2 keeps i + 2 in range: "a%20b" becomes "a b", while a
                // trailing "%2" is copied unchanged.
                if (i < resolved.length() - 2 && resolved.charAt(i) == '%' && resolved.charAt(i + 1) == '2' && resolved.charAt(i + 2) == '0') {
                    sb.append(' ');
                    i += 2;
                } else {
                    sb.append(resolved.charAt(i));
                }
            }

            return new AnyUriValue(sb.toString());
        } else {
            throw new MinetraXQueryTypeException(info, "FORG0002", "Relative URI base argument to resolve-uri");
        }
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 331, (short) 3);
    }

    @Override
    public SequenceType[] getParameterTypes(int argc) {
        return paramTypes;
    }
}
