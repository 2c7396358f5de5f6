/*
 * Holds a declared variable with its defining expression, a variable count and a private flag.
 * LazyBinding reads the expression and the count, which sizes the binding array of the context it
 * evaluates in. Visitors see the variable, external and private flags as attributes, and walk only
 * into the expression.
 */
package com.minetra.xquery.context;

import com.minetra.xquery.ExprVisitor;
import com.minetra.xquery.Visitable;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.parser.Variable;

public final class VariableDef implements Visitable {
    private final Variable variable;
    private final XQueryExpr expr;
    private final int numVars;
    private final boolean privateDef;

    public VariableDef(Variable variable, XQueryExpr expr, int numVars, boolean privateVarDef) {
        this.variable = variable;
        this.expr = expr;
        this.numVars = numVars;
        this.privateDef = privateVarDef;
    }

    public Variable getVariable() {
        return variable;
    }

    public boolean isExternal() {
        // Delegates to the variable, so external status is not stored here.
        return variable.isExternal();
    }

    public XQueryExpr getExpr() {
        return expr;
    }

    int getNumVars() {
        return numVars;
    }

    public boolean isPrivate() {
        return privateDef;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("variable: ").append(variable).append(", ");
        sb.append("expr: ").append(expr).append(", ");
        sb.append("numVars: ").append(numVars);
        return sb.toString();
    }

    @Override
    public void accept(ExprVisitor.AttributeWriter visitor) {
        // Attributes only; the child expression is visited by the other accept overload.
        visitor.writeAttribute("variable", variable);
        visitor.writeAttribute("external", isExternal());
        visitor.writeAttribute("private", isPrivate());
    }

    @Override
    public String getElementName() {
        return "variable";
    }

    @Override
    public void accept(ExprVisitor visitor) {
        visitor.visit(expr);
    }
}
