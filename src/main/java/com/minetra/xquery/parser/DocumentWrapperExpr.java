package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * A wrapper AstNode whose result is a document node.
 * <ul>
 * <li>Child 0: the wrapped expression.</li>
 * </ul>
 *
 */
class DocumentWrapperExpr extends SingleChildExpr {

    /**
     * Create a wrapper of an expression with particular settings.
     *
     * @param payload  the token where this node was created on
     * @param settings the settings
     * @param expr     the inner expression
     */
    DocumentWrapperExpr(XQToken payload, Settings.OptionNode settings, AstNode expr) {
        super(payload, settings, expr);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        // The result is always exactly one document node, whatever the wrapped expression yields.
        return SequenceType.DOCUMENT_NODE_ONE;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        // Only another DocumentWrapperExpr can match, and then the wrapped children are compared.
        if (other instanceof DocumentWrapperExpr) {
            DocumentWrapperExpr o = (DocumentWrapperExpr) other;
            return isEquivalentChild(o, equivalentVars);
        } else {
            return false;
        }
    }
}
