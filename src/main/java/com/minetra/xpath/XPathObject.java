/*
 * Defines what an XPath value must offer: its type code, conversions to boolean, number, string
 * and node set, and comparisons against each value class. The comparisons come in two layers, one
 * taking any XPathObject and one per concrete class, so a subclass can dispatch on the argument's
 * class by calling back into it. Arithmetic is shared here and works on the number value of both
 * operands.
 */
package com.minetra.xpath;

public abstract class XPathObject extends XPathOperators {
    public abstract short getType();
    public abstract boolean getBooleanValue();
    public abstract NodeSet toNodeSet();
    public abstract double getNumberValue();
    public abstract String getStringValue();

    /**
     * NumberValue and StringValue implement these by calling the argument's matching overload with
     * themselves.
     */
    public abstract boolean equalTo(XPathObject arg);
    public abstract boolean lessThan(XPathObject arg);
    public abstract boolean lessThanOrEqual(XPathObject arg);
    public abstract boolean greaterThan(XPathObject arg);
    public abstract boolean greaterThanOrEqual(XPathObject arg);
    public abstract boolean notEqualTo(XPathObject arg);

    public abstract boolean equalTo(BooleanResult arg);
    public abstract boolean equalTo(NodeSetResult arg);
    public abstract boolean equalTo(NumberValue arg);
    public abstract boolean equalTo(StringValue arg);

    public abstract boolean lessThan(BooleanResult arg);
    public abstract boolean lessThan(NodeSetResult arg);
    public abstract boolean lessThan(NumberValue arg);
    public abstract boolean lessThan(StringValue arg);

    public abstract boolean lessThanOrEqual(BooleanResult arg);
    public abstract boolean lessThanOrEqual(NodeSetResult arg);
    public abstract boolean lessThanOrEqual(NumberValue arg);
    public abstract boolean lessThanOrEqual(StringValue arg);

    public abstract boolean greaterThan(BooleanResult arg);
    public abstract boolean greaterThan(NodeSetResult arg);
    public abstract boolean greaterThan(NumberValue arg);
    public abstract boolean greaterThan(StringValue arg);

    public abstract boolean greaterThanOrEqual(BooleanResult arg);
    public abstract boolean greaterThanOrEqual(NodeSetResult arg);
    public abstract boolean greaterThanOrEqual(NumberValue arg);
    public abstract boolean greaterThanOrEqual(StringValue arg);

    public double add(XPathObject arg) {
	return getNumberValue() + arg.getNumberValue();
    }

    public double subtract(XPathObject arg) {
	return getNumberValue() - arg.getNumberValue();
    }

    public double multiply(XPathObject arg) {
	return getNumberValue() * arg.getNumberValue();
    }

    public double divide(XPathObject arg) {
	// IEEE rules apply: 1 / 0 gives Infinity and 0 / 0 gives NaN, with no exception.
	return getNumberValue() / arg.getNumberValue();
    }
		
    public double modulo(XPathObject arg) {
	// Java's % keeps the dividend's sign: 5 mod -3 is 2 and -5 mod 3 is -2.
	return getNumberValue() % arg.getNumberValue();
    }

    public void setNodeSet(NodeSet nodes) {
    }
}
