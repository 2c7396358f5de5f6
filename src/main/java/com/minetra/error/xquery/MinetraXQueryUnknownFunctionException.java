package com.minetra.error.xquery;

/**
 * XQueryUnknownFunctionException indicates
 * that an unknown function is used in the query (XPST0017).
 *
 */
public class MinetraXQueryUnknownFunctionException extends MinetraXQueryException {
  private static final long serialVersionUID = -1071041604234722109L;

  public MinetraXQueryUnknownFunctionException(XQueryStackTraceElement info, String parameter) {
    // Always numeric code 3903 with W3C code XPST0017, whatever the caller passes.
    super(3903, info, XPST0017, parameter);
  }

}
