/*
 * Pairs a parsed variable with its initializing expression, the number of context variable slots
 * that expression needs, and whether the declaration is private. Whether it is external is read
 * from the variable rather than stored here. For query plan output it emits the variable and the
 * external and private flags as attributes, and it visits the initializing expression as its only
 * child.
 */
package com.minetra.xquery.context;

import com.minetra.xquery.PlanVisitable;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.parser.Variable;

/**
 * Declaration of a variable together with its initializing expression.
 *
 */
public final class VariableDeclaration implements PlanVisitable {
    private final Variable variable;
    private final XQueryExpr expr;
    /**
     * The number of context variables to hold during evaluation of {@link #expr}
     */
    private final int numVars;
    private final boolean privateDef;

    public VariableDeclaration(Variable variable, XQueryExpr expr, int numVars, boolean privateDef) {
        this.variable = variable;
        this.expr = expr;
        this.numVars = numVars;
        this.privateDef = privateDef;
    }

    public Variable getVariable() {
        return variable;
    }

    public boolean isExternal() {
        return variable.isExternal();
    }

    public XQueryExpr getExpr() {
        return expr;
    }

    /**
     * CachedVariable uses this to size the LazySequence slot array of the cloned context in which
     * the expression is evaluated.
     */
    int getNumVars() {
        return numVars;
    }

    public boolean isPrivate() {
        return privateDef;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // The string form shows the variable, the expression and the slot count, but not the
        // private flag.
        sb.append("variable: ").append(variable)
          .append(", expr: ").append(expr).append(", numVars: ").append(numVars);
        return sb.toString();
    }

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink visitor) {
        visitor.setAttribute("variable", variable);
        visitor.setAttribute("external", isExternal());
        visitor.setAttribute("private", isPrivate());
    }

    @Override
    public String getElementName() {
        return "variable";
    }

    @Override
    public void visitChildren(PlanVisitor visitor) {
        visitor.visit(expr);
    }
}
