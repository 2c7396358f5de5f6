/*
 * AST node binding one variable to a child expression. The variable is reported through
 * getVariables, and the result type is the child's.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

class LetClause extends SingleChildExpr {
    Variable variable;

    LetClause(XQToken token, Settings.OptionNode setting, Variable variable, AstNode2 expr) {
        super(token, setting, expr);
        this.variable = variable;
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    Set<Variable> getVariables() {
        // There is no null check here, so a null variable would give a one-element set holding
        // null.
        return Collections.singleton(variable);
    }

    @Override
    SequenceType getResultType() {
        return getChild().getResultType();
    }

    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof LetClause) {
            LetClause o = (LetClause)other;
            // The pairing is recorded before the child is compared, so references to this variable
            // elsewhere compare as equivalent to references to the other clause's variable.
            equivalentVars.put(variable, o.variable);
            return super.isEquivalent(o, equivalentVars);
        } else {
            return false;
        }
    }
}
