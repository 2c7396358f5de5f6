/*
 * Leaf node for the root expression, typed as a document node. It holds no operands or other
 * state, so matches treats any two root nodes as equal.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

import org.w3c.dom.Node;

class RootAST extends LeafAST {
    RootAST(XQToken token, Settings.OptionNode setting) {
        super(token, setting);
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitRoot(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.nodeType(Node.DOCUMENT_NODE, (short) 1);
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        return other instanceof RootAST;
    }
}
