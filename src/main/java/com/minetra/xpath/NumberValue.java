/*
 * Wraps a double as an XPath value: booleans treat zero and NaN as false, strings come from
 * numberToString, and conversion to a node set throws an XPathException. Comparisons use double
 * dispatch: the XPathObject overload calls back into the argument with this value, whose typed
 * overload then hands both operands to the shared equal, lessThan and related helpers with the
 * original left operand first. notEqualTo leaves a node set argument to the set and otherwise
 * negates equalTo.
 */
package com.minetra.xpath;

public class NumberValue extends XPathObject {
    private double number;

    public NumberValue(double n) {
	number = n;
    }

    @Override
    public short getType() {
	return 4;
    }

    @Override
    public boolean getBooleanValue() {
	// NaN is checked apart because the inequality test below alone would call it true.
	if(Double.isNaN(number)) {
	    return false;
	} else {
	    // Negative zero compares equal to 0, so -0.0 is false as well.
	    return (number != 0);
	}
    }

    @Override
    public NodeSet toNodeSet() {
	throw new XPathException(6, "INVALID CONVERSION TO NODESET TYPE");
    }
	
    @Override
    public double getNumberValue() {
	return number;
    }

    @Override
    public String getStringValue() {
	// Whole numbers in int range print without a fraction: 3.0 gives "3" and -0.0 gives "0".
	// Larger values fail the cast comparison and are written in plain decimal form, so 3.0E9
	// gives "3000000000".
	return numberToString(number);
    }
	
    @Override
    public boolean equalTo(XPathObject arg) {
	// Dispatches on the class of arg: for 3 = "3" the string's equalTo(NumberValue) runs and calls
	// equal(3, "3"), keeping this value on the left.
	return arg.equalTo(this);
    }

    @Override
    public boolean lessThan(XPathObject arg) {
	// For 2 < 5 the other NumberValue's lessThan(NumberValue) runs and calls lessThan(2, 5), so
	// operand order is kept across both hops.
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
	// Against a node set the set works it out, as != is symmetric. Otherwise this is the negation
	// of equalTo, so any false from equalTo, NaN cases included, becomes true here.
	if (arg.getType() == 1) {
	    return arg.notEqualTo(this);
	}
	if (equalTo(arg)) {
	    return false;
	} else {
	    return true;
	}
    }
	
    @Override
    public boolean equalTo(BooleanResult arg) {
	// Reached from arg.equalTo(XPathObject), so arg was the left side of the comparison and this
	// the right.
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
	// arg is the left operand of the original comparison, since it called here from its own
	// lessThan(XPathObject), and it is passed first.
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
