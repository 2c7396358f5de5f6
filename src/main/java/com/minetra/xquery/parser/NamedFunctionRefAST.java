/*
 * AST node for a reference to a named function, holding its FunctionDefinition and, optionally,
 * the FunctionDeclAST that declares it. Setting the declaration also makes this node its parent.
 * The result type comes from the definition. toString prefers the user function's local name, then
 * the builtin function, then the QName, each followed by "()".
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;
import com.minetra.xquery.functions.FunctionDefinition;

import java.util.Map;

class NamedFunctionRefAST extends CompilationUnitAST {
    private final FunctionDefinition functionDefinition;
    private FunctionDeclAST functionDecl;
    
    public NamedFunctionRefAST(XQToken payload, Settings.OptionNode settings, FunctionDefinition functionDefinition, FunctionDeclAST functionDecl) {
        super(payload, settings);
        this.functionDefinition = functionDefinition;
        setFunctionDecl(functionDecl);
    }

    FunctionDeclAST getFunctionDecl() {
        return functionDecl;
    }
    
    /**
     * A null declaration is accepted and simply stored. A non-null one is attached with this
     * reference as its parent, both from the constructor and on later calls.
     */
    void setFunctionDecl(FunctionDeclAST functionDecl) {
        this.functionDecl = functionDecl;
        if (functionDecl != null) {
            functionDecl.setParent(this);
        }
    }

    FunctionDefinition getFunctionDefinition() {
        return functionDefinition;
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitNamedFunctionRef(this, data);
    }

    @Override
    SequenceType getResultType() {
        return functionDefinition.getResultType();
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof NamedFunctionRefAST) {
            NamedFunctionRefAST o = (NamedFunctionRefAST)other;
            // Both fields are compared by identity, not equals, and equivalentVars is not used, so
            // only references to the very same declaration and definition objects match.
            return functionDecl == o.functionDecl && functionDefinition == o.functionDefinition;
        }
        return false;
    }
    
    @Override
    public String toString() {
        if (functionDefinition.getUserFunction() != null) {
            return functionDefinition.getUserFunction().getName().getLocalPart() + "()";
        }
        if (functionDefinition.getBuiltinFunction() != null) {
            return functionDefinition.getBuiltinFunction() + "()";
        }
        return functionDefinition.getQName() + "()";
    }
}
