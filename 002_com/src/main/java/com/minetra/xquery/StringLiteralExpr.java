/*
 * Represents a string literal whose text is wrapped once in the constructor and handed out as a
 * constant result on every createResult call, with a fixed single atomic type.
 */
package com.minetra.xquery;

import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryStringValue;

/**
 * StringLiteralExpr, representing "abcdefg"
 */
public class StringLiteralExpr extends XQueryExpr {

	private final XQueryStringValue value;

	public StringLiteralExpr(ExprInfo info, String v) {
		super(info);
		this.value = new XQueryStringValue(v);
	}

	@Override
	public SequenceType getType() {
		return SequenceType.atomicSingleType((short) 318);
	}

	@Override
	public XQueryResult createResult(XQueryContext context, boolean ordered) {
		return ConstantResult.createResult(info, context, value);
	}

	@Override
	public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget etvn) {
		super.addAttributes(etvn);
		etvn.addAttribute("value", value);
	}

	/**
	 * A literal has no child expressions, so there is nothing to visit.
	 */
	@Override
	public void traverseSubtree(ExpressionTreeVisitorIf etvn) {
	}

	/**
	 * The quoted form is used here, while toString gives the raw text.
	 */
	@Override
	public String getStringRepresentation() {
		return value != null ? "\"" + value + "\"" : "null";
	}

	@Override
	public String toString() {
		return value != null ? value.asString() : "null";
	}

	@Override
	public String getElementName() {
		return "string";
	}
}
