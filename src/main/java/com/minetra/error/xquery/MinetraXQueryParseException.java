package com.minetra.error.xquery;

/**
 * XQueryParseException is thrown when a query cannot be parsed or is semantically
 * wrong.
 *
 */
public class MinetraXQueryParseException extends MinetraXQueryException {
  private static final long serialVersionUID = -260748769804281350L;

  public MinetraXQueryParseException(XQueryStackTraceElement info, String w3cCode, String parameter) {
    // Every parse error carries numeric code 3901. The w3cCode may still be null.
    super(3901, info, w3cCode, parameter);
  }

  public MinetraXQueryParseException(XQueryStackTraceElement info, String w3cCode, Throwable wrappedException, String parameter) {
    super(3901, info, w3cCode, wrappedException, parameter);
  }
}
