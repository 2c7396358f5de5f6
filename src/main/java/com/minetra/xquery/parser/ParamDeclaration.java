/*
 * Stores a parameter's name and its default expression. It reports SequenceType.ITEM_STAR as its
 * result type, and it compares two declarations by default value first and then by name.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A parameter with a QName and an optional default value, which may be null.
 */
class ParamDeclaration extends NonReplaceableNode {

    QName name;
    AstNode defaultValue;

    ParamDeclaration(XQToken token, Settings.OptionNode settings, QName name, AstNode defaultValue) {
        super(token, settings);
        this.name = name;
        this.defaultValue = defaultValue;
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    AstNode getDefaultValue() {
        return defaultValue;
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof ParamDeclaration) {
            ParamDeclaration o = (ParamDeclaration) other;
            // Two null defaults match, and a single null fails. Otherwise both defaults must be
            // equivalent under the same variable map. Example: a null default against a literal
            // default returns false before the names are compared.
            if (defaultValue == null ? o.defaultValue != null
                    : (o.defaultValue == null || !defaultValue.isEquivalent(o.defaultValue, equivalentVars))) {
                return false;
            }
            return name.equals(o.name);
        }
        return false;
    }
}
