/*
 * AST node for a user function declaration, holding its parameter variables, its definition and an
 * optional body. A missing body marks the function as external. Only the body can be replaced as a
 * child. Matching requires the same definition object and bodies that are either both absent or
 * match structurally.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Sets;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.UserFunctionDef;

import java.util.List;
import java.util.Map;
import java.util.Set;

class FunctionDeclAST extends XQueryAST
{

	List<Variable> variables;
	UserFunctionDef function;
	private XQueryAST body;

	FunctionDeclAST(final XQToken token, final Settings.OptionNode setting, final UserFunctionDef ufunc)
	{
		super(token, setting);
		function = ufunc;
	}

	public <R, D> R accept(final ASTVisitor<R, D> visitor, final D data)
	{
		return visitor.visitFunctionDecl(this, data);
	}

	void setBody(final XQueryAST ret)
	{
		body = ret;
		// The body is dereferenced here, so null must not be passed. Its parent link is set to
		// this declaration.
		body.setParent(this);
	}

	Set<Variable> getDefinedVariables()
	{
		// Returns a new set built from the parameter list, so changes to it do not reach
		// variables, and duplicate entries collapse.
		return Sets.newHashSet(variables);
	}

	XQueryAST getBody()
	{
		return body;
	}

	boolean isExternal()
	{
		return body == null;
	}

	boolean isInline()
	{
		return function != null && function.isInlineFunction();
	}

	/**
	 * Only the body is a replaceable child. For any other node this returns false.
	 */
	boolean replaceChild(final XQueryAST oldChild, final XQueryAST newChild)
	{
		if (body == oldChild)
		{
			setBody(newChild);
			return true;
		}
		return false;
	}

	public String toString()
	{
		return "def " + function.getName().getLocalPart();
	}

	SequenceType getResultType()
	{
		// Always answers ITEM_STAR, whatever result type the declared function has.
		return SequenceType.ITEM_STAR;
	}

	@Override
	boolean matches(final XQueryAST other, final Map<Variable, Variable> equivalentVars)
	{
		if (other instanceof FunctionDeclAST)
		{
			final FunctionDeclAST o = (FunctionDeclAST) other;
			// The definition is compared by reference. The bodies match only if both are null or
			// if this body matches the other under the given variable equivalences.
			return function == o.function
					&& (body == null ? o.body == null : body.matches(o.body, equivalentVars));
		}
		else
		{
			return false;
		}
	}

}
