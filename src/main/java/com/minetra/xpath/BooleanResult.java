/*
 * Wraps one boolean as an XPath value and reports type code 2, the code UserMethodCall gives a
 * Boolean-returning method and turns into a BooleanResult. As a number it gives 1.0 or 0.0 and as
 * a string "true" or "false". Conversion to a node set is refused with error code 6. Comparisons
 * use double dispatch: each generic operator hands this object back to the argument, so the
 * argument's runtime class picks the typed overload that runs. The typed overloads then pass both
 * operands to a two-argument helper of the same name.
 */
package com.minetra.xpath;

/**
 * The XPath Boolean Type
 */
public class BooleanResult extends XPathObject {
    private final boolean value;

    public BooleanResult(boolean b) {
        value = b;
    }

    @Override
    public short getType() {
        return 2;
    }

    //CONVERSION FUNCTIONS
    @Override
    public boolean getBooleanValue() {
        return value;
    }

    /**
     * No conversion to a node set exists, so every call throws XPathException code 6 and never
     * returns a value.
     */
    @Override
    public NodeSet toNodeSet() {
        throw new XPathException(6,
                "INVALID CONVERSION TO NODESET TYPE");
    }

    @Override
    public double getNumberValue() {
        return value ? 1.0 : 0.0;
    }

    @Override
    public String getStringValue() {
        return value ? "true" : "false";
    }

    //RELATIONAL OPERATORS USING DOUBLE DISPATCH
    @Override
    public boolean equalTo(XPathObject xo) {
        // The static type of this is BooleanResult, so the call resolves to xo's
        // equalTo(BooleanResult) overload; xo's class, not this one, decides how the comparison is
        // done.
        return xo.equalTo(this);
    }

    @Override
    public boolean lessThan(XPathObject xo) {
        // The receiver and argument swap here; the typed overload in xo's class receives this
        // object as its argument, and the operand order used from there on is set by that class.
        return xo.lessThan(this);
    }

    @Override
    public boolean lessThanOrEqual(XPathObject xo) {
        return xo.lessThanOrEqual(this);
    }

    @Override
    public boolean greaterThan(XPathObject xo) {
        return xo.greaterThan(this);
    }

    @Override
    public boolean greaterThanOrEqual(XPathObject xo) {
        return xo.greaterThanOrEqual(this);
    }

    @Override
    public boolean notEqualTo(XPathObject xo) {
        // Not dispatched on its own: it is always the negation of equalTo, so both give consistent
        // answers for every operand type.
        if (equalTo(xo)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean equalTo(BooleanResult other) {
        // The typed overloads all call the helper with the other operand first and this one
        // second.
        return equal(other, this);
    }

    @Override
    public boolean equalTo(NodeSetResult other) {
        return equal(other, this);
    }

    @Override
    public boolean equalTo(NumberValue other) {
        return equal(other, this);
    }

    @Override
    public boolean equalTo(StringValue other) {
        return equal(other, this);
    }

    @Override
    public boolean lessThan(BooleanResult other) {
        return lessThan(other, this);
    }

    @Override
    public boolean lessThan(NodeSetResult other) {
        return lessThan(other, this);
    }

    @Override
    public boolean lessThan(NumberValue other) {
        return lessThan(other, this);
    }

    @Override
    public boolean lessThan(StringValue other) {
        return lessThan(other, this);
    }

    @Override
    public boolean lessThanOrEqual(BooleanResult other) {
        return lessThanOrEqual(other, this);
    }

    @Override
    public boolean lessThanOrEqual(NodeSetResult other) {
        return lessThanOrEqual(other, this);
    }

    @Override
    public boolean lessThanOrEqual(NumberValue other) {
        return lessThanOrEqual(other, this);
    }

    @Override
    public boolean lessThanOrEqual(StringValue other) {
        return lessThanOrEqual(other, this);
    }

    @Override
    public boolean greaterThan(BooleanResult other) {
        return greaterThan(other, this);
    }

    @Override
    public boolean greaterThan(NodeSetResult other) {
        return greaterThan(other, this);
    }

    @Override
    public boolean greaterThan(NumberValue other) {
        return greaterThan(other, this);
    }

    @Override
    public boolean greaterThan(StringValue other) {
        return greaterThan(other, this);
    }

    @Override
    public boolean greaterThanOrEqual(BooleanResult other) {
        return greaterThanOrEqual(other, this);
    }

    @Override
    public boolean greaterThanOrEqual(NodeSetResult other) {
        return greaterThanOrEqual(other, this);
    }

    @Override
    public boolean greaterThanOrEqual(NumberValue other) {
        return greaterThanOrEqual(other, this);
    }

    @Override
    public boolean greaterThanOrEqual(StringValue other) {
        return greaterThanOrEqual(other, this);
    }
}
