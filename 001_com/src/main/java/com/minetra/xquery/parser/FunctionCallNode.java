/*
 * AST node whose two children, a module node and a function-name node, are held by BinaryExpr. It
 * dispatches to the FunctionCallNode visitor overload. It counts as equivalent only to another
 * FunctionCallNode whose children pass isEquivalentBinary.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class FunctionCallNode extends BinaryExpr {
	FunctionCallNode(XQToken token, Settings.OptionNode setting, AstNode2 modulenode, AstNode2 functionname) {
		super (token, setting, modulenode, functionname);
	}

	@Override
	public <R,D> R accept(NodeVisitor<R,D> visitor, D data) {
		return visitor.visit(this, data);
	}

	@Override
	SequenceType getResultType() {
		return SequenceType.create((short) 347, (short) 1);
	}

	@Override
	boolean isEquivalent(AstNode2 other, Map<Variable,Variable> equivalentVars) {
		if (other instanceof FunctionCallNode) {
			FunctionCallNode o = (FunctionCallNode) other;
			return super.isEquivalentBinary(o, equivalentVars);
		}
		return false;
	}
}
