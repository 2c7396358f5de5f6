package com.minetra.error.xquery;

/**
 * Describes an internal error, in case some error occurs that can't be described
 * with a more specific exception class.
 *
 */
public class MinetraXQueryInternalException extends MinetraXQueryException {
  private static final long serialVersionUID = 6904608607419873923L;

  public MinetraXQueryInternalException(String message) {
    // Code 3900 with neither location nor W3C code, so getMessage adds no prefix and no suffix.
    super(3900, null, null, message);
  }

  public MinetraXQueryInternalException(XQueryStackTraceElement info, String message) {
    // Code 3900 with a location but never a W3C code.
    super(3900, info, null, message);
  }

  public MinetraXQueryInternalException(XQueryStackTraceElement info, Throwable wrappedException, String message) {
    super(3900, info, null, wrappedException, message);
  } 

}
