/*
 * Base AST node for a module prolog, holding the module namespace, the function declarations and
 * the variable declarations. Setters adopt the lists as children, getters hand out read-only
 * views, and replaceChild searches functions before variables.
 */
package com.minetra.xquery.parser;

import java.util.Collections;
import java.util.List;

abstract class Prolog extends AstNode2 {
    String moduleNamespace;
    private List<FunctionDeclaration> functions;
    private List<VariableDecl> variables;

    Prolog(XQToken payload, Settings.OptionNode settings) {
        super(payload, settings);
    }

    void setFunctions(List<FunctionDeclaration> functions) {
        this.functions = functions;
        adopt(functions);
    }

    List<FunctionDeclaration> getFunctions() {
        // Wraps without copying, so callers see later additions but cannot modify the list. It
        // throws if setFunctions was never called.
        return Collections.unmodifiableList(functions);
    }

    void setVariables(List<VariableDecl> variables) {
        this.variables = variables;
        adopt(variables);
    }

    List<VariableDecl> getVariables() {
        return Collections.unmodifiableList(variables);
    }

    @Override
    boolean replaceChild(AstNode2 oldChild, AstNode2 newChild) {
        if (replaceInList(functions, oldChild, newChild))
            return true;
        if (replaceInList(variables, oldChild, newChild))
            return true;
        return false;
    }

    void addVariable(VariableDecl decl) {
        // Requires setVariables to have been called earlier with a modifiable list. The new
        // declaration is parented here directly rather than through adopt.
        variables.add(decl);
        decl.setParent(this);
    }
}
