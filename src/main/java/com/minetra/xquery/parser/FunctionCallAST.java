/*
 * AST node for a function call. The arguments are the inherited sequence children, and the call
 * target is either a user-defined function or a builtin. Its queries on determinism, result type
 * and display name use whichever of the two is non-null. Two calls are equal in matches only if
 * they point at the very same definition objects, carry the same flags and have matching argument
 * sequences. The qname is not compared.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.UserFunctionDef;
import com.minetra.xquery.functions.FunctionIf;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

class FunctionCallAST extends SequenceAST
{

	/*
	 * The userFunction and builtinFunction are mutually exclusive (one of them is null).
	 */
	final UserFunctionDef userFunction;
	final FunctionIf builtinFunction;

	QName qname;

	/**
	 * This flag and tailCallable are not set in this class, but they are compared in matches.
	 */
	boolean isImported;

	boolean tailCallable;

	public FunctionCallAST(final XQToken token, final Settings.OptionNode setting, final UserFunctionDef userFunction, final FunctionIf builtinFunction, final List<XQueryAST> children)
	{
		super(token, setting, children);
		this.userFunction = userFunction;
		this.builtinFunction = builtinFunction;
	}

	public void setQName(final QName qname)
	{
		this.qname = qname;
	}

	public boolean isNonDeterministic()
	{
		// Falls back to userFunction whenever builtinFunction is null, so one of the two must be
		// non-null.
		return builtinFunction != null ? builtinFunction.isNonDeterministic() : userFunction.isNonDeterministic();
	}

	boolean isBuiltin()
	{
		return builtinFunction != null;
	}

	public <R, D> R accept(final ASTVisitor<R, D> visitor, final D data)
	{
		return visitor.visitFunctionCall(this, data);
	}

	public String toString()
	{
		// A user function shows its local name; a builtin shows its own string form, followed by
		// "()".
		return userFunction != null ? userFunction.getName().getLocalPart() + "()" : builtinFunction + "()";
	}

	SequenceType getResultType()
	{
		return userFunction != null ? userFunction.getResultType() : builtinFunction.getResultType();
	}

	@Override
	boolean matches(final XQueryAST other, final Map<Variable, Variable> equivalentVars)
	{
		if (other instanceof FunctionCallAST)
		{
			final FunctionCallAST o = (FunctionCallAST) other;
			// The definitions are compared by reference, so two calls match only when they resolve
			// to the identical definition object.
			return userFunction == o.userFunction && builtinFunction == o.builtinFunction && isImported == o.isImported
					&& tailCallable == o.tailCallable && super.sequenceMatches(o, equivalentVars);
		}
		else
		{
			return false;
		}
	}

}
