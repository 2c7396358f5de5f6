package com.minetra.xquery;

import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraNamedNodeMapIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.XmlNames;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xquery.comparison.ICUCollator;
import com.minetra.xquery.comparison.StringCollator;
import com.minetra.xquery.comparison.UnicodeCodepointCollator;
import com.minetra.xquery.comparison.UnicodeUTF16Collator;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.Lexer;
import com.minetra.xquery.types.XQueryValueIf;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Utilty methods for XQuery implementation
 */
public final class XQueryUtil {
    /**
     * URI of the Unicode codepoint collation, being '<a href="http://www.w3.org/2005/xpath-functions/collation/codepoint">http://www.w3.org/2005/xpath-functions/collation/codepoint</a>'
     */
    public static final String UNICODE_CODEPOINT_COLLATION = "http://www.w3.org/2005/xpath-functions/collation/codepoint"; //$NON-NLS-1$

    /**
     * US symbols fix '.' as the decimal separator whatever the default locale is, and INF and NaN
     * replace the Java spellings.
     */
    private static final DecimalFormatSymbols SYMS = new DecimalFormatSymbols(Locale.US);
    private static final DecimalFormat SCIENTIFIC_FMT;
    private static final DecimalFormat SCIENTIFIC_FLOAT_FMT;
    private static final DecimalFormat PLAIN_FMT;
    private static final Pattern LANGUAGE_PATTERN;
    static {
        SYMS.setInfinity("INF"); //$NON-NLS-1$
        SYMS.setNaN("NaN"); //$NON-NLS-1$
        // At least one fraction digit is printed, with trailing zeros dropped beyond it. 12345.0
        // formats as "1.2345E4" and 1.0 as "1.0E0".
        SCIENTIFIC_FMT = new DecimalFormat("0.0#################E0", SYMS); //$NON-NLS-1$
        SCIENTIFIC_FLOAT_FMT = new DecimalFormat("0.0#######E0#", SYMS); //$NON-NLS-1$
        // Up to 22 fraction digits with no trailing zeros and no exponent. 1.50 formats as "1.5"
        // and 42 as "42". Further digits are rounded away.
        PLAIN_FMT = new DecimalFormat("0.######################", SYMS); //$NON-NLS-1$
        // A primary subtag of 1 to 8 letters, then any number of hyphen-separated subtags of 1 to
        // 8 letters or digits. "en-US" and "zh-Hant-TW" match, while "en_US" and a 9-letter subtag
        // do not.
        LANGUAGE_PATTERN = Pattern.compile("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*"); //$NON-NLS-1$
    }

    private XQueryUtil() {
    }

