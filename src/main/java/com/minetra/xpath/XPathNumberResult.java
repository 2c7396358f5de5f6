/*
 * Holds one double XPath value, converts it to a boolean or string on request and refuses
 * conversion to a node set. Comparisons reach the inherited two-argument comparator through the
 * same two-step dispatch as the other results, so the overload is chosen by both concrete types.
 * Only isNotEqual departs from plain negation, handing node-set operands to the set.
 */
package com.minetra.xpath;

/**
 * Wraps a number result.
 */
public class XPathNumberResult extends XPathResult {
    private double mNumber;
    
    /* Constructor */
    public XPathNumberResult(double aDouble) {
        mNumber = aDouble;
    }
    
    /* Get the type of this XPathResult */
    public short getType() {
        // Type code 4 is the number code checked by callers through getType.
        return 4;
    }
    
    public boolean getBooleanValue() {
        // NaN needs its own test because NaN != 0 is true in Java; without it NaN would read as
        // true.
        if (Double.isNaN(mNumber)) {
            return false;
        } 
        // Negative zero also yields false, since -0.0 != 0 is false; 0.5 and -3 yield true.
        return mNumber != 0;
    }
    
    /**
     * For number this will throw an exception.
     */
    public NodeSet getNodeSetValue() {
        // A number has no node-set form; callers should check getType for 1 first.
        throw new XPathException(6, "INVALID CONVERSION TO NODESET TYPE");
    }
    
    public double getNumberValue() {
        return mNumber;
    }

    /**
     * Formatting is done by the inherited overload that takes a double.
     */
    public String getStringValue() {
        // Infinities and NaN are spelled out, whole numbers in int range have no fraction, and
        // everything else is in plain decimal form: 0.5 gives "0.5", 1e10 gives "10000000000".
        return getStringValue(mNumber);
    }
    
    /*
     * Comparison methods.
     */
    public boolean isEqual(XPathResult arg) {
	    return arg.isReallyEqual(this);
	}

    public boolean isLessThan(XPathResult arg) {
	    return arg.isReallyLessThan(this);
	}

    public boolean isLessThanOrEqual(XPathResult arg) {
	    return arg.isReallyLessThanOrEqual(this);
	}

    public boolean isGreaterThan(XPathResult arg) {
	    return arg.isReallyGreaterThan(this);
	}

    public boolean isGreaterThanOrEqual(XPathResult arg) {
	    return arg.isReallyGreaterThanOrEqual(this);
    }

    /**
     * The negation of isEqual, except against a node set, which is true if some node differs.
     */
    public boolean isNotEqual(XPathResult arg) {
        /* arg.isNotEqual(this) is also possible because of symmetry */
        if (arg.getType() == 1) {
            // A set's != is not the negation of its =: the set answers true as soon as one node's
            // string value, wrapped as a string result, reports itself not equal to this number.
            return arg.isNotEqual(this);
        }
        // For every other operand type the answer is the plain negation of isEqual.
        if (this.isEqual(arg)) {
	        return false;
	    } else {
	        return true;
	    }
	}

    public boolean isReallyEqual(XPathBooleanResult arg) {
	    // Here arg is the original receiver and this is the original argument, so the comparator
	    // sees them in call order.
	    return isEqual(arg,this);
	}

    public boolean isReallyEqual(XPathNodeSetResult arg) {
	    return isEqual(arg,this);
	}

    public boolean isReallyEqual(XPathNumberResult arg) {
	    return isEqual(arg,this);
	}

    public boolean isReallyEqual(XPathStringResult arg) {
	    return isEqual(arg,this);
	}

    public boolean isReallyLessThan(XPathBooleanResult arg) {
	    return isLessThan(arg,this);
	}

    public boolean isReallyLessThan(XPathNodeSetResult arg) {
	    return isLessThan(arg,this);
	}

    public boolean isReallyLessThan(XPathNumberResult arg) {
	    return isLessThan(arg,this);
	}

    public boolean isReallyLessThan(XPathStringResult arg) {
	    return isLessThan(arg,this);
	}

    public boolean isReallyLessThanOrEqual(XPathBooleanResult arg) {
	    return isLessThanOrEqual(arg,this);
	}

    public boolean isReallyLessThanOrEqual(XPathNodeSetResult arg) {
	    return isLessThanOrEqual(arg,this);
	}

    public boolean isReallyLessThanOrEqual(XPathNumberResult arg) {
	    return isLessThanOrEqual(arg,this);
	}

    public boolean isReallyLessThanOrEqual(XPathStringResult arg) {
	    return isLessThanOrEqual(arg,this);
	}

    public boolean isReallyGreaterThan(XPathBooleanResult arg) {
	    return isGreaterThan(arg,this);
	}

    public boolean isReallyGreaterThan(XPathNodeSetResult arg) {
	    return isGreaterThan(arg,this);
	}

    public boolean isReallyGreaterThan(XPathNumberResult arg) {
	    return isGreaterThan(arg,this);
	}

    public boolean isReallyGreaterThan(XPathStringResult arg) {
	    return isGreaterThan(arg,this);
	}

    public boolean isReallyGreaterThanOrEqual(XPathBooleanResult arg) {
	    return isGreaterThanOrEqual(arg,this);
	}

    public boolean isReallyGreaterThanOrEqual(XPathNodeSetResult arg) {
	    return isGreaterThanOrEqual(arg,this);
	}

    public boolean isReallyGreaterThanOrEqual(XPathNumberResult arg) {
	    return isGreaterThanOrEqual(arg,this);
	}

    public boolean isReallyGreaterThanOrEqual(XPathStringResult arg) {
	    return isGreaterThanOrEqual(arg,this);
	}
}
