/*
 * Base for query errors. It pairs the numeric code and message handled by MinetraException with an
 * optional query position, an XQueryStackTraceElement, and an optional W3C error code string; both
 * are fixed at construction. getMessage puts module, line and column before the base message and
 * the W3C code after it. The position getters return -1 when no position is attached. Frames are
 * appended through addStackTraceElement, which keeps at most 21 and only counts the rest.
 * getFormattedStackTrace then renders the message, one line per kept frame, and a count of the
 * dropped frames.
 */
package com.minetra.error.xquery;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.List;

/**
 * @see com.minetra.error.MinetraException
 */
public abstract class MinetraXQueryException extends MinetraException {
  /**
   * Namespace URI of the standard XQuery error codes, exposed for callers that build error QNames
   * from a code below.
   */
  public static final String NAMESPACE_ERRORS = "http://www.w3.org/2005/xqt-errors";
  /**
   * Position where the error arose; null when the exception was built without one, which every
   * position getter and getMessage check before use.
   */
  private final XQueryStackTraceElement info;
  /**
   * Optional code such as XPTY0004; when null, getMessage adds no parenthesised suffix.
   */
  private final String w3cCode;
  /**
   * Created lazily by the first addStackTraceElement call, so it stays null, and getXQStackTrace
   * returns null, until a frame is added.
   */
  private ArrayList<XQueryStackTraceElement> stackTrace;
  /**
   * Frames offered after the list already holds 21; only their number is kept, for the closing
   * line of getFormattedStackTrace.
   */
  private int numIgnoredStackTraces;

  /**
   * Standard XPath and XQuery error codes. Each value equals its constant's name, so any of them
   * can be passed straight as the w3cCode argument.
   */
  public static final String XPST0001 = "XPST0001";
  public static final String XPDY0002 = "XPDY0002";
  public static final String XPST0003 = "XPST0003";
  public static final String XPTY0004 = "XPTY0004";
  public static final String XPST0005 = "XPST0005";
  public static final String XPTY0006 = "XPTY0006";
  public static final String XPTY0007 = "XPTY0007";
  public static final String XPST0008 = "XPST0008";
  public static final String XQST0009 = "XQST0009";
  public static final String XPST0010 = "XPST0010";
  public static final String XQST0012 = "XQST0012";
  public static final String XQST0013 = "XQST0013";
  public static final String XQST0014 = "XQST0014";
  public static final String XQST0015 = "XQST0015";
  public static final String XQST0016 = "XQST0016";
  public static final String XPST0017 = "XPST0017";
  public static final String XQST0103 = "XQST0103";
  public static final String XQST0106 = "XQST0106";
  public static final String XQST0116 = "XQST0116";
  public static final String XPTY0018 = "XPTY0018";
  public static final String XPTY0019 = "XPTY0019";
  public static final String XPTY0020 = "XPTY0020";
  public static final String XPDY0021 = "XPDY0021";
  public static final String XQST0022 = "XQST0022";
  public static final String XQTY0023 = "XQTY0023";
  public static final String XQTY0024 = "XQTY0024";
  public static final String XQDY0025 = "XQDY0025";
  public static final String XQDY0026 = "XQDY0026";
  public static final String XQDY0027 = "XQDY0027";
  public static final String XQTY0028 = "XQTY0028";
  public static final String XQDY0029 = "XQDY0029";
  public static final String XQDY0096 = "XQDY0096";
  public static final String XQTY0030 = "XQTY0030";
  public static final String XQST0031 = "XQST0031";
  public static final String XQST0032 = "XQST0032";
  public static final String XQST0033 = "XQST0033";
  public static final String XQST0034 = "XQST0034";
  public static final String XQST0035 = "XQST0035";
  public static final String XQST0036 = "XQST0036";
  public static final String XQST0037 = "XQST0037";
  public static final String XQST0038 = "XQST0038";
  public static final String XQST0039 = "XQST0039";
  public static final String XQST0040 = "XQST0040";
  public static final String XQDY0041 = "XQDY0041";
  public static final String XQST0042 = "XQST0042";
  public static final String XQST0043 = "XQST0043";
  public static final String XQDY0044 = "XQDY0044";
  public static final String XQST0045 = "XQST0045";
  public static final String XQST0046 = "XQST0046";
  public static final String XQST0047 = "XQST0047";
  public static final String XQST0048 = "XQST0048";
  public static final String XQST0049 = "XQST0049";
  public static final String XPDY0050 = "XPDY0050";
  public static final String XPST0051 = "XPST0051";
  public static final String XQDY0052 = "XQDY0052";
  public static final String XQST0053 = "XQST0053";
  public static final String XQST0054 = "XQST0054";
  public static final String XQST0055 = "XQST0055";
  public static final String XQST0056 = "XQST0056";
  public static final String XQST0057 = "XQST0057";
  public static final String XQST0058 = "XQST0058";
  public static final String XQST0059 = "XQST0059";
  public static final String XQST0060 = "XQST0060";
  public static final String XQDY0061 = "XQDY0061";
  public static final String XQDY0062 = "XQDY0062";
  public static final String XQST0063 = "XQST0063";
  public static final String XQDY0064 = "XQDY0064";
  public static final String XQST0065 = "XQST0065";
  public static final String XQST0066 = "XQST0066";
  public static final String XQST0067 = "XQST0067";
  public static final String XQST0068 = "XQST0068";
  public static final String XQST0069 = "XQST0069";
  public static final String XQST0070 = "XQST0070";
  public static final String XQST0071 = "XQST0071";
  public static final String XQDY0072 = "XQDY0072";
  public static final String XQST0073 = "XQST0073";
  public static final String XQDY0074 = "XQDY0074";
  public static final String XQST0075 = "XQST0075";
  public static final String XQST0076 = "XQST0076";
  public static final String XQST0077 = "XQST0077";
  public static final String XQST0078 = "XQST0078";
  public static final String XQST0079 = "XQST0079";
  public static final String XPST0080 = "XPST0080";
  public static final String XPST0081 = "XPST0081";
  public static final String XQST0082 = "XQST0082";
  public static final String XPST0083 = "XPST0083";
  public static final String XPST0112 = "XPST0112";
  public static final String XPTY0117 = "XPTY0117";
  public static final String XQDY0084 = "XQDY0084";
  public static final String XQST0085 = "XQST0085";
  public static final String XQTY0086 = "XQTY0086";
  public static final String XQST0087 = "XQST0087";
  public static final String XQST0088 = "XQST0088";
  public static final String XQST0089 = "XQST0089";
  public static final String XQST0090 = "XQST0090";
  public static final String XQDY0101 = "XQDY0101";
  public static final String XQDY0102 = "XQDY0102";
  public static final String XQTY0105 = "XQTY0105";

