/*
 * Represents one path step that pairs an axis with a sequence-type test. It has no child nodes, so
 * child replacement always fails, and two steps are equivalent when both axis and test agree.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class AxisStep extends PathStep2
{
    private final Axis axis;
    private final SequenceType sequenceType;

    AxisStep(XQToken payload, Settings.OptionNode settings, Axis axis, SequenceType test)
    {
        super(payload, settings);
        this.axis = axis;
        this.sequenceType = test;
    }

    Axis getAxis()
    {
        return axis;
    }

    SequenceType getSequenceType()
    {
        return sequenceType;
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D param)
    {
        return visitor.visit(this, param);
    }

    @Override
    boolean isPredicate()
    {
        // Returning false lets PredicateTypeAssigner merge a nested root path into a path whose
        // first step is this node.
        return false;
    }

    @Override
    public String toString()
    {
        return axis + "::" + sequenceType;
    }

    @Override
    boolean replaceChild(AstNode oldChild, AstNode newChild)
    {
        return false;
    }

    @Override
    SequenceType getResultType()
    {
        // The reported type is the test's type forced to cardinality code 1, whatever cardinality
        // the test itself carries.
        return sequenceType.withCardinality((short) 1);
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars)
    {
        if(other instanceof AxisStep)
        {
            AxisStep o = (AxisStep) other;
            // Axes are compared by identity and tests with equals; the variable map goes unused
            // because the step's only fields are the axis and the test.
            return axis == o.axis && sequenceType.equals(o.sequenceType);
        }
        return false;
    }
}
