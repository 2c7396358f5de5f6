/*
 * Full-text ftor node: visitors dispatch to visitFtOr, and it matches only another FtOrAST whose
 * child selections match as checked by selectionsMatch.
 */
package com.minetra.xquery.parser;

import java.util.List;
import java.util.Map;

/** Full-text <code>ftor</code> selection over its child selections. */
class FtOrAST extends FtSelectionsAST {

	FtOrAST(XQToken payload, Settings.OptionNode settings, List<FtSelectionAST> selections) {
		super(payload, settings, selections);
	}

	public <R, D> R accept(ASTVisitor<R, D> v, D data) {
		return v.visitFtOr(this, data);
	}

	@Override
	boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
		if (other instanceof FtOrAST) {
			return selectionsMatch((FtOrAST) other, equivalentVars);
		}
		return false;
	}
}
