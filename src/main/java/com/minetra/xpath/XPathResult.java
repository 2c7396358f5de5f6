/*
 * Defines the common contract for XPath values of four kinds: each subclass reports a type code
 * and converts itself to boolean, number, string and, where possible, a node set. Comparisons use
 * double dispatch: a public method taking any result calls back the argument's isReally overload
 * for the receiver's concrete class. Arithmetic converts both operands with getNumberValue before
 * applying Java double operations.
 */
package com.minetra.xpath;

/**
 * This class wraps the results returned by an XPathEvaluator.
 * The XPathResult can be in 4 different states, each state typed after
 * an actual XPath type.
 * NODESET
 * BOOLEAN
 * NUMBER
 * STRING
 */
public abstract class XPathResult extends XPathComparator {
    
    /**
     * Does nothing by default; the node-set result overrides it to replace its set, so on other
     * results the call has no effect.
     */
    public void setNodeSetValue(NodeSet value) {
        
    }
    
    public abstract short getType();
        
    public abstract boolean getBooleanValue();

    /**
     * Get access to the nodeset.
     * Only useful when the state is in NODESET.
     * Returns the actual NodeSet, so don't destroy it!
     * @return the nodeset associated with this XPathResult.
     */
    public abstract NodeSet getNodeSetValue();
    
    public abstract double getNumberValue();

    public abstract String getStringValue();

    public abstract boolean isEqual(XPathResult arg);

    public abstract boolean isLessThan(XPathResult arg);

    public abstract boolean isLessThanOrEqual(XPathResult arg);

    public abstract boolean isGreaterThan(XPathResult arg);

    public abstract boolean isGreaterThanOrEqual(XPathResult arg);

    public abstract boolean isNotEqual(XPathResult arg);

    /**
     * One overload per concrete result class, so the second dispatch step is chosen by the
     * caller's compile-time type; a new result subclass would need a matching overload here and in
     * every implementation.
     */
    public abstract boolean isReallyEqual(XPathBooleanResult arg);

    public abstract boolean isReallyEqual(XPathNodeSetResult arg);

    public abstract boolean isReallyEqual(XPathNumberResult arg);

    public abstract boolean isReallyEqual(XPathStringResult arg);

    public abstract boolean isReallyLessThan(XPathBooleanResult arg);

    public abstract boolean isReallyLessThan(XPathNodeSetResult arg);

    public abstract boolean isReallyLessThan(XPathNumberResult arg);

    public abstract boolean isReallyLessThan(XPathStringResult arg);

    public abstract boolean isReallyLessThanOrEqual(XPathBooleanResult arg);

    public abstract boolean isReallyLessThanOrEqual(XPathNodeSetResult arg);

    public abstract boolean isReallyLessThanOrEqual(XPathNumberResult arg);

    public abstract boolean isReallyLessThanOrEqual(XPathStringResult arg);

    public abstract boolean isReallyGreaterThan(XPathBooleanResult arg);

    public abstract boolean isReallyGreaterThan(XPathNodeSetResult arg);

    public abstract boolean isReallyGreaterThan(XPathNumberResult arg);

    public abstract boolean isReallyGreaterThan(XPathStringResult arg);

    public abstract boolean isReallyGreaterThanOrEqual(XPathBooleanResult arg);

    public abstract boolean isReallyGreaterThanOrEqual(XPathNodeSetResult arg);

    public abstract boolean isReallyGreaterThanOrEqual(XPathNumberResult arg);

    public abstract boolean isReallyGreaterThanOrEqual(XPathStringResult arg);

     public double plus(XPathResult xpr) {
        // Booleans count as 1 or 0 here, so true plus false gives 1.0.
        return getNumberValue() + xpr.getNumberValue();
    }

    public double minus(XPathResult xpr) {
        return getNumberValue() - xpr.getNumberValue();
    }
    
    public double mult(XPathResult xpr) {
        return getNumberValue() * xpr.getNumberValue();
    }
    
    public double div(XPathResult xpr) {
        // Dividing by zero throws nothing: 1 / 0 gives Infinity and 0 / 0 gives NaN, per IEEE
        // double division.
        return getNumberValue() / xpr.getNumberValue();
    }
    
    public double mod(XPathResult xpr) {
        // Java's % keeps the dividend's sign: 5 mod -2 gives 1 and -5 mod 2 gives -1.
        return getNumberValue() % xpr.getNumberValue();
    }
}