  /**
   * Function and operator error codes, with the same pattern of name equal to value.
   */
  public static final String FOER0000 = "FOER0000";
  public static final String FOAR0001 = "FOAR0001";
  public static final String FOAR0002 = "FOAR0002";
  public static final String FOCA0001 = "FOCA0001";
  public static final String FOCA0002 = "FOCA0002";
  public static final String FOCA0003 = "FOCA0003";
  public static final String FOCA0005 = "FOCA0005";
  public static final String FOCA0006 = "FOCA0006";
  public static final String FOCH0001 = "FOCH0001";
  public static final String FOCH0002 = "FOCH0002";
  public static final String FOCH0003 = "FOCH0003";
  public static final String FOCH0004 = "FOCH0004";
  public static final String FODC0001 = "FODC0001";
  public static final String FODC0002 = "FODC0002";
  public static final String FODC0003 = "FODC0003";
  public static final String FODC0004 = "FODC0004";
  public static final String FODC0005 = "FODC0005";
  public static final String FODT0001 = "FODT0001";
  public static final String FODT0002 = "FODT0002";
  public static final String FODT0003 = "FODT0003";
  public static final String FOFL0001 = "FOFL0001";
  public static final String FONS0004 = "FONS0004";
  public static final String FONS0005 = "FONS0005";
  public static final String FORG0001 = "FORG0001";
  public static final String FORG0002 = "FORG0002";
  public static final String FORG0003 = "FORG0003";
  public static final String FORG0004 = "FORG0004";
  public static final String FORG0005 = "FORG0005";
  public static final String FORG0006 = "FORG0006";
  public static final String FORG0008 = "FORG0008";
  public static final String FORG0009 = "FORG0009";
  public static final String FORX0001 = "FORX0001";
  public static final String FORX0002 = "FORX0002";
  public static final String FORX0003 = "FORX0003";
  public static final String FORX0004 = "FORX0004";
  public static final String FOTY0012 = "FOTY0012";
  public static final String FOTY0013 = "FOTY0013";
  public static final String FOTY0014 = "FOTY0014";
  public static final String FOTY0015 = "FOTY0015";

