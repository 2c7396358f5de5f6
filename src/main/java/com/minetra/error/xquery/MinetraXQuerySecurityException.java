/*
 * Security error with numeric code 3905; the two-argument form leaves the W3C code null, so
 * getMessage adds no parenthesised code.
 */
package com.minetra.error.xquery;

/**
 * Security error in a query.
 */
public class MinetraXQuerySecurityException extends MinetraXQueryException {
  private static final long serialVersionUID = -7562782954191849086L;

  public MinetraXQuerySecurityException(XQueryStackTraceElement info, String message) {
    super(3905, info, null, message);
  }

  public MinetraXQuerySecurityException(XQueryStackTraceElement info, String w3cCode, String message) {
    super(3905, info, w3cCode, message);
  }
}
