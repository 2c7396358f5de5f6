/*
 * Abstract base for XQuery errors: it carries an optional source location (one stack-trace
 * element) and an optional standard error code on top of the numeric code and message held by the
 * parent exception. getMessage prefixes the base message with the module, line and column taken
 * from that location, and suffixes it with the code in parentheses. Callers can add XQuery-level
 * stack frames one at a time with addStackTraceElement. The list keeps at most 21 frames and only
 * counts the rest. getFormattedStackTrace renders the message followed by one line per kept frame,
 * then a count of the dropped frames. The class also holds the standard error codes as string
 * constants.
 */
package com.minetra.error.xquery;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.List;

public abstract class MinetraXQueryException extends MinetraException {
    /**
     * Namespace URI under which the standard error codes listed below are defined.
     */
    public static final String NAMESPACE_ERRORS = "http://www.w3.org/2005/xqt-errors";

    /**
     * Location of the error itself, separate from the stack frames; may be null, in which case the
     * location getters return null or -1 and getMessage adds no location prefix.
     */
    private final XQueryStackTraceElement info;

    /**
     * Standard code such as XPTY0004; null means getMessage adds no parenthesised suffix.
     */
    private final String w3cCode;

    /**
     * Created on the first addStackTraceElement call, so it stays null for an exception that never
     * had frames added; getXQStackTrace and getFormattedStackTrace both rely on that null.
     */
    private ArrayList<XQueryStackTraceElement> stackTrace;

    /**
     * Number of frames rejected once the list is full; reported as "... and N more" by
     * getFormattedStackTrace.
     */
    private int numIgnoredStackTraces;

    /**
     * Only the location and code are stored here; the numeric code and message go to the parent
     * constructor, which must run first.
     */
    protected MinetraXQueryException(int code, XQueryStackTraceElement info, String w3cCode, String message) {
        super(code, message);
        this.w3cCode = w3cCode;
        this.info = info;
    }

    /**
     * Same as the protected constructor, but also hands the underlying cause to the parent so it
     * is kept alongside this error.
     */
    public MinetraXQueryException(int code, XQueryStackTraceElement info, String w3cCode, Throwable wrappedException,
            String message) {
        super(code, wrappedException, message);
        this.w3cCode = w3cCode;
        this.info = info;
    }

    /**
     * Indicates whether this exception has info information available or not
     * 
     * @return true if info is available
     */
    public boolean hasInfo() {
        return info != null;
    }

    /**
     * May return null; check hasInfo first if the element's own getters are needed.
     */
    public XQueryStackTraceElement getInfo() {
        return info;
    }

