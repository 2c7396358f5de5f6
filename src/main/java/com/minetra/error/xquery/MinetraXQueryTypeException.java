package com.minetra.error.xquery;

/**
 * Type error in a query; without an explicit code it reports FORG0001.
 *
 */
public class MinetraXQueryTypeException extends MinetraXQueryErrorException {
  private static final long serialVersionUID = -2914834667750461526L;

  public MinetraXQueryTypeException(String message) {
    // Has no location. FORG0001 is written as a literal here and is equal to the FORG0001
    // constant.
    super(null, "FORG0001", message);
  }

  public MinetraXQueryTypeException(XQueryStackTraceElement info, String w3cCode, String message) {
    super(info, w3cCode, message);
  }

  public MinetraXQueryTypeException(XQueryStackTraceElement info, String w3cCode, Throwable t, String message) {
    super(info, w3cCode, t, message);
  }

}
