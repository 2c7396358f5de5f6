/*
 * Common base for top-level compilation units that holds the module namespace and the lists of
 * function and variable declarations; setters adopt each element as a child, getters expose
 * read-only views, and replaceChild and addVariableDeclaration let later passes edit the lists in
 * place.
 */
package com.minetra.xquery.parser;

import java.util.Collections;
import java.util.List;

abstract class CompilationUnitAST extends XQueryAST {
	String moduleNamespace;

	private List<FunctionDeclAST> functions;
	private List<VariableDeclAST> variables;

	CompilationUnitAST(XQToken token, Settings.OptionNode setting) {
		super(token, setting);
	}

	void setFunctions(List<FunctionDeclAST> functions) {
		this.functions = functions;
		setParents(functions);
	}
	List<FunctionDeclAST> getFunctions() {
		return Collections.unmodifiableList(functions);
	}

	void setVariables(List<VariableDeclAST> variables) {
		this.variables = variables;
		setParents(variables);
	}
	List<VariableDeclAST> getVariableDeclarations() {
		return Collections.unmodifiableList(variables);
	}

	@Override
	boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
		// Functions are searched before variables, the first list holding oldChild wins, and false
		// is returned when neither does.
		if (replace(functions, oldChild, newChild)) {
			return true;
		}
		if (replace(variables, oldChild, newChild)) {
			return true;
		}
		return false;
	}

	/**
	 * Appends to the list given to setVariables, so that list must be mutable and set beforehand;
	 * views already returned by getVariableDeclarations see the new entry.
	 */
	void addVariableDeclaration(VariableDeclAST decl) {
		variables.add(decl);
		decl.setParent(this);
	}
}
