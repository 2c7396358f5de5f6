/*
 * Holds one function call in the parse tree. The call's arguments are the ArgsExpr children, and
 * the callee is given as a user definition, a builtin, or both; these decide the call's update
 * status, result type, printed name and equivalence.
 */
package com.minetra.xquery.parser;

import com.minetra.xDB_10_3_0.BuiltinFunction;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.FunctionDefinition;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

class FunctionCallExpr extends ArgsExpr {
    final FunctionDefinition userFunction;
    final BuiltinFunction builtinFunction;
    boolean negated;
    QName qname;
    boolean positional;
    
    public FunctionCallExpr(XQToken token, Settings.OptionNode setting, FunctionDefinition userFunction, BuiltinFunction builtinFunction, List<AstNode2> children) {
        super(token, setting, children);
        this.userFunction = userFunction;
        this.builtinFunction = builtinFunction;
    }

    public void setQName(QName qname) {
        this.qname = qname;
    }
    
    /**
     * A builtin takes precedence here; when builtinFunction is null, userFunction must be set or
     * this throws NullPointerException.
     */
    public boolean isUpdating() {
        return builtinFunction != null ? builtinFunction.hasSideEffects() : userFunction.isUpdating() ;
    }

    boolean isBuiltin() {
        return builtinFunction != null;
    }    

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }
    
    @Override
    public String toString() {
        // Here and in getResultType the user definition takes precedence, and a builtin is printed
        // through its own toString; for example, a user function named f prints as f().
        return userFunction != null ? userFunction.getName().getLocalPart() + "()" : builtinFunction + "()";
    }
    
    @Override
    SequenceType getResultType() {
        return userFunction != null ? userFunction.getResultType() : builtinFunction.getResultType();
    }
    
    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof FunctionCallExpr) {
            FunctionCallExpr o = (FunctionCallExpr) other;
            
            // Callees are compared by reference, so two calls are equivalent only if they point to
            // the same definition objects and their flags and arguments match; qname is not
            // compared.
            return userFunction == o.userFunction && builtinFunction == o.builtinFunction && negated == o.negated && positional == o.positional && super.isEquivalent(o, equivalentVars);
        } else {
            return false;
        }
    }
    
}
