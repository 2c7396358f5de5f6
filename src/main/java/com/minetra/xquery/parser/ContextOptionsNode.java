/*
 * Holds a function call's context-dependent options as a third child beside the two operands of
 * BinaryExpr, which are the function and its arguments. The options child may be null. setOptions
 * re-parents it, replaceChild checks it before the operands, and equivalence requires both options
 * to be null or equivalent.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * dummy node to contain the context dependent options of a function call 
 */
class ContextOptionsNode extends BinaryExpr {

    private AstNode options;

    ContextOptionsNode(XQToken payload, Settings.OptionNode settings, AstNode function, AstNode args, AstNode options) {
        super(payload, settings, function, args);
        setOptions(options);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    /**
     * Accepts null, which leaves the node with no options child; a non-null node gets this node as
     * its parent so that tree rewrites can find it.
     */
    void setOptions(AstNode options) {
        this.options = options;
        if (options != null)
            options.setParent(this);
    }

    AstNode getOptions() {
        return options;
    }

    @Override
    boolean replaceChild(AstNode oldChild, AstNode newChild) {
        if (options == oldChild) {
            setOptions(newChild);
            return true;
        } else
            return super.replaceChild(oldChild, newChild);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof ContextOptionsNode) {
            ContextOptionsNode o = (ContextOptionsNode)other;
            return (options == null ? o.options == null : options.isEquivalent(o.options, equivalentVars)) && super.isEquivalent(o, equivalentVars);
        }
        return false;
    }
}
