/*
 * Compilation unit for a library module that stores its module namespace and is dispatched to
 * visitModule. Its result type is ITEM_STAR, and it matches only itself, so two distinct module
 * nodes never match.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class ModuleAST extends CompilationUnitAST {
    ModuleAST(XQToken token, Settings.OptionNode setting, String moduleNamespace) {
        super(token, setting);
        this.moduleNamespace = moduleNamespace;
    }
    
    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitModule(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        return other == this;
    }
}
