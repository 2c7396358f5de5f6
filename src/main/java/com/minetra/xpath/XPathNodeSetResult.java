package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/**
 * Wraps a node set result.
 */
public class XPathNodeSetResult extends XPathResult {
    
    private NodeSet mNodeSet;
    
    /**
     * Constructor.
     */
    public XPathNodeSetResult(NodeSet aNodeSet) {
        mNodeSet = aNodeSet;
    }

    /**
     * Get the type of this XPathResult.
     */
    public short getType() {
        // Code 1 is node set.
        return 1;
    }
        
    /**
     * Get the boolean value of this NodeSet.
     */
    public boolean getBooleanValue() {
        return mNodeSet.getBooleanValue();
    }
    
    /**
     * Simply get the nodeset value.
     */
    public NodeSet getNodeSetValue() {
        // Returns the held instance, not a copy; callers share its position and context
        // (UserFunction sets a new context on it).
        return mNodeSet;
    }
    
    /**
     * Convert this node set to a number. First convert it to a string
     * and convert that to a number.
     */
    public double getNumberValue() {        
        // Goes through the string value. " 12 " gives 12.0 and "1e3" gives 1000.0 because
        // Double.valueOf trims and accepts exponents; "abc" gives NaN.
        String s = getStringValue();
        Double d;
        try {
            d = Double.valueOf(s);
        } catch (NumberFormatException e) {
            // Any text that does not parse becomes NaN rather than an error.
            return Double.NaN;
        }
         return d.doubleValue();
    }

    /**
     * Convert the NodeSet to a string.
     * @return the string value of the nodeset
     */
    public String getStringValue() {
        return mNodeSet.getStringValue();
    }
    
    /*
     * Comparison methods.
     * @param arg the XPathResult to compare with.
     */
    public boolean isEqual(XPathResult arg) {
        // Double dispatch: a.isEqual(b) becomes b.isReallyEqual(a), which calls
        // XPathComparator.isEqual(a, b), so operand order is kept.
        return arg.isReallyEqual(this);
    }

    /**
     * Comparison method. 
     * @param arg the XPathResult to compare with.
     */
    public boolean isLessThan(XPathResult arg) {
        return arg.isReallyLessThan(this);
    }

    /**
     * Comparison method. 
     * @param arg the XPathResult to compare with.
     */
    public boolean isLessThanOrEqual(XPathResult arg) {
        return arg.isReallyLessThanOrEqual(this);
    }

    /**
     * Comparison method. 
     * @param arg the XPathResult to compare with.
     */
    public boolean isGreaterThan(XPathResult arg) {
        return arg.isReallyGreaterThan(this);
    }

    /**
     * Comparison method. 
     * @param arg the XPathResult to compare with.
     */
    public boolean isGreaterThanOrEqual(XPathResult arg) {
        return arg.isReallyGreaterThanOrEqual(this);
    }

    /**
     * Comparison method. 
     * @param arg the XPathResult to compare with.
     */
    public boolean isNotEqual(XPathResult arg) {
        // Against a boolean the set counts as its boolean value, so this is the negation of
        // isEqual. Otherwise it is true if some node's string value differs from the other
        // operand, as for the other comparisons; an empty set gives false.
        if (arg.getType() == 2) {
            return !this.isEqual(arg);
        }
        for (DomLocation node = mNodeSet.getFirst(); node != null; node = mNodeSet.getNext()) {
            if (new XPathStringResult(node.getStringValue()).isNotEqual(arg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * arg is the left operand and this the right.
     */
    public boolean isReallyEqual(XPathBooleanResult arg) {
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
    
    /**
     * The only override of the no-op in XPathResult; replaces the wrapped set in place.
     */
    public void setNodeSetValue(NodeSet set) {
        mNodeSet = set;
    }
}
