package com.minetra.xquery;

import com.minetra.dom.DomConfigParameters;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraNamedNodeMapIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.XmlNameValidator;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_5_13.IcuCollation;
import com.minetra.xDB_10_5_11.Collation;
import com.minetra.xDB_10_5_11.CodePointCollation;
import com.minetra.xDB_10_5_11.CodeUnitCollation;
import com.minetra.xDB_10_5_11.AbstractDateTime;
import com.minetra.xDB_10_5_11.DayTimeDuration;
import com.minetra.xDB_10_5_11.TimeValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.XQueryLexerBase;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Node;

/**
 * TypeConverter contains static utility methods for checking types, converting strings to numbers and
 * other miscellaneous data.
 */
public final class TypeConverter
{
	/**
	 * Locale.US forces '.' as the decimal separator, whatever the default locale is. INF and NaN
	 * are the XML Schema spellings used when these formats print special values.
	 */
	private static final DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols(Locale.US);
	static
	{
		decimalSymbols.setInfinity("INF");
		decimalSymbols.setNaN("NaN");
	}
	/**
	 * The mantissa always has at least one fraction digit and an exponent, so 1.5 prints as
	 * "1.5E0".
	 */
	private static final DecimalFormat doubleFormat = new DecimalFormat("0.0#################E0", decimalSymbols);
	private static final DecimalFormat floatFormat = new DecimalFormat("0.0#######E0#", decimalSymbols);
	private static final DecimalFormat decimalFormat;
	static
	{
		// Up to 22 fraction digits and never an exponent, so 1.50 prints as "1.5" and 3 prints as
		// "3".
		decimalFormat = new DecimalFormat("0.######################", decimalSymbols);
	}
	/**
	 * constant for codepoint collation
	 */
	public static final String CODEPOINT_COLLATION_URI = "http://www.w3.org/2005/xpath-functions/collation/codepoint";
	/**
	 * A primary subtag of 1 to 8 letters, then any number of subtags of 1 to 8 letters or digits,
	 * such as "en-US". An 11-letter primary subtag does not match.
	 */
	private static final Pattern languagePattern = Pattern.compile("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*");

	private TypeConverter()
	{
	}

