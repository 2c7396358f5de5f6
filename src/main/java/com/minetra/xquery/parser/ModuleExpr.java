/*
 * Base for module nodes that hold lists of function declarations and variable declarations, both
 * adopted as children. The setters store the lists the caller passes in. The getters hand out
 * read-only views of those same lists. Child replacement searches functions first, then variables.
 */
package com.minetra.xquery.parser;

import java.util.Collections;
import java.util.List;

abstract class  ModuleExpr extends AstNode
{
    /**
     * Free-form label field, not used by any method here.
     */
    String label;
    private List<FunctionDeclaration> functions;
    private List<VariableDecl> variables;

    ModuleExpr(XQToken payload, Settings.OptionNode settings)
    {
        super(payload, settings);
    }

    void setFunctions(List<FunctionDeclaration> functions)
    {
        this.functions = functions;
        // adoptChildren is called on the same list that was stored, so the parent links cover
        // exactly the stored entries.
        adoptChildren(functions);
    }

    List<FunctionDeclaration> getFunctions()
    {
        // The view is read-only but backed by the stored list, so later addVariable or
        // replaceChild changes show through.
        return Collections.unmodifiableList(this.functions);
    }

    void setVariables(List<VariableDecl> variables)
    {
        this.variables = variables;
        adoptChildren(variables);
    }

    List<VariableDecl> getVariableDeclarations()
    {
        return Collections.unmodifiableList(variables);
    }

    @Override
    boolean replaceChild(AstNode oldChild, AstNode newChild)
    {
        // The first list that contains oldChild wins; false means neither list held it.
        if (replaceChild(functions, oldChild, newChild))
        {
            return true;
        }
        if (replaceChild(variables, oldChild, newChild))
        {
            return true;
        }
        return false;
    }

    /**
     * setVariables must have been called with a modifiable list first; with no list set, add
     * throws NullPointerException.
     */
    void addVariable(VariableDecl decl)
    {
        variables.add(decl);
        decl.setParent(this);
    }
}
