/*
 * Holds one case branch of a query: the sequence types to match, a bound variable and the body
 * expression. For plan output it becomes a "case" element whose attributes are the types and the
 * variable.
 */
package com.minetra.xquery;

import com.minetra.xquery.parser.VariableDecl;

public class CaseClause implements XQueryNode {

	private final SequenceType[] types;

	private final XQueryExpr expr;

	private final VariableDecl variable;

	public CaseClause(final VariableDecl variable, final SequenceType[] types, final XQueryExpr expr) {
		this.variable = variable;
		this.types = types;
		this.expr = expr;

	}

	VariableDecl getVariable() {
		return variable;
	}

	public SequenceType[] getTypes() {
		return types;
	}

	public XQueryExpr getExpr() {
		return expr;
	}

	@Override
	public void addAttributes(final ExprVisitor.Attributes visitor) {
		visitor.add("type", types);
		visitor.add("variable", variable);
	}

	@Override
	public String getElementName() {
		return "case";
	}

	/**
	 * Only the body expression is visited as a child; types and variable are emitted as attributes
	 * instead.
	 */
	@Override
	public void visitChildren(final ExprVisitor visitor) {
		visitor.visit(expr);
	}
}
