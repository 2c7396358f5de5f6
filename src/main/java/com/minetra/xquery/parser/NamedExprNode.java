/*
 * Base for single-child expressions that also carry a QName.
 */
package com.minetra.xquery.parser;

import java.util.Map;

import javax.xml.namespace.QName;

abstract class NamedExprNode extends SingleChildExpr {
	/** Qualified name. */
	QName name;

	NamedExprNode(XQToken token, Settings.OptionNode setting, AstNode2 expr, QName name) {
		super(token,setting,expr);
		this.name = name;
	}
	
	/**
	 * QName.equals compares namespace URI and local part but ignores the prefix; the child check
	 * is left to SingleChildExpr.
	 */
	boolean isEquivalentNamed(NamedExprNode other, Map<Variable,Variable> equivalentVars) {
		return name.equals(other.name) && super.isEquivalent(other, equivalentVars); 
	}
}
