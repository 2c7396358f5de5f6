/*
 * Full-text ftand node: visitors dispatch to visitFtAnd, and it matches only another FtAndAST
 * whose child selections match as checked by selectionsMatch, so an ftor never matches.
 */
package com.minetra.xquery.parser;

import java.util.List;
import java.util.Map;

/** Full-text <code>ftand</code> selection over its child selections. */
class FtAndAST extends FtSelectionsAST {

	FtAndAST(XQToken payload, Settings.OptionNode settings, List<FtSelectionAST> selections) {
		super(payload, settings, selections);
	}

	public <R, D> R accept(ASTVisitor<R, D> v, D data) {
		return v.visitFtAnd(this, data);
	}

	@Override
	boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
		if (other instanceof FtAndAST) {
			return selectionsMatch((FtAndAST) other, equivalentVars);
		}
		return false;
	}
}
