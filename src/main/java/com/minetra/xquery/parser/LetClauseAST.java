/*
 * Represents a let clause of a FLWOR expression, binding one variable to its single child
 * expression. A score flag is carried along and must be equal for two clauses to match. The
 * clause's result type is the bound expression's type.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

class LetClauseAST extends UnaryAST implements FlworClauseAST {
    private final Variable variable;
    private final boolean score;

    LetClauseAST(XQToken token, Settings.OptionNode settings, boolean score, Variable variable, XQueryAST expr) {
        super(token, settings, expr);
        this.score = score;
        this.variable = variable;
    }

    Variable getVariable() {
        return variable;
    }

    boolean isScore() {
        return score;
    }


    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitLetClause(this, data);
    }

    @Override
    Set<Variable> getDefinedVariables() {
        // Collections.singleton returns an immutable set, so callers must copy it before adding to
        // it.
        return Collections.singleton(variable);
    }

    @Override
    public String toString() {
        return super.toString() + " " + variable;
    }

    @Override
    SequenceType getResultType() {
        return getExpr().getResultType();
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof LetClauseAST) {
            LetClauseAST o = (LetClauseAST) other;
            // The binding is recorded before comparing, so later subtrees treat the two variables
            // as equivalent; the entry stays even when score or the expressions differ.
            equivalentVars.put(variable, o.variable);
            return score == o.score && super.exprMatches(o, equivalentVars);
        }
        return false;
    }

}
