/*
 * Prolog node that refers to a function through a fixed FunctionDefinition and an optional
 * FunctionDeclaration. Setting the declaration also registers this node as a reference on it. The
 * result type comes from the definition, equivalence is identity of both objects, and toString
 * picks the first name source that is present.
 */
package com.minetra.xquery.parser;

import com.minetra.xDB_10_3_0.FunctionDefinition;
import com.minetra.xquery.SequenceType;

import java.util.Map;

class FunctionRefNode extends Prolog {
	private final FunctionDefinition functionDefinition;
	private FunctionDeclaration functionDecl;

	public FunctionRefNode(XQToken token, Settings.OptionNode setting, FunctionDefinition functionDefinition, FunctionDeclaration functionDecl) {
		super(token, setting);
		this.functionDefinition = functionDefinition;
		setFunctionDecl(functionDecl);
	}
	
	FunctionDeclaration getFunctionDecl() {
		return functionDecl;
	}
	
	/**
	 * A non-null declaration gets this node through addReference; a null one is stored and nothing
	 * is registered.
	 */
	void setFunctionDecl(FunctionDeclaration functionDecl) {
		this.functionDecl = functionDecl;
		if(functionDecl != null) {
			functionDecl.addReference(this);
		}
	}
	

	FunctionDefinition getFunctionDefinition() {
		return functionDefinition;
	}

	@Override
	public <R,D> R accept(NodeVisitor<R,D> visitor, D data) {
		return visitor.visit(this, data);
	}
	
	@Override
	SequenceType getResultType() {
		return functionDefinition.getResultType();
	}

	@Override
	boolean isEquivalent(AstNode2 other, Map<Variable,Variable> equivalentVars) {
		if (other instanceof FunctionRefNode) {
			FunctionRefNode o = (FunctionRefNode) other;
			// Uses reference equality, so two nodes that point to equal but distinct definition
			// objects are not equivalent.
			return this.functionDecl == o.functionDecl && this.functionDefinition == o.functionDefinition;
		}
		return false;
	}
	
	@Override
	public String toString() {
		// Order of name sources: the user function's local name, then the built-in function's
		// string form, then the definition's QName, each followed by "()".
		if (functionDefinition.getUserFunction() != null) {
			return functionDefinition.getUserFunction().getName().getLocalPart()+"()";
		} else if(functionDefinition.getBuiltinFunction() != null) {
			return functionDefinition.getBuiltinFunction() + "()";
		} else {
			return functionDefinition.getQName() + "()";
		}
	}
}
