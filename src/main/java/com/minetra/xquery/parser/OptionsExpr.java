/*
 * Holds a binary expression over a context and an expression, plus an optional options subtree,
 * and is typed as exactly one boolean. The options node takes part in parent links, child
 * replacement and equivalence alongside the two inherited operands.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class OptionsExpr extends BinaryExpr {

    private AstNode2 options;

    OptionsExpr(XQToken token, Settings.OptionNode setting, AstNode2 context, AstNode2 expression, AstNode2 options) {
        super(token, setting, context, expression);
        
        setOptions(options);
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }
    
    /**
     * Null is allowed and means no options; a non-null node is adopted by setting its parent to
     * this expression.
     */
    void setOptions(AstNode2 options) {
        this.options = options;
        if (options != null)
            options.setParent(this);
    }

    AstNode2 getOptions() {
        return options;
    }

    @Override
    boolean replaceChild(AstNode2 oldChild, AstNode2 newChild) {
        // The options node is matched first, and any other child goes to the operand replacement
        // of BinaryExpr.
        if (this.options == oldChild) {
            setOptions(newChild);
            return true;
        } else {
            return super.replaceChild(oldChild, newChild);
        }
    }
    
    @Override
    SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;
    }
    
    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof OptionsExpr) {
            OptionsExpr o = (OptionsExpr) other;      
        
            // The options match when both are absent or both are equivalent, and only then are the
            // inherited operands compared.
            return (options == null ? o.options == null : options.isEquivalent(o.options, equivalentVars)) && super.isEquivalent(o, equivalentVars);
        } else {
            return false;
        }
    }
}
