/*
 * Full-text parse error with numeric code 4001, carrying an optional query position and W3C code,
 * with or without a wrapped cause.
 */
package com.minetra.error.xquery;

/**
 * Parse error raised by the full-text handling.
 */
public class MinetraXQueryFTSParseException extends MinetraXQueryException {
  private static final long serialVersionUID = 3458508237522938179L;

  public MinetraXQueryFTSParseException(XQueryStackTraceElement info, String w3cCode, String parameter) {
    super(4001, info, w3cCode, parameter);
  }

  public MinetraXQueryFTSParseException(XQueryStackTraceElement info, String w3cCode, Throwable wrappedException, String parameter) {
    super(4001, info, w3cCode, wrappedException, parameter);
  }
}
