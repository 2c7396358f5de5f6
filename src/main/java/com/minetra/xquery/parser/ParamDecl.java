/*
 * Leaf node for a parameter declaration: a QName and an optional default-value expression, typed
 * ITEM_STAR.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

import javax.xml.namespace.QName;

class ParamDecl extends LeafNode {
    QName name;
    AstNode2 defaultValue;

    ParamDecl(XQToken payload, Settings.OptionNode settings, QName name, AstNode2 defaultValue) {
        super(payload, settings);
        this.name = name;
        // defaultValue may be null, meaning no default; isEquivalent handles that case.
        this.defaultValue = defaultValue;
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) { return visitor.visitParamDecl(this, data); }

    AstNode2 getDefaultValue() {
        return defaultValue;
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }


    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof ParamDecl) {
            ParamDecl o = (ParamDecl)other;
            // Both declarations must either lack a default value or have equivalent default values.
            if (defaultValue == null ? o.defaultValue != null
                    : (o.defaultValue == null || !defaultValue.isEquivalent(o.defaultValue, equivalentVars)))
                return false;
            // Reached only when both defaults are null or both are equivalent; for example, one
            // null and one present default returns false above, before names are compared.
            return (name.equals(o.name));
        }
        return false;
    }
}
