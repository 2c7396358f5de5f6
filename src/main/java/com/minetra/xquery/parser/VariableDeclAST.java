/*
 * Holds a declared variable with its initializing expression as the single operand. It reports
 * that one variable as defined, can be marked private, and dispatches visitors to
 * visitVariableDecl.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Variable declaration ("declare variable") with its initializing expression.
 */
class VariableDeclAST
    extends UnaryAST {

    Variable variable;
    boolean initializing;
    /**
     * Set once in the constructor and read through isPrivate.
     */
    boolean privateVariableDecl;

    VariableDeclAST(XQToken ofType, Settings.OptionNode presv, Variable variable, XQueryAST expr, boolean privateVariableDecl) {
        super(ofType, presv, expr);
        this.variable = variable;
        this.privateVariableDecl = privateVariableDecl;
    }

    Variable getVariable() {
        return variable;
    }

    @Override
    public <R,D> R accept(ASTVisitor<R,D> visitor, D data) {
        return visitor.visitVariableDecl(this, data);
    }

    @Override
    Set<Variable> getDefinedVariables() {
        // A declaration defines exactly its one variable.
        return Collections.singleton(variable);
    }
    
    boolean isPrivate() {
        return privateVariableDecl;
    }

    @Override
    public String toString() {
        return "declare variable " + variable;
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }    
    
    @Override
    boolean matches(XQueryAST other, Map<Variable,Variable> equivalentVars) {
        // A declaration matches only itself. Unlike the structural matching of other nodes, two
        // declarations with the same variable and expression still count as different.
        return other == this;
    }
    
}
