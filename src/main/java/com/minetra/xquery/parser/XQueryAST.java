/*
 * Base class for query AST nodes: each node keeps the token it came from, its option settings and
 * a parent link that subclasses maintain through setParents and replace. Variable queries and the
 * may-move check delegate to walkers, and structural equality is defined by matches, where
 * equivalentVars pairs variables treated as the same across the two trees.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Sets;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public abstract class XQueryAST
{
	private final XQToken payload;
	private XQueryAST parent;
	Settings.OptionNode settings;

	XQueryAST(XQToken payload, Settings.OptionNode settings)
	{
		this.payload = payload;
		this.settings = settings;
	}

	void setParent(XQueryAST parent)
	{
		this.parent = parent;
	}

	public Settings.OptionNode getSettings()
	{
		return settings;
	}

	public XQToken getToken()
	{
		return payload;
	}

	public int getType()
	{
		return payload.getType();
	}

	XQueryAST getParent()
	{
		return parent;
	}

	@Override
	public String toString()
	{
		String content = super.toString();
		// The token type indexes the parser's token name table, giving output of a type name
		// followed by the default object text in angle brackets.
		String type = XQueryParser.tokenNames[getType()];

		return type + "<" + content + ">";
	}

	Set<Variable> getDefinedVariables()
	{
		return Collections.emptySet();
	}

	ExprInfo createInfo()
	{
		XQToken xqToken = getToken();
		return new ExprInfo(xqToken.filename, xqToken, null, settings);
	}

	ExprInfo createInfo(QName functionQName)
	{
		XQToken xqToken = getToken();
		return new ExprInfo(xqToken.filename, xqToken, functionQName, settings);
	}

	public abstract <R, D> R accept(ASTVisitor<R, D> visitor, D data);

	public Set<Variable> getUsedVariables()
	{
		HashSet<Variable> variables = Sets.newHashSet();
		VariableWalkers.collectUsedVariables(this, variables);
		return variables;
	}

	public boolean usesVariables(Set<Variable> vars)
	{
		return VariableWalkers.usesVars(this, vars);
	}

	public void replaceVariables(Map<Variable, Variable> vars)
	{
		VariableWalkers.replaceVariables(this, vars);
	}

	/**
	 * Checks if this node may move in the query plan.
	 */
	public boolean mayMove()
	{
		return MayMoveWalker.mayMove(this);
	}

	protected void setParents(List<? extends XQueryAST> list)
	{
		for (XQueryAST ast : list)
		{
			ast.setParent(this);
		}
	}

	/**
	 * Replaces this expression's child oldChild by newChild.
	 * @param newChild The different new child.
	 */
	abstract boolean replaceChild(XQueryAST oldChild, XQueryAST newChild);

	boolean replace(List<? extends XQueryAST> list, XQueryAST oldChild, XQueryAST newChild)
	{
		if (list == null)
		{
			return false;
		} else
		{
			// indexOf finds the first element equal to oldChild, and only that one slot is
			// replaced.
			int index = list.indexOf(oldChild);
			if (index != -1)
			{
				((List<XQueryAST>)list).set(index, newChild);
				// Re-links the parent so the new child points at this node; oldChild's parent link
				// is left unchanged.
				newChild.setParent(this);
				return true;
			} else {
				return false;
			}
		}
	}

	abstract SequenceType getResultType();

	abstract boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars);

	boolean listsMatch(List<? extends XQueryAST> a, List<? extends XQueryAST> b, Map<Variable, Variable> equivalentVars)
	{
		if (a.size() != b.size())
		{
			return false;
		}
		for (int i = 0; i < a.size(); i++)
		{
			XQueryAST item = a.get(i);
			// A null entry on either side makes the lists differ, even when both entries are null.
			if (item == null || b.get(i) == null)
				return false;
			// Pairs are compared position by position, so the same children in a different order
			// do not match.
			if (!item.matches(b.get(i), equivalentVars))
			{
				return false;
			}
		}
		return true;
	}
}
