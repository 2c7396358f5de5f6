/*
 * Base for AST nodes that wrap one operand expression and also carry a QName; two such nodes match
 * when their names are equal and their operand expressions match.
 */
package com.minetra.xquery.parser;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Superclass for constructors that have a QName.
 */
abstract class NamedNodeConstructorAST extends UnaryAST {
    QName name;
    
    NamedNodeConstructorAST(XQToken payload, Settings.OptionNode settings, XQueryAST expr, QName name) {
        super(payload, settings, expr);
        this.name = name;
    }    

    boolean constructorMatches(NamedNodeConstructorAST other, Map<Variable, Variable> equivalentVars) {
        return name.equals(other.name) && super.exprMatches(other, equivalentVars);
    }

}
