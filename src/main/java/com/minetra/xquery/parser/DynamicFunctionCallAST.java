package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.List;
import java.util.Map;

/** Parse tree for XQuery dynamic function call expressions */
class DynamicFunctionCallAST extends SequenceAST {

    /** Expression to generate function that is called */
    private XQueryAST expression;

    /** Create new dynamic function call with given arguments
     * @param str string representation of this function call expression
     * @param settings current static settings
     * @param expression that generates a function item
     * @param arguments arguments to the function call
     */
    DynamicFunctionCallAST(XQToken str, Settings.OptionNode settings, XQueryAST expression, List<XQueryAST> arguments) {
        super(str, settings, arguments);
        // The parent link is set here so the function expression is reachable upward in the tree.
        // A null expression is allowed and left without a parent.
        setExpression(expression);
    }

    /** @return The expression that generates the function to call */
    XQueryAST getExpression() {
        return expression;
    }

    /** @param expression - expression that generates the function to call */
    void setExpression(XQueryAST expression) {
        this.expression = expression;
        if (this.expression != null) {
            this.expression.setParent(this);
        }
    }

    /** {@inheritDoc} */
    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D arg) {
        return visitor.visitDynamicFunctionCall(this, arg);
    }

    /** {@inheritDoc} */
    @Override
    boolean matches(XQueryAST ast, Map<Variable, Variable> equivalentVars) {
        if (ast instanceof DynamicFunctionCallAST) {
            DynamicFunctionCallAST optAST = (DynamicFunctionCallAST) ast;
            // The function expression is compared by reference, so two calls match only when they
            // share the same expression node; arguments are compared by the superclass.
            return optAST.expression == this.expression && super.matches(optAST, equivalentVars);
        }
        return false;
    }

    @Override
    SequenceType getResultType() {
        // The function item is only known at run time, so no narrower type can be given here.
        return SequenceType.ITEM_STAR;
    }
}
