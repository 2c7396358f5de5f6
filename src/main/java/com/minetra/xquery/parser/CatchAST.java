/*
 * Catch clause that holds its handler expression and the list of QNames it tests. Its result type
 * is the handler's result type.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.namespace.QName;

class CatchAST extends UnaryAST {

	private List<QName> nameTest;

	public CatchAST(XQToken payload, Settings.OptionNode settings, XQueryAST catchExpr, List<QName> nameTest) {
		super(payload, settings, catchExpr);
		this.nameTest = nameTest;
	}

	@Override
	public <R, D> R accept(ASTVisitor<R, D> visitor, D env) {
		return visitor.visitCatch(this, env);
	}

	@Override
	SequenceType getResultType() {
		return getExpr().getResultType();
	}

	@Override
	boolean matches(XQueryAST o, Map<Variable, Variable> equivalentVars) {
		// Objects.equals compares the lists element by element in order. Two null lists match, but
		// a null list and an empty list do not, and neither do the same names in another order.
		if (o instanceof CatchAST) {
			CatchAST other = (CatchAST) o;
			// Both the name test and the body are compared.
			return Objects.equals(nameTest, other.nameTest) && super.exprMatches(other, equivalentVars);
		}
		else {
			return false;
		}
	}

	List<QName> getNameTest() {
		return nameTest;
	}

	/**
	 * Stores the given list reference as it is, without copying it.
	 */
	void setNameTest(List<QName> nameTest) {
		this.nameTest = nameTest;
	}

}
