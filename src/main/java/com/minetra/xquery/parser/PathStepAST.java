package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * AST node that represents a path step such as {@code child::foo}: an axis together with a node test. This is always a leaf node.
 */
class PathStepAST extends PathPartAST {

    private final Axis axis;
    private final SequenceType nodeTest;

    /**
     * Create a new PathStep.
     * 
     * @param payload
     *            the token associated with this node
     * @param settings
     *            the (current) settings to use
     * @param axis
     *            the axis
     * @param test
     *            the node test that applies to nodes encountered on the given axis
     */
    PathStepAST(XQToken payload, Settings.OptionNode settings, Axis axis, SequenceType test) {
        super(payload, settings);
        this.axis = axis;
        nodeTest = test;
    }

    Axis getAxis() {
        return axis;
    }

    SequenceType getNodeTest() {
        return nodeTest;
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitPathStep(this, data);
    }

    @Override
    boolean isPredicate() {
        return false;
    }

    /**
     * The format is axis::test, for example child::foo.
     */
    @Override
    public String toString() {
        return axis + "::" + nodeTest;
    }
    
    @Override
    boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
        // this is a leaf node, can't replace children here.
        return false;
    }
    
    /**
     * The step's type is the node test with its cardinality replaced.
     */
    @Override
    SequenceType getResultType() {
        return nodeTest.withCardinality((short) 1);
    }

    /**
     * The axis is compared by identity and the node test with equals. A step binds no variables,
     * so equivalentVars is left untouched.
     */
    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof PathStepAST) {
            PathStepAST o = (PathStepAST) other;
            return (axis == o.axis && nodeTest.equals(o.nodeTest));
        } else {
            return false;
        }
    }
}