	/**
	 * Parses the specified string and returns the corresponding XML Schema boolean value.
	 */
	public static boolean parseBoolean(String v)
	{
		String inval = v.trim();
		if (inval.equalsIgnoreCase("TRUE") || inval.equals("1"))
			return true;
		else if (inval.equalsIgnoreCase("FALSE") || inval.equals("0"))
			return false;
		else
			throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + inval + "\" is not an xs:boolean");
	}

	/**
	 * Parses the specified string and returns the corresponding XML Schema single precision floating point value.
	 */
	public static float parseFloat(String v)
	{
		String inval = v.trim();
		// Float.parseFloat does not accept the XML Schema spellings INF and -INF, so the special
		// values are matched first.
		if ("INF".equals(inval))
			return Float.POSITIVE_INFINITY;
		else if ("-INF".equals(inval))
			return Float.NEGATIVE_INFINITY;
		else if ("NaN".equals(inval))
			return Float.NaN;
		try
		{
			return Float.parseFloat(inval);
		}
		catch (Exception e)
		{
			throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is not an xs:float");
		}
	}

	/**
	 * Parses the specified string and returns the corresponding xs:double value.
	 */
	public static double parseDouble(String v)
	{
		String inval = v.trim();

		// Double.parseDouble does not accept INF and -INF, so the special values are matched
		// first.
		if ("INF".equals(inval))
			return Double.POSITIVE_INFINITY;
		else if ("-INF".equals(inval))
			return Double.NEGATIVE_INFINITY;
		else if ("NaN".equals(inval))
			return Double.NaN;
		try
		{
			return Double.parseDouble(inval);
		}
		catch (Exception e)
		{
			throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is not an xs:double");
		}
	}

	/**
	 * Parses the specified string and returns the corresponding xs:decimal value.
	 */
	public static BigDecimal parseDecimal(String v)
	{
		// BigDecimal would accept "1E3", so any exponent is rejected before parsing.
		if ((v.indexOf('E') > -1) || (v.indexOf('e') > -1))
			throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is not an xs:decimal (may not contain exponent)");
		try
		{
			return new BigDecimal(v.trim());
		}
		catch (NumberFormatException e)
		{
			throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is not an xs:decimal");
		}
	}

	/**
	 * Returns the same value with the smallest scale. For example, 1.500 becomes 1.5, and 100
	 * becomes 1E+2 (scale -2).
	 */
	public static BigDecimal stripTrailingZeros(BigDecimal dec)
	{
		return dec.stripTrailingZeros();
	}

	/**
	 * Parses the specified string and returns the corresponding xs:integer value.
	 */
	public static BigInteger parseInteger(String v)
	{
		try
		{
			return parseBigInteger(v);
		}
		catch (NumberFormatException e)
		{
			throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is not an xs:integer");
		}
	}

	/**
	 * Allow '+' signs.
	 */
	private static BigInteger parseBigInteger(String v)
	{
		String v2 = v.trim();
		// A digit must follow the '+'. This rejects "+", "++5" and "+-5" instead of letting them
		// parse.
		if (v2.startsWith("+"))
		{
			v2 = v2.substring(1);
			if ((v2.length() == 0) || !Character.isDigit(v2.charAt(0)))
			{
				throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is not an xs:integer");
			}
		}
		return new BigInteger(v2);
	}

	/**
	 * Allow '+' signs. Unfortunately not supported by primitive types.
	 */
	private static String trimPlusSign(String value)
	{
		// Trims the value and removes one leading '+'. Range errors from the primitive parsers
		// still surface as NumberFormatException and become FORG0001.
		String retval = value.trim();
		if (retval.startsWith("+"))
			retval = retval.substring(1);
		return retval;
	}

	/**
	 * Parses the specified string and returns the corresponding xs:nonNegativeInteger value.
	 */
	public static BigInteger parseNonNegativeInteger(String v)
	{
		try
		{
			BigInteger bi = parseBigInteger(v);

			if (bi.compareTo(BigInteger.ZERO) < 0)
				throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is too small for an xs:nonNegativeInteger");
			else
				return bi;
		}
		catch (NumberFormatException e)
		{
			throw typeException(v, "xs:nonNegativeInteger");
		}
	}

	/**
	 * Parses the specified string and returns the corresponding xs:negativeInteger value.
	 */
	public static BigInteger parseNegativeInteger(String v)
	{
		try
		{
			BigInteger bi = parseBigInteger(v);

			if (bi.compareTo(BigInteger.ZERO) >= 0)
				throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is too large for an xs:negativeInteger");
			else
				return bi;
		}
		catch (NumberFormatException e)
		{
			throw typeException(v, "xs:negativeInteger");
		}
	}

	/**
	 * Parses the specified string and returns the corresponding xs:nonPositiveInteger value.
	 */
	public static BigInteger parseNonPositiveInteger(String v)
	{
		try
		{
			BigInteger bi = parseBigInteger(v);

			if (bi.compareTo(BigInteger.ZERO) > 0)
				throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is too large for an xs:nonPositiveInteger");
			else
				return bi;
		}
		catch (NumberFormatException e)
		{
			throw typeException(v, "xs:nonPositiveInteger");
		}
	}

	/**
	 * Parses the specified string and returns the corresponding xs:positiveInteger value.
	 */
	public static BigInteger parsePositiveInteger(String v)
	{
		try
		{
			BigInteger bi = parseBigInteger(v);
			if (bi.compareTo(BigInteger.ZERO) <= 0)
				throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is too small for an xs:positiveInteger");
			else
				return bi;
		}
		catch (NumberFormatException e)
		{
			throw typeException(v, "xs:positiveInteger");
		}
	}

	/**
	 * Parses the specified string and returns the corresponding xs:long value.
	 */
	public static long parseLong(String v)
	{
		try
		{
			return Long.parseLong(trimPlusSign(v));
		}
		catch (NumberFormatException e)
		{
			throw typeException(v, "xs:long");
		}
	}

	/**
	 * Parses the specified string and returns the corresponding xs:unsignedLong value.
	 */
	public static BigInteger parseUnsignedLong(String v)
	{
		try
		{
			BigInteger bi = parseBigInteger(v);

			if (bi.compareTo(BigInteger.ZERO) < 0)
				throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is too small for an xs:unsignedLong");
			else if (bi.compareTo(new BigInteger("18446744073709551615")) == 1)
				throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is too large for an xs:unsignedLong");
			else
				return bi;
		}
		catch (NumberFormatException e)
		{
			throw typeException(v, "xs:unsignedLong");
		}
	}

	/**
	 * Parses the specific string and returns the corresponding xs:int value.
	 */
	public static int parseInt(String v)
	{
		try
		{
			return Integer.parseInt(trimPlusSign(v));
		}
		catch (NumberFormatException e)
		{
			throw typeException(v, "xs:int");
		}
	}
	
	/**
	 * Parses the specified string and returns the corresponding xs:unsignedInt value.
	 */
	public static BigInteger parseUnsignedInt(String v)
	{
		try
		{
			BigInteger bi = parseBigInteger(v);

			// 4294967295 is 2^32 - 1. A BigInteger is returned because the upper part of this
			// range does not fit in an int.
			if (bi.compareTo(new BigInteger("0")) < 0 || bi.compareTo(new BigInteger("4294967295")) > 0)
				throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is out of range for an xs:unsignedInt");
			else
				return bi;
		}
		catch (NumberFormatException e)
		{
			throw typeException(v, "xs:unsignedInt");
		}
	}

	/**
	 * Parses the specified string and returns the corresponding xs:short value.
	 */
	public static int parseShort(String v)
	{
		try
		{
			// Short.parseShort rejects values outside -32768 to 32767, and those are reported as
			// FORG0001.
			return Short.parseShort(trimPlusSign(v));
		}
		catch (NumberFormatException e)
		{
			throw typeException(v, "xs:short");
		}
	}

	/**
	 * Parses the specified string and returns the corresponding xs:unsignedShort value.
	 */
	public static int parseUnsignedShort(String v)
	{
		try
		{
			int i = Integer.parseInt(trimPlusSign(v));

			// Accepts the range 0 to 65535. Parsing as int first lets values up to the int range
			// reach this check.
			if (i < 0 || i > 65535)
				throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is not an xs:unsignedShort");
			else
				return i;
		}
		catch (NumberFormatException e)
		{
			throw typeException(v, "xs:unsignedShort");
		}
	}

	/**
	 * Parses the specified string and returns the corresponding xs:byte value.
	 */
	public static int parseByte(String v)
	{
		try
		{
			return Byte.parseByte(trimPlusSign(v));
		}
		catch (NumberFormatException e)
		{
		    String type = "xs:byte";
			throw typeException(v, type);
		}
	}

	/**
	 * Parses the specified string and returns the corresponding xs:unsignedByte value.
	 */
	public static int parseUnsignedByte(String v)
	{
		try
		{
			int i = Integer.parseInt(trimPlusSign(v));

			// Accepts the range 0 to 255.
			if (i < 0 || i > 255)
				throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is not an xs:unsignedByte");
			else
				return i;
		}
		catch (NumberFormatException e)
		{
			throw typeException(v, "xs:unsignedByte");
		}
	}

	private static MinetraXQueryTypeException typeException(String v, String type)
	{
		return new MinetraXQueryTypeException(null, "FORG0001", "\"" + v + "\" is not an " + type);
	}

	/**
	 * Parses the specified string and returns the corresponding xs:string value.
	 */
	public static String parseString(String s)
	{
		return normalizeSpace(s);
	}

	/**
	 * Parses the specified string and returns the corresponding xs:token value.
	 */
	public static String parseToken(String s)
	{
		s = normalizeSpace(s);

		// An empty string, which includes all-whitespace input after normalization, is a valid
		// token.
		if (s.length() == 0)
			return s;
		if (s.indexOf('\n') < 0 && s.indexOf('\t') < 0 && s.charAt(0) != ' ' && s.charAt(s.length() - 1) != ' '
				&& s.indexOf("  ") < 0)
			return s;

		throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:token");
	}

	/**
	 * Parses the specified string and returns the corresponding xs:language value.
	 */
	public static String parseLanguage(String s)
	{
		s = normalizeSpace(s);
		if (!languagePattern.matcher(s).matches())
		{
			throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:language");
		}
		else
		{
			return s;
		}
	}

	/**
	 * Parses the specified string and returns the corresponding xs:NMTOKEN value.
	 */
	public static String parseNMTOKEN(String s)
	{
		s = normalizeSpace(s);
		if (!XmlNameValidator.isValidNmtoken(s, true))
			throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:NMTOKEN");
		else
			return s;

	}

	/**
	 * Parses the specified string and returns the corresponding xs:NMTOKENS value.
	 */
	public static String parseNMTOKENS(String s, MinetraXQueryCompilerIf.XMLVersion xmlVersion)
	{
		s = normalizeSpace(s);
		// Tokens are separated by the single spaces left after normalization, and every other
		// character must be a name character. An empty string passes.
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c != ' ')
			{
				if (!XQueryLexerBase.isXmlNameChar(c, xmlVersion))
				{
					throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:NMTOKENS");
				}
			}
		}

		return s;
	}

	/**
	 * Parses the specified string and returns the corresponding xs:Name value.
	 */
	public static String parseName(String s)
	{
		s = normalizeSpace(s);
		if (!XmlNameValidator.isValidName(s, true))
			throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:Name");
		else
			return s;
	}

	/**
	 * Parses the specified string and returns the corresponding xs:NCName value.
	 */
	public static String parseNCName(String s)
	{
		s = normalizeSpace(s);
		if (XmlNameValidator.isValidNCName(s, true))
			return s;
		else
			throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:NCName");
	}

	/**
	 * Parses the specified string and returns the corresponding xs:ID value.
	 */
	public static String parseID(String s)
	{
		s = normalizeSpace(s);
		if (XmlNameValidator.isValidNCName(s, true))
			return s;
		else
			throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:ID");
	}

	/**
	 * Parses the specified string and returns the corresponding xs:IDREF value.
	 */
	public static String parseIDREF(String s)
	{
		s = normalizeSpace(s);
		if (XmlNameValidator.isValidNCName(s, true))
			return s;
		else
			throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:IDRef");
	}

	/**
	 * Parses the specified string and returns the corresponding xs:IDREFS value.
	 */
	public static String parseIDREFS(String s, MinetraXQueryCompilerIf.XMLVersion xmlVersion)
	{
		s = normalizeSpace(s);
		int i = 0;
		int length = s.length();
		while (i < length)
		{
			char c = s.charAt(i);
			// Each token must begin with a name-start character other than ':'. The inner loop
			// consumes name characters up to and including the next space, leaving i at the start
			// of the following token.
			if (XQueryLexerBase.isXmlNameStartChar(c, xmlVersion) && c != ':')
			{
				if (i + 1 == length)
				{
					break;
				}

				for (int j = i + 1; j < length; j++)
				{
					c = s.charAt(j);
					if (XQueryLexerBase.isXmlNameChar(c, xmlVersion) || c == ' ')
					{
						i = j + 1;
						if (c == ' ')
						{
							break;
						}
					}
					else
					{
						throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:IDREFS");
					}
				}
			}
			else
			{
				throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:IDREFS");
			}
		}

		return s;
	}

	/**
	 * Parses the specified string and returns the corresponding xs:ENTITY value.
	 */
	public static String parseENTITY(String s)
	{
		s = normalizeSpace(s);
		if (XmlNameValidator.isValidNCName(s, true))
			return s;
		else
			throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:ENTITY");
	}

	/**
	 * Parses the specified string and returns the corresponding xs:ENTITIES value.
	 */
	public static String parseENTITIES(String s, MinetraXQueryCompilerIf.XMLVersion xmlVersion)
	{
		s = normalizeSpace(s);
		int len = s.length();
		for (int i = 0; i < len;)
		{
			char c = s.charAt(i);
			// Each token must begin with a name-start character other than ':'. The inner loop
			// consumes name characters through the next space, leaving i at the next token.
			if (XQueryLexerBase.isXmlNameStartChar(c, xmlVersion) && c != ':')
			{
				if (i + 1 >= len)
				{
					break;
				}

				for (int j = i + 1; j < len; j++)
				{
					c = s.charAt(j);
					if (!XQueryLexerBase.isXmlNameChar(c, xmlVersion) && c != ' ')
					{
						throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:ENTITIES");
					}
					else
					{
						i = j + 1;
						if (c == ' ')
						{
							break;
						}
					}
				}
			}
			else
			{
				throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s + "\" is not an xs:ENTITIES");
			}
		}

		return s;
	}

	/**
	 * Returns the collator for the specified collation URI, or the default collation if no URI is given.
	 */
	public static Collation getCollation(XQueryStackTraceElement info, XQueryValue uri, QueryContext2 context)
	{
		// With no URI, the static context's default collation applies.
		if (uri == null)
			return context.getStaticContext().getDefaultCollation();

		// Only values with these two node types are accepted as collation URIs; anything else
		// raises XPTY0004.
		if (uri.getNodeType() != MinetraXQueryValueIf.STRING && uri.getNodeType() != MinetraXQueryValueIf.ANY_URI)
			throw new MinetraXQueryTypeException(info, "XPTY0004", "Collations have to be of type xs:anyURI");

		String collation = uri.asString();
		return getCollationByName(info, collation, context);
	}

	public static Collation getCollationByName(XQueryStackTraceElement info, String collation, QueryContext2 context)
	{
		if (collation == null)
			return context.getStaticContext().getDefaultCollation();
		// The codepoint URI and the name "default" are handled before the resolver is consulted.
		if (CODEPOINT_COLLATION_URI.equals(collation))
			return CodePointCollation.getInstance();
		if ("default".equals(collation))
			return CodeUnitCollation.getInstance();
		return IcuCollation.getInstance(info, collation);
	}

	/**
	 * Converts the specified float to a string.
	 */
	public static String floatToXPathString(float f)
	{
		// NaN and the infinities fail this range test, as do very small and very large magnitudes,
		// so they go to Float.toString.
		float abs = Math.abs(f);
		if (abs >= 0.001f && abs < 10000000f)
			return ((DecimalFormat) floatFormat.clone()).format(f);
		else
			return Float.toString(f);
	}

	/**
	 * Converts the specified double to a string.
	 */
	public static String doubleToXPathString(double d)
	{
		// NaN and the infinities fail this range test and go to Double.toString.
		double abs = Math.abs(d);
		if (abs >= 0.001f && abs < 10000000d)
			return ((DecimalFormat) doubleFormat.clone()).format(d);
		else
			return Double.toString(d);
	}

	/**
	 * Converts the specified decimal to a string with up to 22 fraction digits, with no exponent.
	 */
	public static String decimalToString(BigDecimal dec)
	{
		return ((DecimalFormat) decimalFormat.clone()).format(dec);
	}

	/**
	 * Replaces all whitespace sequences with a single space character. Leading and trailing whitespace is removed.
	 */
	public static String normalizeSpace(String inval)
	{
		// Starting with space = true but atStart = true drops leading whitespace. Trailing
		// whitespace only sets the flag, so nothing is appended after the last character. For
		// example, "  a \t b  " becomes "a b", and an all-whitespace string becomes "".
		int inlen = inval.length();
		StringBuilder outval = new StringBuilder();
		char c;
		boolean atStart = true;
		boolean space = true;
		for (int i = 0; i < inlen; i++)
		{
			c = inval.charAt(i);
			if (Character.isWhitespace(c))
				space = true;
			else
			{
				if (space && !atStart)  // do not append a space at the very start, and never append several spaces
					outval.append(' ');
				outval.append(c);
				atStart = false;
				space = false;
			}
		}
		return outval.toString();
	}

	/**
	 * Checks deep equality between two values.
	 */
	public static boolean deepEqual(XQueryValue value1, XQueryValue value2, Collation collator)
	{
		// Two nulls are equal; exactly one null is not.
		if (value1 == null)
			return value2 == null;
		if (value2 == null)
			return false;

		if (value1.isNode())
		{
			if (!value2.isNode())
				return false;
			return nodesEqual(value1.getDomNode(), value2.getDomNode());
		}
		else if (value2.isNode())
		{
			return false;
		}
		else
		{
			// check for NANs
			if (value1.isNumber() && value1.toNumericValue().isNaN() && value2.isNumber() && value2.toNumericValue().isNaN()
					|| value1.compareValues(value2, collator) == 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks deep equality between two XML nodes.
	 */
	private static boolean nodesEqual(DomNode node1, DomNode node2)
	{
		if (node1 == null || node2 == null)
			return false;

		if (node1.getNodeType() != node2.getNodeType())
			return false;

		switch (node1.getNodeType())
		{
		case Node.ATTRIBUTE_NODE:
			if (!node1.getNodeName().equals(node2.getNodeName()))
				return false;

			return node1.getNodeValue().equals(node2.getNodeValue());

		case Node.TEXT_NODE:
		case Node.COMMENT_NODE:
			return node1.getNodeValue().equals(node2.getNodeValue());

		case Node.DOCUMENT_NODE:
			return childrenEqual(node1, node2);

		case Node.ELEMENT_NODE:
			if (!node1.getNodeName().equals(node2.getNodeName()))
				return false;

			MinetraNamedNodeMapIf attrMap1 = node1.getAttributes();
			MinetraNamedNodeMapIf attrMap2 = node2.getAttributes();

			if (attrMap1.getLength() != attrMap2.getLength())
				return false;

			// Attributes are matched by name, not by position, so attribute order does not matter.
			// The length check above ensures no extra attribute on node2 goes unnoticed.
			for (int i = attrMap1.getLength() - 1; i >= 0; i--)
			{
				MinetraNodeIf item1 = attrMap1.item(i);
				MinetraNodeIf item2 = attrMap2.getNamedItem(item1.getNodeName());
				if (item2 == null || !item1.getNodeValue().equals(item2.getNodeValue()))
					return false;
			}

			if (node1.isKindOf(MinetraXQueryValueIf.ANY_SIMPLE_TYPE))
			{
				if (!node2.isKindOf(MinetraXQueryValueIf.ANY_SIMPLE_TYPE))
					return false;
				if (node1.getNodeType() != node2.getNodeType())
					return false;
			}
			else if (node2.isKindOf(MinetraXQueryValueIf.ANY_SIMPLE_TYPE))
			{
				return false;
			}

			return childrenEqual(node1, node2);

		case Node.PROCESSING_INSTRUCTION_NODE:
			if (!node1.getNodeName().equals(node2.getNodeName()))
				return false;

			return node1.getNodeValue().equals(node2.getNodeValue());

		// Any other node type is equal once the node types match.
		default:
			return true;
		}
	}

	/**
	 * Only element and text children take part; comments and processing instructions are skipped
	 * on both sides. iterator2 is shared across the outer loop, so each significant child of node1
	 * is compared with the next significant child of node2, in document order.
	 */
	private static boolean childrenEqual(DomNode node1, DomNode node2)
	{
		// Identity shortcuts; a node is equal to itself without walking its children.
		if (node1 == node2)
			return true;

		if (node1.isSameNode(node2))  // shortcut
			return true;

		IterableIterator<? extends DomNode> iterator1 = node1.getChildren();
		IterableIterator<? extends DomNode> iterator2 = node2.getChildren();
		for (DomNode child1 : iterator1)
		{
			if (child1.getNodeType() != Node.ELEMENT_NODE && child1.getNodeType() != Node.TEXT_NODE)
				continue;
            
			boolean matched = false;
			for (DomNode child2 : iterator2)
			{
				if (child2.getNodeType() != Node.ELEMENT_NODE && child2.getNodeType() != Node.TEXT_NODE)
					continue;
                
				if (!nodesEqual(child1, child2))
					return false;
                
				matched = true;
				break;
			}
			// node2 ran out of element and text children before node1
			if (!matched)
				return false;
		}

		// Whatever remains in iterator2 was never paired; one more element or text child there
		// makes the nodes unequal.
		for (DomNode child2 : iterator2)
		{
			if (child2.getNodeType() != Node.ELEMENT_NODE && child2.getNodeType() != Node.TEXT_NODE)
				continue;
			else
				return false;
		}

		return true;
	}

	/**
	 * When value1's data model type is 338, both values are cast to TimeValue, so value2 must then
	 * be a TimeValue as well.
	 */
	public static int compareDateTimes(QueryContext2 context, ExprInfo info, XQueryValue value1, XQueryValue value2)
	{
		AbstractDateTime aValue1 = value1.toAbstractDateTime();
		AbstractDateTime aValue2 = value2.toAbstractDateTime();
		if (value1.getDataModelType() == MinetraXQueryValueIf.TIME)
		{
			aValue1 = ((TimeValue) aValue1).toDateTime();
			aValue2 = ((TimeValue) aValue2).toDateTime();
		}
		// If exactly one side carries a timezone, the other gets the implicit timezone so both are
		// comparable. If both or neither have one, they are compared as they are.
		if (aValue1.isTimeZoneSpecified() && !aValue2.isTimeZoneSpecified())
		{
			aValue2 = (AbstractDateTime) adjustToImplicitTimeZone(context, info, aValue2);
		}
		else if (!aValue1.isTimeZoneSpecified() && aValue2.isTimeZoneSpecified())
		{
			aValue1 = (AbstractDateTime) adjustToImplicitTimeZone(context, info, aValue1);
		}
		return aValue1.compareValues(aValue2, null);
	}

	private static XQueryValue adjustToImplicitTimeZone(QueryContext2 context, ExprInfo info, XQueryValue value)
	{
		String implicitTimeZone = info.getSettings().getImplicitTimeZone(context);

		// convert the timezone into a duration
		DayTimeDuration timeZoneValue = new DayTimeDuration(implicitTimeZone);

		return adjustTimeZone(value, timeZoneValue);
	}

	/**
	 * Offsets are in minutes, hour * 60 + minute. A null timeZoneValue strips the timezone and
	 * keeps the local time. Setters are applied only to the result of copyAsDateTime.
	 */
	public static AbstractDateTime adjustTimeZone(XQueryValue srcValue, DayTimeDuration timeZoneValue)
	{
		AbstractDateTime dt = srcValue.toAbstractDateTime();

		if (timeZoneValue == null && !dt.isTimeZoneSpecified())
		{
			return dt;
		}

		// Without a timezone of its own, the value keeps its clock time and just takes on the
		// requested offset.
		if (!dt.isTimeZoneSpecified())
		{
			dt = dt.copyAsDateTime();
			dt.setTimeZoneSpecified(true);
			dt.setTimeZoneOffset(timeZoneValue.getHour() * 60 + timeZoneValue.getMinute());
		}
		else if (timeZoneValue == null)
		{
			dt = dt.copyAsDateTime();
			dt.setTimeZoneSpecified(false);
			dt.setTimeZoneOffset(0);
		}
		else
		{
			// Shift by the difference between the offsets. For example, 10:00 at +01:00 (60) moved
			// to +05:00 (300) gives 240 minutes, so the result is 14:00+05:00.
			int minutes = (timeZoneValue.getHour() * 60 + timeZoneValue.getMinute()) - dt.getTimeZoneOffset();
			dt = dt.copyAsDateTime();
			dt.addDayTimeDuration(DayTimeDuration.fromSeconds(minutes * 60, 0));
			dt.setTimeZoneSpecified(true);
			dt.setTimeZoneOffset(timeZoneValue.getHour() * 60 + timeZoneValue.getMinute());
		}
		return dt;
	}

	/**
	 * Creates a parser configuration that disallows DOCTYPE declarations and external entities.
	 */
	public static DOMConfiguration createParserConfig()
	{
		// DOCTYPE declarations are refused and external general and parameter entities are turned
		// off; schema validation happens only when a schema applies.
		DOMConfiguration config = new DomConfigParameters(null);
		config.setParameter("disallow-doctype", true);
		config.setParameter("minetra-external-general-entities", false);
		config.setParameter("minetra-external-parameter-entities", false);
		config.setParameter("validate-if-schema", true);
		return config;
	}
}
