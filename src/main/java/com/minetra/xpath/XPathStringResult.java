/*
 * Wraps a string as an XPath value, converting it to boolean, number or string on request and
 * refusing conversion to a node set. Comparisons use double dispatch: each comparison method calls
 * the matching isReally method on the other operand, which then knows both concrete types. Every
 * isReally method here passes both operands, left one first, to a two-argument comparison. For
 * example, with a a string result, a.isLessThan(b) calls b.isReallyLessThan(a), which evaluates
 * isLessThan(a, b).
 */
package com.minetra.xpath;

/**
 * A string XPath query result.
 */
public class XPathStringResult
	extends XPathResult
{
	/**
	 * The string value.
	 */
	private final String mString;

	/**
	 * Constructor, defining the string value. It should never be null.
	 */
	public XPathStringResult(String aString)
	{
		// A null argument becomes the empty string, so every conversion works on a non-null value.
		if (aString != null)
			mString = aString;
		else
			// Normally never happens.
			mString = "";
	}

	/**
	 * @see com.minetra.xpath.XPathResult#getType()
	 */
	public short getType()
	{
		return 3;
	}

	/**
	 * @see com.minetra.xpath.XPathResult#getBooleanValue()
	 */
	public boolean getBooleanValue()
	{
		// True exactly when the string is non-empty, so "false" or "0" still yields true.
		if (mString == null)
			return false;
		else
			return mString.length() != 0;
	}

	/**
	 * @see com.minetra.xpath.XPathResult#getNodeSetValue()
	 */
	public NodeSet getNodeSetValue()
	{
		throw new XPathException(6, "INVALID CONVERSION TO NODESET TYPE");
	}

	/**
	 * @see com.minetra.xpath.XPathResult#getNumberValue()
	 */
	public double getNumberValue()
	{
		if (mString == null)
			return Double.NaN;

		double v;
		try
		{
			// parseDouble trims surrounding whitespace and accepts exponent forms, so " 12 " gives
			// 12.0 and "1e3" gives 1000.0; text such as "12abc" or "" throws and becomes NaN.
			v = Double.parseDouble(mString);
		}
		catch (NumberFormatException e)
		{
			v = Double.NaN;
		}
		// Infinities are not kept: "Infinity" parses to positive infinity and "1e999" overflows to
		// it, and both become NaN here, as do their negative forms.
		if (v == Double.POSITIVE_INFINITY || v == Double.NEGATIVE_INFINITY)
			v = Double.NaN;
		return v;
	}

	/**
	 * @see com.minetra.xpath.XPathResult#getStringValue()
	 */
	public String getStringValue()
	{
		if (mString != null)
			return mString;
		else
			// Normally never happens.
			return "";
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isEqual(com.minetra.xpath.XPathResult)
	 */
	public boolean isEqual(XPathResult other)
	{
		// The overload taking XPathStringResult is fixed here by this class's type, and the other
		// operand's runtime class picks the implementation.
		return other.isReallyEqual(this);
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isLessThan(com.minetra.xpath.XPathResult)
	 */
	public boolean isLessThan(XPathResult other)
	{
		// Operand order is reversed on the way out and restored in the callee, so this string
		// stays the left operand of the final comparison.
		return other.isReallyLessThan(this);
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isLessThanOrEqual(com.minetra.xpath.XPathResult)
	 */
	public boolean isLessThanOrEqual(XPathResult other)
	{
		return other.isReallyLessThanOrEqual(this);
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isGreaterThan(com.minetra.xpath.XPathResult)
	 */
	public boolean isGreaterThan(XPathResult other)
	{
		return other.isReallyGreaterThan(this);
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isGreaterThanOrEqual(com.minetra.xpath.XPathResult)
	 */
	public boolean isGreaterThanOrEqual(XPathResult other)
	{
		return other.isReallyGreaterThanOrEqual(this);
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isNotEqual(com.minetra.xpath.XPathResult)
	 */
	public boolean isNotEqual(XPathResult other)
	{
		// Against a node set this is true if some node differs, which the set works out, as !=
		// is symmetric; otherwise it is the exact negation of isEqual.
		if (other.getType() == 1)
			return other.isNotEqual(this);
		if (isEqual(other))
			return false;
		else
			return true;
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isReallyEqual(XPathBooleanResult)
	 */
	public boolean isReallyEqual(XPathBooleanResult other)
	{
		// Reached as x.isReallyEqual(thisString) from x's own isEqual, so other is the left
		// operand and this string is the right one.
		return isEqual(other, this);
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isReallyEqual(XPathNodeSetResult)
	 */
	public boolean isReallyEqual(XPathNodeSetResult other)
	{
		return isEqual(other, this);
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isReallyEqual(XPathNumberResult)
	 */
	public boolean isReallyEqual(XPathNumberResult other)
	{
		return isEqual(other, this);
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isReallyEqual(XPathStringResult)
	 */
	public boolean isReallyEqual(XPathStringResult other)
	{
		return isEqual(other, this);
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isReallyLessThan(XPathBooleanResult)
	 */
	public boolean isReallyLessThan(XPathBooleanResult other)
	{
		return isLessThan(other, this);
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isReallyLessThan(XPathNodeSetResult)
	 */
	public boolean isReallyLessThan(XPathNodeSetResult other)
	{
		return isLessThan(other, this);
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isReallyLessThan(XPathNumberResult)
	 */
	public boolean isReallyLessThan(XPathNumberResult other)
	{
		return isLessThan(other, this);
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isReallyLessThan(XPathStringResult)
	 */
	public boolean isReallyLessThan(XPathStringResult other)
	{
		return isLessThan(other, this);
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isReallyLessThanOrEqual(XPathBooleanResult)
	 */
	public boolean isReallyLessThanOrEqual(XPathBooleanResult other)
	{
		return isLessThanOrEqual(other, this);
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isReallyLessThanOrEqual(XPathNodeSetResult)
	 */
	public boolean isReallyLessThanOrEqual(XPathNodeSetResult other)
	{
		return isLessThanOrEqual(other, this);
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isReallyLessThanOrEqual(XPathNumberResult)
	 */
	public boolean isReallyLessThanOrEqual(XPathNumberResult other)
	{
		return isLessThanOrEqual(other, this);
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isReallyLessThanOrEqual(XPathStringResult)
	 */
	public boolean isReallyLessThanOrEqual(XPathStringResult other)
	{
		return isLessThanOrEqual(other, this);
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isReallyGreaterThan(XPathBooleanResult)
	 */
	public boolean isReallyGreaterThan(XPathBooleanResult other)
	{
		// Same ordering as the other isReally methods: this tests whether other is greater than
		// this string.
		return isGreaterThan(other, this);
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isReallyGreaterThan(XPathNodeSetResult)
	 */
	public boolean isReallyGreaterThan(XPathNodeSetResult other)
	{
		return isGreaterThan(other, this);
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isReallyGreaterThan(XPathNumberResult)
	 */
	public boolean isReallyGreaterThan(XPathNumberResult other)
	{
		return isGreaterThan(other, this);
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isReallyGreaterThan(XPathStringResult)
	 */
	public boolean isReallyGreaterThan(XPathStringResult other)
	{
		return isGreaterThan(other, this);
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isReallyGreaterThanOrEqual(XPathBooleanResult)
	 */
	public boolean isReallyGreaterThanOrEqual(XPathBooleanResult other)
	{
		return isGreaterThanOrEqual(other, this);
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isReallyGreaterThanOrEqual(XPathNodeSetResult)
	 */
	public boolean isReallyGreaterThanOrEqual(XPathNodeSetResult other)
	{
		return isGreaterThanOrEqual(other, this);
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isReallyGreaterThanOrEqual(XPathNumberResult)
	 */
	public boolean isReallyGreaterThanOrEqual(XPathNumberResult other)
	{
		return isGreaterThanOrEqual(other, this);
	}

	/**
	 * @see com.minetra.xpath.XPathResult#isReallyGreaterThanOrEqual(XPathStringResult)
	 */
	public boolean isReallyGreaterThanOrEqual(XPathStringResult other)
	{
		return isGreaterThanOrEqual(other, this);
	}
}
