/*
 * Holds a function declaration in the parse tree: its FunctionDefinition, its parameter variables
 * and an optional body, where a missing body marks the function as external.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Sets;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.FunctionDefinition;

import java.util.List;
import java.util.Map;
import java.util.Set;

class FunctionDeclaration extends AstNode2 {
    
    private AstNode2 body;
    List<Variable> params;
    FunctionDefinition userFunction;
    
    FunctionDeclaration(XQToken token, Settings.OptionNode setting, FunctionDefinition userFunction) {
        super(token, setting);
        this.userFunction = userFunction;
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }    
    
    /**
     * body.setParent is called without a null check, so ret must not be null.
     */
    void setBody(AstNode2 ret) {
        this.body = ret;
        body.setParent(this);
    }
    
    @Override
    Set<Variable> getDeclaredVariables() {
        // Returns a fresh set copied from params, which must be assigned before this is called; a
        // variable listed twice ends up as one entry.
        return Sets.newHashSet(params);
    }
    
    AstNode2 getBody() {
        return body;
    }
    
    boolean isExternal() {
        return body == null;
    }
    
    boolean isInline() {
        return userFunction != null && userFunction.isInlineFunction();
    }
    
    @Override
    boolean replaceChild(AstNode2 oldChild, AstNode2 newChild) {
        if (body == oldChild) {
            setBody(newChild);
            return true;
        }
        
        return false;
    }
    
    @Override
    public String toString() {
        return "def " + userFunction.getName().getLocalPart();
    }
    
    @Override
    SequenceType getResultType() {
        // The declaration itself yields no value, so its type is the empty sequence whatever the
        // function returns.
        return SequenceType.EMPTY_SEQUENCE;
    }
    
    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof FunctionDeclaration) {
            FunctionDeclaration o = (FunctionDeclaration) other;
            // Definitions are compared by reference and bodies structurally; params are not
            // compared directly, and two external declarations of the same definition count as
            // equivalent.
            return userFunction == o.userFunction
                && (body == null ? o.body == null : body.isEquivalent(o.body, equivalentVars));
        } else {
            return false;
        }
    }
}
