/*
 * Base node for full-text selections that hold an ordered list of child selections. It sets each
 * child's parent link when children are assigned, hands out a read-only view, and takes part in
 * child replacement and structural matching together with the inherited options.
 */
package com.minetra.xquery.parser;

import java.util.Collections;
import java.util.List;
import java.util.Map;

abstract class FtSelectionsAST extends FtSelectionAST
{

	private List<FtSelectionAST> children;

	FtSelectionsAST(final XQToken token, final Settings.OptionNode setting, final List<FtSelectionAST> children)
	{
		super(token, setting);
		setChildren(children);
	}

	void setChildren(final List<FtSelectionAST> children)
	{
		this.children = children;
		// Every child's parent link is pointed at this node whenever the list is assigned.
		setParents(children);
	}

	List<FtSelectionAST> getChildren()
	{
		return Collections.unmodifiableList(children);
	}

	@Override
	boolean replaceChild(final XQueryAST oldChild, final XQueryAST newChild)
	{
		if (replace(children, oldChild, newChild))
			return true;
		return super.replaceChild(oldChild, newChild);
	}

	boolean selectionsMatch(final FtSelectionsAST o, final Map<Variable, Variable> equivalentVars)
	{
		// Children must match pair by pair under the same variable equivalences, and the inherited
		// full-text options must match as well.
		return listsMatch(children, o.children, equivalentVars) && super.ftOptionsMatch(o, equivalentVars);
	}

}
