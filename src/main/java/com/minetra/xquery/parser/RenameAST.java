package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * AST node representing rename {} as {} expressions.
 */
class RenameAST extends BinaryAST {

    final NamespaceTable.Scope scope;

    /**
     * Create a new RenameAST.
     * 
     * @param payload
     *            the token that is associated with this node
     * @param settings
     *            the setting that applies to this node
     * @param lefthand
     *            defines the node which is to be renamed
     * @param righthand
     *            the expression that yields the new name for the node defined by <code>lefthand</code>
     * @param scope
     *            the scope to use when interpreting namespace prefixes in the new name
     */
    RenameAST(XQToken payload, Settings.OptionNode settings, XQueryAST lefthand, XQueryAST righthand, NamespaceTable.Scope scope) {
        super(payload, settings, lefthand, righthand);
        this.scope = scope;
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitRename(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    /**
     * The scope is compared by identity. Renames parsed under different namespace scopes never
     * match, even if their sides do.
     */
    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof RenameAST) {
            RenameAST o = (RenameAST) other;
            return (scope == o.scope && super.sidesMatch(o, equivalentVars));
        } else {
            return false;
        }
    }
}
