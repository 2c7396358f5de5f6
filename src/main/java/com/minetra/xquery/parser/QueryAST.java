package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * AST node that represents an entire XQuery query.
 */
class QueryAST extends CompilationUnitAST {

    private XQueryAST rootExpr;

    /**
     * Create a new QueryAST.
     * 
     * @param token
     *            the XQToken that was the cause for the creation of this AST node
     * @param setting
     *            the setting that was current when the QueryAST was created
     */
    QueryAST(XQToken token, Settings.OptionNode setting) {
        super(token, setting);
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitQuery(this, data);
    }

    /**
     * This reparents the new root. Until it is called, getRootExpr returns null and visitors that
     * descend into the root would fail.
     */
    void setRootExpr(XQueryAST rootExpr) {
        this.rootExpr = rootExpr;
        rootExpr.setParent(this);
    }

    XQueryAST getRootExpr() {
        return rootExpr;
    }

    /**
     * Other children, such as declarations, are handled by the superclass.
     */
    @Override
    boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
        if (rootExpr == oldChild) {
            setRootExpr(newChild);
            return true;
        } else {
            return super.replaceChild(oldChild, newChild);
        }
    }    
    
    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    /**
     * A query matches only itself, never another query with the same text.
     */
    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        return (other == this);
    }
}
