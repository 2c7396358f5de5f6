/*
 * Syntax-tree node for a direct attribute constructor with a fixed QName and one content
 * expression. It dispatches to visitAttributeConstr and matches other attribute constructors
 * through constructorMatches.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

import javax.xml.namespace.QName;

class AttributeConstrAST extends NamedNodeConstructorAST {

	AttributeConstrAST(XQToken payload, Settings.OptionNode	settings, QName qName, XQueryAST contentAST)
	{
		super(payload, settings, contentAST, qName);
	}

	@Override
	public <R, D> R accept(ASTVisitor<R, D> visitor, D env) {
		return visitor.visitAttributeConstr(this, env);
	}

	/**
	 * The stored name is passed into the result type, so the reported type carries this
	 * attribute's QName.
	 */
	@Override
	SequenceType getResultType() {
		return SequenceType.create((short) 2,this.name, 
				(short) 350, (short) 0);
	}

	@Override
	boolean matches(XQueryAST o, Map<Variable, Variable> equivalentVars) {
		if (o instanceof AttributeConstrAST) {
			AttributeConstrAST other = (AttributeConstrAST) o;
			return super.constructorMatches(other, equivalentVars);
		}
		else {
			return false;
		}
	}

}