  /**
   * Update facility error codes.
   */
  public static final String XUST0001 = "XUST0001";
  public static final String XUST0002 = "XUST0002";
  public static final String XUST0003 = "XUST0003";
  public static final String XUTY0004 = "XUTY0004";
  public static final String XUTY0005 = "XUTY0005";
  public static final String XUTY0006 = "XUTY0006";
  public static final String XUTY0007 = "XUTY0007";
  public static final String XUTY0008 = "XUTY0008";
  public static final String XUDY0009 = "XUDY0009";
  public static final String XUTY0010 = "XUTY0010";
  public static final String XUTY0011 = "XUTY0011";
  public static final String XUTY0012 = "XUTY0012";
  public static final String XUTY0013 = "XUTY0013";
  public static final String XUDY0014 = "XUDY0014";
  public static final String XUDY0015 = "XUDY0015";
  public static final String XUDY0016 = "XUDY0016";
  public static final String XUDY0017 = "XUDY0017";
  public static final String XUDY0018 = "XUDY0018";
  public static final String XUDY0019 = "XUDY0019";
  public static final String XUDY0020 = "XUDY0020";
  public static final String XUDY0021 = "XUDY0021";
  public static final String XUTY0022 = "XUTY0022";
  public static final String XUDY0023 = "XUDY0023";
  public static final String XUDY0024 = "XUDY0024";
  public static final String XUDY0025 = "XUDY0025";
  public static final String XUST0026 = "XUST0026";
  public static final String XUDY0027 = "XUDY0027";
  public static final String XUST0028 = "XUST0028";
  public static final String XUDY0029 = "XUDY0029";
  public static final String XUDY0030 = "XUDY0030";
  public static final String XUDY0031 = "XUDY0031";

  public static final String FOUP0001 = "FOUP0001";
  public static final String FOUP0002 = "FOUP0002";

  /**
   * Serialization error codes.
   */
  public static final String SENR0001 = "SENR0001";
  public static final String SERE0003 = "SERE0003";
  public static final String SEPM0004 = "SEPM0004";
  public static final String SERE0005 = "SERE0005";
  public static final String SERE0006 = "SERE0006";
  public static final String SESU0007 = "SESU0007";
  public static final String SERE0008 = "SERE0008";
  public static final String SEPM0009 = "SEPM0009";
  public static final String SEPM0010 = "SEPM0010";
  public static final String SESU0011 = "SESU0011";
  public static final String SERE0012 = "SERE0012";
  public static final String SESU0013 = "SESU0013";
  public static final String SERE0014 = "SERE0014";
  public static final String SERE0015 = "SERE0015";
  public static final String SEPM0016 = "SEPM0016";

  /**
   * Full-text error codes.
   */
  public static final String FTST0001 = "FTST0001";
  public static final String FTST0002 = "FTST0002";
  public static final String FTST0003 = "FTST0003";
  public static final String FTST0004 = "FTST0004";
  public static final String FTST0005 = "FTST0005";
  public static final String FTST0006 = "FTST0006";
  public static final String FTST0007 = "FTST0007";
  public static final String FTST0008 = "FTST0008";
  public static final String FTST0009 = "FTST0009";
  public static final String FTST0010 = "FTST0010";
  public static final String FTST0011 = "FTST0011";
  public static final String FTST0012 = "FTST0012";
  public static final String FTST0013 = "FTST0013";
  public static final String FTST0014 = "FTST0014";
  public static final String FTST0015 = "FTST0015";
  public static final String FTST0018 = "FTST0018";
  public static final String FTDY0016 = "FTDY0016";
  public static final String FTDY0017 = "FTDY0017";
  public static final String FTST0019 = "FTST0019";

  /**
   * Used by subclasses with no underlying cause; info and w3cCode may both be null.
   */
  protected MinetraXQueryException(int code, XQueryStackTraceElement info, String w3cCode, String message) {
    super(code, message);
    this.w3cCode = w3cCode;
    this.info = info;
  }

  /**
   * Variant that also hands a wrapped cause to MinetraException.
   */
  public MinetraXQueryException(int code, XQueryStackTraceElement info, String w3cCode, Throwable wrappedException, String message) {
    super(code, wrappedException, message);
    this.w3cCode = w3cCode;
    this.info = info;
  }

  /**
   * Lets callers test for a position before using getInfo, instead of relying on the -1 values of
   * the position getters.
   */
  public boolean hasInfo() {
    return info != null;
  }

  /**
   * Retrieves the stack trace element for this exception.
   * It contains module, line and column information where in the 
   * query this error occurred, as well as the length of the expression
   *
   * @return the stack trace element, or null if none is available
   */
  public  XQueryStackTraceElement getInfo() {
    return info;
  }

