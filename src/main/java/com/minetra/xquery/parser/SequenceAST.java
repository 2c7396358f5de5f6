/*
 * Represents a comma sequence of child expressions and keeps each child's parent link in step as
 * children are set, added, replaced or removed. The result type is folded from the children's
 * types, and matching compares the child lists pairwise.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class SequenceAST extends XQueryAST {

    /**
     * Stored as the list that was passed in, not a copy, so addChild and removeChild need it to be
     * mutable.
     */
    private List<XQueryAST> children;

    SequenceAST(XQToken token, Settings.OptionNode setting, List<XQueryAST> children) {
        super(token, setting);
        setChildren(children);
    }

    boolean sequenceMatches(SequenceAST o, Map<Variable, Variable> equivalentVars) {
        return listsMatch(this.children, o.children, equivalentVars);
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitSequence(this, data);
    }

    void setChildren(List<XQueryAST> children) {
        this.children = children;
        setParents(children);
    }

    List<XQueryAST> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /**
     * Appends the child and makes this node its parent; the list must accept additions.
     */
    void addChild(XQueryAST child) {
        children.add(child);
        child.setParent(this);
    }

    @Override
    boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
        return replace(children, oldChild, newChild);
    }

    @Override
    SequenceType getResultType() {
        // A sequence with no children has the empty sequence type.
        if (children.size() == 0) {
            return SequenceType.EMPTY_SEQUENCE;
        }
        int index = 0;
        SequenceType type = children.get(index++).getResultType();
        while (index < children.size()) {
            XQueryAST expr = children.get(index++);
            SequenceType nextType = expr.getResultType();
            // The fold starts from the first child's type, and each later child overwrites the
            // schema type. With children typed A, B and C, the result ends with C's schema type.
            // Any later child whose cardinality is not 4 also turns on multiplicity.
            type = type.withSchemaType(nextType.getSchemaType());
            if (nextType.getCardinality() != 4) {
                type = type.withMultiplicity(true);
            }
        }
        return type;
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof SequenceAST) {
            SequenceAST o = (SequenceAST) other;
            return listsMatch(this.children, o.children, equivalentVars);
        }
        return false;
    }

    /**
     * Removes every entry that is the same object as the child, compared by reference rather than
     * equals. If exactly one child is left, this sequence swaps itself out of its parent for that
     * child. Zero or several remaining children leave it in place.
     */
    void removeChild(XQueryAST child) {
        Iterator<XQueryAST> it = children.iterator();
        while (it.hasNext()) {
            if (it.next() == child) {
                it.remove();
            }
        }
        if (children.size() == 1) {
            getParent().replaceChild(this, children.get(0));
        }
    }

}
