/*
 * AST node for a function call that ties a FunctionDefinition to an optional FunctionDeclaration
 * and an optional context-item node. Both setters make this node the parent of any non-null child
 * they store, which is why the constructor goes through them. The static result type is taken from
 * the definition, and equivalence compares declarations and definitions.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;
import com.minetra.xquery.functions.FunctionDefinition;

import java.util.Map;

/**
 * This end node represents a call to either a user-defined or builtin function.
 */
class FunctionCallExpr extends ModuleExpr {

    private FunctionDeclaration functionDecl;

    private final FunctionDefinition definition;

    /** or NULL */
    private AstNode contextItem;
 
    public FunctionCallExpr(XQToken payload, Settings.OptionNode settings, FunctionDefinition functionDefinition, FunctionDeclaration functionDecl, AstNode contextItem) {
        super(payload, settings);
        this.definition = functionDefinition;
        // Calling the setters rather than assigning the fields links each non-null child back to
        // this node as its parent.
        setContextItem(contextItem);
        setFunctionDecl(functionDecl);
    }

    FunctionDeclaration getFunctionDecl() {
        return functionDecl;
    }

    void setFunctionDecl(FunctionDeclaration functionDecl) {
        this.functionDecl = functionDecl;
        if (functionDecl != null) {
            functionDecl.setParent(this);
        }
    }

    AstNode getContextItem() {
        return contextItem;
    }

    void setContextItem(AstNode contextItem) {
        this.contextItem = contextItem;
        if (contextItem != null) {
            contextItem.setParent(this);
        }
    }

    FunctionDefinition getDefinition() {
        return definition;
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        return definition.getResultType();
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof FunctionCallExpr) {
            FunctionCallExpr o = (FunctionCallExpr) other;
            // isEquivalent is called on this node's own functionDecl, so this side needs a
            // declaration. The context item is not part of the comparison.
            return functionDecl.isEquivalent(o.functionDecl, equivalentVars) &&
                   definition.isSameFunction(o.definition);
        }
        return false;
    }

    @Override
    public String toString() {
        // The call is named by the user function's local name first, then the builtin function,
        // then the definition's QName, each followed by "()".
        if (definition.getUserFunction() != null) {
            return definition.getUserFunction().getName().getLocalPart() + "()";
        } else if (definition.getBuiltinFunction() != null) {
            return definition.getBuiltinFunction() + "()";
        } else {
            return definition.getQName() + "()";
        }
    }
}