  /**
   * @see Throwable#getMessage()
   */
  @Override
  public String getMessage() {
    StringBuilder builder = new StringBuilder();

    if (info != null) {
      String file = info.getModuleURI();
      // A null or empty module URI is shown as the fixed label query: so the position prefix
      // always starts with a source name.
      if (file != null && !"".equals(file)) {
        builder.append(file);
        builder.append(":");
      } else {
        builder.append("query:");
      }
      int line = info.getLineNumber();
      // A line or column of 0 is treated as unknown and left out, together with its colon.
      if (line != 0) {
        builder.append(line);
        builder.append(":");
      }
      int column = info.getColumn();
      if (column != 0) {
        builder.append(column);
        builder.append(":");
      }
    }
    // The base text comes from MinetraException and is never changed here; only the prefix and
    // suffix are added around it.
    builder.append(super.getMessage());

    // Without a W3C code the message ends right after the base text.
    if (w3cCode != null) {
      builder.append(" (");
      builder.append(w3cCode);
      builder.append(')');
    }
    return builder.toString();
  }

  /**
   * Retrieves the filename of the query file in which this exception occurred.
   * If there is no stack trace element for this exception, null is returned.
   *
   * @return the name of the query file in which this exception occurred
   */
  public String getFilename() {
    // Unlike getMessage, this returns the raw module URI, so it may be null or empty even when a
    // position is present.
    return info == null?null:info.getModuleURI();
  }

  /**
   * Retrieves the line number within getFilename() where this exception occurred.
   * 
   * @return the line number within getFilename() where this exception occurred
   */
  public int getLine() {
    // -1 means no position is attached. A line of 0 from an attached position is returned as 0,
    // although getMessage treats 0 as unknown.
    return info == null?-1:info.getLineNumber();
  }

  /**
   * Retrieves the column within getFilename() where this exception occurred.
   * 
   * @return the column within getFilename() where this exception occurred
   */
  public int getColumn() {
    return info == null?-1:info.getColumn();
  }

  /**
   * Retrieves the length of this exception's expression within getFilename()
   * 
   * @return the length of this exception's expression within getFilename()
   */
  public int getLength() {
    return info == null?-1:info.getLength();
  }

  /**
   * May be null, for example when a subclass passes null for the code.
   */
  public String getW3CCode() {
    return w3cCode;
  }

  /**
   * Adds an element to the stack trace; beyond 21 elements they are only counted.
   * 
   * @param stackTraceElement the element to add
   */
  public void addStackTraceElement(XQueryStackTraceElement stackTraceElement) {
    // The first frame added creates the list; later calls reuse it.
    if (stackTrace == null) {
      stackTrace = new ArrayList<XQueryStackTraceElement>();
    }
    // The check is made before adding, so frames are stored while the size is 0 through 20, which
    // caps the list at 21. For example, 25 calls keep 21 frames and leave a count of 4.
    if (stackTrace.size() > 20) {
      numIgnoredStackTraces++;
    } else {
      stackTrace.add(stackTraceElement);
    }
  }

  /**
   * Return the query stack trace belonging to this exception.
   * 
   * @return the query stack trace belonging to this exception.
   */
  public List<? extends XQueryStackTraceElement> getXQStackTrace() {
    // Returns the live list, or null when no frame was ever added.
    return stackTrace;
  }

  /**
   * Formats the stack trace
   * 
   * @return formatted stack trace
   */
  public String getFormattedStackTrace() {
    // With no frames recorded there is nothing to list, and the ignored count is still 0, so the
    // plain message is the whole result.
    if (stackTrace == null) { return getMessage(); }
    StringBuilder formattedStackTrace = new StringBuilder(getMessage());
    formattedStackTrace.append('\n');
    for (XQueryStackTraceElement element : stackTrace) {
      // Each frame becomes "module:line:column:function(...)". Unlike getMessage, zero or null
      // parts are printed as they are.
      formattedStackTrace.append(String.format("%s:%s:%s:%s(", 
                                               element.getModuleURI(), 
                                               element.getLineNumber(), 
                                               element.getColumn(), 
                                               element.getFunctionQName()));
      // Variables are listed inside the parentheses as "$name=value", separated by commas. For
      // example, two variables give "f($x=1,$y=2)". A null array leaves the parentheses empty.
      XQueryStackTraceVariable[] variables = element.getVariables();
      if (variables != null) {
        for (int i = 0; i < variables.length; i++) {
          formattedStackTrace.append('$');
          formattedStackTrace.append(variables[i].getQName());
          formattedStackTrace.append('=');
          formattedStackTrace.append(variables[i].getValue());
          // The comma is added only between entries, so the list has no trailing comma.
          if (i + 1 < variables.length) formattedStackTrace.append(',');
        }
      }
      formattedStackTrace.append(')');
      formattedStackTrace.append('\n');
    }
    // Reports how many frames were dropped by the cap in addStackTraceElement. For example, with 4
    // dropped frames the last line is "... and 4 more".
    if (numIgnoredStackTraces != 0) {
      formattedStackTrace.append(String.format("... and %d more\n", numIgnoredStackTraces));
    }
    return formattedStackTrace.toString();
  }
}