    /**
     * Converts the string representation (as specified by the xs:boolean type) to a boolean. Throws an exception if the input is not valid according to the xs:boolean data type.
     *
     * @param v the string representation
     * @return the corresponding boolean
     */
    public static boolean parseBoolean(String v) {
        // After trimming, "true" and "false" are accepted in any letter case, along with "1" and
        // "0". Anything else raises FORG0001.
        String inval = v.trim();
        if (inval.equalsIgnoreCase("TRUE") || inval.equals("1")) { //$NON-NLS-1$ //$NON-NLS-2$
            return true;
        }

        if (inval.equalsIgnoreCase("FALSE") || inval.equals("0")) { //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        }

        // TODO: specify a URI
        throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + inval + "\" is not an xs:boolean"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Converts the string representation to a float. Throws exception if input not valid.
     *
     * @param v String value.
     * @return Primitive value.
     */
    public static float parseFloat(String v) {
        String inval = v.trim();
        // The XML Schema spellings INF, -INF and NaN are matched exactly and case-sensitively
        // after trimming. Java's parser spells infinity differently. Anything else, including an
        // empty string, goes to Float.parseFloat and maps to FORG0001.
        if ("INF".equals(inval)) { //$NON-NLS-1$
            return Float.POSITIVE_INFINITY;
        }

        if ("-INF".equals(inval)) { //$NON-NLS-1$
            return Float.NEGATIVE_INFINITY;
        }

        if ("NaN".equals(inval)) { //$NON-NLS-1$
            return Float.NaN;
        }

        try {
            return Float.parseFloat(inval);
        } catch (Exception e) {
            // TODO: specify a URI
            throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is not an xs:float"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Converts the string representation to a double. Uses normalization as defined by XML Schema. Throws exception if input not valid.
     *
     * @param v String input value
     * @return Primitive value.
     */
    public static double parseDouble(String v) {
        String inval = v.trim();

        // The same special spellings as parseFloat, for doubles.
        if ("INF".equals(inval)) { //$NON-NLS-1$
            return Double.POSITIVE_INFINITY;
        }

        if ("-INF".equals(inval)) { //$NON-NLS-1$
            return Double.NEGATIVE_INFINITY;
        }

        if ("NaN".equals(inval)) { //$NON-NLS-1$
            return Double.NaN;
        }

        try {
            return Double.parseDouble(inval);
        } catch (Exception e) {
            // TODO: specify a URI
            throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is not an xs:double"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Converts the string representation to a decimal. Note that exponent are not allowed for decimals, so use a double to store large numbers.
     *
     * @param v String value
     * @return Primitive value
     */
    public static BigDecimal parseDecimal(String v) {
        // Any 'e' or 'E' is rejected before parsing, because BigDecimal would otherwise accept
        // forms such as "1E3".
        if (v.indexOf('E') != -1 || v.indexOf('e') != -1) {
            throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is not an xs:decimal (may not contain exponent)"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        try {
            return new BigDecimal(v.trim());
        } catch (NumberFormatException nfe) {
            // TODO: specify a URI
            throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is not an xs:decimal"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Approximates the 'preferred' representation of this number. Returns the 'preferred' representation by eliminating trailing zeroes in the mantissa. This method can be used to obtaned normalized (canonical) decimal representations of values that then can be used both for comparisons and storage.
     *
     * @param dec decimal value
     * @return normalized decimal value.
     */
    public static BigDecimal normalizeDecimal(BigDecimal dec) {
        // Drops trailing zeros from the unscaled value, never past the current scale, so integral
        // values keep their digits. 1.2300 (unscaled 12300, scale 4) becomes 1.23 (scale 2), 100
        // (scale 0) stays 100, and 0.000 becomes 0 with scale 0.
        int scale = dec.scale();
        BigInteger unscldv = dec.unscaledValue();

        // count trailing zeros
        int scaleReduct = 0;
        while (scaleReduct < scale && unscldv.mod(BigInteger.TEN).equals(BigInteger.ZERO)) {
            unscldv = unscldv.divide(BigInteger.TEN);
            scaleReduct++;
        }

        if (scaleReduct != 0) {
            // reduceby that number of trailing zeros
            dec = dec.setScale(scale - scaleReduct);
        }
        return dec;
    }

    /**
     * Converts the string representation to a BigInteger; throws an exception if the input is invalid.
     *
     * @param v string value
     * @return BigInteger
     */
    public static BigInteger parseInteger(String v) {
        try {
            return parseBigInteger(v);
        } catch (NumberFormatException e) {
            throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is not an xs:integer"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private static BigInteger parseBigInteger(String v) {
        // remove leading plus
        String v2 = v.trim();
        // Exactly one leading '+' is removed, and a digit must follow it, so "+", "+-24" and "++5"
        // are rejected with FORG0001.
        if (v2.startsWith("+")) { //$NON-NLS-1$
            v2 = v2.substring(1);
            if (v2.length() == 0 || !Character.isDigit(v2.charAt(0))) {
                // "+" or "+-24" is not being regarded as a valid integer
                throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is not an xs:integer"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return new BigInteger(v2);
    }

    /**
     * Removes a leading plus sign, if any, and returns the string value.
     * <p>
     * Used for conversion to plain Java types that note handle the leading plus. All implementing classes of NumberIf may support a unary + (see BigInteger, BigDecimal)
     * <p>
     * The string is trimmed, because Byte.parseByte and friends don't do it.
     *
     * @param value string
     */
    private static String trimAndStripUnaryPlus(String value) {
        // Byte.parseByte, Short.parseShort, Integer.parseInt and Long.parseLong do not trim, so
        // trimming happens here first.
        String retval = value.trim();
        if (retval.startsWith("+")) { //$NON-NLS-1$
            retval = retval.substring(1);
        }
        return retval;
    }

    /**
     * See parseInteger
     */
    public static BigInteger parseNonNegativeInteger(String v) {
        try {
            BigInteger bi = parseBigInteger(v);
            // The range exception is not a NumberFormatException, so it passes through the catch
            // unchanged and keeps its own message.
            if (bi.compareTo(BigInteger.ZERO) < 0) {
                throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is too small for an xs:nonNegativeInteger"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return bi;
        } catch (NumberFormatException e) {
            throw reportNFE(v, "xs:nonNegativeInteger"); //$NON-NLS-1$
        }
    }

    /**
     * See parseInteger
     */
    public static BigInteger parseNegativeInteger(String v) {
        try {
            BigInteger bi = parseBigInteger(v);
            if (bi.compareTo(BigInteger.ZERO) >= 0) {
                throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is too large for an xs:negativeInteger"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return bi;
        } catch (NumberFormatException e) {
            throw reportNFE(v, "xs:negativeInteger"); //$NON-NLS-1$
        }
    }

    /**
     * See parseInteger
     */
    public static BigInteger parseNonPositiveInteger(String v) {
        try {
            BigInteger bi = parseBigInteger(v);
            if (bi.compareTo(BigInteger.ZERO) > 0) {
                throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is too large for an xs:nonPositiveInteger"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return bi;
        } catch (NumberFormatException e) {
            throw reportNFE(v, "xs:nonPositiveInteger"); //$NON-NLS-1$
        }
    }

    /**
     * See parseInteger
     */
    public static BigInteger parsePositiveInteger(String v) {
        try {
            BigInteger bi = parseBigInteger(v);
            if (bi.compareTo(BigInteger.ZERO) <= 0) {
                throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is too small for an xs:positiveInteger"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return bi;
        } catch (NumberFormatException e) {
            throw reportNFE(v, "xs:positiveInteger"); //$NON-NLS-1$
        }
    }

    /**
     * See parseInteger
     */
    public static long parseLong(String v) {
        try {
            return Long.parseLong(trimAndStripUnaryPlus(v));
        } catch (NumberFormatException e) {
            throw reportNFE(v, "xs:long"); //$NON-NLS-1$
        }
    }

    /**
     * See parseInteger
     */
    public static BigInteger parseUnsignedLong(String v) {
        try {
            BigInteger bi = parseBigInteger(v);
            if (bi.compareTo(BigInteger.ZERO) < 0) {
                throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is too small for an xs:unsignedLong"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // 18446744073709551615 is the largest value accepted, inclusive.
            if (bi.compareTo(new BigInteger("18446744073709551615")) == 1) { //$NON-NLS-1$
                throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is too large for an xs:unsignedLong"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return bi;
        } catch (NumberFormatException e) {
            throw reportNFE(v, "xs:unsignedLong"); //$NON-NLS-1$
        }
    }

    /**
     * See parseInteger
     */
    public static int parseInt(String v) {
        try {
            return Integer.parseInt(trimAndStripUnaryPlus(v));
        } catch (NumberFormatException e) {
            throw reportNFE(v, "xs:int"); //$NON-NLS-1$
        }
    }

    /**
     * See parseInteger
     */
    public static BigInteger parseUnsignedInt(String v) {
        try {
            BigInteger bi = parseBigInteger(v);
            // The range 0 to 4294967295 is inclusive at both ends.
            if (bi.compareTo(new BigInteger("0")) < 0 || bi.compareTo(new BigInteger("4294967295")) > 0) { //$NON-NLS-1$ //$NON-NLS-2$
                throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is out of range for an xs:unsignedInt"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return bi;
        } catch (NumberFormatException e) {
            throw reportNFE(v, "xs:unsignedInt"); //$NON-NLS-1$
        }
    }

    /**
     * See parseInteger
     */
    public static int parseShort(String v) {
        try {
            return Short.parseShort(trimAndStripUnaryPlus(v));
        } catch (NumberFormatException e) {
            throw reportNFE(v, "xs:short"); //$NON-NLS-1$
        }
    }

    /**
     * See parseInteger
     */
    public static int parseUnsignedShort(String v) {
        try {
            // Parsed as an int so values such as 70000 reach the range check. Text beyond int
            // range fails in parseInt and is reported through reportNFE.
            int i = Integer.parseInt(trimAndStripUnaryPlus(v));
            if (i < 0 || i > 65535) {
                throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is not an xs:unsignedShort"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return i;
        } catch (NumberFormatException e) {
            throw reportNFE(v, "xs:unsignedShort"); //$NON-NLS-1$
        }
    }

    /**
     * See parseInteger
     */
    public static int parseByte(String v) {
        try {
            return Byte.parseByte(trimAndStripUnaryPlus(v));
        } catch (NumberFormatException e) {
            String type = "xs:byte"; //$NON-NLS-1$
            throw reportNFE(v, type);
        }
    }

    /**
     * See parseInteger
     */
    public static int parseUnsignedByte(String v) {
        try {
            // Parsed as an int so values such as 300 reach the range check instead of failing as a
            // byte parse.
            int i = Integer.parseInt(trimAndStripUnaryPlus(v));
            if (i < 0 || i > 255) {
                throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is not an xs:unsignedByte"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return i;
        } catch (NumberFormatException e) {
            throw reportNFE(v, "xs:unsignedByte"); //$NON-NLS-1$
        }
    }

    private static MinetraXQueryTypeException reportNFE(String v, String type) {
        return new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is not an " + type); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Normalizes a string to match the xs:normalizedString criteria.
     *
     * @param s String
     * @return Normalized value.
     */
    public static String parseNormalizedString(String s) {
        return normalizeWhitespace(s);
    }

    /**
     * Checks a string whether it matches the xs:token criteria.
     *
     * @param s String
     * @return s if it is a valid token
     */
    public static String parseToken(String s) {
        // The token value is the whitespace-normalized form of the input.
        s = normalizeWhitespace(s);

        // the following test corresponds to a negative test of
        // s.replaceAll("\\s", "").equals(s) but then in an optimized way
        if (s.length() == 0 || (s.indexOf('\n') < 0 && s.indexOf('\t') < 0 && s.charAt(0) != ' ' && s.charAt(s.length() - 1) != ' ' && s.indexOf("  ") < 0)) { //$NON-NLS-1$
            return s;
        }

        // TODO: specify a URI
        throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:token"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Checks a string whether it matches the xs:language criteria.
     *
     * @param s String
     * @return s if it is a valid language
     */
    public static String parseLanguage(String s) {
        s = normalizeWhitespace(s);

        if (LANGUAGE_PATTERN.matcher(s).matches()) {
            return s;
        }

        // TODO: specify a URI
        throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:language"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Checks a string whether it matches the xs:NMTOKEN criteria.
     *
     * @param s String
     * @return s if it is a valid NMTOKEN
     */
    public static String parseNMToken(String s) {
        s = normalizeWhitespace(s);

        if (XmlNames.isNmtoken(s, true)) {
            return s;
        }

        // TODO: specify a URI
        throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:NMTOKEN"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Checks a string whether it matches the xs:NMTOKENS criteria.
     *
     * @param s String
     * @return s if it is a valid NMTOKENS
     */
    public static String parseNMTokens(String s, MinetraXQueryCompilerIf.XMLVersion xmlVersion) {
        s = normalizeWhitespace(s);

        // After normalization, tokens are separated by single spaces, so each character only needs
        // to be a name character or a space. An empty string is accepted.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != ' ' && !Lexer.isName(c, xmlVersion)) {
                // TODO: specify a URI
                throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:NMTOKENS"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return s;
    }

    /**
     * Checks a string whether it matches the xs:Name criteria.
     *
     * @param s String
     * @return s if it is a valid Name
     */
    public static String parseName(String s) {
        s = normalizeWhitespace(s);

        if (XmlNames.isName(s, true)) {
            return s;
        }

        // TODO: specify a URI
        throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:Name"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Checks a string whether it matches the xs:NCName criteria.
     *
     * @param s String
     * @return s if it is a valid NCName
     */
    public static String parseNCName(String s) {
        s = normalizeWhitespace(s);
        if (XmlNames.isNCName(s, true)) {
            return s;
        }

        // TODO: specify a URI
        throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:NCName"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Checks a string whether it matches the xs:ID criteria.
     *
     * @param s String
     * @return s if it is a valid ID
     */
    public static String parseID(String s) {
        s = normalizeWhitespace(s);
        // IDs are checked with the NCName rule after normalization.
        if (XmlNames.isNCName(s, true)) {
            return s;
        }

        // TODO: specify a URI
        throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:ID"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Checks a string whether it matches the xs:IDRef criteria.
     *
     * @param s String
     * @return s if it is a valid IDRef
     */
    public static String parseIDRef(String s) {
        s = normalizeWhitespace(s);
        // IDREF values are checked with the NCName rule after normalization.
        if (XmlNames.isNCName(s, true)) {
            return s;
        }

        // TODO: specify a URI
        throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:IDRef"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Checks a string whether it matches the xs:IDREFS criteria.
     *
     * @param s String
     * @return s if it is a valid IDREFS
     */
    public static String parseIDRefs(String s, MinetraXQueryCompilerIf.XMLVersion xmlVersion) {
        s = normalizeWhitespace(s);
        int i = 0;
        int length = s.length();
        // Checks each space-separated token in turn. The first character must be a name-start
        // character other than ':', and the following characters must be name characters up to the
        // next space. For "a bc", 'a' passes, the space moves i to 2, 'b' starts the next token
        // and 'c' ends the loop. An empty string passes.
        while (i < length) {
            char c = s.charAt(i);
            if (!Lexer.isNameStart(c, xmlVersion) || c == ':') {
                // TODO: specify a URI
                throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:IDREFS"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // A one-character last token has no remainder to scan.
            if (i + 1 == length) {
                break;
            }
            for (int j = i + 1; j < length; j++) {
                c = s.charAt(j);
                if (!Lexer.isName(c, xmlVersion) && c != ' ') {
                    // TODO: specify a URI
                    throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:IDREFS"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                i = j + 1;
                if (c == ' ') {
                    break;
                }
            }
        }
        return s;
    }

    /**
     * Checks a string whether it matches the xs:ENTITY criteria.
     *
     * @param s String
     * @return s if it is a valid ENTITY
     */
    public static String parseEntity(String s) {
        s = normalizeWhitespace(s);
        // ENTITY values are checked with the NCName rule after normalization.
        if (XmlNames.isNCName(s, true)) {
            return s;
        }

        // TODO: specify a URI
        throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:ENTITY"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Checks a string whether it matches the xs:ENTITIES criteria.
     *
     * @param s String
     * @param xmlVersion document XMLVersion
     * @return s if it is a valid ENTITIES
     */
    public static String parseEntities(String s, MinetraXQueryCompilerIf.XMLVersion xmlVersion) {
        s = normalizeWhitespace(s);
        int length = s.length();
        int i = 0;
        // The token walk follows the same rules as parseIDRefs.
        while (i < length) {
            char c = s.charAt(i);
            if (!Lexer.isNameStart(c, xmlVersion) || c == ':') {
                // TODO: specify a URI
                throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:ENTITIES"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (i + 1 == length) {
                break;
            }
            for (int j = i + 1; j < length; j++) {
                c = s.charAt(j);
                if (!Lexer.isName(c, xmlVersion) && c != ' ') {
                    // TODO: specify a URI
                    throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:ENTITIES"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                i = j + 1;
                if (c == ' ') {
                    break;
                }
            }
        }
        return s;
    }

    /**
     * Maps the collation URI to a StringCollator object. If the supplied URI is null, it will assume the default collation is to be used.
     *
     * @param info           input
     * @param uri            collation string
     * @param context        XQuery context
     * @return string collator or default collator
     */
    public static StringCollator getCollator(XQueryStackTraceElement info, XQueryValueIf uri, QueryContext2 context) {
        // A missing URI means the static context's default collation. Any other value must have
        // one of the two accepted types or XPTY0004 is raised.
        if (uri == null) {
            return getCollator(info, (String) null, context);
        } else if (uri.getNodeType() != MinetraXQueryValueIf.STRING && uri.getNodeType() != MinetraXQueryValueIf.ANY_URI) {
            throw new MinetraXQueryTypeException(info, "XPTY0004", "Collations have to be of type xs:anyURI"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return getCollator(info, uri.asString(), context);
    }

    /**
     * Returns the collator for the supplied collation string, or default collator if null.
     *
     * @param info           input
     * @param collation      collation string
     * @param context        XQuery context
     * @return string collator or default collator
     */
    public static StringCollator getCollator(XQueryStackTraceElement info, String collation, QueryContext2 context) {
        if (collation == null) {
            return getCollator(info, context.getStaticContext().getDefaultCollationURI(), context);
        } else if (UNICODE_CODEPOINT_COLLATION.equals(collation)) {
            return UnicodeCodepointCollator.getInstance();
        } else if ("default".equals(collation)) { //$NON-NLS-1$
            return UnicodeUTF16Collator.getInstance();
        } else {
            return ICUCollator.getCollator(info, collation);
        }
    }

    public static String formatScientificNumber(float f) {
        float abs = Math.abs(f);
        // Magnitudes from 0.001 up to but not including 1e7 use the pattern. Zero, smaller or
        // larger values, NaN and infinities fall back to Float.toString.
        if (abs >= 0.001f && abs < 10000000.0f) {
            return ((DecimalFormat) SCIENTIFIC_FLOAT_FMT.clone()).format(f);
        }
        return Float.toString(f);
    }

    public static String formatScientificNumber(double d) {
        double abs = Math.abs(d);
        // The lower bound lies slightly above 0.001, so a double exactly 0.001 falls back to
        // Double.toString, as do zero, NaN and infinities.
        if (abs >= 0.0010000000474974513 && abs < 10000000.0) {
            return ((DecimalFormat) SCIENTIFIC_FMT.clone()).format(d);
        }
        return Double.toString(d);
    }

    public static String formatPlainNumber(BigDecimal dec) {
        return ((DecimalFormat) PLAIN_FMT.clone()).format(dec);
    }

    /**
     * Formats a white space normalized string
     *
     * @param inval string value
     * @return string
     */
    public static String normalizeWhitespace(String inval) {
        // Runs of whitespace, as Character.isWhitespace defines it, collapse to one space, and
        // leading and trailing whitespace are dropped. "  a \t\n b  " gives "a b", and an
        // all-whitespace input gives "".
        int inlen = inval.length();
        StringBuilder outval = new StringBuilder();
        boolean atStart = true;
        boolean space = true;
        for (int i = 0; i < inlen; i++) {
            char c = inval.charAt(i);
            if (Character.isWhitespace(c)) {
                space = true;
            } else {
                // The pending separator is written only before the next non-space character, which
                // is why trailing whitespace never reaches the output.
                if (space && !atStart) {
                    outval.append(' ');
                }
                outval.append(c);
                atStart = false;
                space = false;
            }
        }
        return outval.toString();
    }

    /**
     * Tests deep equality of two values. Nodes are compared structurally, atomic values with the given collator; two NaN numbers are considered equal.
     *
     * @param value1         Value 1
     * @param value2         Value 2
     * @param collator       Collator
     * @return True if both values (nodes) are deeply equal.
     */
    public static boolean deepEqual(XQueryValueIf value1, XQueryValueIf value2, StringCollator collator) {
        if (value1 == null) {
            return value2 == null;
        } else if (value2 == null) {
            return false;
        } else if (value1.isNode()) {
            if (!value2.isNode()) {
                return false;
            }
            return deepEqual(value1.asNode(), value2.asNode());
        } else {
            if (value2.isNode()) {
                return false;
            }
            // NaN never compares equal to itself, so two NaN numbers are matched here before
            // compare is called.
            if (value1.isNumber() && value1.asNumber().isNaN() && value2.isNumber() && value2.asNumber().isNaN()) {
                return true;
            }

            // Atomic values are equal only when compare with the given collator returns 0. A node
            // never equals an atomic value.
            if (value1.compare(value2, collator) == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tests 'deep equality' of two nodes. Two elements are considered equal if they have the same type, the same name and the same attributes and children (using the same definition recursively).
     *
     * @param node1          XML node
     * @param node2          XML node
     * @return True if both nodes are 'deeply the same'.
     */
    private static boolean deepEqual(DomNode node1, DomNode node2) {
        // Unlike the value overload, a null on either side, even both, counts as unequal.
        if (node1 == null || node2 == null) {
            return false;
        }

        if (node1.getNodeType() != node2.getNodeType()) {
            return false;
        }

        switch (node1.getNodeType()) {
            case MinetraNodeIf.TEXT_NODE:
            case MinetraNodeIf.COMMENT_NODE:
                return (node1.getNodeValue().equals(node2.getNodeValue()));
            case MinetraNodeIf.DOCUMENT_NODE:
                return deepEqualChildSeq(node1, node2);
            case MinetraNodeIf.ELEMENT_NODE:
                // Names are compared as the strings getNodeName returns, so they must match
                // exactly.
                if (!node1.getNodeName().equals(node2.getNodeName())) {
                    return false;
                }

                // check the attributes
                MinetraNamedNodeMapIf attrMap1 = node1.getAttributes();
                MinetraNamedNodeMapIf attrMap2 = node2.getAttributes();
                if (attrMap1.getLength() != attrMap2.getLength()) {
                    return false;
                }
                // Attributes are looked up by name, so their order does not matter. Values are
                // compared as plain strings. With equal counts, each attribute of node1 finding a
                // match means the sets are the same.
                for (int i = attrMap1.getLength() - 1; i >= 0; i--) {
                    MinetraNodeIf item1 = attrMap1.item(i);
                    MinetraNodeIf item2 = attrMap2.getNamedItem(item1.getNodeName());
                    if (item2 == null || !item1.getNodeValue().equals(item2.getNodeValue())) {
                        return false;
                    }
                }

                // check PSVI information
                if (node1.matchesType(MinetraXQueryValueIf.ANY_SIMPLE_TYPE)) {
                    if (!node2.matchesType(MinetraXQueryValueIf.ANY_SIMPLE_TYPE)) {
                        return false;
                    }
                    if (node1.getNodeType() != node2.getNodeType()) {
                        return false;
                    }
                } else if (node2.matchesType(MinetraXQueryValueIf.ANY_SIMPLE_TYPE)) {
                    return false;
                }

                return deepEqualChildSeq(node1, node2);
            case MinetraNodeIf.ATTRIBUTE_NODE:
                if (!node1.getNodeName().equals(node2.getNodeName())) {
                    return false;
                }
                return (node1.getNodeValue().equals(node2.getNodeValue()));
            case MinetraNodeIf.PROCESSING_INSTRUCTION_NODE:
                if (!node1.getNodeName().equals(node2.getNodeName())) {
                    return false;
                }
                return (node1.getNodeValue().equals(node2.getNodeValue()));
            // Any other node kinds are equal once their node types agree.
            default:
                return true;
        }
    }

    /**
     * Tests the childs of two nodes on 'deep equality'.
     *
     * @param node1          XML node
     * @param node2          XML node
     * @return True if both nodes are 'deeply the same'.
     */
    private static boolean deepEqualChildSeq(DomNode node1, DomNode node2) {
        // Identical nodes are equal without walking their children.
        if ((node1 == node2) || node1.isSameNode(node2)) {
            return true;
        }
        // Both iterators move forward together. Only element and text children are compared, in
        // document order. Comments, processing instructions and other child kinds are skipped on
        // both sides.
        IterableIterator<? extends DomNode> iterator1 = node1.getChildren();
        IterableIterator<? extends DomNode> iterator2 = node2.getChildren();
        for (DomNode child1 : iterator1) {
            short type1 = child1.getNodeType();
            if (type1 == MinetraNodeIf.ELEMENT_NODE || type1 == MinetraNodeIf.TEXT_NODE) {
                boolean matched = false;
                // Advances iterator2 past skipped kinds up to the next element or text child,
                // which must deep-equal child1.
                while (iterator2.hasNext()) {
                    DomNode child2 = iterator2.next();
                    short type2 = child2.getNodeType();
                    if (type2 == MinetraNodeIf.ELEMENT_NODE || type2 == MinetraNodeIf.TEXT_NODE) {
                        if (!deepEqual(child1, child2)) {
                            return false;
                        } else {
                            matched = true;
                            break;
                        }
                    }
                }
                // node2 ran out of relevant children before node1
                if (!matched) {
                    return false;
                }
            }
        }
        // Whatever is left in iterator2 must hold no further element or text child, or node2 has
        // more content than node1.
        for (DomNode child2 : iterator2) {
            short type2 = child2.getNodeType();
            if (type2 == MinetraNodeIf.ELEMENT_NODE || type2 == MinetraNodeIf.TEXT_NODE) {
                return false;
            }
        }
        return true;
    }
}
