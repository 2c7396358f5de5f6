/*
 * Holds one boolean XPath value, converts it to a number or string on request and refuses
 * conversion to a node set. The five equality and ordering comparisons hand this object to the
 * other operand's matching isReally overload. That overload calls the inherited two-argument
 * comparator with the original receiver first and the original argument second, so the comparator
 * overload is chosen by both concrete result types. isNotEqual is simply the negation of isEqual.
 */
package com.minetra.xpath;

/**
 * Wraps a boolean result.
 */
public class XPathBooleanResult extends XPathResult {
    
    private boolean mBoolean;
    
    /* Constructor */
    public XPathBooleanResult(boolean aBoolean) {
        mBoolean = aBoolean;
    }
    
    /* Get the type of this XPathResult */
    public short getType() {
        // Type code 2 is the boolean code; UserFunction and XPathNodeSetResult.isNotEqual test for
        // this same number.
        return 2;
    }
    
    /* Get the boolean value of this result */
    public boolean getBooleanValue() {
        return mBoolean;
    }
    
    /**
     * For boolean this will throw an exception.
     */
    public NodeSet getNodeSetValue() {
        // No boolean can become a node set, so callers should check getType for 1 before asking;
        // error code 6 is the same one the number result uses.
        throw new XPathException(6, "INVALID CONVERSION TO NODESET TYPE");
    }
    
    /*
     * true is converted to 1 and false to 0.
     */
    public double getNumberValue() {
        // Arithmetic in XPathResult goes through this, so true plus a number result holding 1
        // gives 2.0.
        return mBoolean ? 1 : 0;
    }

    public String getStringValue() {
        // Lowercase words, matching how XPath spells its boolean values.
        return mBoolean ? "true" : "false";
    }
    
    /*
     * Comparison methods.
     */
    public boolean isEqual(XPathResult arg) {
	    // In the other operand's class, isReallyEqual(XPathBooleanResult) ends in
	    // isEqual(thisBoolean, other), keeping this value on the left.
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

    public boolean isNotEqual(XPathResult arg) {
        /* arg.isNotEqual(this) is also possible because of symmetry */
        if (this.isEqual(arg)) {
	        return false;
	    } else {
	        return true;
	    }
	}

    public boolean isReallyEqual(XPathBooleanResult arg) {
	    // Reached from other.isEqual(thisBoolean): arg is the original receiver and this is the
	    // original argument, so the comparator sees them in call order.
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
