/*
 * Models a direct element constructor node whose content is a single child expression and whose
 * result type is one element with the constructed name. It counts as equivalent only to another
 * element constructor, with the comparison of name and content done by isEquivalentNamed.
 */
package com.minetra.xquery.parser;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.SequenceType;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A direct element constructor, such as <b>&lt;a&gt;text&lt;/a&gt;</b>.
 * Its result is a single element with the constructed name.
 *
 */
class ElementConstructor extends NamedExpr {

    ElementConstructor(XQToken token, Settings.OptionNode settings, QName name, AstNode content) {
        super(token, settings, content, name);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        // The type is built from the constructed name and ANY_TYPE, so two constructors with
        // different names give different result types.
        return SequenceType.create((short) 1, name, MinetraXQueryValueIf.ANY_TYPE, (short) 0);
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof ElementConstructor) {
            ElementConstructor o = (ElementConstructor) other;
            return isEquivalentNamed(o, equivalentVars);
        } else {
            return false;
        }
    }
}
