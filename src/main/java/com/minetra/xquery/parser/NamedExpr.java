/*
 * Base class for single-child AST nodes that carry a QName. isEquivalentNamed requires equal names
 * and leaves the rest to the inherited child check.
 */
package com.minetra.xquery.parser;

import java.util.Map;

import javax.xml.namespace.QName;

abstract class NamedExpr extends SingleChildExpr {

    QName name;

    NamedExpr(XQToken payload, Settings.OptionNode settings, AstNode expr, QName name) {
        super(payload, settings, expr);
        this.name = name;
    }

    boolean isEquivalentNamed(NamedExpr other, Map<Variable, Variable> equivalentVars) {
        return name.equals(other.name) && super.isEquivalentChild(other, equivalentVars);
    }
}
