/*
 * Wraps a string as an XPath value, with null stored as the empty string. It is true when
 * non-empty, converts to a number through Double.parseDouble with infinities and unparsable text
 * mapped to NaN, and refuses conversion to a node set with an XPathException. Comparisons work by
 * double dispatch: the XPathObject overloads call back into the argument, and the typed overloads
 * pass both operands, original left side first, to the shared helpers. notEqualTo leaves node set
 * arguments to the set and otherwise negates equalTo.
 */
package com.minetra.xpath;

public class StringValue extends XPathObject {
    private final String value;

    public StringValue(String s) {
	// Null becomes the empty string, so getStringValue returns "" and getBooleanValue false for
	// it.
	if(s != null) {
	    value = s;
	} else {
	    value = "";
	}
    }

    @Override
    public short getType() {
	return 3;
    }

    @Override
    public boolean getBooleanValue() {
	if(value == null) {
	    return false;
	} else {
	    return (value.length() != 0);
	}
    }

    @Override
    public NodeSet toNodeSet() {
	throw new XPathException(6, "INVALID CONVERSION TO NODESET TYPE");
    }
	
    @Override
    public double getNumberValue() {
	if(value == null) {
	    return Double.NaN;
	}
	try {
	    // parseDouble trims surrounding whitespace and accepts forms such as "1e3" (1000) and
	    // "Infinity"; "abc" or "" throws and falls through to NaN below.
	    double d = Double.parseDouble(value);
	    // Infinite results, whether from "Infinity" or from an overflow such as "1e400", are
	    // reported as NaN.
	    if(d == Double.POSITIVE_INFINITY || 
	       d == Double.NEGATIVE_INFINITY
		) {
		return Double.NaN;
	    }

	    return d;
	} catch (java.lang.NumberFormatException nfe) {
	    return Double.NaN;
	}
    }

    @Override
    public String getStringValue() {
	if(value != null) {
	    return value;
	} else {
	    return "";
	}
    }
	
    @Override
    public boolean equalTo(XPathObject arg) {
	// For "a" = "b" the other string's equalTo(StringValue) runs and calls equal("a", "b"), in the
	// original order.
	return arg.equalTo(this);
    }

    @Override
    public boolean lessThan(XPathObject arg) {
	return arg.lessThan(this);
    }
	
    @Override
    public boolean lessThanOrEqual(XPathObject arg) {
	return arg.lessThanOrEqual(this);
    }
	
    @Override
    public boolean greaterThan(XPathObject arg) {
	return arg.greaterThan(this);
    }
	
    @Override
    public boolean greaterThanOrEqual(XPathObject arg) {
	return arg.greaterThanOrEqual(this);
    }
	
    @Override
    public boolean notEqualTo(XPathObject arg) {
	// Against a node set the set works it out, as != is symmetric.
	if (arg.getType() == 1) {
	    return arg.notEqualTo(this);
	}
	// Any false from equalTo, a NaN comparison included, turns into true here.
	if (equalTo(arg)) {
	    return false;
	} else {
	    return true;
	}
    }
	
    @Override
    public boolean equalTo(BooleanResult arg) {
	return equal(arg, this);
    }
	
    @Override
    public boolean equalTo(NodeSetResult arg) {
	return equal(arg, this);
    }
	
    @Override
    public boolean equalTo(NumberValue arg) {
	return equal(arg, this);
    }
	
    @Override
    public boolean equalTo(StringValue arg) {
	return equal(arg, this);
    }
	
	
    @Override
    public boolean lessThan(BooleanResult arg) {
	// arg is the left operand of the original comparison and is passed on first.
	return lessThan(arg, this);
    }
	
    @Override
    public boolean lessThan(NodeSetResult arg) {
	return lessThan(arg, this);
    }
	
    @Override
    public boolean lessThan(NumberValue arg) {
	return lessThan(arg, this);
    }
	
    @Override
    public boolean lessThan(StringValue arg) {
	return lessThan(arg, this);
    }
	
    @Override
    public boolean lessThanOrEqual(BooleanResult arg) {
	return lessThanOrEqual(arg, this);
    }
	
    @Override
    public boolean lessThanOrEqual(NodeSetResult arg) {
	return lessThanOrEqual(arg, this);
    }
	
    @Override
    public boolean lessThanOrEqual(NumberValue arg) {
	return lessThanOrEqual(arg, this);
    }
	
    @Override
    public boolean lessThanOrEqual(StringValue arg) {
	return lessThanOrEqual(arg, this);
    }
	
    @Override
    public boolean greaterThan(BooleanResult arg) {
	return greaterThan(arg, this);
    }
	
    @Override
    public boolean greaterThan(NodeSetResult arg) {
	return greaterThan(arg, this);
    }
	
    @Override
    public boolean greaterThan(NumberValue arg) {
	return greaterThan(arg, this);
    }
	
    @Override
    public boolean greaterThan(StringValue arg) {
	return greaterThan(arg, this);
    }
	
    @Override
    public boolean greaterThanOrEqual(BooleanResult arg) {
	return greaterThanOrEqual(arg, this);
    }
	
    @Override
    public boolean greaterThanOrEqual(NodeSetResult arg) {
	return greaterThanOrEqual(arg, this);
    }
	
    @Override
    public boolean greaterThanOrEqual(NumberValue arg) {
	return greaterThanOrEqual(arg, this);
    }
	
    @Override
    public boolean greaterThanOrEqual(StringValue arg) {
	return greaterThanOrEqual(arg, this);
    }
}
