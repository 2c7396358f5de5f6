/*
 * AST node binding a variable, with a declared sequence type, to a child expression. It exposes
 * that variable to scope-tracking passes through getVariables and takes its result type from the
 * child.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

class ForClause2 extends SingleChildExpr {
    /**
     * May be null, in which case getVariables reports no bound variables.
     */
    Variable            variable;
    SequenceType        sequenceType;

    ForClause2(XQToken token, Settings.OptionNode setting, Variable variable, SequenceType sequenceType, AstNode2 exprAST) {
        super(token, setting, exprAST);
        this.variable = variable;
        this.sequenceType = sequenceType;
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }


    @Override
    Set<Variable> getVariables() {
        if (variable != null) {
            return Collections.singleton(variable);
        } else {
            return Collections.emptySet();
        }
    }

    @Override
    SequenceType getResultType() {
        return getChild().getResultType();
    }


    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof ForClause2) {
            ForClause2 o = (ForClause2)other;
            // The pairing is recorded before the child is compared, so later references to this
            // variable are matched against the other clause's variable.
            equivalentVars.put(variable, o.variable);
            // sequenceType is dereferenced directly, so it must be non-null when equivalence is
            // checked.
            return sequenceType.equals(o.sequenceType) && super.isEquivalent(o, equivalentVars);
        } else {
            return false;
        }
    }
}
