/*
 * Implements resolve-uri. The relative reference is parsed with java.net.URI and returned as it is
 * when already absolute. Otherwise it is resolved against the explicit base or the static base
 * URI, and every %20 in the result is turned back into a space.
 */
package com.minetra.xquery.functions;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryAnyUriValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * fn:resolve-uri function.
 * 
 * 
 */
public class ResolveURI extends SimpleFunction {

  private static final SequenceType[] SIGNATURE = new SequenceType[] {
      SequenceType.atomicType((short) 318, (short) 3),
      SequenceType.atomicSingleType((short) 318) };

  @Override
  public boolean checkNargs(int nargs) {
    return (nargs == 1) || (nargs == 2);
  }

  @Override
  public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
    // Argument may contain escape sequences, also relative paths are represented as Strings
    // so we cannot apply AnyURI.

    final String relativeString = args[0].asString();
    URI relativeUri = null;

    try {
      relativeUri = new URI(relativeString);
    } catch (URISyntaxException use) {
      throw new MinetraXQueryTypeException(info, "FORG0002", "Invalid first argument to resolve-uri: " + use.getMessage());
    }

    // If $relative is an absolute URI, it is returned, unchanged.
    if (relativeUri.isAbsolute()) {
      // The original argument value is converted instead of the parsed URI, so its spelling is
      // preserved.
      return args[0].asAnyUri();
    }

    String baseString = null;
    URI baseUri = null;

    // The base URI is $base, if $base is present.
    if (args.length == 2) {
      baseString = args[1].asString();
    } else {
      baseString = context.getStaticContext().getBaseURI();
      if (baseString == null) {
        throw new MinetraXQueryTypeException(info, "FONS0005", "Base uri undefined in the static context");
      }
      // Only the static base gets a trailing slash, so its last segment is kept as a directory.
      // For example, base "/docs" and relative "a.xml" give "/docs/a.xml" rather than "/a.xml". An
      // empty relative reference leaves the base unchanged.
      if (relativeString.length() > 0 && !baseString.endsWith("/"))
        baseString += "/";
    }

    try {
      baseUri = new URI(baseString);
    } catch (URISyntaxException use) {
      throw new MinetraXQueryTypeException(info, "FORG0002", "Invalid second argument to resolve-uri: " + use.getMessage());
    }

    // A base without a scheme is still accepted when it is an absolute path such as "/docs". A
    // relative base such as "docs/" is rejected.
    if (!baseUri.isAbsolute() && !baseString.startsWith("/")) {
      throw new MinetraXQueryTypeException(info, "FORG0002", "Relative URI base argument to resolve-uri");
    }

    final URI result = baseUri.resolve(relativeUri);
    // The escape sequence %20 is replaced by a space, and otherwise no normalization of the character
    // sequence is performed.
    final String resolvedString = result.toString();
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < resolvedString.length(); i++) {
      // The bound keeps i + 2 inside the string. For example, "a%20b" becomes "a b", while a
      // trailing "%2" is copied unchanged.
      if ((i < resolvedString.length() - 2) && resolvedString.charAt(i) == '%' && resolvedString.charAt(i + 1) == '2' && resolvedString.charAt(i + 2) == '0') {
        sb.append(' ');
        i += 2;
      } else {
        sb.append(resolvedString.charAt(i));
      }
    }
    return new XQueryAnyUriValue(sb.toString());
  }

  public SequenceType getResultType() {
    return SequenceType.atomicType((short) 331, (short) 3);
  }

  public SequenceType[] getTypes(final int argc) {
    return SIGNATURE;
  }
}