    @Override
    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        if (info != null) {
            String file = info.getModuleURI();
            // A null or empty module URI is replaced by the literal "query:" so the prefix still
            // marks where the location starts.
            if (file != null && !"".equals(file)) {
                sb.append(file);
                sb.append(":");
            } else {
                sb.append("query:");
            }
            int line = info.getLineNumber();
            if (line != 0) {
                sb.append(line);
                sb.append(":");
            }
            int column = info.getColumn();
            if (column != 0) {
                sb.append(column);
                sb.append(":");
            }
        }
        // The parent's message is appended after the location, so overriding getMessage in a
        // subclass changes both this text and getFormattedStackTrace.
        sb.append(super.getMessage());
        if (w3cCode != null) {
            sb.append(" (");
            sb.append(w3cCode);
            sb.append(')');
        }
        return sb.toString();
    }

    /**
     * Returns the filename of the query that caused the exception.
     * 
     * @return the filename, or null if unknown, or undefined
     */
    public String getFilename() {
        if (info == null) {
            return null;
        }
        // May also be null or empty when info exists but carries no module URI, unlike getMessage,
        // which prints "query:" in that case.
        return info.getModuleURI();
    }

    /**
     * Returns the line of code of the query that caused the exception. 
     * 
     * @return the line number, or -1 if unknown
     */
    public int getLine() {
        if (info == null) {
            return -1;
        } else {
            // The element's value is passed through as is, so a line of 0, which getMessage hides,
            // is returned here as 0 rather than -1.
            return info.getLineNumber();
        }
    }

    /**
     * Returns -1 when no location is attached, otherwise the element's column unchanged, including
     * 0.
     */
    public int getColumn() {
        if (info == null) {
            return -1;
        } else {
            return info.getColumn();
        }
    }

    /**
     * Returns -1 when no location is attached, otherwise the length reported by the location
     * element.
     */
    public int getLength() {
        if (info == null) {
            return -1;
        } else {
            return info.getLength();
        }
    }

    /**
     * Text code as in XQuery specifications
     * 
     * @return a W3C error code (like e.g. XPTY0004),
     * or null if not known
     */
    public String getW3CCode() {
        return w3cCode;
    }

    /**
     * Appends frames in call order. The size check runs before the add, so sizes 0 to 20 still
     * accept a frame and the list tops out at 21. For example, 25 calls keep 21 frames and leave
     * numIgnoredStackTraces at 4.
     */
    public void addStackTraceElement(XQueryStackTraceElement stackTraceElement) {
        if (stackTrace == null) {
            stackTrace = new ArrayList<XQueryStackTraceElement>();
        }
        if (stackTrace.size() > 20) {
            // Beyond the limit, elements are only counted, not kept
            numIgnoredStackTraces++;
            return;
        }
        stackTrace.add(stackTraceElement);
    }

    /**
     * Returns the internal list itself, not a copy, and null if no frame was ever added; changes
     * made through it affect later formatting.
     */
    public List<? extends XQueryStackTraceElement> getXQStackTrace() {
        return stackTrace;
    }

    /**
     * With no frames added this is just getMessage. Otherwise each frame becomes a line such as
     * "m.xq:3:7:f($a=1,$b=2)", and the line after the last frame reports how many were dropped.
     */
    public String getFormattedStackTrace() {
        if (stackTrace == null) {
            return getMessage();
        }
        StringBuilder formattedStackTrace = new StringBuilder(getMessage());
        formattedStackTrace.append('\n');
        for (XQueryStackTraceElement element : stackTrace) {
            // String.format with %s prints "null" for any missing module URI or function name
            // instead of failing.
            formattedStackTrace.append(
                    String.format("%s:%s:%s:%s(",
                            element.getModuleURI(),
                            element.getLineNumber(),
                            element.getColumn(),
                            element.getFunctionQName()));
            XQueryStackTraceVariable[] variables = element.getVariables();
            // A frame whose variable array is null still prints its empty parentheses, as "f()".
            if (variables != null) {
                for (int i = 0; i < variables.length; i++) {
                    formattedStackTrace.append('$');
                    formattedStackTrace.append(variables[i].getQName());
                    formattedStackTrace.append('=');
                    formattedStackTrace.append(variables[i].getValue());
                    // The comma is written only between variables, so a single variable gives
                    // "($a=1)" with no trailing separator.
                    if (i + 1 < variables.length) {
                        formattedStackTrace.append(',');
                    }
                }
            }
            formattedStackTrace.append(')');
            formattedStackTrace.append('\n');
        }
        // Shown only when the 21-frame cap was hit, after all kept frames and on its own line.
        if (numIgnoredStackTraces != 0) {
            formattedStackTrace.append(String.format("... and %d more\n", numIgnoredStackTraces));
        }
        return formattedStackTrace.toString();
    }

    /**
     * Standard error codes, each constant holding its own name as its value, meant to be passed as
     * the w3cCode so getMessage can append it. Codes beginning XP are XPath errors and those
     * beginning XQ are XQuery errors; the letters after the prefix mark static (ST), dynamic (DY)
     * or type (TY) errors.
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

    public static final String XQST0125 = "XQST0125";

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

    public static final String XQST0052 = "XQST0052";

    public static final String XQDY0052 = "XQDY0052";

    public static final String XQST0053 = "XQST0053";

    public static final String XQDY0054 = "XQDY0054";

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

    public static final String XQST0097 = "XQST0097";

    public static final String XQST0098 = "XQST0098";

    public static final String XPST0112 = "XPST0112";
    
    public static final String XPTY0117 = "XPTY0117";

    public static final String XQDY0084 = "XQDY0084";

    public static final String XQST0085 = "XQST0085";

    public static final String XQTY0086 = "XQTY0086";

    public static final String XQST0087 = "XQST0087";

    public static final String XQST0088 = "XQST0088";

    public static final String XQST0089 = "XQST0089";

    public static final String XQST0090 = "XQST0090";

    public static final String XQST0094 = "XQST0094";

    public static final String XQST0099 = "XQST0099";

    public static final String XQDY0101 = "XQDY0101";

    public static final String XQDY0102 = "XQDY0102";

    public static final String XQST0104 = "XQST0104";

    public static final String XQST0111 = "XQST0111";

    public static final String XQST0113 = "XQST0113";

    public static final String XQST0114 = "XQST0114";

    public static final String XQST0118 = "XQST0118";

    public static final String XQST0120 = "XQST0120";

    public static final String XQST0122 = "XQST0122";

    public static final String XQST0123 = "XQST0123";

    public static final String XQST0126 = "XQST0126";

    public static final String XQST0127 = "XQST0127";

    public static final String XQST0128 = "XQST0128";

    public static final String XQTY0105 = "XQTY0105";

    /**
     * Codes beginning FO are raised by the standard functions and operators.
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

    public static final String FODC0006 = "FODC0006";

    public static final String FODF1280 = "FODF1280";

    public static final String FODF1310 = "FODF1310";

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

    public static final String FOUT1170 = "FOUT1170";

    public static final String FOUT1190 = "FOUT1190";

    public static final String FOUT1200 = "FOUT1200";

    /**
     * Codes beginning XU belong to the update facility, with the same ST, DY and TY split as
     * above.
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

    /**
     * Further function-level codes for the update facility, beginning FOUP.
     */
    public static final String FOUP0001 = "FOUP0001";

    public static final String FOUP0002 = "FOUP0002";

    /**
     * Codes beginning SE are serialization errors.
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

    public static final String SEPM0017 = "SEPM0017";

    public static final String SEPM0018 = "SEPM0018";

    public static final String SEPM0019 = "SEPM0019";

    /**
     * Codes beginning FT belong to full-text search; as above, ST marks static and DY dynamic
     * errors.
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
}
