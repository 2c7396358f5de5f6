package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

import javax.xml.namespace.QName;

/** AST for external variable declarations inside the prolog */
class ExternalVarAST extends LeafAST {

    /** Name of the external variable */
    QName name;

    /** Default value to use if the variable is not supplied */
    XQueryAST defaultValue;

    /** Create new external variable expression
     * @param qName name of the variable
     * @param expr default value of the variable, may be null
     * @param payload The string, such as "$";
     * @param settings current static settings
     */
    ExternalVarAST(XQToken payload, Settings.OptionNode settings, QName qName, XQueryAST expr) {
        super(payload, settings);
        this.name = qName;
        // A null default means none was declared; getDefaultValue returns it as is.
        this.defaultValue = expr;
    }

    /** {@inheritDoc} */
    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D arg) {
        return visitor.visitExternalVar(this, arg);
    }

    /** @return Default value of the variable, may be null */
    XQueryAST getDefaultValue() {
        return this.defaultValue;
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean matches(XQueryAST ast, Map<Variable, Variable> equivalentVars) {
        if (ast instanceof ExternalVarAST) {
            ExternalVarAST optAST = (ExternalVarAST) ast;
            // A default is only checked when the other node has one; if only this node has a
            // default, the names alone decide.
            if (optAST.defaultValue != null && !optAST.defaultValue.matches(defaultValue, equivalentVars)) {
                return false;
            }
            // QName.equals compares namespace URI and local part, so prefixes do not matter.
            return name.equals(optAST.name);
        }
        return false;
    }
}
