/*
 * Represents one axis step of a path as a pair of an axis and a sequence-type node test; its
 * result type is the test with occurrence set to 1, and it offers nothing to child replacement.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class AxisStep extends PathStep2 {

    private final Axis axis;
    private final SequenceType test;

    AxisStep(XQToken t, Settings.OptionNode options, Axis axis, SequenceType test) {
        super(t, options);
        this.axis = axis;
        this.test = test;
    }

    Axis getAxis() {
        return axis;
    }

    SequenceType getTest() {
        return test;
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D visitDetails) {
        return visitor.visit(this, visitDetails);
    }

    @Override
    boolean isPredicate() {
        return false;
    }

    @Override
    public String toString() {
        return axis + "::" + test;
    }

    @Override
    boolean replaceChild(AstNode2 oldChild, AstNode2 newChild) {
        return false;
    }

    @Override
    SequenceType getResultType() {
        return test.withOccurrence((short) 1);
    }

    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof AxisStep) {
            AxisStep o = (AxisStep) other;
            return axis == o.axis && test.equals(o.test);
        } else {
            return false;
        }
    }

}
