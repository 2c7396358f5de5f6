/*
 * Node for a full-text search. The searched path and the query string are the two sides of
 * BinaryAST, and an optional third child holds the options. setOptions adopts the options node,
 * and replaceChild checks the options slot before the two sides. The result is always one boolean.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/** AST for a full-text search of a path (lefthand) for a query string (righthand), with optional options */
class FtsAST extends BinaryAST {

    private XQueryAST options;

    FtsAST(XQToken str, Settings.OptionNode settings, XQueryAST path, XQueryAST query, XQueryAST options) {
        super(str, settings, path, query);
        setOptions(options);
    }

    /** {@inheritDoc} */
    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D arg) {
        return visitor.visitFts(this, arg);
    }

    void setOptions(XQueryAST options) {
        this.options = options;
        if (options != null) {
            options.setParent(this);
        }
    }

    /** The options expression, or null when none is given. */
    XQueryAST getOptions() {
        return options;
    }

    @Override
    boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
        // The null check keeps a null oldChild from being taken as a match for an absent options
        // slot.
        if (options != null && options == oldChild) {
            setOptions(newChild);
            return true;
        }
        return super.replaceChild(oldChild, newChild);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    boolean matches(XQueryAST ast, Map<Variable, Variable> equivalentVars) {
        if (ast instanceof FtsAST) {
            FtsAST o = (FtsAST) ast;
            // Both sides must match first. The options match when both are absent, or when this
            // node's options match the other's; when only this node has options, they are handed
            // the other's null.
            return super.sidesMatch(o, equivalentVars)
                    && ((options != null) ? options.matches(o.options, equivalentVars) : (o.options == null));
        }
        return false;
    }
}
