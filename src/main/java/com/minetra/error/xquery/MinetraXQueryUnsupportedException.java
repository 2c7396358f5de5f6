package com.minetra.error.xquery;

/**
 * XQueryUnsupportedException exception signals that a feature which is not implemented is used.
 *
 */
public class MinetraXQueryUnsupportedException extends MinetraXQueryException {
  private static final long serialVersionUID = -3954348787413592790L;

  public MinetraXQueryUnsupportedException(XQueryStackTraceElement info, String parameter) {
    // Code 3904 with no W3C code.
    super(3904, info, null, parameter);
  }

  public MinetraXQueryUnsupportedException(XQueryStackTraceElement info, String w3cCode, String parameter) {
    // Code 3904 with the caller's W3C code, which may be null.
    super(3904, info, w3cCode, parameter);
  }

}
