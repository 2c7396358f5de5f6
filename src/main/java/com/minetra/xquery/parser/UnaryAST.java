/*
 * Holds one operand node and keeps its parent link pointing here whenever the operand is set or
 * replaced.
 */
package com.minetra.xquery.parser;

import java.util.Map;

/**
 * Base class for expressions with a single operand expression.
 */
abstract class UnaryAST
    extends XQueryAST {

    private XQueryAST expr;

    UnaryAST(XQToken ofType, Settings.OptionNode presv, XQueryAST expr) {
        super(ofType, presv);
        setExpr(expr);
    }

    void setExpr(XQueryAST expr) {
        this.expr = expr;
        expr.setParent(this);
    }

    XQueryAST getExpr() {
        return expr;
    }

    @Override
    boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
        // Compares by reference, so an equal but distinct node is not replaced and false is
        // returned.
        if (expr == oldChild) {
            setExpr(newChild);
            return true;
        }
        return false;
    }

    boolean exprMatches(UnaryAST other, Map<Variable,Variable> equivalentVars) {
        return expr.matches(other.expr, equivalentVars);
    }
}
